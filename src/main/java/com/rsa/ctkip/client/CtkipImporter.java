/*
 * Runs a CT-KIP import: importToken builds a request, posts it with the certificate validator and
 * feeds each reply back into a new CtkipClient until no request remains, then parses the final
 * reply with a DomXmlParser. The session's fields become a TokenEntry stamped with this device's
 * id; the derived key goes to the DeviceBoundCipher's release and the entry passes through the
 * helper's visit before it is returned. Every failure surfaces as one of the CT-KIP exceptions.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.securidlib.android.TokenStorageHelper;
import com.rsa.securidlib.android.crypto.DeviceBoundCipher;
import com.rsa.securidlib.android.deviceid.DeviceIdProvider;
import com.rsa.securidlib.android.platform.PlatformProvider;
import com.rsa.securidlib.android.security.ServerCertificateValidator;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenEntry;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Runs the CT-KIP exchange with a provisioning server and builds the token it issues: the key is
 * the PRF output both sides derived, the other fields come from the server's messages. The token
 * is bound to this device and checked by the TokenStorageHelper; the caller stores it.
 */
public final class CtkipImporter
{
	private final CtkipEngine					engine;

	private final PlatformProvider				http;

	private final ServerCertificateValidator	validator;

	private final DeviceBoundCipher				cipher;

	private final DeviceIdProvider				deviceIds;

	private final TokenStorageHelper			helper;

	public CtkipImporter(CtkipEngine engine, PlatformProvider http, ServerCertificateValidator validator,
		DeviceBoundCipher cipher, DeviceIdProvider deviceIds, TokenStorageHelper helper)
	{
		this.engine = engine;
		this.http = http;
		this.validator = validator;
		this.cipher = cipher;
		this.deviceIds = deviceIds;
		this.helper = helper;
	}

	public final TokenEntry importToken(final String serverUrl, final String activationCode) throws SecurIDLibException
	{
		// A new client per import, so no session state carries over; it takes whatever provider
		// the engine holds at this moment.
		CtkipClient client = new CtkipClient(engine.cryptoProvider);
		client.authData = activationCode;
		String request = client.buildRequest();
		// parseResponse returns the next message, or null once the exchange is complete.
		while (request != null)
		{
			String reply = post(serverUrl, request);
			try
			{
				// On a parse failure the raw reply's Response field is decoded with the platform
				// default charset and searched for the AccessDenied status as a substring.
				request = client.parseResponse(reply);
			}
			catch (CTKIPException e)
			{
				// The server refuses an activation code with the status AccessDenied
				byte[] response = client.session.getBytesField("Response", reply);
				if (response != null && new String(response).indexOf("Status=\"AccessDenied\"") >= 0)
					throw new CtkipInvalidActivationCodeException();
				throw new CtkipServerErrorException();
			}
		}
		// A negative token type means the final reply could not be applied.
		int tokenType = client.applyResponse(new DomXmlParser());
		if (tokenType < 0)
			throw new CtkipServerErrorException();

		CtkipSession session = client.session;
		long expiry;
		int compliance;
		try
		{
			// Expiry must be an ISO 8601 time with an offset, such as a trailing Z or +01:00; a
			// null keyExpiry, an unparsable date or a non-numeric compliance all land in the catch
			// below.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
			expiry = format.parse(session.keyExpiry.trim()).getTime();
			compliance = Integer.parseInt(session.compliance);
		}
		catch (Exception e)
		{
			throw new CtkipServerErrorException();
		}
		// Without a TimeInterval the token changes its code every minute
		int interval = session.intervalMissing == 1 ? 60 : session.timeInterval;
		// A null nickname is stored as an empty string.
		TokenEntry entry = new TokenEntry(new SecretData(session.prfOutput),
			session.nickname == null ? "" : session.nickname, session.serialNumber, expiry, session.otpLength,
			interval, 0, tokenType, deviceIds.getDeviceId(), compliance);
		// Called only after the SecretData has been built from prfOutput.
		cipher.release(session.prfOutput);
		helper.visit(entry);
		return entry;
	}

	private String post(final String serverUrl, final String request) throws SecurIDLibException
	{
		String reply;
		try
		{
			reply = http.post(serverUrl, request, validator);
		}
		catch (IOException e)
		{
			// Queried after the failure, so an untrusted certificate is told apart from other I/O
			// errors.
			if (validator.isUntrusted())
				throw new CtkipUntrustedCertException();
			throw new CtkipCommunicationException();
		}
		// A null reply without an exception counts as a server error, so callers never receive
		// null.
		if (reply == null)
			throw new CtkipServerErrorException();
		return reply;
	}
}
