package com.rsa.securidlib.parser;

/**
 * Reads values out of one loaded XML document.
 */
public interface XmlDocumentReader
{
	/**
	 * Parses the document; later calls read from it.
	 */
	void load(byte[] document) throws Exception;

	/**
	 * @return the text of the first element of that name, or null if there is none.
	 */
	String getElementValue(String name) throws Exception;

	/**
	 * @return the value of the first attribute of that name, or null if there is none.
	 */
	String getAttributeValue(String name);
}
