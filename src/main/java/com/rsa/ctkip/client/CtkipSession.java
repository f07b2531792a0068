/*
 * Holds the client state of one CT-KIP run and produces or consumes each protocol message in turn.
 * buildClientHello starts the run. parseServerResponse first answers a ServerHello by having the
 * crypto provider encrypt the client nonce with the server's modulus and exponent. It then handles
 * ServerFinished by deriving a key from the nonces and the modulus with an AES-keyed MAC used as a
 * PRF, and checks the server's MAC against that key. state records progress and gates the setters,
 * which succeed only after ServerFinished verifies. Fields are read through an attached XmlParser
 * or, when none is set, by scanning the XML text.
 */
package com.rsa.ctkip.client;

import com.rsa.crypto.keys.KeyMaterial;
import com.rsa.ctkip.core.crypto.AesKey;
import com.rsa.ctkip.core.crypto.CtkipAlgorithms;
import com.rsa.ctkip.core.crypto.MacEngine;
import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.android.util.Base64Util;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * This class contains all the common elements used in the CT-KIP protocol.
 */
public final class CtkipSession
{
	/**
	 * Key identifier decoded from ServerFinished; null if the element is absent.
	 */
	byte[]		keyId				= null;

	/**
	 * Key derived while handling ServerFinished; it is also the PRF key for the ServerHello MAC
	 * check, and it is cleared when the finishing MAC fails.
	 */
	byte[]				prfOutput			= null;

	private String		tokenString			= null;

	private byte[]		tokenId				= null;

	/**
	 * Allocated with 16 bytes; passed to cryptoProvider.feed, then encrypted for the server, and
	 * later used as the PRF key for key derivation.
	 */
	private byte[]		clientNonce;

	/**
	 * Replaced by the decoded Nonce from ServerHello, which is null when that element is missing.
	 */
	private byte[]		serverNonce;

	private String		userId				= null;

	private String		serviceId			= null;

	private byte[]		mac					= null;

	String				keyExpiry			= null;

	private String		otpFormat			= null;

	/**
	 * Set to 1 when OTPMode lacks TimeInterval; timeInterval then keeps its previous value.
	 */
	int					intervalMissing		= 0;

	int					timeInterval		= 0;

	int					otpLength			= 0;

	/**
	 * Starts at 30; CtkipClient.applyResponse overwrites it with the derived status.
	 */
	int					statusCode			= 30;

	/**
	 * Reset to false by every buildClientHello, which skips the TokenID element and the
	 * ServerHello MAC check.
	 */
	private boolean		macRequired			= false;

	private boolean		pinEnabled			= true;

	private boolean		addPin				= true;

	String				nickname			= null;

	String				serialNumber		= null;

	String				compliance			= "0";

	/**
	 * Starts at -2; set to 0 after each successful step, -4 for an unrecognised response, and -5
	 * for a MAC mismatch.
	 */
	private int			errorCode	= -2;

	public static final int		STATE_NullState		= -1;

	static final int	STATE_Failure		= -2;

	public static final int		STATE_ProvisioningDone	= 0;

	public static final int		STATE_ClientHello	= 1;

	private static final int	STATE_AuthNonce		= 2;

	 /**
	  * Moves from NullState to ClientHello, AuthNonce and ProvisioningDone, or to Failure on an
	  * unknown reply or a bad finishing MAC.
	  */
	 int	state				= STATE_NullState;

	private CipherInterface	cryptoProvider;

	/**
	 * Built from the ServerHello modulus and exponent, and handed to the provider to encrypt the
	 * nonce.
	 */
	private KeyMaterial	modulusKey;

	private KeyMaterial	exponentKey;

	private byte[]		exponentBytes;

	private byte[]		modulusBytes;

	/**
	 * When non-null, extractField and findField ignore their XML argument and query this parser
	 * instead.
	 */
	private XmlParser	xmlParser;

	/**
	 * Constructor
	 * 
	 * @param crypto
	 *            the crypto provider used for nonces and encryption.
	 * @throws InvalidCryptoException
	 *             if the crypto provider is not usable.
	 */
	public CtkipSession(CipherInterface crypto) throws InvalidCryptoException
	{
		cryptoProvider = crypto;
		clientNonce = new byte[16];
		serverNonce = new byte[16];
		if (!crypto.isReady())
		{
			throw new InvalidCryptoException();
		}
	}

