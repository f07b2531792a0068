// Stand-in for the native XML parser (expat) behind android.util.Xml.parse(String, ContentHandler),
// which Robolectric lacks: a Robolectric shadow that hands the text to the JDK's SAX parser
// (namespace-aware, so qNames keep their prefixes). Tests name it in @Config(shadows = ...).
package standin;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    public static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            // A new factory is made on each call, so no parser state is shared between parses.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            // The whole string is parsed in one call, and events reach contentHandler as they are
            // read.
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | IOException e) {
            // Configuration and I/O errors are wrapped, so callers see only the SAXException that
            // the signature declares.
            throw new SAXException(e);
        }
    }
}
