// Stands in for the crypto library's key builder of a PKCS#11 module, over one plain in-memory token per library path and token label.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.ncm.cert.DeviceCert;
import com.rsa.crypto.ncm.cert.DeviceCertIterator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PKCS11KeyBuilder implements KeyBuilder {

    private static final Map<String, PKCS11KeyBuilder> TOKENS = new HashMap<>();

    private final List<DeviceCert> certs = new ArrayList<>();
    private final List<DeviceKey> keys = new ArrayList<>();
    private final byte[] manufacturerId;

    private PKCS11KeyBuilder(String libraryPath) {
        this.manufacturerId = libraryPath.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Opens the token labelled tokenLabel behind the PKCS#11 library at libraryPath: the same pair
     * always opens the same token, with the objects stored on it.
     */
    public static synchronized CryptoModule openToken(String libraryPath, String tokenLabel) {
        // Nothing is loaded from libraryPath here: any path and label give a token, a new pair
        // gives an empty one, and its objects last only as long as the process. A real PKCS#11
        // library is loaded from that path and keeps its token objects on the token.
        PKCS11KeyBuilder token = TOKENS.computeIfAbsent(libraryPath + "\n" + tokenLabel, k -> new PKCS11KeyBuilder(libraryPath));
        return () -> token;
    }

    /** The stand-in names the library that serves it as the token's maker. */
    public byte[] getManufacturerID() {
        return manufacturerId.clone();
    }

    public DeviceCert newCertificate(byte[] encoded, int offset, int length) throws CryptoException {
        byte[] bytes = new byte[length];
        System.arraycopy(encoded, offset, bytes, 0, length);
        return new DeviceCert(certs, bytes);
    }

    /** The certificates on the token with this id and label; null matches any. */
    public DeviceCertIterator newCertIterator(byte[] id, String label) throws CryptoException {
        List<DeviceCert> found = new ArrayList<>();
        synchronized (certs) {
            for (DeviceCert cert : certs) {
                if (cert.matches(id, label)) {
                    found.add(cert.read());
                }
            }
        }
        return new DeviceCertIterator(found);
    }

    /** The private keys on the token of this algorithm, id and label; null matches any. */
    public DeviceKeyIterator newKeyIterator(String alg, byte[] id, String label) throws CryptoException {
        List<DeviceKey> found = new ArrayList<>();
        synchronized (keys) {
            for (DeviceKey key : keys) {
                if (key.matches(alg, id, label)) {
                    found.add(key.read());
                }
            }
        }
        return new DeviceKeyIterator(found);
    }

    public PrivateKey newRSAPrivateKey(byte[]... components) {
        return new DeviceKey(keys, "RSA", components);
    }

    public PQGParams newPQGParams(byte[] p, byte[] q, byte[] g) {
        return new PQGParams(p, q, g);
    }

    public PrivateKey newDSAPrivateKey(byte[] x, PQGParams params) {
        byte[][] pqg = params.getPQG();
        return new DeviceKey(keys, "DSA", x, pqg[0], pqg[1], pqg[2]);
    }

    public ECParams newECParams(byte[] encoded) {
        return new ECParams(encoded);
    }

    public PrivateKey newECPrivateKey(byte[] s, ECParams params) {
        return new DeviceKey(keys, "EC", s, params.getEncoded());
    }
}