	/**
	 * Returns the tag name from just after the nearest preceding '<' up to the end of the first
	 * match; e.g. "<ns:OTPLength>" with element OTPLength gives find 4 and the name
	 * "ns:OTPLength", which keeps any prefix. Returns null when element is absent.
	 */
	private static String elementName(final String element, final String xml)
	{
		final int find = xml.indexOf(element);
		if (find == -1)
		{
			return null;
		}

		int element_name_end = find + element.length();
		int element_name_start = xml.lastIndexOf('<', find) + 1;
		return xml.substring(element_name_start, element_name_end);
	}

	/**
	 * e.g. ("AuthData", "", "x") gives <AuthData>x</AuthData>; non-empty options follow the name
	 * after one space, and value is appended as given.
	 */
	protected static String buildElement(final String name, final String options, final String value)
	{
		final StringBuffer buffer = new StringBuffer("<");
		buffer.append(name);

		if (options.length() != 0)
			buffer.append(" ").append(options);

		return buffer.append(">").append(value).append("</").append(name).append(">").toString();
	}

	protected static String buildByteElement(final String name, final String options, final byte[] value)
	{
		return buildElement(name, options, Base64Util.encode(value));
	}

	private String getXmlField(final String name) throws Exception
	{
		if (xmlParser == null)
			throw new Exception("CTKIPClient.getXmlField> Invalid Xml Parser");
		return xmlParser.getElementValue(name);
	}

	/**
	 * Reads an attribute value from the parser, or else takes the text between the first two
	 * double quotes after the first occurrence of name; e.g. Status="Continue" yields Continue.
	 * Returns null when name is absent.
	 */
	private String findField(final String name, final String xml)
	{
		String toReturn = null;

		if (xmlParser != null)
		{
			toReturn = xmlParser.getAttributeValue(name);
		}
		else
		{
			int index = xml.indexOf(name);
			if (-1 != index)
			{
				index = xml.indexOf("\"", index) + 1;
				int index2 = xml.indexOf("\"", index);
				toReturn = xml.substring(index, index2);
			}
		}

		return toReturn;
	}

	/**
	 * Allowed only in ProvisioningDone, otherwise CTKIPException; the same gate guards the other
	 * setters.
	 */
	public final void setSerialNumber(final String serNum) throws CTKIPException
	{
		if (state != STATE_ProvisioningDone)
			throw new CTKIPException();
		serialNumber = serNum;
	}

	public final void setCompliance(final String comp) throws CTKIPException
	{
		if (state != STATE_ProvisioningDone)
			throw new CTKIPException();
		compliance = comp;
	}

	/*
	 * Build the ClientHello message.
	 */
	public final String buildClientHello(final String extraData)
	{
		final String version = "1.0";

		// With the flag cleared here, the TokenID branch below never runs and parseServerResponse
		// skips the ServerHello MAC check.
		macRequired = false;
		String ch = "<ClientHello xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"" + version + "\"> ";

		// The TokenID element is never sent while the MAC check is disabled
		if (tokenId != null && macRequired)
		{
			ch += buildByteElement("TokenID", "xmlns=\"\"", tokenId);
		}

		ch += "<SupportedKeyTypes xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">"
			+ "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/09/otps-wst#SecurID-AES"
			+ "</Algorithm> </SupportedKeyTypes> ";

		ch += "<SupportedEncryptionAlgorithms xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">" 
			+ "http://www.w3.org/2001/04/xmlenc#rsa-1_5" 
			+ "</Algorithm> </SupportedEncryptionAlgorithms> ";

		ch += "<SupportedMACAlgorithms xmlns=\"\"> <Algorithm xsi:type=\"xsd:anyURI\">"
			+ "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes"
			+ "</Algorithm> </SupportedMACAlgorithms> ";

		ch += (extraData == null) ? "" : extraData;

		ch += "</ClientHello> ";
		
		errorCode = 0;
		// Records progress only; parseServerResponse does not check for this state.
		setState(STATE_ClientHello);
		return ch;
	}

	/*
	 * Set the current state of CTKIP protocol.
	 */
	private void setState(int st){
		state = st;
	}

