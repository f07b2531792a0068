/*
 * Holds the PRF identifier string the client offers; the private constructor keeps it from being
 * instantiated.
 */
package com.rsa.ctkip.core.crypto;

/**
 * Algorithm identifiers of the CT-KIP exchange.
 */
public final class CtkipAlgorithms
{
	/** The AES based pseudo-random function, as offered in the ClientHello. */
	public static final String	PRF_ALGORITHM	= "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes";

	private CtkipAlgorithms()
	{
	}
}
