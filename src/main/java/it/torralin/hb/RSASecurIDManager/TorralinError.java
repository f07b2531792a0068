/*
 * Exception carrying one of four error codes. The code is chosen by matching a string
 * case-insensitively and is turned back into that string, or into a JSON object, for reporting.
 */
package it.torralin.hb.RSASecurIDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TorralinError extends Exception  {

	public final static String PARSING_ERROR		 	= "PARSING_ERROR";
	public final static String UNKNOWN_ERROR 			= "UNKNOWN_ERROR";
	public final static String SECUR_ID_LIB_ERROR 		= "SECUR_ID_LIB_ERROR";
	public final static String PERMISSION_ERROR 		= "PERMISSION_ERROR";
	
	private final static int PARSING			= 1;
	private final static int SECUR_ID_LIB 		= 2;
	private final static int PERMISSION_MANAGER	= 3;
	private final static int UNDEFINED_ERROR	= 0;
	
	int error = UNDEFINED_ERROR;
	
	public TorralinError() {
		
	}
	
	public TorralinError(String errorString)
	{
		// errorString must not be null, since equalsIgnoreCase is called on it; a string matching
		// none of the three names leaves the code at 0, which is reported as UNKNOWN_ERROR.
		if (errorString.equalsIgnoreCase(PARSING_ERROR)) {
			error = PARSING;
		}
		if (errorString.equalsIgnoreCase(SECUR_ID_LIB_ERROR)) {
			error = SECUR_ID_LIB;
		}
		if (errorString.equalsIgnoreCase(PERMISSION_ERROR)) {
			error = PERMISSION_MANAGER;
		}
	}
	
	public  String getErrorString() {
		String errorString = "";
		switch (error) {
			case PARSING:
				errorString = PARSING_ERROR;
				break;
			case SECUR_ID_LIB:
				errorString = SECUR_ID_LIB_ERROR;
				break;
			case PERMISSION_MANAGER:
				errorString = PERMISSION_ERROR;
				break;
			case UNDEFINED_ERROR:
				errorString = UNKNOWN_ERROR;
				break;
			default:
				break;
		}
		return errorString;
	}
	
	public int getErrorCode() {
		return error;
	}
	
	public JSONObject toJson() {
		// For example, new TorralinError("parsing_error") gives
		// {"code":1,"message":"PARSING_ERROR"}; a failing put is ignored and whatever was already
		// added is returned.
		JSONObject json = new JSONObject();
		try {
			json.put("code",getErrorCode());
			json.put("message", getErrorString());
		} catch (JSONException e) {
		}
		
		return json;
	}
}
