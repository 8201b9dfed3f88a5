package com.fenbetia.wps;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlParser
{
	/* create a DOM parser to use */
	private DocumentBuilder builder;

	public XmlParser()
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			/* do not resolve external entities where the parser supports it */
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				/* feature not supported by this parser */
			}
			builder = factory.newDocumentBuilder();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	/* When parsing, use builder.parse(InputStream) only in synchronized  */
	public synchronized Document parse(InputStream is) throws SAXException, IOException
	{
		return builder.parse(is);
	}
	
	/* return the element with the given name - if there is exactly one */
	public static Node getUniqueElement(Document doc, String name)
	{
		NodeList nl = doc.getElementsByTagName(name);
		if (nl != null && nl.getLength() == 1) {
			return nl.item(0);
		} else {
			return null;
		}
	}

	/* return the text of the element with the given name - if there is exactly
	 * one such element and it contains exactly one child
	 * (where the child tends to be #Text or CDATA #Text) */
	public static String getUniqueElementText(Document doc, String name)
	{
		Node element = getUniqueElement(doc, name);
		if (element == null) {
			return null;
		}
	    NodeList nl = element.getChildNodes();
	    if (nl != null && nl.getLength() == 1) {
		    return nl.item(0).getNodeValue();
	    } else {
		    return null;
	    }
	}

	/* return as an array of Strings the text of each element with the given
	 * name - (where each element might contain several children,
	 * consisting of #Text or CDATA #Text) */
	public static String[] getElementTexts(Document doc, String name)
	{
		int flags = EventSource.flags;
		NodeList nl = doc.getElementsByTagName(name);
		if (nl == null) {
			return null;
		}
		int n = nl.getLength();
		if (n == 0) {
			return null;
		}
		String[] s = new String[n];
		for (int i = 0; i < n; i++) {
			if (flags != 0) {
				break;
			}
			/* currently assume contains only #text or <![CDATA[#text]]> */
			Node element = nl.item(i);
			NodeList contents = element.getChildNodes();
			if (contents.getLength() == 0) continue; // an empty element leaves null
			s[i] = contents.item(0).getNodeValue();
	    	}
    	return s;
	}

	/* return attribute value of the element with the given name - if there is
	 * exactly one such element containing exactly one attribute with the given
	 * name */
	public static String getAttribute(Document doc, String elementName, String attributeName)
	{
	    Node element = getUniqueElement(doc, elementName);
		if (element == null) {
			return null;
		}
		NamedNodeMap nnm = element.getAttributes();
		if (nnm == null) {
			return null;
		}
		Node attribute = nnm.getNamedItem(attributeName);
		if (attribute == null) {
			return null;
		}
		return attribute.getNodeValue();
	}

	/* return the integer value of the element with the given name - if there is
	 * exactly one such element containing only one (#Text) child */
	public static Integer getIntegerElement(Document doc, String name)
	{
		String str = getUniqueElementText(doc, name);
		if (str == null) {
			return null;
		} else {
			return Integer.valueOf(str);
		}
	}

	/* return integer value of the element with the given name and attribute
	 * with the given name - if there is exactly one such element and one such
	 * attribute */
	public static Integer getIntegerAttribute(Document doc, String elementName, String attributeName)
	{
		String str = getAttribute(doc, elementName, attributeName);
		if (str == null) {
			return null;
		} else {
			return Integer.valueOf(str);
		}
	}

	/* return the double value of the element with the given name - if there is
	 * exactly one such element containing only one (#Text) child */
	public static Double getDoubleElement(Document doc, String name)
	{
		String str = getUniqueElementText(doc, name);
		if (str == null) {
			return null;
		} else {
			return Double.valueOf(str);
		}
	}
	
	/* return double value of the element with the given name and attribute
	 * with the given name - if there is one such element and one such attribute */
	public static Double getDoubleAttribute(Document doc, String elementName, String attributeName)
	{
		String str = getAttribute(doc, elementName, attributeName);
		if (str == null) {
			return null;
		} else {
			return Double.valueOf(str);
		}
	}
}
