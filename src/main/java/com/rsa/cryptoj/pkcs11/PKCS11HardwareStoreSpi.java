/*
 * Exposes a PKCS#11 token as a hardware store: it lists certificates and keys through iterators
 * and writes certificates and private keys to the device. The module passed in is kept for
 * building and converting keys. The device-level key builder comes from the inner module when that
 * module is a WrappedCryptoModule. Store methods synchronize on the instance, and each iterator
 * holds its own device iterator and current object, clearing sensitive data as it moves on or
 * stops. Device and encoding failures become HardwareStoreException in store methods and
 * SecurityException in iterators.
 */
package com.rsa.cryptoj.pkcs11;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.ncm.cert.DeviceCert;
import com.rsa.crypto.ncm.cert.DeviceCertIterator;
import com.rsa.crypto.ncm.key.DeviceKey;
import com.rsa.crypto.ncm.key.DeviceKeyIterator;
import com.rsa.crypto.ncm.key.PKCS11KeyBuilder;
import com.rsa.jsafe.provider.HardwareIterator;
import com.rsa.jsafe.provider.HardwareStore;
import com.rsa.jsafe.provider.HardwareStoreException;
import com.rsa.jsafe.provider.HardwareStoreSpi;
import com.rsa.jsafe.provider.PKCS11CertIteratorParameters;
import com.rsa.jsafe.provider.PKCS11KeyIteratorParameters;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;
import java.util.NoSuchElementException;

