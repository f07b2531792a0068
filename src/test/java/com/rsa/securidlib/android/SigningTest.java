/*
 * Tests transaction signing with an algorithm-4 token written straight into SecurIdClient in
 * setUp, allowing at most three signatures. ShadowXml is installed for the XML parsing of
 * transaction data packages built by TdpBuilder. Signing with a PIN, from raw data or from a
 * package, moves the signature count and the last-signature date. A package whose MAC fails is
 * refused without counting.
 */
package com.rsa.securidlib.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rsa.securidlib.SecurIdClient;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.InvalidTxDataLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import standin.ShadowXml;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class SigningTest {
    private static final byte[] SEED = "sign with my key".getBytes(StandardCharsets.US_ASCII);
    private static final String SERIAL = "000400000042";
    private static final String DATA = "Payee=ACME Ltd\nAmount=12.50";

    private AndroidSecurIDLib lib;
    private TokenEntry token;


    @Before
    public void setUp() throws Exception {
        lib = TestTokens.newLibrary(RuntimeEnvironment.getApplication(), null);
        // The entry is built so that the library reports a maximum of 3 signatures, a count of
        // zero and no last-signature date.
        token = new TokenEntry(new SecretData(SEED.clone()), "n", SERIAL, 0, TestTokens.YEAR_2100, 6, 60, 0, 31, "",
                4, 3, 0, 0L);
        SecurIdClient.getInstance().saveToken(token);
    }


    private byte[] sign(String data) throws Exception {
        // Every signature uses PIN "1234", and returns the raw signature bytes.
        return lib.generateSignature(SERIAL, "1234".getBytes(), data.getBytes()).getSignature();
    }

    @Test
    public void signaturesChangeWithTheDataAndMoveTheCountersUpToTheMaximum() throws Exception {
        assertTrue(lib.supportsTransactionSigning(SERIAL));
        assertEquals(3, lib.getTokenMaxTxCount(SERIAL));
        assertEquals(0, lib.getTokenLastSignatureDate(SERIAL));
        byte[] first = sign("pay 10");
        assertEquals(16, first.length);
        // Different data gives a different 16-byte signature, and after two signatures the count
        // is 2.
        assertFalse(Arrays.equals(first, sign("pay 11")));
        assertEquals(2, lib.getTokenSignatureCount(SERIAL));
        assertTrue(lib.getTokenLastSignatureDate(SERIAL) > 0);
        sign("pay 12");
        // The third signature reaches the maximum of 3, so the fourth is refused and the count
        // stays at 3.
        assertThrows(InvalidTokenOperationException.class, () -> sign("pay 13"));
        assertEquals(3, lib.getTokenSignatureCount(SERIAL));
    }

    @Test
    public void packageDataIsReadAndSignedOnlyWithItsMac() throws Exception {
        // The key=value lines of DATA, split at the newline, become the entries of the returned
        // map.
        byte[] tdp = TdpBuilder.build(token, "Payment", DATA);
        HashMap<String, byte[]> map = lib.getDataFromTdp(tdp);
        assertEquals(2, map.size());
        assertArrayEquals("12.50".getBytes(), map.get("Amount"));
        assertArrayEquals("ACME Ltd".getBytes(), map.get("Payee"));

        assertEquals(16, lib.generateSignatureForTdp("1234".getBytes(), tdp).getSignature().length);
        assertEquals(1, lib.getTokenSignatureCount(SERIAL));

        String xml = new String(tdp, StandardCharsets.UTF_8);
        // Adding 7 skips the seven-character "<p:MAC>" tag, so mac points at the first character
        // of the MAC value. Swapping it between 'A' and 'B' always changes it.
        int mac = xml.indexOf("<p:MAC>") + 7;
        byte[] badMac = (xml.substring(0, mac) + (xml.charAt(mac) == 'A' ? 'B' : 'A') + xml.substring(mac + 1)).getBytes();
        assertThrows(InvalidTokenOperationException.class, () -> lib.generateSignatureForTdp("1234".getBytes(), badMac));
        assertThrows(SecurIDLibException.class, () -> lib.getDataFromTdp(badMac));
        // The refused package did not count as a signature.
        assertEquals(1, lib.getTokenSignatureCount(SERIAL));

        // a second data element outside the MAC is not read
        String other = new String(TdpBuilder.build(token, "Payment", "Payee=Other\nAmount=99"), StandardCharsets.UTF_8);
        // The encrypted data element of a second package is cut out and put just before
        // PayloadName. Reading still gives "ACME Ltd", so only the element covered by the MAC is
        // read.
        String data = other.substring(other.indexOf("<p:EncryptedTransactionData>"), other.indexOf("<p:PayloadName>"));
        byte[] twice = xml.replace("<p:PayloadName>", data + "<p:PayloadName>").getBytes(StandardCharsets.UTF_8);
        assertArrayEquals("ACME Ltd".getBytes(), lib.getDataFromTdp(twice).get("Payee"));
    }

    @Test
    public void otherAlgorithmsPinAndLengthRulesAreRefused() throws Exception {
        TestTokens.save("000100000001", "alg1", SEED);
        // A token saved through the other TestTokens.save overload does not support signing, and
        // asking for its count is refused too.
        assertFalse(lib.supportsTransactionSigning("000100000001"));
        assertThrows(InvalidTokenOperationException.class,
                () -> lib.generateSignature("000100000001", "1234".getBytes(), "x".getBytes()));
        assertThrows(InvalidTokenOperationException.class, () -> lib.getTokenSignatureCount("000100000001"));
        assertThrows(InvalidPinLengthException.class, () -> lib.generateSignature(SERIAL, "123".getBytes(), "x".getBytes()));
        // With an empty PIN, 2049 bytes of data raise the data-length error rather than a
        // PIN-length error.
        assertThrows(InvalidTxDataLengthException.class, () -> lib.generateSignature(SERIAL, new byte[0], new byte[2049]));
        // the parser's InvalidTdpLengthException reaches the caller as InvalidParameterException
        assertThrows(InvalidParameterException.class, () -> lib.generateSignatureForTdp(new byte[0], new byte[4097]));
    }
}
