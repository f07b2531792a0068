/*
 * Answers element and attribute lookups on one parsed document; load must run before any lookup,
 * since document is null until then.
 */
package com.rsa.ctkip.client;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XmlParser over the platform's DOM parser. Names are matched as written, prefix included.
 */
final class DomXmlParser implements XmlParser
{
	private Document	document;

	@Override
	public final void load(final byte[] data) throws Exception
	{
		// Each load replaces the previous document.
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
	}

	@Override
	public final String getElementValue(final String name)
	{
		NodeList nodes = document.getElementsByTagName(name);
		// Returns the first element in document order, with the text of all its descendants
		// concatenated.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	@Override
	public final String getAttributeValue(final String name)
	{
		// Scans every element in document order and returns the attribute of the first element
		// carrying it, wherever it sits.
		NodeList nodes = document.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element element = (Element) nodes.item(i);
			if (element.hasAttribute(name))
				return element.getAttribute(name);
		}
		return null;
	}
}
