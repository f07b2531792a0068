// Stands in for the crypto library's iterator over the certificate objects found on a PKCS#11 token.
package com.rsa.crypto.ncm.cert;

import com.rsa.crypto.CryptoException;

import java.util.Iterator;
import java.util.List;

public class DeviceCertIterator {

    private Iterator<DeviceCert> found;

    public DeviceCertIterator(List<DeviceCert> found) {
        this.found = found.iterator();
    }

    public boolean hasNext() throws CryptoException {
        return open().hasNext();
    }

    /** Throws NoSuchElementException past the last certificate. */
    public DeviceCert next() throws CryptoException {
        return open().next();
    }

    public void clearSensitiveData() {
        found = null;
    }

    private Iterator<DeviceCert> open() throws CryptoException {
        if (found == null) {
            throw new CryptoException("The iterator was cleared.");
        }
        return found;
    }
}
