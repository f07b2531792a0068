/*
 * Immutable pair handed out with a generated passcode; both values are fixed at construction and
 * returned unchanged by the getters.
 */
package com.rsa.securidlib;

/**
 * A passcode and the seconds left in the interval it belongs to.
 */
public final class Otp {

	private final String otp;

	private final int timeRemaining;

	/**
	 * Both values are stored as given, with no check for null or range.
	 */
	public Otp(String otp, int timeRemaining) {
		this.otp = otp;
		this.timeRemaining = timeRemaining;
	}

	/**
	 * @return the passcode, with the PIN put in or added as the token type says
	 */
	public final String getOtp() {
		return otp;
	}

	/**
	 * @return the seconds left before the passcode changes (1 to the token interval)
	 */
	public final int getTimeRemaining() {
		return timeRemaining;
	}
}
