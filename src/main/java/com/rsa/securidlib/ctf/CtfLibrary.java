/*
 * Process-wide holder of one java.util.logging Logger: init keeps the first name given and ignores
 * later calls, and logTrace tags each trace line with its caller's class, method and line.
 */
package com.rsa.securidlib.ctf;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The CTF library: init names its logger once, and logTrace writes the calling method to it at
 * the finest level.
 */
public final class CtfLibrary {
    private static CtfLibrary instance;
    private final Logger logger;

    private CtfLibrary(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static synchronized void init(String name) {
        if (instance == null) {
            instance = new CtfLibrary(name);
        }
    }

    public static synchronized CtfLibrary getInstance() {
        return instance;
    }

    /**
     * Does nothing before init or while the finest level is off.
     */
    public static void logTrace() {
        // Read once into a local, so the null check and the logging use the same instance without
        // taking the lock.
        CtfLibrary library = instance;
        if ((library != null) && library.logger.isLoggable(Level.FINEST)) {
            // Index 0 is logTrace itself, so index 1 is the method that called it.
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            library.logger.finest(caller.getClassName() + "." + caller.getMethodName()
                    + ":" + caller.getLineNumber());
        }
    }
}
