/*
 * Wraps android.util.Base64 with NO_WRAP, so encoded text has no line breaks. decode returns null
 * for null input and for text the decoder rejects, rather than throwing.
 */
package com.rsa.securidlib.android.util;

import android.util.Base64;

public class Base64Util {

    private static final String TAG = Base64Util.class.getName();

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        byte[] bytes = null;
        if (text != null) {
            try {
                bytes = Base64.decode(text, Base64.NO_WRAP);
            } catch (Exception e) {

            }
        }
        return bytes;
    }
}
