/*
 * Checks one-time code generation for stored tokens of algorithms 1 and 4. Tokens are saved with
 * TestTokens.save, giving serial, seed, code digits, interval in seconds, PIN type, algorithm and
 * expiry. Reference codes come from SecurIdClient.getOtp at fixed times through code, and are
 * compared with the library's getOtp and getNextOtp, which use the clock. Other cases cover how
 * the PIN is combined by type, and the PIN, expiry, digit and interval limits.
 */
package com.rsa.securidlib.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.SecurIdClient;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class OtpTest {
    private static final byte[] SEED = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    // the start of a 60-second interval
    private static final long T0 = 1700000040000L;

    private AndroidSecurIDLib lib;


    @Before
    public void setUp() throws Exception {
        lib = TestTokens.newLibrary(RuntimeEnvironment.getApplication(), null);
    }

    /**
     * Time is in milliseconds; next asks for the code of the interval after the one containing
     * time, and the PIN goes in as SecretData.
     */
    private static String code(String serial, String pin, long time, boolean next) throws Exception {
        return SecurIdClient.getInstance().getOtp(serial, new SecretData(pin.getBytes()), time, next).getOtp();
    }


    /** getOtp/getNextOtp of the library give the codes of now and of the next interval. */
    private void checkCodes(String serial, int digits) throws Exception {
        // T0 and T0 + 59999 ms fall in the same 60-second interval, and T0 + 60000 starts the next
        // one. So the first two codes match, the third differs, and asking for next at T0 gives
        // the third.
        String a = code(serial, "", T0, false);
        assertEquals(digits, a.length());
        assertEquals(a, code(serial, "", T0 + 59999, false));
        String b = code(serial, "", T0 + 60000, false);
        assertNotEquals(a, b);
        assertEquals(b, code(serial, "", T0, true));

        // The clock can cross an interval boundary between the library calls, so each code may
        // match either the time before or the time after.
        long before = System.currentTimeMillis();
        Otp now = lib.getOtp(serial, new byte[0]);
        Otp next = lib.getNextOtp(serial, new byte[0]);
        long after = System.currentTimeMillis();
        assertTrue(now.getOtp().equals(code(serial, "", before, false)) || now.getOtp().equals(code(serial, "", after, false)));
        assertTrue(next.getOtp().equals(code(serial, "", before + 60000, false))
                || next.getOtp().equals(code(serial, "", after + 60000, false)));
        // getTimeRemaining is in seconds and must stay within the 60-second interval, from 1 to
        // 60.
        assertTrue(now.getTimeRemaining() >= 1 && now.getTimeRemaining() <= 60);
    }

    @Test
    public void algorithm1CodeHoldsForItsIntervalAndNextIsTheFollowingOne() throws Exception {
        TestTokens.save("000100000001", SEED, 6, 60, 31, 1, TestTokens.YEAR_2100);
        checkCodes("000100000001", 6);
    }

    @Test
    public void algorithm4CodeHoldsForItsIntervalAndNextIsTheFollowingOne() throws Exception {
        TestTokens.save("000400000001", SEED, 8, 60, 33, 4, TestTokens.YEAR_2100);
        checkCodes("000400000001", 8);
    }

    @Test
    public void codesChangeWithSeedSerialDigitsAndInterval() throws Exception {
        // Each variant changes one input against the base token: serial, seed, digit count or
        // interval, for both algorithms.
        for (int alg : new int[] {1, 4}) {
            TestTokens.save("00000000100" + alg, SEED, 6, 60, 32, alg, TestTokens.YEAR_2100);
            TestTokens.save("00000000200" + alg, SEED, 6, 60, 32, alg, TestTokens.YEAR_2100);
            // "another seed 16B" is 16 bytes long, like SEED, so only the seed value differs.
            TestTokens.save("00000000300" + alg, "another seed 16B".getBytes(), 6, 60, 32, alg, TestTokens.YEAR_2100);
            TestTokens.save("00000000400" + alg, SEED, 8, 60, 32, alg, TestTokens.YEAR_2100);
            TestTokens.save("00000000500" + alg, SEED, 6, 30, 32, alg, TestTokens.YEAR_2100);
            String base = code("00000000100" + alg, "", T0, false);
            assertNotEquals(base, code("00000000200" + alg, "", T0, false));
            assertNotEquals(base, code("00000000300" + alg, "", T0, false));
            // The eight-digit code's last six digits must not equal the six-digit code. This shows
            // that more digits is not just the same code with two digits put in front.
            assertNotEquals(base, code("00000000400" + alg, "", T0, false).substring(2));
            assertNotEquals(base, code("00000000500" + alg, "", T0, false));
        }
    }

    @Test
    public void pinIsPutInFrontAddedOrIgnoredByType() throws Exception {
        TestTokens.save("000000000031", SEED, 6, 60, 31, 1, TestTokens.YEAR_2100);
        TestTokens.save("000000000033", SEED, 6, 60, 33, 1, TestTokens.YEAR_2100);
        TestTokens.save("000000000032", SEED, 6, 60, 32, 1, TestTokens.YEAR_2100);
        TestTokens.save("000000000433", SEED, 6, 60, 33, 4, TestTokens.YEAR_2100);
        String c31 = code("000000000031", "", T0, false);
        // PIN type 31 puts the PIN in front of the code, but "0000" gives the bare code, as an
        // empty PIN does.
        assertEquals("1234" + c31, code("000000000031", "1234", T0, false));
        assertEquals(c31, code("000000000031", "0000", T0, false));

        String c33 = code("000000000033", "", T0, false);
        // PIN type 33 keeps the first two code digits and adds each PIN digit to one of the last
        // four, modulo 10. For example, code digit 5 plus PIN digit 9 gives 4.
        StringBuilder added = new StringBuilder(c33.substring(0, 2));
        String pin = "9199";
        for (int i = 0; i < 4; i++) {
            added.append((c33.charAt(2 + i) - '0' + pin.charAt(i) - '0') % 10);
        }
        assertEquals(added.toString(), code("000000000033", pin, T0, false));

        // PIN type 32 ignores the PIN entirely.
        assertEquals(code("000000000032", "", T0, false), code("000000000032", "1234", T0, false));

        String c433 = code("000000000433", "", T0, false);
        // Algorithm 4 with type 33 takes letters in the PIN and still returns six digits, unlike
        // the digit-only algorithm-1 type 33 below.
        String withPin = code("000000000433", "Ab12", T0, false);
        assertEquals(6, withPin.length());
        assertNotEquals(c433, withPin);
    }

    @Test
    public void badPinsUnknownAndExpiredTokensAreRefused() throws Exception {
        TestTokens.save("000000000031", SEED, 6, 60, 31, 1, TestTokens.YEAR_2100);
        TestTokens.save("000000000033", SEED, 6, 60, 33, 1, TestTokens.YEAR_2100);
        // This token expires 30 s from now, so the current code is still given, but the next
        // interval starts past the expiry and is refused.
        TestTokens.save("000000000099", SEED, 6, 60, 31, 1, System.currentTimeMillis() + 30000);
        // PINs of 3 and 9 characters both fail the length check, and a non-digit fails type 31 and
        // algorithm-1 type 33.
        assertThrows(InvalidPinLengthException.class, () -> lib.getOtp("000000000031", "123".getBytes()));
        assertThrows(InvalidPinLengthException.class, () -> lib.getOtp("000000000031", "123456789".getBytes()));
        assertThrows(InvalidPinException.class, () -> lib.getOtp("000000000031", "12-4".getBytes()));
        assertThrows(InvalidPinException.class, () -> lib.getOtp("000000000033", "12a4".getBytes()));
        assertThrows(TokenNotFoundException.class, () -> lib.getOtp("000000000777", new byte[0]));
        lib.getOtp("000000000099", new byte[0]);
        assertThrows(ExpiredTokenException.class, () -> lib.getNextOtp("000000000099", new byte[0]));
    }

    @Test
    public void digitsAndIntervalOutOfRangeAreRefused() throws Exception {
        // Nine digits and a 5-second interval both make algorithm 1 throw
        // IllegalArgumentException, and nine digits on algorithm 4 throw a SecurIDLibException.
        TestTokens.save("000000000009", SEED, 9, 60, 31, 1, TestTokens.YEAR_2100);
        TestTokens.save("000000000005", SEED, 6, 5, 31, 1, TestTokens.YEAR_2100);
        TestTokens.save("000000000409", SEED, 9, 60, 31, 4, TestTokens.YEAR_2100);
        assertThrows(IllegalArgumentException.class, () -> lib.getOtp("000000000009", new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> lib.getOtp("000000000005", new byte[0]));
        assertThrows(SecurIDLibException.class, () -> lib.getOtp("000000000409", new byte[0]));
    }
}
