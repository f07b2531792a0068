/*
 * Bridges JavaScript calls to the token library and to Android's permission requests. execute
 * dispatches on the action name; library actions need init to have set lib first. Each result goes
 * back by its Java type: null as plain success, JSON objects and arrays as such, and Integer,
 * Boolean and String as values. The permission flow walks perms in order, with next serving both
 * as position and as request code, so onRequestPermissionResult finds the answered permission and
 * resumes through askNext. Parsing and library failures are answered as JSON errors rather than
 * thrown.
 */
package it.torralin.hb.RSASecurIDManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.pm.PackageManager;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.TransactionSignature;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.android.util.Base64Util;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import standin.JsafeJceProvider;

/**
 * The Cordova plugin: runs the permission flow and hands the jobs of AndroidSecurIDLib to JS.
 * Each library action is named after the method it calls and takes that method's arguments in
 * order; byte arrays come as UTF-8 strings and go back as Base64.
 */
public class RSASecurIDManager extends CordovaPlugin {

	private AndroidSecurIDLib lib;
	private PermissionResultHandler handler;
	/**
	 * Set by requestPermissions; askPermission and permission results assume it is present.
	 */
	private List<PermissionsManager> perms;
	// Index of the permission the flow is handling; it is also the request code.
	private int next;

