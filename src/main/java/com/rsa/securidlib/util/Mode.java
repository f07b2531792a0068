/*
 * Exposes four shared constants; the private constructor keeps any other instance from being
 * created outside the class.
 */
package com.rsa.securidlib.util;

/**
 * Type-safe enumeration with the codes 0 to 3.
 * 
 */
final class Mode
{
	public static final Mode KIND_ZERO = new Mode(0);

	public static final Mode KIND_ONE = new Mode(1);

	public static final Mode KIND_TWO = new Mode(2);

	public static final Mode KIND_THREE = new Mode(3);

	int code;

	private Mode(int c)
	{
		code = c;
	}
}
