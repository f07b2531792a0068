/*
 * Checks that CTF import URLs, built by CtfTestWriter from a seed, password, device binding and
 * death-date value, import into AndroidSecurIDLib, store exactly that seed in SecurIdClient and
 * then give codes. setUp clears process state, builds the library, resets its storage and reads
 * the device id that the bound URLs use, so every test starts with no tokens. Refusals go through
 * refused, which expects importTokenFromCtf to throw one given exception type for a URL and
 * password.
 */
package com.rsa.securidlib.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rsa.securidlib.SecurIdClient;
import com.rsa.securidlib.ctf.CtfTestWriter;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CtfImportTest {
    private static final byte[] SEED = "sixteen-byte-key".getBytes(StandardCharsets.US_ASCII);

    private AndroidSecurIDLib lib;
    private String device;

    @Before
    public void setUp() throws Exception {
        TestTokens.resetProcessState();
        lib = new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
        AndroidSecurIDLib.reset(RuntimeEnvironment.getApplication());
        // The device id is read after reset, so URLs bound to it match the id the library checks
        // at import time.
        device = lib.getDeviceId();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The password string is turned into UTF-8 bytes, the same form the successful imports pass.
     */
    private void refused(Class<? extends Throwable> expected, String url, String password) {
        assertThrows(expected, () -> lib.importTokenFromCtf(url, utf8(password)));
    }

    @Test
    public void shortFormImportsAndGivesCodes() throws Exception {
        String url = CtfTestWriter.shortUrl("000123456789", SEED, "ctf pass", device, 16000);
        assertTrue(lib.isValidCtfFormat(url));
        assertEquals("000123456789", lib.importTokenFromCtf(url, utf8("ctf pass")));
        assertArrayEquals(SEED, SecurIdClient.getInstance().getToken("000123456789").secret.decrypt());
        String code = lib.getOtp("000123456789", utf8("1234")).getOtp();
        // For this short-form token, a PIN of "1234" comes back in front of six code digits, e.g.
        // "1234" followed by "012345".
        assertTrue(code, code.matches("1234\\d{6}"));
    }

    @Test
    public void longFormImportsAndGivesCodes() throws Exception {
        String url = CtfTestWriter.longUrl(123456789013L, SEED, "long pass", device, "work", TestTokens.YEAR_2100);
        assertTrue(lib.isValidCtfFormat(url));
        assertEquals("123456789013", lib.importTokenFromCtf(url, utf8("long pass")));
        assertArrayEquals(SEED, SecurIdClient.getInstance().getToken("123456789013").secret.decrypt());
        String code = lib.getOtp("123456789013", utf8("1234")).getOtp();
        // The long-form token gives eight code digits after the same "1234" PIN prefix.
        assertTrue(code, code.matches("1234\\d{8}"));
    }

    @Test
    public void typoWrongPasswordOtherDeviceAndDeathDateAreRefused() throws Exception {
        String url = CtfTestWriter.shortUrl("000123456789", SEED, "ctf pass", device, 16000);
        // One character 30 places from the end is swapped between '1' and '2', so it always
        // differs from the original, and the broken URL must fail the typo checksum rather than
        // decryption.
        int at = url.length() - 30;
        refused(CtfTypoChecksumException.class,
                url.substring(0, at) + (url.charAt(at) == '1' ? '2' : '1') + url.substring(at + 1), "ctf pass");
        // Both URL forms must report a wrong password as CtfPasswordIncorrectException, not as a
        // checksum or binding error.
        refused(CtfPasswordIncorrectException.class, url, "other pass");
        refused(CtfPasswordIncorrectException.class,
                CtfTestWriter.longUrl(123456789013L, SEED, "long pass", device, "work", TestTokens.YEAR_2100), "other pass");
        refused(InvalidDeviceBindingException.class,
                CtfTestWriter.shortUrl("000123456789", SEED, "ctf pass", "OTHER-DEVICE-1", 16000), "ctf pass");
        refused(InvalidDeviceBindingException.class,
                CtfTestWriter.longUrl(123456789013L, SEED, "long pass", "OTHER-DEVICE-1", "work", TestTokens.YEAR_2100), "long pass");
        // A death-date value of 100, where 16000 imports, must be refused as expired.
        refused(CtfExpiredDeathDateException.class,
                CtfTestWriter.shortUrl("000123456789", SEED, "ctf pass", device, 100), "ctf pass");
    }

    @Test
    public void urlChecks() throws Exception {
        String digits = CtfTestWriter.shortUrl("000123456789", SEED, "ctf pass", null, 16000).substring(18);
        // A dash between digit groups is still valid, while a wrong scheme, one digit fewer or
        // null is refused.
        assertTrue(lib.isValidCtfFormat("ctf://import?data=" + digits.substring(0, 40) + "-" + digits.substring(40)));
        assertFalse(lib.isValidCtfFormat("https://import?data=" + digits));
        assertFalse(lib.isValidCtfFormat("ctf://import?data=" + digits.substring(1)));
        assertFalse(lib.isValidCtfFormat(null));
    }
}
