/*
 * Drives the client side of a CT-KIP key-provisioning exchange by wrapping each session message in
 * a ClientRequest envelope next to AuthData and ProvisioningData elements. buildRequest opens the
 * exchange with the session's ClientHello. parseResponse is then called on each server reply; it
 * saves the reply's ProvisioningData and AuthData and returns either the next request or null once
 * the session has finished. applyResponse comes last: it copies token settings from the saved
 * ProvisioningData into the session, derives a status code, and throws unless the session reached
 * the provisioning-done state.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.android.util.Base64Util;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;

/**
 * Builds the CT-KIP client requests and processes the provisioning data
 * returned by the server.
 */
public final class CtkipClient
{
	/**
	 * Caller-supplied AuthData text placed as given in the first request; null yields an empty
	 * AuthData element.
	 */
	String					authData			= null;

	/**
	 * Caller-supplied provisioning text; buildRequest Base64-encodes its bytes, whereas later
	 * requests echo the server's copy unchanged.
	 */
	String					provisioningInput	= null;

	/**
	 * Extra XML appended unchanged inside the ClientHello body; null appends nothing.
	 */
	String					extraData			= null;

	/**
	 * ProvisioningData text from the latest server reply, still Base64; each parseResponse call
	 * overwrites it and applyResponse decodes it.
	 */
	private String			savedProvisioning	= null;

	private String			savedAuth			= null;

	/**
	 * The one protocol session; its state decides whether the setters called by applyResponse
	 * succeed.
	 */
	CtkipSession			session;

	/**
	 * Constructor
	 * 
	 * @param crypto
	 *            the crypto provider used by the session.
	 * @throws InvalidCryptoException
	 *             if the crypto provider is not usable.
	 */
	public CtkipClient(CipherInterface crypto) throws InvalidCryptoException
	{
		// Session construction throws InvalidCryptoException when the provider is not ready, so
		// that failure reaches the caller from here.
		session = new CtkipSession(crypto);
	}

	/**
	 * Returns the derived status code and also stores it in the session. It returns -2 early,
	 * without the state check, when the parser rejects the data.
	 */
	public final int applyResponse(final XmlParser xmlParser) throws CTKIPException
	{

		int returnCode = 0;
		int pinValue = -1;
		int addPinValue = -1;

		// With no saved data all parsing is skipped; the state check below still runs, so the call
		// either returns -2 or throws.
		if (savedProvisioning == null || savedProvisioning.length() == 0)
		{
			returnCode = -2;
		}
		else
		{
			byte[] provisioningData = savedProvisioning.length() != 0 ? Base64Util.decode(savedProvisioning) : null;
			// Text copy used for the field reads below; only the byte array receives the
			// declaration change.
			String provisioningXml = new String(provisioningData);
			
			// Without an encoding, everything up to the first '>' is replaced by a UTF-8 XML declaration
			int encInd = provisioningXml.indexOf("encoding");
			if (encInd<0) {
			String declaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			byte[] declarationBytes;
			try {
				declarationBytes = declaration.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				declarationBytes = declaration.getBytes();
			}
			// Position just past the first '>'; e.g. data starting with the 21-byte prolog <?xml
			// version="1.0"?> gives 21, and those bytes are replaced by the declaration.
			int index = -1;
			
			for (int i = 0; i < provisioningData.length; i++)
			    if (provisioningData[i] == (byte)'>') {
			        index = i + 1;
			        break;
			    }
			byte[] joined = new byte[declarationBytes.length + provisioningData.length - (index)];
			System.arraycopy(declarationBytes, 0, joined, 0, declarationBytes.length);
			System.arraycopy(provisioningData, index, joined, declarationBytes.length, provisioningData.length - (index));
			provisioningData = joined;
			}
			try
			{
				// Only the passed parser is loaded here; PinType, AddPIN, serial number and
				// compliance are read through the session's extractField in every case.
				if (xmlParser != null)
				{
					xmlParser.load(provisioningData);
				}
			}
			catch (Exception e)
			{
				return -2;
			}
			
			try {
				// Only the first character counts: '1' or '0' set pinValue and the session flag.
				// Any other value, a missing element or a setter's state exception leaves pinValue
				// at -1.
				String pinTypeVal = session.extractField(provisioningXml, "PinType", 1);
				if (pinTypeVal.length() != 0 )
				{
					if (pinTypeVal.charAt(0) == '1')
					{
						pinValue = 1;
						session.setPinEnabled(true);
					}
					if (pinTypeVal.charAt(0) == '0')
					{
						pinValue = 0;
						session.setPinEnabled(false);
					}
				}
			}
			catch (Exception e)
			{
			    // Ignored
			}
			
			try {
				// Same rule as PinType, filling addPinValue and the session's add-PIN flag.
				String addPinVal = session.extractField(provisioningXml, "AddPIN", 1);
				if (addPinVal.length() != 0 )
				{
					if (addPinVal.charAt(0) == '1')
					{
						addPinValue = 1;
						session.setAddPin(true);
					}
					if (addPinVal.charAt(0) == '0')
					{
						addPinValue = 0;
						session.setAddPin(false);
					}
				}
			}
			catch (Exception e)
			{
			    // Ignored
			}
			
			
			try {
				
				if (xmlParser != null)
					{
					// With a parser the nickname is taken from it untrimmed; without one the text
					// is trimmed and a blank value becomes the empty string.
					session.setNickname(xmlParser.getElementValue("Nickname"));
					}
				else
				{
					String nickVal = session.extractField(provisioningXml, "Nickname", 1);
					if (nickVal == null || nickVal.trim().length() == 0)
						session.setNickname("");
					else
						session.setNickname(nickVal.trim());
					
				}
			}
			catch (Exception e)
			{
			    // Ignored
			}
			
			try {
				// A blank serial number is stored as the empty string; a missing element makes
				// extractField throw, which is ignored and leaves the previous value.
				String serialVal = session.extractField(provisioningXml, "DeviceSerialNumber", 1);
				if (serialVal == null || serialVal.trim().length() == 0)
					session.setSerialNumber("");
				else
					session.setSerialNumber(serialVal.trim());
			}
			catch (Exception e)
			{
			    // Ignored
			}	
			try { 
				// A blank compliance value falls back to "0".
				String complianceVal = session.extractField(provisioningXml, "DeviceCompliance", 1);
				if (complianceVal == null || complianceVal.trim().length() == 0)
					session.setCompliance("0");
				else
					session.setCompliance(complianceVal.trim());
				}
			catch (Exception e)
			{
			    // Ignored
			}
				
			
			// Derive the status code from the PinType and AddPIN values
			if (pinValue == -1)
			{
				// Without a PinType, AddPIN alone decides: absent gives 32, 0 gives 31, 1 gives
				// 33.
				if (addPinValue == -1)
				{
					returnCode = 32;
				}
				else if (addPinValue == 0) 
				{
					returnCode = 31;
				}
				else if (addPinValue == 1) 
				{
					returnCode = 33;
				}
				else //otherwise add pin is bad
				{
					returnCode = -2;
				}
			}
			else if (pinValue == 0) 
			{
				// PinType 0 yields 31 only when AddPIN is explicitly 0; an absent AddPIN or 1
				// yields 33.
				if (addPinValue == -1)
				{
					returnCode = 33;
				}
				else if (addPinValue == 0) 
				{
					returnCode = 31;
				}
				else if (addPinValue == 1) 
				{
					returnCode = 33;
				}
				else //otherwise add pin is bad
				{
					returnCode = -2;
				}
			}
			else if (pinValue == 1)
			{
				// PinType 1 always yields 32, whatever AddPIN holds.
				returnCode = 32;
			}
			else // Otherwise bad pin value
			{
				returnCode = -2;
			}
		}
		
		try
		{
			// Checked only after parsing: before provisioning is done every setter above threw and
			// was ignored, and this check then turns the call into a CTKIPException.
			if (session.state != CtkipSession.STATE_ProvisioningDone)
			{
				throw new CTKIPException();
			}
			session.statusCode = returnCode;
		}
		catch (Exception e2)
		{
			throw new CTKIPException();
		}
		return returnCode;
	}