	/*
	 * Extract the string value of an element and return it in a String
	 * object, or null if it cannot be found.
	 */
	protected final String getField(final String name, final String xml)
	{
		String toReturn = null;
		try
		{
			// Takes the first occurrence and turns any failure into null.
			toReturn = extractField(xml, name, 1);
		}
		catch (Exception e)
		{
			// Ignored
		}
		return toReturn;
	}

	/**
	 * Returns the text between the num-th opening tag named field and the next matching closing
	 * tag. Matches where field is only a prefix are passed over: for Nonce, <NonceX is skipped
	 * while <Nonce> or <Nonce attr> counts. Missing pieces throw Exception("ERR_FORMAT"). With a
	 * parser attached, xml and num are ignored.
	 */
	public final String extractField(final String xml, final String field, final int num) throws Exception
	{

		String toReturn;

		if (xmlParser != null)
		{
			toReturn = getXmlField(field);
		}
		else
		{
			String start = "<".concat(String.valueOf(field));
			String end = "</" + field + ">";
			int posn = 0;
			int from = 0;

			// from always moves past the latest match, counted or not, so no match is visited
			// twice.
			for (int i = num; i > 0; from = start.length() + posn)
			{
				posn = xml.indexOf(start, from);
				if (posn < 0)
				{
					throw new Exception("ERR_FORMAT");
				}
				String next = xml.substring(start.length() + posn, start.length() + posn + 1);
				if (next.compareTo(" ") == 0 || (next.compareTo(">") == 0))
				{
					i--;
				}
			}

			// Value starts after the opening tag's '>', so attributes are excluded.
			int tend = xml.indexOf(">", posn);
			if (tend < 0)
			{
				throw new Exception("ERR_FORMAT");
			}
			// Searched from the opening tag, so a nested element of the same name ends the value
			// at its own closing tag.
			int resend = xml.indexOf(end, tend);
			if (resend < 0)
			{
				throw new Exception("ERR_FORMAT");
			}
			toReturn = xml.substring(tend + 1, resend);
		}
		return toReturn;
	}

	public final void setPinEnabled(final boolean pinEnabled) throws CTKIPException
	{
		if (state != STATE_ProvisioningDone)
			throw new CTKIPException();

		this.pinEnabled = pinEnabled;

	}

	public final void setNickname(final String nickname) throws CTKIPException
	{
		if (state != STATE_ProvisioningDone)
			throw new CTKIPException();
		this.nickname  = nickname;
	}

