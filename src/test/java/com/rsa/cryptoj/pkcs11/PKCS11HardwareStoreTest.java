/*
 * Exercises PKCS11HardwareStoreSpi against a token reached through a wrapped crypto module. It
 * covers storing and listing certificates and private keys with id, label and algorithm filters,
 * removing through iterators, refusing unsupported input, iterator state errors and the config
 * loader's cache. setUp gives every test a fresh store on its own token, so all counts start at
 * zero; the count helper drains an iterator to size what a filter matches.
 */
package com.rsa.cryptoj.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.jsafe.provider.HardwareIterator;
import com.rsa.jsafe.provider.HardwareStore;
import com.rsa.jsafe.provider.HardwareStoreException;
import com.rsa.jsafe.provider.PKCS11CertIteratorParameters;
import com.rsa.jsafe.provider.PKCS11KeyIteratorParameters;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.NoSuchElementException;

public class PKCS11HardwareStoreTest {
    // A self-signed EC certificate, CN=token-test.
    private static final byte[] CERT = Base64.getDecoder().decode(
            "MIIBRDCB6qADAgECAgkA6uTTFqNln58wCgYIKoZIzj0EAwIwFTETMBEGA1UEAxMKdG9rZW4tdGVzdDAgFw0yNjEyMTUwNDMwMzJaGA8y"
            + "MTI2MTEyMTA0MzAzMlowFTETMBEGA1UEAxMKdG9rZW4tdGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABNGwv+A4n+sPoysL4WBE"
            + "RgUcqpO/VU9ARwpXv7Lr63aOx3c7gBxCUDcKjryhxXuEcl2LtD85FTXXsR7zsDzm826jITAfMB0GA1UdDgQWBBScPH3fuEBizEcPSsTV"
            + "xRKelNTCQjAKBggqhkjOPQQDAgNJADBGAiEAiG6gaFStIhpkgKsu3Cn1y4iMxd6BhS1HzI2xXxMKNycCIQCa+ftlSxdOaR67DrsoONuV"
            + "XDZsZWAo0elILLJYecE2rg==");
    private static final byte[] ID1 = {1};
    private static final byte[] ID2 = {2};
    /**
     * Grows with each store, so no two stores share a token label; the cross-token case in the key
     * test uses a second store.
     */
    private static int tokens;

    private PKCS11HardwareStoreSpi store;

    @Before
    public void setUp() {
        store = newStore();
    }

    /** A store over a fresh token, reached through a wrapped module. */
    private static PKCS11HardwareStoreSpi newStore() {
        ProviderContext context = new ProviderContext(
                new PKCS11Config("test", "/opt/token/libpkcs11.so", null, "token-" + tokens++));
        return new PKCS11HardwareStoreSpi(context, Collections.<ProviderEntry>emptyList(),
                new WrappedCryptoModule(context.getCryptoModule()));
    }

