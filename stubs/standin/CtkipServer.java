// Stand-in for a CT-KIP provisioning server, which is not available here. It listens on
// 127.0.0.1 at the port the caller gives (0 picks a free one) and speaks the exchange of
// com.rsa.ctkip.client: a ClientRequest carrying the activation code (AuthData) and a ClientHello
// is answered by a ServerHello (its RSA public key, a server nonce) with the provisioning data
// (PinType, AddPIN, Nickname, DeviceSerialNumber, DeviceCompliance); the ClientNonce that follows
// is decrypted with its private key, the token key and MAC are derived with the CT-KIP PRF as the
// client does, and a ServerFinished issues the token (key expiry, OTP length, time interval).
// An activation code it was not given is answered with the status AccessDenied; each code is used
// once. The host (tests, the example) starts it with new CtkipServer(port), addActivationCode,
// start(), and getUrl() for the client; issuedKey(serial) gives the token key it issued; answerWith
// sets the statuses of its replies or leaves their ProvisioningData out.
package standin;

import com.rsa.ctkip.core.crypto.AesKey;
import com.rsa.ctkip.core.crypto.CtkipAlgorithms;
import com.rsa.ctkip.core.crypto.MacEngine;
import com.rsa.securidlib.android.util.Base64Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public final class CtkipServer {

    private static final String NS = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#";

    /** OTP length and time interval (seconds) of the tokens it issues; they expire after a year. */
    public static final int OTP_LENGTH = 8, TIME_INTERVAL = 60;

    private final int port;
    private final KeyPair rsa;
    private final byte[] modulus;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> issued = new ConcurrentHashMap<>();
    private HttpServer server;
    private String helloStatus = "Continue", finishedStatus = "Success";
    private boolean provisioningData = true;

    public CtkipServer(int port) throws GeneralSecurityException {
        this.port = port;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        rsa = generator.generateKeyPair();
        modulus = unsigned(((RSAPublicKey) rsa.getPublic()).getModulus());
    }

    /** Lets one activation code issue one token of that serial number and nickname. */
    public void addActivationCode(String code, String serialNumber, String nickname) {
        codes.put(code, new String[] { serialNumber, nickname });
    }

    /** Gives the ServerHello (null: no Status) and the ServerFinished these statuses, their content unchanged; without
     *  provisioningData its replies leave ProvisioningData out. */
    public void answerWith(String helloStatus, String finishedStatus, boolean provisioningData) {
        this.helloStatus = helloStatus;
        this.finishedStatus = finishedStatus;
        this.provisioningData = provisioningData;
    }

    public void start() throws IOException {
        // The server binds the loopback address only and serves plain HTTP, so only a client on
        // the same machine can reach it. A deployed provisioning server is reached by its clients
        // over the network.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The URL to give importTokenFromCtkip. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ctkip";
    }

    /** The token key it issued for that serial number, or null. */
    public byte[] issuedKey(String serialNumber) {
        return issued.get(serialNumber);
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        byte[] reply;
        int status = 200;
        try {
            reply = answer(body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private String answer(String request) throws GeneralSecurityException {
        String code = field(request, "AuthData");
        String message = new String(Base64Util.decode(field(request, "Request")), StandardCharsets.UTF_8);
        if (message.contains("<ClientHello")) {
            String[] token = codes.get(code);
            if (token == null) {
                return response(code, "", finished("", "AccessDenied", ""));
            }
            String sessionId = UUID.randomUUID().toString();
            byte[] serverNonce = new byte[16];
            random.nextBytes(serverNonce);
            sessions.put(sessionId, new Object[] { code, token, serverNonce });
            RSAPublicKey key = (RSAPublicKey) rsa.getPublic();
            return response(code, provisioning(token), "<ServerHello xmlns=\"" + NS + "\" Version=\"1.0\" SessionID=\""
                    + sessionId + "\"" + (helloStatus == null ? "" : " Status=\"" + helloStatus + "\"") + "><KeyType>http://www.rsasecurity.com/rsalabs/otps/schemas/"
                    + "2005/09/otps-wst#SecurID-AES</KeyType><EncryptionAlgorithm>http://www.w3.org/2001/04/xmlenc#rsa-1_5"
                    + "</EncryptionAlgorithm><MacAlgorithm>" + CtkipAlgorithms.PRF_ALGORITHM + "</MacAlgorithm><EncryptionKey>"
                    + "<ds:KeyValue xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:RSAKeyValue><ds:Modulus>"
                    + Base64Util.encode(modulus) + "</ds:Modulus><ds:Exponent>" + Base64Util.encode(unsigned(key.getPublicExponent()))
                    + "</ds:Exponent></ds:RSAKeyValue></ds:KeyValue></EncryptionKey><Payload><Nonce>" + Base64Util.encode(serverNonce)
                    + "</Nonce></Payload><Extensions xmlns=\"\"></Extensions></ServerHello>");
        }
        if (message.contains("<ClientNonce")) {
            Matcher id = Pattern.compile("SessionID=\"([^\"]*)\"").matcher(message);
            Object[] session = id.find() ? sessions.remove(id.group(1)) : null;
            if (session == null || codes.remove(session[0]) == null) {
                return response(code, "", finished("", "Abort", ""));
            }
            String[] token = (String[]) session[1];
            byte[] serverNonce = (byte[]) session[2];
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            byte[] clientNonce = cipher.doFinal(Base64Util.decode(field(message, "EncryptedNonce")));
            // Token key = PRF(R_C, modulus | "Key generation" | R_S); MAC = PRF(key, "MAC 2 Computation" | R_C)
            byte[] tokenKey = prf(clientNonce, concat(modulus, "Key generation".getBytes(StandardCharsets.US_ASCII), serverNonce));
            issued.put(token[0], tokenKey);
            byte[] mac = prf(tokenKey, concat("MAC 2 Computation".getBytes(StandardCharsets.US_ASCII), clientNonce));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String expiry = format.format(new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000));
            return response(code, provisioning(token), finished(id.group(1), finishedStatus, "<TokenID>"
                    + Base64Util.encode(token[0].getBytes(StandardCharsets.UTF_8)) + "</TokenID><KeyID>" + Base64Util.encode(sha1(tokenKey))
                    + "</KeyID><KeyExpiryDate>" + expiry + "</KeyExpiryDate><ServiceID>CT-KIP stand-in</ServiceID>"
                    + "<Extensions><OTPKeyConfigurationData><OTPFormat>Decimal</OTPFormat><OTPLength>" + OTP_LENGTH
                    + "</OTPLength><OTPMode><Time TimeInterval=\"" + TIME_INTERVAL + "\"/></OTPMode>"
                    + "</OTPKeyConfigurationData></Extensions><Mac MacAlgorithm=\"" + CtkipAlgorithms.PRF_ALGORITHM + "\">" + Base64Util.encode(mac)
                    + "</Mac>"));
        }
        throw new IllegalArgumentException("not a CT-KIP client message");
    }

    private static String finished(String sessionId, String status, String content) {
        return "<ServerFinished xmlns=\"" + NS + "\" Version=\"1.0\" SessionID=\"" + sessionId + "\" Status=\""
                + status + "\">" + content + "</ServerFinished>";
    }

    private String response(String authData, String provisioning, String message) {
        return "<ServerResponse xmlns=\"http://ctkipservice.rsasecurity.com\"><AuthData>" + authData + "</AuthData>"
                + (provisioningData ? "<ProvisioningData>" + provisioning + "</ProvisioningData>" : "") + "<Response>"
                + Base64Util.encode(message.getBytes(StandardCharsets.UTF_8)) + "</Response></ServerResponse>";
    }

    private static String provisioning(String[] token) {
        String nickname = token[1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return Base64Util.encode(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ProvisioningData><PinType>0</PinType><AddPIN>0"
                + "</AddPIN><Nickname>" + nickname + "</Nickname><DeviceSerialNumber>" + token[0]
                + "</DeviceSerialNumber><DeviceCompliance>0</DeviceCompliance></ProvisioningData>")
                .getBytes(StandardCharsets.UTF_8));
    }

    // The CT-KIP PRF for one block: AES-CMAC under the key over input | 00 00 00 01
    private static byte[] prf(byte[] key, byte[] input) {
        AesKey aesKey = new AesKey();
        aesKey.setKey(key);
        MacEngine mac = new MacEngine(aesKey);
        mac.init();
        byte[] block = concat(input, new byte[] { 0, 0, 0, 1 });
        mac.update(block, block.length);
        return mac.doFinal();
    }

    private static byte[] sha1(byte[] data) throws GeneralSecurityException {
        return java.security.MessageDigest.getInstance("SHA-1").digest(data);
    }

    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            throw new IllegalArgumentException("no " + name);
        }
        return m.group(1);
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes[0] != 0) {
            return bytes;
        }
        byte[] trimmed = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
        return trimmed;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
