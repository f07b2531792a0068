/*
 * Turns permission-flow callbacks into Cordova plugin results for the JavaScript side. Each call
 * builds a JSONObject under the KEY_ constants and sends its string form with status OK, or ERROR
 * for errorCallback, through the stored CallbackContext. The keep-callback flag decides whether
 * that JavaScript callback may receive further results: permissionResult and showMessage keep it
 * open when their flags ask for it, while closeCallback and errorCallback always close it.
 */
package it.torralin.hb.RSASecurIDManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public final class PermissionResultHandler implements PermissionResultCallback{
	
	//Costanti
	public static final String KEY_PERMISSION_NAME = "permissionName";
	public static final String KEY_PERMISSION_STATUS = "permissionGrant";
	public static final String KEY_SHOULD_SHOW = "shouldShow";
	public static final String KEY_HAS_MORE = "hasMore";
	public static final String KEY_PERMISSION_MESSAGE_DENIED = "permissionMessageDenied";
	public static final String KEY_MANDATORY = "isMandatory";
	public static final String KEY_REQUIRED_ACTICON = "nextAction";
	public static final String KEY_PERMISSION_MESSAGE = "permissionMessage";
	public static final String KEY_LOG = "logString";
	public static final String KEY_LIBRARY_LOG = "libraryLogString";
	public static final String KEY_MUST_PATCH = "mustPatch";
	public static final String KEY_IS_RUNNING = "isRunning";
	
	CallbackContext callbackContext;
	
	
	public PermissionResultHandler(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}
	
	@Override
	public void permissionResult(PermissionsManager m, boolean status,
			boolean shouldShow, boolean hasMore, boolean askPermission, String errorMessage, boolean shouldNotCloseCtx, boolean shouldRunSoftToken) {

		// With no context there is nowhere to report, so the result is dropped silently.
		if(callbackContext == null){return;
		}
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(errorMessage);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSONObject object = new JSONObject();
		// The keys derived from PermissionsManager are added only when m is given; the boolean
		// flags are always present.
		if(m!=null) addProperty(object, KEY_PERMISSION_NAME, m.getPermString());
		addProperty(object, KEY_PERMISSION_STATUS, status);
		addProperty(object, KEY_SHOULD_SHOW, shouldShow);
		addProperty(object, KEY_HAS_MORE, hasMore);
		if(m!=null) addProperty(object, KEY_MANDATORY,Boolean.valueOf(m.isMandatory()));
		if(m!=null) addProperty(object, KEY_PERMISSION_MESSAGE_DENIED, m.getMessaggioPermissionNegata());
		
		// nextAction is the literal askPermission or sendLog, chosen by the askPermission flag.
		if(askPermission)addProperty(object, KEY_REQUIRED_ACTICON,"askPermission");
		else addProperty(object, KEY_REQUIRED_ACTICON,"sendLog");
		
		addProperty(object, KEY_MUST_PATCH,shouldNotCloseCtx);
		
		addProperty(object, KEY_LOG, errorMessage);
		
		addProperty(object, KEY_IS_RUNNING, shouldRunSoftToken);
		
		PluginResult result = new PluginResult(PluginResult.Status.OK,object.toString());
		// Kept open exactly when askPermission is true, so later results can still reach the same
		// JavaScript callback; otherwise this is the last result it receives.
		result.setKeepCallback(askPermission);
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void showMessage(PermissionsManager m, String nextAction, boolean isError, String logString) {
		if(callbackContext == null){
			return;
		}
		JSONObject object = new JSONObject();
		if(m!=null) addProperty(object, KEY_PERMISSION_NAME, m.getPermString());
		if(m!=null) addProperty(object, KEY_PERMISSION_MESSAGE, m.getPermissionDescriprion());
		addProperty(object, KEY_REQUIRED_ACTICON, nextAction);
		// A null logString leaves the key out here, whereas the other methods send it as a JSON
		// null.
		if(logString!=null)addProperty(object, KEY_LOG, logString);
		PluginResult result = new PluginResult(PluginResult.Status.OK,object.toString());
		// The callback stays open only when isError is true.
		result.setKeepCallback(isError);
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void closeCallback(boolean result, String logString, boolean shouldNotCloseCtx, boolean shouldRunSoftToken) {
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(logString);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSONObject object = new JSONObject();
		// The result flag is sent under KEY_HAS_MORE.
		addProperty(object, KEY_HAS_MORE, result);
		addProperty(object, KEY_MUST_PATCH,shouldNotCloseCtx);
		addProperty(object, KEY_LOG, logString);
		addProperty(object, KEY_IS_RUNNING, shouldRunSoftToken);
		PluginResult r = new PluginResult(PluginResult.Status.OK,object.toString());
		r.setKeepCallback(false);
		callbackContext.sendPluginResult(r);
		
	}
	

	@Override
	 public void errorCallback() {
	  PluginResult r = new PluginResult(PluginResult.Status.ERROR);
	  r.setKeepCallback(false);
	  callbackContext.sendPluginResult(r);
	
	 }
	
	/**
	 * null becomes JSONObject.NULL, so the key appears with a JSON null value instead of being
	 * absent; a JSONException leaves the key out without any signal.
	 */
	private void addProperty(JSONObject json, String key, Object value){
		try {
			if(value==null) json.put(key, JSONObject.NULL);
			else json.put(key, value);
		} catch (JSONException e) {
			//error do nothing
		}
		
	}

}
