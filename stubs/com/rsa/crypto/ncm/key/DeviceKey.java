// Stands in for the crypto library's private key object on a PKCS#11 token (here the in-memory token of PKCS11KeyBuilder).
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.PrivateKey;

import java.util.Arrays;
import java.util.List;

public class DeviceKey implements PrivateKey {

    private final List<DeviceKey> device;
    private final String alg;
    private DeviceKey stored;
    private byte[][] components;
    private byte[] id = new byte[0];
    private String label = "";

    /** device: the token's key objects, which saveToDevice adds to; components: the key's values, copied. */
    public DeviceKey(List<DeviceKey> device, String alg, byte[]... components) {
        this.device = device;
        this.alg = alg;
        this.components = new byte[components.length][];
        for (int i = 0; i < components.length; i++) {
            this.components[i] = components[i] == null ? null : components[i].clone();
        }
    }

    public String getAlg() {
        return alg;
    }

    public void setKeyID(byte[] id) {
        this.id = id.clone();
    }

    public void setKeyLabel(String label) {
        this.label = label;
    }

    public byte[] getKeyID() throws CryptoException {
        return id.clone();
    }

    public String getKeyLabel() throws CryptoException {
        return label;
    }

    /** Saves a copy of this key as a new object on the token. */
    public void saveToDevice() throws CryptoException {
        if (components == null) {
            throw new CryptoException("The key was cleared.");
        }
        DeviceKey copy = (DeviceKey) clone();
        copy.stored = null;
        synchronized (device) {
            device.add(copy);
        }
        stored = copy;
    }

    public void deleteKeyFromDevice() throws CryptoException {
        synchronized (device) {
            if (stored == null || !device.remove(stored)) {
                throw new CryptoException("The key is not on the device.");
            }
        }
        stored = null;
    }

    public void clearSensitiveData() {
        if (components != null) {
            for (byte[] c : components) {
                if (c != null) {
                    Arrays.fill(c, (byte) 0);
                }
            }
            components = null;
        }
    }

    /** A copy with its own values, on the token as the same object as this one. */
    public Object clone() {
        DeviceKey copy;
        try {
            copy = (DeviceKey) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        if (components != null) {
            copy.components = components.clone();
            for (int i = 0; i < components.length; i++) {
                copy.components[i] = components[i] == null ? null : components[i].clone();
            }
        }
        return copy;
    }

    /** True when alg, id and label (null: any) match this object's. */
    public boolean matches(String alg, byte[] id, String label) {
        return (alg == null || alg.equalsIgnoreCase(this.alg)) && (id == null || Arrays.equals(id, this.id))
                && (label == null || label.equals(this.label));
    }

    /** A copy of this token object, which deleteKeyFromDevice removes from the token. */
    public DeviceKey read() {
        DeviceKey copy = (DeviceKey) clone();
        copy.stored = this;
        return copy;
    }
}
