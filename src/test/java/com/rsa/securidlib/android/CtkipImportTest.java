/*
 * Tests CT-KIP import against a local CtkipServer that knows one activation code, mapped to a
 * serial and a nickname. setUp starts the server after each library reset, and tearDown stops it,
 * so every test talks to a fresh server. The success case compares the stored secret with the key
 * the server issued for that serial. Other cases pass bad URLs or codes, or change the server's
 * reply with answerWith, and expect a specific Ctkip exception through refused.
 */
package com.rsa.securidlib.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.securidlib.SecurIdClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import standin.CtkipServer;

@RunWith(RobolectricTestRunner.class)
public class CtkipImportTest {
    private AndroidSecurIDLib lib;
    private CtkipServer server;

    @Before
    public void setUp() throws Exception {
        TestTokens.resetProcessState();
        lib = new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
        AndroidSecurIDLib.reset(RuntimeEnvironment.getApplication());
        // Port 0 lets the server pick a free port, which is why every test asks getUrl for the
        // real address.
        server = new CtkipServer(0);
        server.addActivationCode("58203641", "000987654321", "ct-kip token");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void refused(Class<? extends Throwable> expected, String url, String code) {
        // Every refusal passes false as the third argument, as the successful import does.
        assertThrows(expected, () -> lib.importTokenFromCtkip(url, code, false));
    }

    @Test
    public void importsFromServerAndGivesCodes() throws Exception {
        assertEquals("000987654321", lib.importTokenFromCtkip(server.getUrl(), "58203641", false));
        assertArrayEquals(server.issuedKey("000987654321"), SecurIdClient.getInstance().getToken("000987654321").secret.decrypt());
        String code = lib.getOtp("000987654321", "1234".getBytes(StandardCharsets.US_ASCII)).getOtp();
        // The stored CT-KIP token puts the PIN in front of eight code digits.
        assertTrue(code, code.matches("1234\\d{8}"));
    }

    @Test
    public void lengthsSchemeWrongCodeAndDeadServerAreRefused() throws Exception {
        String url = server.getUrl();
        // Length limits apply to both inputs: an empty URL is refused, and so is the server URL
        // plus "?" and 1024 'a' characters.
        refused(CtkipInvalidUrlLengthException.class, "", "58203641");
        refused(CtkipInvalidUrlLengthException.class, url + "?" + new String(new char[1024]).replace('\0', 'a'), "58203641");
        refused(CtkipInvalidActivationCodeLengthException.class, url, "");
        // An empty code and a 41-digit code both fail the length check before any request is made.
        refused(CtkipInvalidActivationCodeLengthException.class, url, new String(new char[41]).replace('\0', '1'));
        // Changing only the scheme to ftp gives CtkipInvalidUrlException, not a length error.
        refused(CtkipInvalidUrlException.class, url.replace("http:", "ftp:"), "58203641");
        // "11111111" has a valid length but is not registered on the server, so the server side
        // rejects it.
        refused(CtkipInvalidActivationCodeException.class, url, "11111111");
        int deadPort;
        // Binding port 0 and closing the socket at once yields a port with no listener, so
        // connecting there fails with CtkipCommunicationException.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        refused(CtkipCommunicationException.class, "http://127.0.0.1:" + deadPort + "/ctkip", "58203641");
    }

    @Test
    public void failedOrMissingServerStatusIsRefused() throws Exception {
        // A first status other than "Continue", a missing first status, or a second status other
        // than "Success" must all become CtkipServerErrorException.
        server.answerWith("NoSupportedKeyTypes", "Success", true);
        refused(CtkipServerErrorException.class, server.getUrl(), "58203641");
        server.answerWith(null, "Success", true);
        refused(CtkipServerErrorException.class, server.getUrl(), "58203641");
        server.answerWith("Continue", "InitializationFailed", true);
        refused(CtkipServerErrorException.class, server.getUrl(), "58203641");
    }

    @Test
    public void replyWithoutProvisioningDataIsRefused() throws Exception {
        // Both statuses are good here, but the reply lacks the provisioning part, and that alone
        // must refuse the import.
        server.answerWith("Continue", "Success", false);
        refused(CtkipServerErrorException.class, server.getUrl(), "58203641");
    }

    @Test
    public void ctkipUrlCheck() {
        // A valid link needs the ctkip scheme, an http url parameter and a code parameter, and
        // null is refused.
        assertTrue(lib.isValidCtkipFormat("ctkip://import?url=" + server.getUrl() + "&code=58203641"));
        assertFalse(lib.isValidCtkipFormat("ctf://import?url=" + server.getUrl() + "&code=58203641"));
        assertFalse(lib.isValidCtkipFormat("ctkip://import?url=ftp://127.0.0.1/ctkip&code=58203641"));
        assertFalse(lib.isValidCtkipFormat("ctkip://import?url=" + server.getUrl()));
        assertFalse(lib.isValidCtkipFormat(null));
    }
}