public class PKCS11HardwareStoreSpi
        extends HardwareStoreSpi
{
    /**
     * Device-level builder taken from the unwrapped module, used for both iterators and
     * certificate storage.
     */
    private final PKCS11KeyBuilder keyBuilder;
    /**
     * The module exactly as passed in, possibly wrapped; setKey builds and converts keys with it,
     * and KeyIterator uses it to make JCE keys.
     */
    private final CryptoModule cryptoModule;
    /**
     * Handed to CertificateDecoder when certificates read from the device are decoded.
     */
    private final ProviderContext token;
    private final List<ProviderEntry> entries;

    public PKCS11HardwareStoreSpi(ProviderContext token, List<ProviderEntry> entries,
                                        CryptoModule keyProvider)
    {
        this.token = token;
        this.entries = entries;

        this.cryptoModule = keyProvider;

        // Only one level of wrapping is removed. The cast below needs the resulting builder to be
        // a PKCS11KeyBuilder, or it throws ClassCastException.
        if (keyProvider instanceof WrappedCryptoModule) {
            keyProvider = ((WrappedCryptoModule) keyProvider).getInnerModule();
        }
        this.keyBuilder = (PKCS11KeyBuilder) keyProvider.getKeyBuilder();
    }


    public synchronized HardwareIterator<Certificate> engineCertificateIterator(HardwareStore.CertIteratorParameters params)
        throws HardwareStoreException
    {
        DeviceCertIterator certs;

        // Other parameter types are rejected with an unchecked exception, not
        // HardwareStoreException.
        if (!(params instanceof PKCS11CertIteratorParameters)) {
            throw new IllegalArgumentException("Unknown parameter type");
        }

        PKCS11CertIteratorParameters certParams = (PKCS11CertIteratorParameters) params;
        try {
            certs = this.keyBuilder.newCertIterator(certParams.getId(), certParams.getLabel());
        } catch (CryptoException e) {
            throw new HardwareStoreException("Failed to initialize key iterator.", e);
        }

        return new CertificateIterator(certs);
    }

    public synchronized HardwareIterator<Key> engineKeyIterator(HardwareStore.KeyIteratorParameters params)
        throws HardwareStoreException
    {
        DeviceKeyIterator keys;

        if (!(params instanceof PKCS11KeyIteratorParameters)) {
            throw new IllegalArgumentException("Unknown parameter type");
        }

        PKCS11KeyIteratorParameters keyParams = (PKCS11KeyIteratorParameters) params;
        try {
            // The algorithm goes to the device search and is also kept by the iterator, which uses
            // it to turn each found key into a JCE key of that type.
            keys = this.keyBuilder.newKeyIterator(keyParams.getAlg(), keyParams.getId(), keyParams.getLabel());
        } catch (CryptoException e) {
            throw new HardwareStoreException("Failed to initialize key iterator.", e);
        }

        return new KeyIterator(keys, keyParams.getAlg());
    }

    /**
     * Encodes cert, builds a device certificate from the whole byte array and applies id and label
     * only when each is non-null, then stores it. The finally clears the device object whether
     * storing succeeded or failed.
     */
    public synchronized void setCertificate(byte[] id, String label, Certificate cert)
        throws HardwareStoreException
    {
        byte[] certBytes;
        try {
            certBytes = cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new HardwareStoreException("Failed to encode certificate.", e);
        }

        DeviceCert certificate = null;
        try {
            certificate = this.keyBuilder.newCertificate(certBytes, 0, certBytes.length);
            if (id != null) {
                certificate.setCertID(id);
            }
            if (label != null) {
                certificate.setCertLabel(label);
            }
            certificate.store();
        } catch (CryptoException ce) {
            throw new HardwareStoreException("Failed to store cert to the device.", ce);
        } finally {
            if (certificate != null) {
                certificate.clearSensitiveData();
            }
        }
    }

    /**
     * Accepts only private keys. A JceKeyWrapper's inner key is converted for cryptoModule, or
     * cloned if conversion returns null. Other keys are rebuilt from their components by type. The
     * result is given id and label when non-null and saved, and the finally clears it even on
     * failure.
     */
    public synchronized void setKey(byte[] id, String label, Key key)
        throws HardwareStoreException
    {
        if (!(key instanceof PrivateKey)) {
            throw new HardwareStoreException("Must be a private key.");
        }

        com.rsa.crypto.PrivateKey keyToSave = null;
        try {
            KeyBuilder builder = this.cryptoModule.getKeyBuilder();

            if (key instanceof JceKeyWrapper) {
                JceKeyWrapper jceKey = (JceKeyWrapper) key;
                com.rsa.crypto.PrivateKey ncmKey = jceKey.getCryptoKey();
                keyToSave = KeyUtil.convertKey(ncmKey, this.cryptoModule);
                if (keyToSave == null) {
                    // No converted key; fall back to a copy of the wrapped key.
                    keyToSave = (com.rsa.crypto.PrivateKey) ncmKey.clone();
                }
            } else {
                if (key instanceof RSAPrivateKey) {
                    if (key instanceof RSAPrivateCrtKey) {
                        RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) key;
                        // A CRT key carries all eight RSA components, so the full form is built.
                        // The last argument is passed as null.
                        keyToSave = builder.newRSAPrivateKey(BigIntegerUtil.toBytes(crtKey.getModulus()), BigIntegerUtil.toBytes(crtKey.getPublicExponent()), BigIntegerUtil.toBytes(crtKey.getPrivateExponent()), BigIntegerUtil.toBytes(crtKey.getPrimeP()), BigIntegerUtil.toBytes(crtKey.getPrimeQ()), BigIntegerUtil.toBytes(crtKey.getPrimeExponentP()), BigIntegerUtil.toBytes(crtKey.getPrimeExponentQ()), BigIntegerUtil.toBytes(crtKey.getCrtCoefficient()), null);
                    } else {
                        RSAPrivateKey rsaKey = (RSAPrivateKey) key;
                        // A non-CRT RSA key only yields modulus and private exponent, so the
                        // two-component form is used.
                        keyToSave = builder.newRSAPrivateKey(BigIntegerUtil.toBytes(rsaKey.getModulus()), BigIntegerUtil.toBytes(rsaKey.getPrivateExponent()));
                    }
                } else if (key instanceof DSAPrivateKey) {
                    DSAPrivateKey dsaKey = (DSAPrivateKey) key;
                    PQGParams params = builder.newPQGParams(BigIntegerUtil.toBytes(dsaKey.getParams().getP()), BigIntegerUtil.toBytes(dsaKey.getParams().getQ()), BigIntegerUtil.toBytes(dsaKey.getParams().getG()));
                    keyToSave = builder.newDSAPrivateKey(BigIntegerUtil.toBytes(dsaKey.getX()), params);
                } else if (key instanceof ECPrivateKey) {
                    ECPrivateKey ecKey = (ECPrivateKey) key;
                    ECParams params = ECParamsConverter.toECParams(ecKey.getParams(), builder);

                    keyToSave = builder.newECPrivateKey(BigIntegerUtil.toBytes(ecKey.getS()), params);
                } else {
                    // Reached for private key types outside RSA, DSA and EC; keyToSave is still
                    // null, so the finally has nothing to clear.
                    throw new HardwareStoreException("Unknown key type.");
                }
            }

            // The builder of cryptoModule must produce device-backed keys. Otherwise this cast
            // throws ClassCastException, which the CryptoException handler does not convert.
            DeviceKey pkcsKey = (DeviceKey) keyToSave;
            if (id != null) {
                pkcsKey.setKeyID(id);
            }
            if (label != null) {
                pkcsKey.setKeyLabel(label);
            }
            pkcsKey.saveToDevice();
        } catch (CryptoException ce) {
            throw new HardwareStoreException("Failed to save key.", ce);
        } finally {
            if (keyToSave != null) {
                keyToSave.clearSensitiveData();
            }
        }
    }

    /**
     * Walks device certificates one at a time and keeps the last one returned as current for
     * getId, getLabel and remove. A null certificates field marks the walk as exhausted or
     * stopped.
     */
    private class CertificateIterator
            implements HardwareIterator<Certificate>
    {
        private DeviceCertIterator certificates;
        private DeviceCert currentCertificate = null;

        public CertificateIterator(DeviceCertIterator certificates) {
            this.certificates = certificates;
        }

        /**
         * The previous current certificate is cleared first, so after a failed fetch none is
         * current. The device certificate's bytes are decoded as DER against the token.
         */
        public synchronized Certificate nextCertificate() {
            try {
                if (this.currentCertificate != null) {
                    this.currentCertificate.clearSensitiveData();
                    this.currentCertificate = null;
                }

                if (this.certificates == null) {
                    throw new NoSuchElementException();
                }
                this.currentCertificate = this.certificates.next();
                return CertificateDecoder.decode(token, CertificateFormats.DER, ByteBuffer.wrap(this.currentCertificate.getEncoded()));
            } catch (CryptoException e) {
                throw new SecurityException("Failed to get next certificate.", e);
            } catch (CertificateException ce) {
                throw new SecurityException("Failed to decode the found certificate.", ce);
            }
        }

        public synchronized byte[] getId() {
            if (this.currentCertificate == null) {
                throw new IllegalStateException("No certificate available.");
            }

            try {
                return this.currentCertificate.getCertID();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to retrieve the PKCS #11 certificate ID.", e);
            }
        }

        public synchronized String getLabel() {
            if (this.currentCertificate == null) {
                throw new IllegalStateException("No certificate available.");
            }

            try {
                return this.currentCertificate.getCertLabel();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to retrieve the PKCS #11 certificate label.", e);
            }
        }

        /**
         * When the device reports no more, the device iterator is cleared and dropped. After that,
         * hasNext returns false and next throws NoSuchElementException without touching the
         * device.
         */
        public synchronized boolean hasNext() {
            if (this.certificates == null) {
                return false;
            }

            try {
                boolean hasNext = this.certificates.hasNext();
                if (!hasNext) {
                    this.certificates.clearSensitiveData();
                    this.certificates = null;
                }
                return hasNext;
            } catch (CryptoException e) {
                throw new SecurityException("Failed to check for next certificate.", e);
            }
        }

        /**
         * Delegates, so the lock is taken only inside nextCertificate.
         */
        public Certificate next() {
            return nextCertificate();
        }

        /**
         * After deletion the current certificate is cleared and dropped, so a second remove
         * without a next throws IllegalStateException.
         */
        public synchronized void remove() {
            if (this.currentCertificate == null) {
                throw new IllegalStateException("No certificate to remove.");
            }

            try {
                this.currentCertificate.deleteCertFromDevice();
                this.currentCertificate.clearSensitiveData();
                this.currentCertificate = null;
            } catch (CryptoException e) {
                throw new SecurityException("Failed to remove certificate from the device.", e);
            }
        }

        /**
         * Fetches and deletes the next certificate without making it current. getId, getLabel and
         * remove then fail until next is called.
         */
        public synchronized void removeNext() {
            try {
                if (this.currentCertificate != null) {
                    this.currentCertificate.clearSensitiveData();
                    this.currentCertificate = null;
                }

                if (this.certificates == null) {
                    throw new NoSuchElementException();
                }

                DeviceCert cert = this.certificates.next();
                cert.deleteCertFromDevice();
                cert.clearSensitiveData();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to remove next certificate.", e);
            }
        }

        /**
         * Releases the current certificate and the device iterator. A repeated call does nothing
         * because both fields are null-checked.
         */
        public synchronized void stop() {
            if (this.currentCertificate != null) {
                this.currentCertificate.clearSensitiveData();
                this.currentCertificate = null;
            }
            if (this.certificates != null) {
                this.certificates.clearSensitiveData();
                this.certificates = null;
            }
        }
    }

    /**
     * Follows the same protocol as the certificate iterator, except that each device key is turned
     * into a JCE key of the constructor's algorithm using the outer cryptoModule.
     */
    private class KeyIterator
            implements HardwareIterator<Key>
    {
        private DeviceKeyIterator keys;
        private DeviceKey currentKey = null;
        private final String algorithm;

        public KeyIterator(DeviceKeyIterator keys, String algorithm) {
            this.keys = keys;
            this.algorithm = algorithm;
        }

        /**
         * The current key is reset before fetching, so a failed fetch leaves no key current.
         */
        public synchronized Key nextKey() {
            try {
                this.currentKey = null;
                if (this.keys == null) {
                    throw new NoSuchElementException();
                }

                this.currentKey = this.keys.next();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to get next key.", e);
            }
            // Conversion runs outside the try, so whatever it throws propagates unwrapped, while
            // currentKey is already set.
            return JceKeyFactory.toJceKey(this.algorithm, this.currentKey, cryptoModule);
        }

        public synchronized byte[] getId() {
            if (this.currentKey == null) {
                throw new IllegalStateException("No key available.");
            }

            try {
                return this.currentKey.getKeyID();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to retrieve the PKCS #11 key ID.", e);
            }
        }

        public synchronized String getLabel() {
            if (this.currentKey == null) {
                throw new IllegalStateException("No key available.");
            }

            try {
                return this.currentKey.getKeyLabel();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to retrieve the PKCS #11 key label.", e);
            }
        }

        public synchronized boolean hasNext() {
            if (this.keys == null) {
                return false;
            }

            try {
                boolean hasNext = this.keys.hasNext();
                if (!hasNext) {
                    this.keys.clearSensitiveData();
                    this.keys = null;
                }
                return hasNext;
            } catch (CryptoException e) {
                throw new SecurityException("Failed to check for next key.", e);
            }
        }

        public Key next() {
            return nextKey();
        }

        /**
         * Deletes the current key from the device and drops the reference, so a second remove
         * needs another next first.
         */
        public synchronized void remove() {
            if (this.currentKey == null) {
                throw new IllegalStateException("No key to remove.");
            }

            try {
                this.currentKey.deleteKeyFromDevice();
                this.currentKey = null;
            } catch (CryptoException e) {
                throw new SecurityException("Failed to remove key from the device.", e);
            }
        }

        /**
         * Deletes the next device key without making it current; getId, getLabel and remove then
         * fail until next is called.
         */
        public synchronized void removeNext() {
            try {
                this.currentKey = null;
                if (this.keys == null) {
                    throw new NoSuchElementException();
                }

                DeviceKey key = this.keys.next();
                key.deleteKeyFromDevice();
                key.clearSensitiveData();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to remove next key.", e);
            }
        }

        /**
         * Drops the current key reference, then clears and releases the device iterator if one is
         * still held.
         */
        public synchronized void stop() {
            this.currentKey = null;
            if (this.keys != null) {
                this.keys.clearSensitiveData();
                this.keys = null;
            }
        }
    }
}
