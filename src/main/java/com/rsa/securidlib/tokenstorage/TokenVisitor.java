/*
 * Callback applied to one TokenEntry at a time; visit may refuse the entry by throwing, for
 * example for an unsupported format, an expired token or a device-binding problem.
 */
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;

/**
 * Visitor called with a single token entry.
 */
public interface TokenVisitor {
    public void visit(TokenEntry entry) throws
    		InvalidParameterException,
    		UnsupportedTokenFormatException, 
    		ExpiredTokenException, 
    		InvalidDeviceBindingException,
    		DeviceIDInaccessibleException;
}
