package com.rsa.securidlib;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

import java.util.HashMap;

/*
 * Supplies device information used by the library.
 */

public interface DeviceInfoProvider {
	String getDeviceName();

	/**
	 * Unlike getDeviceId, none of the other methods here declares a checked exception.
	 */
	HashMap<Integer, String> getDeviceProperties();

    /**
     * This method can be called for device identification
     *
     * @return the device ID
     */
	String getDeviceId() throws DeviceIDInaccessibleException;

	/**
	 * @return the alternate device ID kept from an earlier install, or null when there is none
	 */
	String getAlternateDeviceId();

	HashMap<Integer, String> getSystemProperties();

	String getDeviceModel();

	String getOsVersion();
}