	/**
	 * Builds the opening request. AuthData goes in as text, ProvisioningData is Base64-encoded
	 * from its default-charset bytes, and the ClientHello is Base64-encoded in a Request element.
	 * The call moves the session to the ClientHello state.
	 */
	public final String buildRequest()
	{
		// Start to construct a client request
		String request = "<ClientRequest xmlns=\"http://ctkipservice.rsasecurity.com\">";

		// Add the input AuthData if available
		request += (authData != null) ? CtkipSession.buildElement("AuthData", "", authData) : CtkipSession.buildElement(
			"AuthData",
			"",
			"");

		// Add input ProvisioningData if available
		request += (provisioningInput != null) ? CtkipSession.buildByteElement("ProvisioningData", "", provisioningInput.getBytes())
			: CtkipSession.buildElement("ProvisioningData", "", "");

		// Adding input ClientHello of session
		//
		request += CtkipSession.buildByteElement(
			"Request",
			"",
			session.buildClientHello(extraData).getBytes());

		// ClientRequest closing tag
		request += "</ClientRequest>";

		return request;
	}

	/**
	 * Handles one server reply by Base64-decoding its Response element and passing it to the
	 * session. It throws CTKIPException when Response is missing, along with whatever the session
	 * throws.
	 */
	public final String parseResponse(final String xmlString) throws CTKIPException, InvalidParameterException, EncryptFailException
	{
		String request;
		// Saved before Response is checked, so a reply that later fails still replaces both
		// values; a missing element stores null.
		savedProvisioning = session.getField("ProvisioningData", xmlString);
		savedAuth = session.getField("AuthData", xmlString);
		
		byte[] serverResponseXmlB = session.getBytesField("Response", xmlString);
		if (serverResponseXmlB == null)
			throw new CTKIPException();
		String serverResponseXml = new String(serverResponseXmlB);
		String response = session.parseServerResponse(serverResponseXml);
		

		// If session.parseServerResponse returned null, the last responses must have been parsed
		if (response == null)
		{
			// Null tells the caller that ServerFinished was accepted and applyResponse is next.
			request = null;
		}
		else
		{

			// Start to construct a client request
			request = "<ClientRequest xmlns=\"http://ctkipservice.rsasecurity.com\">";

			// Add the input AuthData if available
			request += (savedAuth != null) ? CtkipSession.buildElement("AuthData", "", savedAuth) : CtkipSession
				.buildElement("AuthData", "", "");

			// Add input ProvisioningData if available
			request += (savedProvisioning != null) ? CtkipSession.buildElement("ProvisioningData", "", savedProvisioning) : CtkipSession
				.buildElement("ProvisioningData", "", "");

			// Adding the client message produced by the session
			request += CtkipSession.buildByteElement("Request", "", response.getBytes());

			// ClientRequest closing tag
			request += "</ClientRequest>";
		}
		return request;
	}
}
