// Stands in for the crypto library's service provider interface of a JCA hardware store.
package com.rsa.jsafe.provider;

import java.security.Key;
import java.security.cert.Certificate;

public abstract class HardwareStoreSpi {

    public abstract HardwareIterator<Certificate> engineCertificateIterator(HardwareStore.CertIteratorParameters params)
            throws HardwareStoreException;

    public abstract HardwareIterator<Key> engineKeyIterator(HardwareStore.KeyIteratorParameters params)
            throws HardwareStoreException;

    public abstract void setCertificate(byte[] id, String label, Certificate cert) throws HardwareStoreException;

    public abstract void setKey(byte[] id, String label, Key key) throws HardwareStoreException;
}
