/*
 * Message-less error raised when the device identifier cannot be obtained.
 */
package com.rsa.securidlib.exceptions;

/**
 * The device identifier could not be read.
 */
public class DeviceIDInaccessibleException extends SecurIDLibException {
	public DeviceIDInaccessibleException() {
	}
}