    @Test
    public void certificatesAreListedByIdAndLabelAndRemoved() throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(CERT));
        // The same certificate is stored twice, under ID1 as "one" and under ID2 as "two", so
        // filters must tell the copies apart by id or label.
        store.setCertificate(ID1, "one", cert);
        store.setCertificate(ID2, "two", cert);

        // Filter by id only; a null label matches any label.
        HardwareIterator<Certificate> it = store.engineCertificateIterator(new PKCS11CertIteratorParameters(ID2, null));
        assertTrue(it.hasNext());
        assertEquals(cert, it.next());
        assertArrayEquals(ID2, it.getId());
        assertEquals("two", it.getLabel());
        // remove deletes the current object from the token, so one of the two remains.
        it.remove();
        assertFalse(it.hasNext());
        assertEquals(1, count(store.engineCertificateIterator(new PKCS11CertIteratorParameters(null, null))));

        it = store.engineCertificateIterator(new PKCS11CertIteratorParameters(null, "one"));
        // removeNext deletes the next match without returning it; stop ends the iteration, and the
        // total drops to 0.
        it.removeNext();
        it.stop();
        assertEquals(0, count(store.engineCertificateIterator(new PKCS11CertIteratorParameters(null, null))));
    }

    @Test
    public void keysOfEachKindAreStoredListedAndRemoved() throws Exception {
        RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) generate("RSA", 1024);
        store.setKey(ID1, "rsa", rsa);
        // A key with only modulus and private exponent, without CRT parts, is also accepted and
        // counts as RSA, giving 2 RSA keys.
        store.setKey(ID2, "plain", KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(rsa.getModulus(), rsa.getPrivateExponent())));
        store.setKey(ID1, "dsa", generate("DSA", 1024));
        store.setKey(ID1, "ec", generate("EC", 256));
        assertEquals(2, count(store.engineKeyIterator(new PKCS11KeyIteratorParameters("RSA", null, null))));

        // Filter arguments are algorithm, id and label: any algorithm with ID1 and label "ec",
        // which matches one key.
        HardwareIterator<Key> it = store.engineKeyIterator(new PKCS11KeyIteratorParameters(null, ID1, "ec"));
        Key ec = it.next();
        assertEquals("EC", ec.getAlgorithm());
        // The returned key wraps a token key object whose algorithm must also read EC.
        assertEquals("EC", ((PKCS11PrivateKey) ((JceKeyWrapper) ec).getCryptoKey().clone()).getAlg());
        assertFalse(it.hasNext());

        // A key read back is stored again, as a copy on the token under another id.
        store.setKey(ID2, null, ec);
        // A null label keeps the source label, so the copy is found under ID2 with label "ec".
        assertEquals(1, count(store.engineKeyIterator(new PKCS11KeyIteratorParameters("EC", ID2, "ec"))));
        // Removes the original, the iterator's current key, leaving only the copy among EC keys.
        it.remove();
        assertEquals(1, count(store.engineKeyIterator(new PKCS11KeyIteratorParameters("EC", null, null))));
        try {
            // Copying now fails because the source object is gone from the token.
            store.setKey(ID2, null, ec);
            fail("key no longer on the token");
        } catch (HardwareStoreException expected) {
        }
        // A key of one token is not stored on another.
        Key rsaRef = store.engineKeyIterator(new PKCS11KeyIteratorParameters("RSA", ID1, "rsa")).next();
        try {
            // A key read from this store is refused by a store on a different token.
            newStore().setKey(ID1, null, rsaRef);
            fail("key of another token");
        } catch (HardwareStoreException expected) {
        }

        it = store.engineKeyIterator(new PKCS11KeyIteratorParameters("DSA", null, null));
        it.removeNext();
        assertFalse(it.hasNext());
        // Five keys were stored, four plus the EC copy; removing the original EC key and the DSA
        // key leaves 3.
        assertEquals(3, count(store.engineKeyIterator(new PKCS11KeyIteratorParameters(null, null, null))));
    }

    @Test
    public void unknownParametersAndKeysThatAreNotPrivateAreRefused() throws Exception {
        try {
            // Parameter types other than the PKCS11 ones are refused with
            // IllegalArgumentException.
            store.engineCertificateIterator(new HardwareStore.CertIteratorParameters() { });
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            store.engineKeyIterator(new HardwareStore.KeyIteratorParameters() { });
            fail();
        } catch (IllegalArgumentException expected) {
        }
        PKCS11PublicKey onToken = new PKCS11PublicKey(null, new byte[] {9}, ID1, "pub", KeyUtil.DSA_KEY_TYPE);
        // Public keys, plain or already on a token, and an X25519 private key are all refused;
        // nothing is stored, so the count stays 0.
        Key[] refused = {
            KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic(), onToken,
            generate("X25519", 255)
        };
        for (Key key : refused) {
            try {
                store.setKey(ID1, "x", key);
                fail(key.getAlgorithm());
            } catch (HardwareStoreException expected) {
            }
        }
        assertEquals(0, count(store.engineKeyIterator(new PKCS11KeyIteratorParameters(null, null, null))));
    }

    @Test
    public void iteratorsWithoutCurrentObjectThrow() throws Exception {
        store.setKey(ID1, "rsa", generate("RSA", 1024));
        HardwareIterator<Key> keys = store.engineKeyIterator(new PKCS11KeyIteratorParameters(null, null, null));
        // Before next there is no current object, so getId throws.
        try {
            keys.getId();
            fail();
        } catch (IllegalStateException expected) {
        }
        keys.next();
        keys.remove();
        try {
            // A second remove without a new next throws; one object is removed per next.
            keys.remove();
            fail();
        } catch (IllegalStateException expected) {
        }
        HardwareIterator<Certificate> certs = store.engineCertificateIterator(new PKCS11CertIteratorParameters(null, null));
        assertFalse(certs.hasNext());
        try {
            // An empty iterator throws NoSuchElementException on next, as Iterator requires.
            certs.next();
            fail();
        } catch (NoSuchElementException expected) {
        }
        try {
            certs.getLabel();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void configIsLoadedCachedEvictedAndNeedsALibrary() {
        // Config text is key=value lines; library and tokenLabel are read into the config.
        PKCS11Config config = PKCS11Config.load("token.cfg", stream("library=/opt/token/lib.so\ntokenLabel=main\n"));
        assertEquals("/opt/token/lib.so", config.getLibraryPath());
        assertEquals("main", config.getTokenLabel());
        // A load with no stream returns the cached instance for the same name.
        assertSame(config, PKCS11Config.load("token.cfg", null));
        PKCS11Config.evict("token.cfg");
        try {
            // After evict there is neither a cache entry nor a file to read, so load fails.
            PKCS11Config.load("token.cfg", null);
            fail("the file does not exist");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A config without a library line is refused.
            PKCS11Config.load("nolib.cfg", stream("name=x\n"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static PrivateKey generate(String alg, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(alg);
        // Size is in bits for RSA, DSA and EC; 255 matches the X25519 curve.
        generator.initialize(size);
        return generator.generateKeyPair().getPrivate();
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Consumes the iterator, which cannot be used after counting.
     */
    private static int count(HardwareIterator<?> it) {
        int n = 0;
        while (it.hasNext()) {
            it.next();
            n++;
        }
        return n;
    }
}
