package com.rsa.ctkip.client;

import com.rsa.securidlib.parser.XmlDocumentReader;

// Interface for XML parser extension
public interface XmlParser extends XmlDocumentReader
{
}