	// throws an exception if fails //
	protected final String parseServerResponse(final String serverResponse) throws CTKIPException, InvalidParameterException, EncryptFailException
	{
		// Dispatches on whether the text contains ServerHello, then ServerFinished; anything else
		// sets Failure and errorCode -4 and throws. Returns the ClientNonce message for
		// ServerHello and null for ServerFinished.
		final String prf = CtkipAlgorithms.PRF_ALGORITHM;

		// Find ServerHello in the response
		if (serverResponse.indexOf("ServerHello") >= 0) // ServerHello Continue
		{

			// Find if an unsupported status code was returned.
			String statusStr = findField("Status", serverResponse);
			// Only Continue or Success is accepted; a missing Status attribute also fails.
			if (!"Continue".equals(statusStr) && !"Success".equals(statusStr))
			{
				throw new CTKIPException();
			}

			// Both values are copied into the ClientNonce attributes, and a missing one yields the
			// text null there.
			final String version = findField("Version", serverResponse);
			final String sessionID = findField("SessionID", serverResponse);

			exponentBytes = getBytesField("ds:Exponent", serverResponse);
			modulusBytes = getBytesField("ds:Modulus", serverResponse);
			

			modulusKey = new KeyMaterial(1,modulusBytes);
			exponentKey = new KeyMaterial(1,exponentBytes);
			
			serverNonce = getBytesField("Nonce", serverResponse);

			String extensions = "";
			
			try {
				// A missing Extensions element aborts the step; its inner text is echoed back
				// inside ClientNonce.
				extensions = extractField(serverResponse, "Extensions", 1);
			}
			catch (Exception e)
			{
				throw new CTKIPException();
			}
			if (macRequired) 
            {
				// If Mac is checked then the mac should be in extensions
				String macText;
				try {macText = extractField(serverResponse, "Mac", 1);}
				catch (Exception e)
				{
					throw new CTKIPException();
				}
				final byte[] mac_value = Base64Util.decode(macText);
	
				final byte[] nonce = clientNonce;
				final byte[] snonce = serverNonce;
				final byte[] prf_output = prfOutput;

				if (!prf.equals(CtkipAlgorithms.PRF_ALGORITHM))
				{
					throw new RuntimeException("unhandled PRF");
				}

				byte[] prfinput;
				if (nonce != null)
				{
					// Input is the 17-byte constant, the client nonce and then the server nonce;
					// with two 16-byte nonces it is 49 bytes.
					prfinput = new byte[nonce.length + 17 + snonce.length];
					System.arraycopy("MAC 1 Computation".getBytes(), 0, prfinput, 0, 17);
					System.arraycopy(nonce, 0, prfinput, 17, nonce.length);
					System.arraycopy(snonce, 0, prfinput, 17 + nonce.length, snonce.length);
				}
				else
				{
					prfinput = new byte[snonce.length + 17];
					System.arraycopy("MAC 1 Computation", 0, prfinput, 0, 17);
					System.arraycopy(snonce, 0, prfinput, 17, snonce.length);
				}
	
				final byte[] newMAC = Prf.computePrf(prf_output, prfinput);
	
				boolean same = true;
				// Compares the first 16 PRF bytes against the supplied MAC, with no early exit.
				for (int i = 0; i < 16; i++)
				{
					if (newMAC[i] != mac_value[i])
					{
						same = false;
					}
				}
	
				if (!same)
				{
					throw new CTKIPException();
				}
			} // End internal if
			
			// Generate the client nonce and encrypt it with the server's public key
			byte[] encNonce;
			try {
				// A CryptoInitializationException from the provider is rethrown as
				// EncryptFailException.
				cryptoProvider.feed(clientNonce);
				encNonce = cryptoProvider.crypt(clientNonce, modulusKey, exponentKey );
			} catch (final CryptoInitializationException e)
			{
				throw new EncryptFailException();
			}
			String nonceElements = buildByteElement("EncryptedNonce","xmlns=\"\"",encNonce)
				+ buildElement("Extensions","xmlns=\"\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",extensions);
			// Constructing client nonce request
			String clientNonceMessage = "<ClientNonce xmlns=\"http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" Version=\"" + version + "\" SessionID=\"" + sessionID + "\">";
			clientNonceMessage += nonceElements;
			
			clientNonceMessage += "</ClientNonce>";
			
			errorCode = 0;
			// Only a later ServerFinished can move the state on from here.
			setState(STATE_AuthNonce);
			return clientNonceMessage;

		} // End of if find ServerHello
		else if (serverResponse.indexOf("ServerFinished") >= 0) // ServerFinished
		{

			String statusStr = findField("Status", serverResponse);
			if (!"Continue".equals(statusStr) && !"Success".equals(statusStr))
			{
				throw new CTKIPException();
			}

			// Store the MAC and token ID
			mac = getBytesField("Mac", serverResponse);
			// Kept for buildClientHello, which adds it only when macRequired is set.
			tokenId = getBytesField("TokenID", serverResponse);

			// Extract keyID and expiry
			keyId = getBytesField("KeyID", serverResponse);
			keyExpiry = getField("KeyExpiryDate", serverResponse);
			serviceId = getField("ServiceID", serverResponse);
			userId = getField("UserID",serverResponse);

            // elementName recovers any namespace prefix so extractField can match the prefixed
            // tag.
            otpFormat = getField(elementName("OTPFormat", serverResponse), serverResponse);

            String otpLengthStr = getField(elementName("OTPLength", serverResponse), serverResponse);
            if ( otpLengthStr != null ) 
            {
            	otpLength = Integer.parseInt(otpLengthStr);
            }


            String otpModeName = elementName("OTPMode", serverResponse);
            String otpMode = getField(otpModeName,serverResponse);
            
            // extract the time interval from TimeInterval="..."
            String start = "TimeInterval";
            int found = otpMode.indexOf(start);
            // e.g. in TimeInterval="60" at position 0, begin is 14 and end 16, giving 60.
            int begin = found+start.length()+2; // skip the =" separator
            int end = otpMode.indexOf("\"", begin);

            if (found == -1)
            {
            	intervalMissing = 1;
            }
            else
            {
            	String intervalStr = otpMode.substring(begin, end);
            	timeInterval = Integer.parseInt(intervalStr);
            	
            }
            
            mac =  getBytesField("Mac",serverResponse);

			boolean same = true;

			final byte[] nonce = clientNonce;
            final byte[] snonce = serverNonce;
            final byte[] pubKey = this.modulusBytes;
            final byte[] suppliedMAC = mac;

            if (prf.indexOf("ct-kip-prf-aes") == -1) // AES PRF
            {
                throw new RuntimeException("unhandled PRF");
            }

            // Key generation input: public key modulus, constant and server nonce
            byte[] prf_input_b = new byte[pubKey.length+14+snonce.length];
            System.arraycopy(pubKey, 0, prf_input_b, 0, pubKey.length);
            byte[] constantv = "Key generation".getBytes(); 
            System.arraycopy(constantv,0,prf_input_b,pubKey.length,constantv.length);
            System.arraycopy(snonce,0,prf_input_b,pubKey.length+14,snonce.length);

            byte[] prf_output = Prf.computePrf(nonce, prf_input_b);
            // Stored before verification; a mismatch below clears it again.
            prfOutput = prf_output;

            if (prf.equals(CtkipAlgorithms.PRF_ALGORITHM))
            {
                final String constant2 = "MAC 2 Computation";
                
                // MAC 2 input is the 17-byte constant followed by the client nonce.
                byte[] prfinput = new byte[constant2.length()+nonce.length];
                System.arraycopy(constant2.getBytes(), 0, prfinput, 0, constant2.length());
                System.arraycopy(nonce, 0, prfinput, constant2.length(), nonce.length);

                byte[] newMAC = Prf.computePrf(prf_output, prfinput);
                same = true;
                // Stops at the first of the 16 leading bytes that differs.
                for (int i = 0; i < 16; i++)
                {
                    if (newMAC[i] != suppliedMAC[i])
                    {
                        same = false;
                        break;
                    }
                }

                if (!same)
                {
                	state = STATE_Failure;
                	errorCode = -5;
                	prfOutput = null;
                	throw new CTKIPException();
                }
                errorCode = 0;
                // Reaching this state unlocks the setters CtkipClient.applyResponse relies on.
                state = STATE_ProvisioningDone;
            }
            else
            {
                throw new RuntimeException("unhandled PRF");
            }
            return null;
		} // End of if the response returned if ServerFinished
		else
		{
			state = STATE_Failure;
			errorCode = -4;
			throw new CTKIPException();
		}

	}
	
