/*
 * Validates an import URI in two steps: the scheme and host go through an isValid…Uri method, then
 * the query goes through the matching isValid…Query, which reads values with getQueryParameter. A
 * null query gives null values and so returns false instead of throwing.
 */
package com.rsa.securidlib.android;

import java.net.URI;

/**
 * Checks the URL forms the imports take: ctf://import?data=CTF_TEXT and
 * ctkip://import?url=SERVER_URL&amp;code=ACTIVATION_CODE.
 */
public final class TokenImportDataValidator {

	private TokenImportDataValidator() {
	}

	public static boolean isValidCtfUri(URI uri) {
		return "ctf".equalsIgnoreCase(uri.getScheme()) && "import".equalsIgnoreCase(uri.getHost());
	}

	/**
	 * data holds the 81 digits of the short form (dashes may separate them) or the 275 or more
	 * URL-safe Base64 characters of the long form.
	 */
	public static boolean isValidCtfQuery(String query) {
		String data = getQueryParameter(query, "data");
		if (data == null) {
			return false;
		}
		// Length alone picks the form. Example: 81 digits in nine groups joined by eight dashes is
		// 89 characters, under 275, so the dashes are stripped and exactly 81 digits must remain.
		if (data.length() >= 275) {
			return data.matches("[A-Za-z0-9_-]+");
		}
		return data.replace("-", "").matches("[0-9]{81}");
	}

	public static boolean isValidCtkipUri(URI uri) {
		return "ctkip".equalsIgnoreCase(uri.getScheme()) && "import".equalsIgnoreCase(uri.getHost());
	}

	/**
	 * The same rules importTokenFromCtkip applies: url is an http or https URL of at most 1024
	 * characters, code has 1 to 40 characters.
	 */
	public static boolean isValidCtkipQuery(String query) {
		String url = getQueryParameter(query, "url");
		String code = getQueryParameter(query, "code");
		return url != null && code != null && url.length() <= 1024
				&& (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))
				&& code.length() >= 1 && code.length() <= 40;
	}

	/**
	 * The value of the first name=value pair of a decoded query, or null.
	 */
	public static String getQueryParameter(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				// Matching the name together with its equals sign stops a pair such as dataX=1
				// from answering for data.
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}
}
