/*
 * Parses a transaction data payload of at most 4096 bytes and can check its MAC. parse scans the
 * raw text for the version attribute, then runs Android's SAX parser with this object as handler.
 * startElement flags the element being read, characters collects its text, and endElement stores
 * the first value of each known field and appends it to packageBuffer. If markVerified was called
 * earlier, parse then computes a CBC-MAC over packageBuffer with a key derived from the key time
 * and rejects a mismatch. So setCipher and markVerified must precede parse, and the getters follow
 * it.
 */
package com.rsa.securidlib.android.tdp;

import android.util.Xml;

import com.rsa.securidlib.android.util.Base64Util;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidTdpLengthException;
import com.rsa.securidlib.txsigning.TransactionSigner;
import com.rsa.securidlib.util.AesCipher;
import com.rsa.securidlib.util.CbcMac;
import com.rsa.securidlib.util.TimeUtils;
import com.rsa.securidlib.util.errors.TdpException;
import com.rsa.securidlib.util.keys.CipherKey;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class TdpXmlParser implements TransactionSigner, ContentHandler, ErrorHandler {

    private static char[] charBuffer = new char[1024];
    private boolean inMac;
    private String encryptedData;
    public String serialNumber;
    private String version;
    private String keyTime;
    private String initVector;
    private String payloadName;
    private boolean inEncryptedData;
    private boolean inSerialNumber;
    private boolean inKeyTime;
    private boolean inInitVector;
    private boolean inPayloadName;
    private boolean inPackage;
    private StringBuilder textBuffer;
    private byte[] xmlBytes;
    private String mac;

    private StringBuilder signedData;
    private CipherKey cipher;
    public boolean verified;

    /**
     * Canonical text covered by the MAC. Each recorded field appears as tag, value, tag with no
     * angle brackets, in document order, framed by the p:TransactionPackage name; packageClosed
     * keeps the closing name from being added twice.
     */
    private StringBuffer packageBuffer = new StringBuffer();
    boolean packageClosed = false;
    private String rawXml;

    public TdpXmlParser(byte[] xmlBytes)
            throws InvalidParameterException {

        if (xmlBytes == null) {
            throw new InvalidParameterException();
        }

        // Exactly 4096 bytes is still accepted; a null array is rejected before the length check.
        if (xmlBytes.length > 4096) {
            throw new InvalidTdpLengthException();
        }

        this.xmlBytes = xmlBytes;
    }

    /**
     * Splitting on '<' and '>' leaves each tag's inner text as its own token. Example: the tag
     * text p:TransactionDataPayload version="2.0" xmlns:p=... splits on whitespace, and the token
     * version="2.0" yields 2.0 once the prefix and double quotes are removed. A missing tag or
     * attribute gives an empty string, and rawXml is set here for parse to reuse.
     */
    private String parseVersion(byte[] xml) throws TdpException {

        String version = "";
        try {
            this.rawXml = new String(xml, "UTF-8");

            String[] tags = this.rawXml.split("[<>]");

            for (int i = 0; i < tags.length; i++) {
                if (tags[i].startsWith("p:TransactionDataPayload")) {
                    String[] attrs = tags[i].split("\\s");

                    for (int j = 0; j < attrs.length; j++) {
                        if (attrs[j].startsWith("version=")) {
                            return attrs[j].replace("version=", "").replace("\"", "");
                        }
                    }
                    return version;
                }
            }
        } catch (UnsupportedEncodingException ue) {
            throw new TdpException("cannot convert TDP to UTF-8");
        }

        return version;
    }

    private void appendSigned(String text) {
        // Null or empty text is skipped, and nothing is appended while signedData is null.
        if ((this.signedData != null) && (text != null) && (text.length() > 0))
            this.signedData.append(text);
    }

    private void appendSignedValue(String tag, String text) {
        appendSigned(tag);
        appendSigned(text);
        appendSigned(tag);
    }

    /**
     * Example: tag p:SerialNumber and text 123 give p:SerialNumber123p:SerialNumber.
     */
    private static String wrapValue(String tag, String text) {
        return tag + text + tag;
    }

    private boolean verifyMac(CipherKey cipher) {

        boolean valid = false;
        try {
            AesCipher cipherAes = (AesCipher) cipher;

            // The MAC covers packageBuffer as endElement built it, so it depends on which fields
            // were recorded and in what order.
            byte[] dataBytes = getPackageBytes();

            if ((dataBytes == null) || (dataBytes.length <= 0)) {
                throw new TdpException("padNChunk invalid dataInput");
            }

            // Split into 16-byte blocks: a short last block is padded with its pad length,
            // a full last block is followed by an all-zero block
            Vector blocks = new Vector();

            int index = 0;

            int remaining = dataBytes.length;

            // Example for 20 bytes: the first block takes bytes 0 to 15. With 4 left, the second
            // block is filled with 12 and its first 4 bytes are overwritten by data. For 32 bytes
            // the second pass has exactly 16 left, so an all-zero block follows, giving three
            // blocks.
            while (remaining > 0) {

                byte[] block = new byte[16];

                Arrays.fill(block, (byte) 0);

                int datLen = remaining > 16 ? 16 : remaining;

                if (remaining >= 16) {
                    System.arraycopy(dataBytes, index, block, 0, datLen);
                } else {
                    Arrays.fill(block, (byte) (16 - remaining));
                    System.arraycopy(dataBytes, index, block, 0, remaining);
                }

                blocks.add(block);

                // remaining equals 16 only on the last pass of data whose length is a multiple of
                // 16, so at most one zero block is added.
                if (remaining == 16) {

                    block = new byte[16];

                    Arrays.fill(block, (byte) 0);

                    blocks.add(block);
                }
                remaining -= 16;
                index += 16;
            }

            CbcMac cbc = new CbcMac(cipherAes.getCipher(), null);
            // The key comes from cipher.deriveKey with the parsed key date, and the result must
            // equal the Base64-decoded p:MAC text byte for byte. Any exception on the way, such as
            // an unparsable key time or a cipher that is null or not an AesCipher, leaves valid
            // false.
            byte[] mac = cbc.compute(blocks, cipher.deriveKey(getKeyDate()));

            byte[] providedMac = Base64Util.decode(this.mac);

            valid = Arrays.equals(mac, providedMac);

            AesCipher.clear(blocks);
        } catch (Exception ex) {

        }

        return valid;
    }

    @Override
    public final String getKeyTime() {
        return this.keyTime;
    }

    @Override
    public final void characters(char[] chars, int start, int length)
            throws SAXException {
        // SAX may deliver one element's text in several calls, so the pieces are appended until
        // endElement reads them.
        this.textBuffer.append(chars, start, length);
    }

    @Override
    public final void endDocument() throws SAXException {
    }

    @Override
    public final void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Flags come from the most recent startElement, so a container element's end sees them
        // already cleared and records nothing.
        String textBufferString = this.textBuffer.toString();

        // The opening p:TransactionPackage name is added on the first endElement of any element,
        // before any field.
        if (this.packageBuffer.length() == 0) {
            this.packageBuffer.append("p:TransactionPackage");
        }

        if (true == this.inKeyTime) {
            // Only the first key time is kept and added to packageBuffer; later duplicates are
            // ignored, as for the initialization vector, serial number and encrypted data below.
            if (this.keyTime == null) {
                this.packageBuffer.append(wrapValue("p:KeyTime", textBufferString));
                this.keyTime = textBufferString;
            }

            appendSignedValue(qName, textBufferString);

        } else if (true == this.inInitVector) {
            if (this.initVector == null) {
                this.packageBuffer.append(wrapValue("p:InitializationVector", textBufferString));
                this.initVector = textBufferString;
            }

            appendSignedValue(qName, textBufferString);

        } else if (true == this.inMac) {
            this.mac = textBufferString;
        } else if (true == this.inPayloadName) {
            // Unlike the other fields, payloadName is overwritten on every occurrence, so the
            // getter returns the last value. packageBuffer only receives the first one, and only
            // if it is non-empty.
            if ((this.payloadName == null) && (textBufferString != null) && (textBufferString.length() > 0)) {
                this.packageBuffer.append(wrapValue("p:PayloadName", textBufferString));
            }
            this.payloadName = textBufferString;

            if ((this.payloadName != null) && (this.payloadName.length() > 0)) {

                appendSignedValue(qName, this.payloadName);

            }
        } else if (true == this.inSerialNumber) {
            if (this.serialNumber == null) {
                this.packageBuffer.append(wrapValue("p:SerialNumber", textBufferString));
                this.serialNumber = textBufferString;
            }

            appendSignedValue(qName, textBufferString);

        } else if (true == this.inEncryptedData) {
            if (this.encryptedData == null) {
                this.packageBuffer.append(wrapValue("p:EncryptedTransactionData", textBufferString));
                this.encryptedData = textBufferString;
            }

            appendSignedValue(qName, textBufferString);

        } else if (true == qName.equals("p:TransactionPackage")) {
            if (!this.packageClosed) {
                this.packageBuffer.append("p:TransactionPackage");
                this.packageClosed = true;
            }
        }

        // Clearing every flag and the text keeps stray text after an element from being attached
        // to it.
        this.inKeyTime = false;
        this.inEncryptedData = false;
        this.inInitVector = false;
        this.inSerialNumber = false;
        this.inPayloadName = false;
        this.inMac = false;
        this.inPackage = false;
        this.textBuffer.setLength(0);
    }

    @Override
    public final void endPrefixMapping(String prefix)
            throws SAXException {
    }

    @Override
    public final void error(SAXParseException exception)
            throws SAXException {
    }

    @Override
    public final void fatalError(SAXParseException exception)
            throws SAXException {
    }

    @Override
    public final String getSerialNumber() {
        return this.serialNumber;
    }

    @Override
    public final Date getKeyDate() throws ParseException {
        // The key time must use literal T and Z separators and is read in TimeUtils.TIME_ZONE. A
        // missing key time yields null, and malformed text throws ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        sdf.setTimeZone(TimeUtils.TIME_ZONE);
        Date date = null;

        if (this.keyTime != null) {
            date = sdf.parse(this.keyTime);
        }
        return date;
    }

    @Override
    public final void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
    }

    @Override
    public final String getPayloadName() {
        return this.payloadName;
    }

    @Override
    public final byte[] getPackageBytes()
            throws UnsupportedEncodingException {
        return this.packageBuffer.toString().getBytes("UTF-8");
    }

    @Override
    public final void processingInstruction(String target, String data)
            throws SAXException {
    }

    @Override
    public final void parse()
            throws InvalidParameterException {
        try {
            this.version = parseVersion(this.xmlBytes);

            if (this.rawXml == null) {
                this.rawXml = new String(this.xmlBytes, "UTF-8");
            }

            Xml.parse(this.rawXml, this);

            // The MAC is checked only when markVerified ran before parse. A mismatch, like a
            // TdpException, IOException or SAXException from the steps above, becomes
            // InvalidParameterException.
            if ((true == this.verified) && (!verifyMac(this.cipher)))
                throw new InvalidParameterException();
        } catch (TdpException ce) {
            throw new InvalidParameterException();
        } catch (IOException ce) {
            throw new InvalidParameterException();
        } catch (SAXException ce) {
            throw new InvalidParameterException();
        }
    }

    @Override
    public final void setCipher(CipherKey cipher) {
        this.cipher = cipher;
    }

    @Override
    public final String getEncryptedData() {
        return this.encryptedData;
    }

    @Override
    public final void setDocumentLocator(Locator locator) {
    }

    @Override
    public final void skippedEntity(String name)
            throws SAXException {
    }

    @Override
    public final void startDocument()
            throws SAXException {
        // The buffer is created once and then reused; startDocument must run before the first
        // startElement or characters call.
        if (this.textBuffer == null)
            this.textBuffer = new StringBuilder();
    }

    @Override
    public final void startElement(String uri, String localName,
                                   String qName, Attributes attributes)
            throws SAXException {
        // At most one flag is set, since each compares against a different element name; any other
        // element clears every flag.
        this.inKeyTime = qName.equals("p:KeyTime");
        this.inEncryptedData = qName.equals("p:EncryptedTransactionData");
        this.inInitVector = qName.equals("p:InitializationVector");
        this.inSerialNumber = qName.equals("p:SerialNumber");
        this.inPayloadName = qName.equals("p:PayloadName");
        this.inMac = qName.equals("p:MAC");
        this.inPackage = qName.equals("p:TransactionPackage");

        this.textBuffer.setLength(0);

        if (true == this.inPackage) {
            appendSigned(qName);
        }

    }

    @Override
    public final void startPrefixMapping(String prefix, String uri)
            throws SAXException {
    }

    @Override
    public final void warning(SAXParseException exception)
            throws SAXException {
    }

    @Override
    public final String getVersion() {
        return this.version;
    }

    @Override
    public final String getInitVector() {
        return this.initVector;
    }

    @Override
    public final void markVerified() {
        // Must be called before parse for the MAC check to run.
        this.verified = true;
    }
}