	@Override
	protected void pluginInitialize() {
		JsafeJceProvider.install(); // the "JsafeJCE" provider the library asks for
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Object result = null;
		try {
			switch (action) {
			case "requestPermissions":
				// Each entry names a Perms constant plus messages and a mandatory flag; an unknown
				// name throws IllegalArgumentException and is reported as a parsing error.
				JSONArray list = args.getJSONArray(0);
				List<PermissionsManager> requested = new ArrayList<>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject p = list.getJSONObject(i);
					requested.add(new PermissionsManager(PermissionsManager.Perms.valueOf(p.getString(PermissionResultHandler.KEY_PERMISSION_NAME)),
							p.getString(PermissionResultHandler.KEY_PERMISSION_MESSAGE), p.getBoolean(PermissionResultHandler.KEY_MANDATORY),
							p.getString(PermissionResultHandler.KEY_PERMISSION_MESSAGE_DENIED)));
				}
				perms = requested;
				next = 0;
				// The handler keeps this callback and answers it later, so true is returned here
				// without a result.
				handler = new PermissionResultHandler(callbackContext);
				askNext(true);
				return true;
			case "askPermission": // after a rationale: ask for the pending permission
				// A new handler takes this call's callback; next still points at the permission
				// that needed the rationale, and false asks for it directly instead of showing the
				// message again.
				handler = new PermissionResultHandler(callbackContext);
				askNext(false);
				return true;
			case "init":
				// A null first argument selects the context-only constructor; every init replaces
				// lib.
				lib = args.isNull(0) ? new AndroidSecurIDLib(cordova.getActivity().getApplicationContext())
						: new AndroidSecurIDLib(cordova.getActivity().getApplicationContext(), args.getString(0));
				break;
			case "reset": AndroidSecurIDLib.reset(cordova.getActivity().getApplicationContext()); break;
			case "clearPasswordKey": lib.clearPasswordKey(); break;
			case "deleteToken": lib.deleteToken(args.getString(0)); break;
			case "disableToken": lib.disableToken(args.getString(0)); break;
			case "generateSignature": result = sig(lib.generateSignature(args.getString(0), bytes(args, 1), bytes(args, 2))); break;
			case "generateSignatureForTdp": result = sig(lib.generateSignatureForTdp(bytes(args, 0), bytes(args, 1))); break;
			case "getDataFromTdp":
				JSONObject o = new JSONObject();
				for (Map.Entry<String, byte[]> e : lib.getDataFromTdp(bytes(args, 0)).entrySet()) o.put(e.getKey(), Base64Util.encode(e.getValue()));
				result = o;
				break;
			case "getDeviceId": result = lib.getDeviceId(); break;
			case "getLibraryInfo": result = lib.getLibraryInfo(); break;
			case "getNextOtp": result = otp(lib.getNextOtp(args.getString(0), bytes(args, 1))); break;
			case "getOtp": result = otp(lib.getOtp(args.getString(0), bytes(args, 1))); break;
			// String.valueOf turns the date into text, so JS always receives a string.
			case "getTokenLastSignatureDate": result = String.valueOf(lib.getTokenLastSignatureDate(args.getString(0))); break;
			case "getTokenList":
				JSONArray a = new JSONArray();
				for (Enumeration<TokenMetadata> en = lib.getTokenList(); en.hasMoreElements();) {
					TokenMetadata t = en.nextElement();
					// disabled is sent as a boolean, true for any nonzero flag.
					a.put(new JSONObject().put("serialNumber", t.getSerialNumber()).put("nickname", t.getNickname())
							.put("expirationDate", t.getExpirationDate()).put("interval", t.getInterval())
							.put("length", t.getLength()).put("disabled", t.getDisabled() != 0));
				}
				result = a;
				break;
			case "getTokenMaxTxCount": result = lib.getTokenMaxTxCount(args.getString(0)); break;
			case "getTokenSignatureCount": result = lib.getTokenSignatureCount(args.getString(0)); break;
			case "importTokenFromCtf": result = lib.importTokenFromCtf(args.getString(0), bytes(args, 1)); break;
			case "importTokenFromCtkip": result = lib.importTokenFromCtkip(args.getString(0), args.getString(1), args.getBoolean(2)); break;
			case "importTokenFromData": result = lib.importTokenFromData(bytes(args, 0), bytes(args, 1)); break;
			case "importTokenFromFile": result = lib.importTokenFromFile(args.getString(0), bytes(args, 1)); break;
			case "isValidCtfFormat": result = lib.isValidCtfFormat(args.getString(0)); break;
			case "isValidCtkipFormat": result = lib.isValidCtkipFormat(args.getString(0)); break;
			case "setTokenNickname": lib.setTokenNickname(args.getString(0), args.getString(1)); break;
			case "supportsTransactionSigning": result = lib.supportsTransactionSigning(args.getString(0)); break;
			case "updatePasswordKey": lib.updatePasswordKey(args.getString(0), args.getString(1)); break;
			default:
				// Returning false lets Cordova report the action as unknown.
				return false;
			}
		} catch (JSONException | IllegalArgumentException e) {
			callbackContext.error(new TorralinError(TorralinError.PARSING_ERROR).toJson());
			return true;
		} catch (SecurIDLibException e) {
			callbackContext.error(new TorralinError(TorralinError.SECUR_ID_LIB_ERROR).toJson());
			return true;
		}
		// Dispatch by runtime type; a result of any other type must be a String.
		if (result == null) callbackContext.success();
		else if (result instanceof JSONObject) callbackContext.success((JSONObject) result);
		else if (result instanceof JSONArray) callbackContext.success((JSONArray) result);
		else if (result instanceof Integer) callbackContext.success((Integer) result);
		else if (result instanceof Boolean) callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, (Boolean) result));
		else callbackContext.success((String) result);
		return true;
	}

	/**
	 * Reports the granted permissions from the pending one on and asks Android for the first
	 * missing one. Where Android says to show a rationale, the flow stops with that message; JS
	 * shows it and resumes with askPermission.
	 */
	private void askNext(boolean rationale) {
		// Held permissions are marked granted and reported in turn; the first missing one ends the
		// loop with either a rationale message or an Android request whose code is its index.
		for (; next < perms.size(); next++) {
			PermissionsManager m = perms.get(next);
			if (!cordova.hasPermission(m.getPermissionString())) {
				// rationale false skips the message once, after JS has shown it; it becomes true
				// again after each held permission.
				if (rationale && cordova.getActivity().shouldShowRequestPermissionRationale(m.getPermissionString())) {
					handler.showMessage(m, "askPermission", false, log());
				} else {
					cordova.requestPermissions(this, next, new String[] {m.getPermissionString()});
				}
				return;
			}
			m.setGranted(true);
			rationale = true;
			handler.permissionResult(m, true, false, next + 1 < perms.size(), true, log(), true, true);
		}
		// Reached only when every permission from next on is held.
		handler.closeCallback(true, log(), true, true);
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the index sent in askNext, so it selects the answered permission.
		PermissionsManager m = perms.get(requestCode);
		// An empty result, as when the request is interrupted, counts as denied.
		m.setGranted(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		boolean shouldShow = cordova.getActivity().shouldShowRequestPermissionRationale(m.getPermissionString());
		// Denied with no rationale to show marks the permission as not to be asked again.
		m.setNotaskagain(!m.isGranted() && !shouldShow);
		// Granted or optional: report and continue with the following index. A denied mandatory
		// permission reports an error and ends the flow, so later permissions are never asked.
		if (m.isGranted() || !m.isMandatory()) {
			handler.permissionResult(m, m.isGranted(), shouldShow, requestCode + 1 < perms.size(), true, log(), true, true);
			next = requestCode + 1;
			askNext(true);
		} else {
			handler.permissionResult(m, false, shouldShow, false, true,
					new TorralinError(TorralinError.PERMISSION_ERROR).toJson().toString(), false, false);
			handler.errorCallback();
		}
	}

	/** The log of the flow: each permission name with whether it is granted. */
	private String log() {
		// Covers all permissions, not only those handled so far.
		JSONObject o = new JSONObject();
		try {
			for (PermissionsManager m : perms) o.put(m.getPermString(), m.isGranted());
		} catch (JSONException e) {
			// names are never null
		}
		return o.toString();
	}

	private static byte[] bytes(JSONArray args, int i) throws JSONException {
		// A JSON null gives null; any other value is read as a string and encoded as UTF-8.
		return args.isNull(i) ? null : args.getString(i).getBytes(StandardCharsets.UTF_8);
	}

	private static String sig(TransactionSignature s) {
		return Base64Util.encode(s.getSignature());
	}

	private static JSONObject otp(Otp o) throws JSONException {
		return new JSONObject().put("otp", o.getOtp()).put("timeRemaining", o.getTimeRemaining());
	}
}
