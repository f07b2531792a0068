/*
 * Runs as a TokenVisitor over one imported entry and throws on the first check that fails, so the
 * exception type tells the caller why the token was refused. The checks run in a fixed order:
 * presence, format, expiry, then device binding. Returning normally means the token passed all
 * four.
 */
package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.securidlib.android.deviceid.DeviceIdProvider;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenVisitor;

/**
 * Checks an imported token before it is stored: it must be one this library can generate codes
 * for, not expired, and either unbound or bound to this device.
 */
public final class TokenStorageHelper implements TokenVisitor {

	private Context context;

	public TokenStorageHelper(Context context) {
		this.context = context;
	}

	/**
	 * Supported are algorithms 1 and 4, 4 to 8 digits and intervals of 10 seconds to one day,
	 * the ranges SecurIdClient generates codes for. An empty device binding means unbound.
	 */
	@Override
	public void visit(TokenEntry entry) throws InvalidParameterException,
			UnsupportedTokenFormatException, ExpiredTokenException,
			InvalidDeviceBindingException, DeviceIDInaccessibleException {
		// Metadata and secret are both required, and a missing one counts as a parameter error
		// rather than a format error.
		if (entry == null || entry.metadata == null || entry.secret == null) {
			throw new InvalidParameterException();
		}
		TokenMetadata meta = entry.metadata;

		// 24 * 60 * 60 is 86400 seconds. Example: algorithm 1 with 6 digits and a 60-second
		// interval passes; 3 digits or a 5-second interval throws UnsupportedTokenFormatException.
		if ((meta.getAlgorithm() != 1 && meta.getAlgorithm() != 4)
				|| meta.getLength() < 4 || meta.getLength() > 8
				|| meta.getInterval() < 10 || meta.getInterval() > 24 * 60 * 60) {
			throw new UnsupportedTokenFormatException();
		}

		// Expiry is judged against the device clock at the moment of the check.
		if (meta.isTokenExpired(System.currentTimeMillis())) {
			throw new ExpiredTokenException();
		}

		String binding = meta.getDeviceBindingData();
		// The device identifier is read only for a bound token, so DeviceIDInaccessibleException
		// can arise only for those.
		if (binding != null && binding.length() > 0
				&& !binding.equals(new DeviceIdProvider(context).getDeviceId())) {
			throw new InvalidDeviceBindingException();
		}
	}
}
