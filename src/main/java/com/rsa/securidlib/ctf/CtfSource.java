/*
 * Contract through which CtfImporter reads an 81-character token: it checks the device binding
 * first, then takes the decrypted seed and the death-date day count.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * The methods CtfImporter calls on CtfParser, for a parsed 81-character CTF string.
 */
interface CtfSource extends CtfConstants {
    /**
     * The death date, in days since 2000-01-01 UTC.
     */
    long getCounter();

    /**
     * The decrypted 16-byte seed.
     */
    byte[] deriveKey() throws DeviceIDInaccessibleException, CtfPasswordIncorrectException,
            InvalidParameterException, EncryptFailException, DecryptFailException;

    /**
     * False makes CtfImporter refuse the token with InvalidDeviceBindingException; an unreadable
     * device ID throws instead.
     */
    boolean checkDeviceBinding() throws DeviceIDInaccessibleException;
}
