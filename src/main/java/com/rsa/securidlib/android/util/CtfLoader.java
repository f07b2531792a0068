/*
 * Initializes CtfLibrary with a fixed name on every call, then returns its shared instance.
 */
package com.rsa.securidlib.android.util;

import com.rsa.securidlib.ctf.CtfLibrary;

public final class CtfLoader {

    public static CtfLibrary getCtf() {
        CtfLibrary.init("securidapp");
        return CtfLibrary.getInstance();
    }
}
