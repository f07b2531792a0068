/*
 * Base type for every CT-KIP failure, catchable as a SecurIDLibException.
 */
package com.rsa.ctkip.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * A CT-KIP exchange failed.
 */
public class CTKIPException extends SecurIDLibException {
	public CTKIPException() {
	}
}
