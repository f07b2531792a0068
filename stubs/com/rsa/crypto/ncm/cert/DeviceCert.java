// Stands in for the crypto library's certificate object on a PKCS#11 token (here the in-memory token of PKCS11KeyBuilder).
package com.rsa.crypto.ncm.cert;

import com.rsa.crypto.CryptoException;

import java.util.Arrays;
import java.util.List;

public class DeviceCert {

    private final List<DeviceCert> device;
    private DeviceCert stored;
    private byte[] encoded;
    private byte[] id = new byte[0];
    private String label = "";

    /** device: the token's certificate objects, which store adds to. */
    public DeviceCert(List<DeviceCert> device, byte[] encoded) {
        this.device = device;
        this.encoded = encoded.clone();
    }

    public void setCertID(byte[] id) {
        this.id = id.clone();
    }

    public void setCertLabel(String label) {
        this.label = label;
    }

    public byte[] getCertID() throws CryptoException {
        return id.clone();
    }

    public String getCertLabel() throws CryptoException {
        return label;
    }

    public byte[] getEncoded() throws CryptoException {
        if (encoded == null) {
            throw new CryptoException("The certificate was cleared.");
        }
        return encoded.clone();
    }

    /** Saves a copy of this certificate as a new object on the token. */
    public void store() throws CryptoException {
        DeviceCert copy = new DeviceCert(device, getEncoded());
        copy.id = id;
        copy.label = label;
        synchronized (device) {
            device.add(copy);
        }
        stored = copy;
    }

    public void deleteCertFromDevice() throws CryptoException {
        synchronized (device) {
            if (stored == null || !device.remove(stored)) {
                throw new CryptoException("The certificate is not on the device.");
            }
        }
        stored = null;
    }

    public void clearSensitiveData() {
        encoded = null;
    }

    /** True when id and label (null: any) match this object's. */
    public boolean matches(byte[] id, String label) {
        return (id == null || Arrays.equals(id, this.id)) && (label == null || label.equals(this.label));
    }

    /** A copy of this token object, which deleteCertFromDevice removes from the token. */
    public DeviceCert read() {
        DeviceCert copy = new DeviceCert(device, encoded);
        copy.id = id;
        copy.label = label;
        copy.stored = this;
        return copy;
    }
}
