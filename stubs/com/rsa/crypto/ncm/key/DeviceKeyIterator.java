// Stands in for the crypto library's iterator over the key objects found on a PKCS#11 token.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.CryptoException;

import java.util.Iterator;
import java.util.List;

public class DeviceKeyIterator {

    private Iterator<DeviceKey> found;

    public DeviceKeyIterator(List<DeviceKey> found) {
        this.found = found.iterator();
    }

    public boolean hasNext() throws CryptoException {
        return open().hasNext();
    }

    /** Throws NoSuchElementException past the last key. */
    public DeviceKey next() throws CryptoException {
        return open().next();
    }

    public void clearSensitiveData() {
        found = null;
    }

    private Iterator<DeviceKey> open() throws CryptoException {
        if (found == null) {
            throw new CryptoException("The iterator was cleared.");
        }
        return found;
    }
}
