/*
 * Drives the RSASecurIDManager Cordova plugin end to end under Robolectric, then exercises
 * PKCS11HardwareStoreSpi directly. run installs the keystore provider, builds an Activity and a
 * Cordova interface, initializes the plugin and starts a CtkipServer that knows one activation
 * code. Every plugin action goes through call, which prints the action and its arguments and
 * passes a fresh PrintingCallback to execute, so each result is printed as it arrives. The calls
 * depend on their order: later steps use the tokens the imports stored, and reset is followed by a
 * final listing. answer replays the user's reply to the last permission request through the
 * Cordova interface.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.rsa.cryptoj.pkcs11.PKCS11Config;
import com.rsa.cryptoj.pkcs11.PKCS11HardwareStoreSpi;
import com.rsa.cryptoj.pkcs11.ProviderContext;
import com.rsa.cryptoj.pkcs11.ProviderEntry;
import com.rsa.jsafe.provider.HardwareIterator;
import com.rsa.jsafe.provider.HardwareStore;
import com.rsa.jsafe.provider.PKCS11CertIteratorParameters;
import com.rsa.jsafe.provider.PKCS11KeyIteratorParameters;

import it.torralin.hb.RSASecurIDManager.RSASecurIDManager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.AndroidKeyStoreProvider;
import standin.CtkipServer;
import standin.ShadowXml;

/**
 * The host's part only: an Activity, the Cordova interface, a JS side that prints what it receives,
 * the user's answer to a permission request and the stand-ins; the jobs run through the plugin and
 * through PKCS11HardwareStoreSpi. Inputs are the files beside this folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class ExampleRun {

	/**
	 * Set in run before the first call; call dereferences it, so call must not run before
	 * privateInitialize.
	 */
	private RSASecurIDManager plugin;

	/** What the JS side receives. */
	private static final class PrintingCallback extends CallbackContext {
		/**
		 * The callback id is "js"; the override below handles every result, so no web view is
		 * passed.
		 */
		PrintingCallback() { super("js", null); }
		@Override public void sendPluginResult(PluginResult r) {
			// getStatus returns an int, so it is compared with the ordinal; any status other than
			// OK, NO_RESULT included, prints as ERROR. The text prefers getStrMessage and falls
			// back to getMessage.
			System.out.println("   <- " + (r.getStatus() == PluginResult.Status.OK.ordinal() ? "OK    " : "ERROR ")
					+ (r.getStrMessage() != null ? r.getStrMessage() : r.getMessage()));
		}
	}

	/**
	 * The varargs are wrapped in two separate JSONArrays, one for printing and one for execute, so
	 * the plugin never shares the printed array.
	 */
	private CallbackContext call(String action, Object... args) throws Exception {
		System.out.println(action + " " + new JSONArray(args));
		CallbackContext js = new PrintingCallback();
		plugin.execute(action, new JSONArray(args), js);
		return js;
	}

	/**
	 * The path is resolved against the working directory under the example folder; trim drops a
	 * trailing newline so it never reaches the plugin.
	 */
	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get("example", file)), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void run() throws Exception {
		AndroidKeyStoreProvider.install();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
		plugin = new RSASecurIDManager();
		// Registers the plugin under its service name with the Cordova interface; the web view and
		// preferences are null.
		plugin.privateInitialize("RSASecurIDManager", cordova, null, null);
		CtkipServer server = new CtkipServer(0);
		// Only 24681357 is registered here; the other activation code tried later is not.
		server.addActivationCode("24681357", "000999000111", "Phone token");
		server.start();

		// signing is the serial used for the OTP and signature calls; ctf and tdp are read once
		// and reused by several calls.
		String signing = "000111222333", ctf = read("token.ctf"), tdp = read("payment.tdp");
		call("init", "app-password");
		call("getLibraryInfo");
		call("getDeviceId");
		// The first import passes a different password from the second, so the failure result is
		// printed before the successful one.
		call("importTokenFromFile", Paths.get("example", "signing.sdtid").toAbsolutePath().toString(), "wrong-pass");
		call("importTokenFromFile", Paths.get("example", "signing.sdtid").toAbsolutePath().toString(), "file-pass");
		call("importTokenFromData", read("data.sdtid"), "data-pass");
		call("isValidCtfFormat", ctf);
		call("importTokenFromCtf", ctf, "ctf-pass");
		// The ctkip link is built from the server's address and the registered code only for the
		// format check; the import calls pass URL and code as separate arguments.
		call("isValidCtkipFormat", "ctkip://import?url=" + server.getUrl() + "&code=24681357");
		call("importTokenFromCtkip", server.getUrl(), "11112222", false);
		call("importTokenFromCtkip", server.getUrl(), "24681357", false);
		call("getTokenList");
		call("getOtp", signing, "5678");
		call("getNextOtp", signing, "5678");
		call("getOtp", "000999000111", "1234");
		// A two-digit PIN, shorter than the four-digit PIN used elsewhere.
		call("getOtp", "000999000111", "12");
		// The nickname keeps its surrounding spaces, so the plugin receives them untouched.
		call("setTokenNickname", "000444555666", "  Travel  ");
		call("disableToken", "000777888999");
		call("deleteToken", "000444555666");
		call("getTokenList");
		call("supportsTransactionSigning", signing);
		call("generateSignature", signing, "5678", "Pay 250.00 EUR to Alice Rossi");
		call("getDataFromTdp", tdp);
		call("generateSignatureForTdp", "5678", tdp);
		// Text is inserted at the start of the MAC element's content, so this request carries an
		// altered MAC.
		call("generateSignatureForTdp", "5678", tdp.replace("<p:MAC>", "<p:MAC>AAAA"));
		call("getTokenSignatureCount", signing);
		call("getTokenMaxTxCount", signing);
		call("getTokenLastSignatureDate", signing);
		call("getTokenSignatureCount", "000999000111");
		// A wrong current password first, then the right one.
		call("updatePasswordKey", "not-the-password", "new-password");
		call("updatePasswordKey", "app-password", "new-password");
		call("reset");
		call("getTokenList");
		// Stopped only after the last call that reaches the CT-KIP server.
		server.stop();

		// The permission flow: the user grants the camera and denies the contacts.
		call("requestPermissions", new JSONArray()
				.put(new JSONObject().put("permissionName", "CAMERA").put("permissionMessage", "To scan a token QR code")
						.put("isMandatory", false).put("permissionMessageDenied", "Scan unavailable"))
				.put(new JSONObject().put("permissionName", "READ_CONTACTS").put("permissionMessage", "To share a code")
						.put("isMandatory", false).put("permissionMessageDenied", "Sharing unavailable")));
		// Each answer reads the request the plugin made last, so the second answer applies to
		// whatever request the plugin issues after receiving the first result.
		answer(activity, cordova, PackageManager.PERMISSION_GRANTED);
		answer(activity, cordova, PackageManager.PERMISSION_DENIED);

		// The JCA provider's side of the PKCS#11 hardware store, over the stand-in token.
		PKCS11Config config = PKCS11Config.load("example-token.cfg", new ByteArrayInputStream(
				"library=/opt/example/libpkcs11.so\ntokenLabel=example\n".getBytes(StandardCharsets.UTF_8)));
		// Opens the token named by the library path and label in the config text above.
		ProviderContext token = new ProviderContext(config);
		// The store gets a single service entry and the module of the token just opened.
		PKCS11HardwareStoreSpi store = new PKCS11HardwareStoreSpi(token,
				Collections.singletonList(new ProviderEntry("HardwareStore", "PKCS11")), token.getCryptoModule());
		Certificate cert;
		try (FileInputStream in = new FileInputStream("example/signer.pem")) {
			cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The certificate and the RSA private key share id {1} and label "signer"; the EC key gets
		// id {2} and label "device".
		store.setCertificate(new byte[] {1}, "signer", cert);
		store.setKey(new byte[] {1}, "signer", rsa.getPrivate());
		store.setKey(new byte[] {2}, "device", KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate());
		// Certificates are selected by both id and label.
		HardwareIterator<Certificate> certs = store.engineCertificateIterator(new PKCS11CertIteratorParameters(new byte[] {1}, "signer"));
		while (certs.hasNext()) {
			System.out.println("PKCS#11 certificate: " + ((X509Certificate) certs.next()).getSubjectX500Principal() + ", label " + certs.getLabel());
		}
		// Selects keys by label alone and removes each one through the iterator.
		HardwareIterator<Key> keys = store.engineKeyIterator(new PKCS11KeyIteratorParameters(null, null, "device"));
		while (keys.hasNext()) {
			System.out.println("PKCS#11 key: " + keys.next().getAlgorithm() + ", label " + keys.getLabel() + ": removed");
			keys.remove();
		}
		// With all criteria null every key is listed, after the removal above.
		keys = store.engineKeyIterator(new PKCS11KeyIteratorParameters(null, null, null));
		while (keys.hasNext()) {
			System.out.println("PKCS#11 key left: " + keys.next().getAlgorithm() + ", label " + keys.getLabel());
		}
		try {
			// A public key passed to setKey; the exception is printed instead of failing the test.
			store.setKey(null, null, rsa.getPublic());
		} catch (Exception e) {
			System.out.println("PKCS#11 public key refused: " + e);
		}
		try {
			// An anonymous subclass that is neither PKCS11 iterator parameter type.
			store.engineKeyIterator(new HardwareStore.KeyIteratorParameters() {});
		} catch (Exception e) {
			System.out.println("PKCS#11 unknown parameters refused: " + e);
		}
	}

	/** The user's answer to the permission request the plugin made last. */
	private static void answer(Activity activity, CordovaInterfaceImpl cordova, int result) throws Exception {
		// Only the first requested permission is printed and answered.
		ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
		System.out.println("user answers " + req.requestedPermissions[0] + ": "
				+ (result == PackageManager.PERMISSION_GRANTED ? "allow" : "deny"));
		if (result == PackageManager.PERMISSION_GRANTED) {
			// Granting in the shadow application comes before the callback, so a permission check
			// made while handling the result already sees it.
			shadowOf(activity.getApplication()).grantPermissions(req.requestedPermissions);
		}
		// One result is sent, matching a request for a single permission.
		cordova.onRequestPermissionResult(req.requestCode, req.requestedPermissions, new int[] {result});
	}
}
