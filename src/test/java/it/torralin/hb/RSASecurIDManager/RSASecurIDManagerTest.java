/*
 * Robolectric tests of the Cordova plugin RSASecurIDManager, driven through execute with JSON
 * arguments. Recorder keeps every PluginResult instead of sending it on, so a test can read the
 * sequence of replies a call produced. The permission tests answer the activity's pending request
 * through CordovaInterfaceImpl. The library tests share one Recorder across calls, so the result
 * indexes follow call order.
 */
package it.torralin.hb.RSASecurIDManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.rsa.securidlib.android.TestTokens;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

@RunWith(RobolectricTestRunner.class)
public class RSASecurIDManagerTest {

	/** Records what the JS side would receive. */
	static class Recorder extends CallbackContext {
		final List<PluginResult> results = new ArrayList<>();
		/**
		 * No web view is given; sendPluginResult is overridden, so nothing is sent anywhere.
		 */
		Recorder() { super("cb", null); }
		@Override public void sendPluginResult(PluginResult r) { results.add(r); }
		JSONObject json(int i) throws Exception {
			PluginResult r = results.get(i);
			// String messages are parsed directly; other results fall back to getMessage, which
			// gives their encoded form.
			return new JSONObject(r.getStrMessage() != null ? r.getStrMessage() : r.getMessage());
		}
	}

	private Activity activity;
	private CordovaInterfaceImpl cordova;
	private RSASecurIDManager plugin;

	@Before
	public void setUp() throws Exception {
		TestTokens.resetProcessState();
		Security.removeProvider("JsafeJCE"); // the plugin registers it
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		cordova = new CordovaInterfaceImpl(activity);
		plugin = new RSASecurIDManager();
		plugin.privateInitialize("RSASecurIDManager", cordova, null, null);
	}

	private static JSONObject perm(String name, boolean mandatory) throws Exception {
		return new JSONObject().put("permissionName", name).put("permissionMessage", "needed for " + name)
				.put("isMandatory", mandatory).put("permissionMessageDenied", name + " denied");
	}

	/** Runs the flow over the given permissions and answers the pending request with DENIED. */
	private Recorder denyPending(JSONObject... perms) throws Exception {
		Recorder cb = new Recorder();
		// The permissions go as one JSON array inside the argument array.
		assertTrue(plugin.execute("requestPermissions", new JSONArray().put(new JSONArray(perms)), cb));
		ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
		// A single DENIED entry answers the one permission in the last request.
		cordova.onRequestPermissionResult(req.requestCode, req.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		return cb;
	}

	@Test
	public void permissionFlowReportsGrantedAndDeniedThenCloses() throws Exception {
		// CAMERA is granted in advance, so only READ_CONTACTS is requested and denied.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Recorder cb = denyPending(perm("CAMERA", true), perm("READ_CONTACTS", false));

		// Three replies come back: one per permission, each kept open while more follow, then a
		// closing OK whose logString maps each name to its result.
		assertEquals(3, cb.results.size());
		JSONObject camera = cb.json(0), contacts = cb.json(1), close = cb.json(2);
		assertEquals("CAMERA", camera.getString("permissionName"));
		assertTrue(camera.getBoolean("permissionGrant"));
		assertTrue(camera.getBoolean("hasMore"));
		assertEquals("READ_CONTACTS", contacts.getString("permissionName"));
		assertFalse(contacts.getBoolean("permissionGrant"));
		assertEquals("READ_CONTACTS denied", contacts.getString("permissionMessageDenied"));
		assertTrue(cb.results.get(1).getKeepCallback());
		assertEquals("{\"CAMERA\":true,\"READ_CONTACTS\":false}", close.getString("logString"));
		assertFalse(cb.results.get(2).getKeepCallback());
		assertEquals(PluginResult.Status.OK.ordinal(), cb.results.get(2).getStatus());
	}

	@Test
	public void mandatoryPermissionDeniedEndsWithPermissionError() throws Exception {
		// The mandatory permission comes first and is denied, so CAMERA is never reached.
		Recorder cb = denyPending(perm("READ_CONTACTS", true), perm("CAMERA", false));

		assertEquals(2, cb.results.size());
		JSONObject step = cb.json(0);
		assertFalse(step.getBoolean("permissionGrant"));
		assertFalse(step.getBoolean("isRunning"));
		// The step reply carries the error in logString with isRunning false, and then an ERROR
		// result closes the callback.
		assertEquals("{\"code\":3,\"message\":\"PERMISSION_ERROR\"}", step.getString("logString"));
		assertEquals(PluginResult.Status.ERROR.ordinal(), cb.results.get(1).getStatus());
		assertFalse(cb.results.get(1).getKeepCallback());
	}

	@Test
	public void libraryActionReturnsJson() throws Exception {
		Recorder cb = new Recorder();
		// Read relative to the working directory, so the tests must run from the directory that
		// holds example/data.sdtid.
		String file = new String(Files.readAllBytes(Paths.get("example", "data.sdtid")), StandardCharsets.UTF_8);
		plugin.execute("init", new JSONArray().put("app-pw"), cb);
		plugin.execute("importTokenFromData", new JSONArray().put(file).put("data-pass"), cb);
		plugin.execute("getTokenList", new JSONArray(), cb);
		// init, import and list each add one reply to the shared Recorder.
		assertEquals(3, cb.results.size());
		assertEquals(PluginResult.Status.OK.ordinal(), cb.results.get(1).getStatus());
		assertEquals("000444555666", new JSONArray(cb.results.get(2).getMessage()).getJSONObject(0).getString("serialNumber"));
	}

	@Test
	public void badArgumentAndLibraryErrorGiveTorralinErrors() throws Exception {
		Recorder cb = new Recorder();
		plugin.execute("init", new JSONArray().put("pw"), cb);
		plugin.execute("importTokenFromCtkip", new JSONArray().put("http://127.0.0.1/").put("123").put("notABoolean"), cb);
		plugin.execute("requestPermissions", new JSONArray().put(new JSONArray().put(perm("NO_SUCH", true))), cb);
		plugin.execute("deleteToken", new JSONArray().put("000123456789"), cb);

		// Index 0 is init. The non-boolean CTKIP argument and the unknown permission name give
		// PARSING_ERROR, and deleting a serial never saved gives SECUR_ID_LIB_ERROR.
		for (int i = 1; i < 4; i++) assertEquals(PluginResult.Status.ERROR.ordinal(), cb.results.get(i).getStatus());
		assertEquals(TorralinError.PARSING_ERROR, cb.json(1).getString("message"));
		assertEquals(TorralinError.PARSING_ERROR, cb.json(2).getString("message"));
		assertEquals(TorralinError.SECUR_ID_LIB_ERROR, cb.json(3).getString("message"));
	}
}