	public final void setAddPin(final boolean addPin) throws CTKIPException
	{
		if (state != STATE_ProvisioningDone)
			throw new CTKIPException();
		this.addPin = addPin;

	}

	/**
	 * Base64-decodes the first value of the element, or returns null when extractField fails.
	 */
	protected final byte[] getBytesField(final String name, final String xml)
	{
		final String input = getField(name, xml);

		if (input != null)
			return Base64Util.decode(input);

		return null;
	}
	
	
    static final class Prf 
    {

        /**
         * Keys the MAC engine with key and MACs the input plus a counter; e.g. a 31-byte input
         * becomes 35 bytes ending 00 00 00 01. Callers use only the first 16 output bytes.
         */
        static byte[] computePrf(byte[] key, byte[] prfinput) 
        {
        	AesKey aesKey = new AesKey();
        	aesKey.setKey(key);
        	
                MacEngine prf= new MacEngine(aesKey);
            prf.init();
            // Append a 4-byte big-endian block counter of 1 to the input
            byte i = 0;
            int length = 4;
            byte[] prfinput_plus = new byte[prfinput.length+length];
            System.arraycopy(prfinput,0,prfinput_plus,0,prfinput.length);
            // The last byte is set first, and the loop then writes zeros into the three bytes
            // before it.
            prfinput_plus[prfinput_plus.length-1] = 1;
            for(i=2;i<=length;i++) {
                    prfinput_plus[prfinput_plus.length-i]=0;
            }
            prf.update(prfinput_plus, prfinput_plus.length);

            return prf.doFinal();
        }

    }
	
}
