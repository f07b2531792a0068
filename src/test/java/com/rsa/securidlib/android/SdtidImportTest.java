/*
 * Tests importing token files through a path and through raw bytes. The files come from SdtidFiles
 * with chosen serial, password, death date, binding and digit count. Each test starts from
 * TestTokens.newLibrary, so the token list begins empty. One test checks the stored seed and
 * codes. Others check the kept metadata, the import refusals, and that a store holding ten tokens
 * refuses an eleventh.
 */
package com.rsa.securidlib.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rsa.securidlib.SecurIdClient;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdtidImportTest {
    private static final byte[] SEED = "sixteen-byte-key".getBytes(StandardCharsets.US_ASCII);
    /**
     * A death date far enough ahead that these tokens are never expired at import.
     */
    private static final String ALIVE = "2099-01-01";

    private Context context;
    private AndroidSecurIDLib lib;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        lib = TestTokens.newLibrary(context, null);
    }

    /**
     * The file is written into the app's files directory, and its path is what importTokenFromFile
     * reads.
     */
    private String write(String name, byte[] data) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getPath();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void fileImportGivesOneTimeCodes() throws Exception {
        String path = write("token.sdtid", SdtidFiles.token("000111222333", SEED, "file pass", ALIVE, "", 8));
        assertEquals("000111222333", lib.importTokenFromFile(path, utf8("file pass")));
        assertArrayEquals(SEED, SecurIdClient.getInstance().getToken("000111222333").secret.decrypt());
        String code = lib.getOtp("000111222333", utf8("1234")).getOtp();
        // This file's PIN type 33 does not put the PIN in front, so the code is exactly eight
        // digits with no "1234" prefix.
        assertTrue(code, code.matches("\\d{8}"));
    }

    @Test
    public void dataImportRetriesLatin1PasswordAndKeepsMetadata() throws Exception {
        // In ISO-8859-1, 'ä' is one byte that is not its UTF-8 form. Import still succeeding shows
        // the library also tries the password bytes read as Latin-1.
        byte[] data = SdtidFiles.token("000111222444", SEED, "p\u00e4sswort", ALIVE, lib.getDeviceId(), 6);
        assertEquals("000111222444", lib.importTokenFromData(data, "p\u00e4sswort".getBytes(StandardCharsets.ISO_8859_1)));
        TokenMetadata meta = lib.getTokenList().nextElement();
        assertEquals("Test 000111222444", meta.getNickname());
        assertEquals(6, meta.getLength());
        assertEquals(60, meta.getInterval());
        assertEquals(4, meta.getAlgorithm());
        // 4070908800000 ms is 2099-01-01 00:00 UTC, which is the ALIVE death date. That is 47117
        // days of 86400 s each, times 1000.
        assertEquals(4070908800000L, meta.getExpirationDate());
        assertEquals(lib.getDeviceId(), meta.getDeviceBindingData());
    }

    @Test
    public void importRulesRefuse() throws Exception {
        byte[] token = SdtidFiles.token("000111222555", SEED, "right", ALIVE, "", 8);
        // Each call gets a clone, so token keeps its bytes for later calls whatever import does
        // with the array passed in.
        assertThrows(DecryptFailException.class, () -> lib.importTokenFromData(token.clone(), utf8("wrong")));
        // The same valid content is refused when the file is named .txt.
        assertThrows(TokenImportFailureException.class, () -> lib.importTokenFromFile(write("token.txt", token), utf8("right")));
        // A 25-byte password is refused as a bad parameter before decryption.
        assertThrows(InvalidParameterException.class, () -> lib.importTokenFromData(token.clone(), new byte[25]));
        assertThrows(UnsupportedTokenFormatException.class, () -> lib.importTokenFromData(utf8("<TokenFile/>"), utf8("right")));
        assertThrows(ExpiredTokenException.class, () -> lib.importTokenFromData(
                SdtidFiles.token("000111222666", SEED, "right", "2021-01-01", "", 8), utf8("right")));
        assertThrows(InvalidDeviceBindingException.class, () -> lib.importTokenFromData(
                SdtidFiles.token("000111222777", SEED, "right", ALIVE, "0123456789ABCDEF01234567", 8), utf8("right")));
        assertThrows(UnsupportedTokenFormatException.class, () -> lib.importTokenFromData(
                SdtidFiles.token("000111222888", SEED, "right", ALIVE, "", 9), utf8("right")));
        // No refused import may leave a token behind; the right password then imports once, and a
        // second time is a duplicate.
        assertEquals(0, Collections.list(lib.getTokenList()).size());
        lib.importTokenFromData(token.clone(), utf8("right"));
        assertThrows(DuplicateTokenException.class, () -> lib.importTokenFromData(token.clone(), utf8("right")));
    }

    @Test
    public void eleventhTokenIsRefused() throws Exception {
        // Serials "000000000000" to "000000000009" fill the store to ten, so the eleventh serial
        // hits DatabaseFullException.
        for (int i = 0; i < 10; i++) {
            lib.importTokenFromData(SdtidFiles.token("00000000000" + i, SEED, "pw", ALIVE, "", 8), utf8("pw"));
        }
        List<TokenMetadata> tokens = Collections.list(lib.getTokenList());
        assertEquals(10, tokens.size());
        assertThrows(DatabaseFullException.class, () -> lib.importTokenFromData(
                SdtidFiles.token("000000000010", SEED, "pw", ALIVE, "", 8), utf8("pw")));
    }
}
