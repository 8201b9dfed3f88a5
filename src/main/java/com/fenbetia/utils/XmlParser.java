package com.fenbetia.utils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A parser for XML documents that provides helper functions to pull apart
 * elements more easily.
 */
public class XmlParser
{
	public XmlParser()
	{
		// Any failure while configuring or building is rethrown as a RuntimeException, so
		// constructing an XmlParser never throws a checked exception.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off where the parser allows it;
			// a parser that rejects either feature is used without them.
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
			// Entity references stay in the tree as nodes instead of being replaced by their text,
			// so an element whose text holds one has more than one child and getString returns
			// null for it.
			factory.setExpandEntityReferences(false);
			_documentBuilder = factory.newDocumentBuilder();
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}
		

	/**
	 * Parses an XML document from an InputStream.
	 * @param is the InputStream
	 * @return the parsed Document
	 * @throws SAXException if there is an XML error
	 * @throws IOException if there is an I/O error
	 */
	public synchronized Document parse(InputStream is)
		throws SAXException, IOException
	{
		// Synchronized because every call shares the single DocumentBuilder, which is not meant
		// for concurrent use.
		return _documentBuilder.parse(is);
	}


	/**
	 * Returns the lone child Element associated with a given tag.
	 * @param root the parent Element
	 * @param tagName the tag name
	 * @return the lone child Element, or null if there is not exactly one child
	 */
	public static Node getSingleElement(Element root, String tagName)
	{
		// getElementsByTagName searches all descendants, not only direct children, so a nested
		// element with the same name counts too; no match or more than one match gives null.
		NodeList nodes = root.getElementsByTagName(tagName);
		if (nodes == null || nodes.getLength() != 1) return null;

		return nodes.item(0);
	}


	/**
	 * Returns the String associated with the lone child Element associated with
	 * a given tag.
	 * @param root the parent Element
	 * @param tagName the tag name
	 * @return the String associated with the lone child Element, or null if
	 * there is not exactly one child Element
	 */
	public static String getString(Element root, String tagName)
	{
		Node node = getSingleElement(root, tagName);
                if (node == null) return null;

        	NodeList children = node.getChildNodes();
        	// The element must hold exactly one child node. An empty element such as <a/> gives
        	// null rather than an empty string, and text split by comments, CDATA or entity
        	// references also gives null.
        	if (children == null || children.getLength() != 1) return null;

        	Node child = children.item(0);
        	// For a single text node this is its text; if the only child is an element, DOM gives
        	// null here.
        	return child.getNodeValue();
	}


	/**
     	 * Returns the list of String values for any Elements with the given tag
     	 * name in the given XML document.  It is an error if there is no Element with
     	 * the given name.
     	 * @param root the parent Element
     	 * @param tagName the tag name
     	 * @return the Strings associated with the child Elements, or null if there
     	 * is an error
     	 */
	public static String[] getStrings(Element root, String tagName)
	{
        	// Like getSingleElement, this matches descendants at any depth, in document order.
        	NodeList nodes = root.getElementsByTagName(tagName);
        	if (nodes == null) return null;

        	final int len = nodes.getLength();
		// No match gives null rather than an empty array.
		if (len == 0) return null;

        	String[] values = new String[len];

        	for (int i = 0; i < len; i++) {
            		Node node = nodes.item(i);

            		NodeList children = node.getChildNodes();
            		// An element with no children leaves null at its index, so the array always
            		// has one slot per matching element; only the first child's value is read.
            		if (children == null || children.getLength() <= 0) continue;

            		Node child = children.item(0);
            		values[i] = child.getNodeValue();
        	}

        	return values;
    	}


	/**
	 * Returns an attribute of the given Node.
	 * @param node the Node
	 * @param attr the name of the attribute
	 * @return the value of the given attribute, or null if an error occurs or
	 * the attribute does not exist
	 */
	public static String getStringAttr(Node node, String attr)
	{
		NamedNodeMap map = node.getAttributes();
		// DOM returns null attributes for nodes that are not elements.
		if (map == null) return null;

		Node value = map.getNamedItem(attr);
		// A missing attribute gives null; a present but empty one gives the empty string.
		if (value == null) return null;

		return value.getNodeValue();
	}
			

	/**
	 * Returns an attribute of a Node associated with the lone child Element
	 * associated with a given tag.
	 * @param root the parent Element
	 * @param tagName the tag name
	 * @param attr the name of the attribute
	 * @return the value of the attribute, or null if an error occurs or the
	 * attribute does not exist
	 */
	public static String getString(Element root, String tagName, String attr)
	{
		Node node = getSingleElement(root, tagName);
		if (node == null) return null;

		return getStringAttr(node, attr);
	}


	/**
	 * Returns a boolean variable associated with the lone child Element
	 * associated with a given tag.  The value is true if it is "true" or a
	 * non-zero integer, and false otherwise.
	 * @param root the parent Element
	 * @param tagName the tag name
	 * @return the boolean value of true or false, or null if there is an error
	 */
	public static Boolean getBoolean(Element root, String tagName)
	{
		return parseBoolean(getString(root, tagName));
	}


	/**
	 * Returns a boolean attribute of a Node associated with the lone child
	 * Element associated with a given tag.  The value is true if it is "true"
	 * or a non-zero integer, and false otherwise.
	 * @param root the parent Element
	 * @param tagName the tag name
	 * @param attr the name of the attribute
	 * @return the boolean value of true or false, or null if there is an error
	 */
	public static Boolean getBoolean(Element root, String tagName, String attr)
	{
		return parseBoolean(getString(root, tagName, attr));
	}


	/**
	 * Returns a boolean attribute of the given Node.  The value is true if it
	 * is "true" or a non-zero integer, and false otherwise.
	 * @param node the Node
	 * @param attr the name of the attribute
	 * @return the value of the given attribute, or null if an error occurs or
	 * the attribute does not exist
	 */
	public static Boolean getBooleanAttr(Node node, String attr)
	{
		return parseBoolean(getStringAttr(node, attr));
	}


	/**
	 * Returns an integer variable associated with the lone child Element
	 * associated with a given tag.
	 * @param root the parent Element
	 * @param tagName the tag name
	 * @return the integer value, or null if there is an error
	 * @throws NumberFormatException if the value is not a valid integer
	 */
	public static Integer getInteger(Element root, String tagName)
	{
		String value = getString(root, tagName);
		if (value == null) return null;

		// valueOf does no trimming, so surrounding whitespace or an empty value throws
		// NumberFormatException instead of returning null; the same holds for the other numeric
		// getters.
		return Integer.valueOf(value);
	}


	/**
	 * Returns an integer attribute of a Node associated with the lone child
	 * Element associated with a given tag.
	 * @param root the parent Element
	 * @param tagName the tag name
	 * @param attr the name of the attribute
	 * @return the integer value, or null if there is an error
	 * @throws NumberFormatException if the value is not a valid integer
	 */
	public static Integer getInteger(Element root, String tagName, String attr)
	{
		String value = getString(root, tagName, attr);
		if (value == null) return null;

		return Integer.valueOf(value);
	}


	/**
	 * Returns an integer attribute of the given Node.
	 * @param node the Node
	 * @param attr the name of the attribute
	 * @return the integer value, or null if there is an error
	 * @throws NumberFormatException if the value is not a valid integer
	 */
	public static Integer getIntegerAttr(Node node, String attr)
	{
		String value = getStringAttr(node, attr);
		if (value == null) return null;

		return Integer.valueOf(value);
	}


	/**
	 * Returns a long variable associated with the lone child Element associated
	 * with a given tag.
	 * @param root the parent Element
	 * @param tagName the tag name
	 * @return the long value, or null if there is an error
	 * @throws NumberFormatException if the value is not a valid long
	 */
	public static Long getLong(Element root, String tagName)
	{
		String value = getString(root, tagName);
		if (value == null) return null;

		return Long.valueOf(value);
	}


	/**
	 * Returns a long attribute of a Node associated with the lone child
	 * Element associated with a given tag.
	 * @param root the parent Element
	 * @param tagName the tag name
	 * @param attr the name of the attribute
	 * @return the long value, or null if there is an error
	 * @throws NumberFormatException if the value is not a valid long
	 */
	public static Long getLong(Element root, String tagName, String attr)
	{
		String value = getString(root, tagName, attr);
		if (value == null) return null;

		return Long.valueOf(value);
	}


	/**
	 * Returns a long attribute of the given Node.
	 * @param node the Node
	 * @param attr the name of the attribute
	 * @return the long value, or null if there is an error
	 * @throws NumberFormatException if the value is not a valid long
	 */
	public static Long getLongAttr(Node node, String attr)
	{
		String value = getStringAttr(node, attr);
		if (value == null) return null;

		return Long.valueOf(value);
	}


	/**
	 * Returns a double variable associated with the lone child Element
	 * associated with a given tag.
	 * @param root the parent Element
	 * @param tagName the tag name
	 * @return the double value, or null if there is an error
	 * @throws NumberFormatException if the value is not a valid double
	 */
	public static Double getDouble(Element root, String tagName)
	{
		String value = getString(root, tagName);
		if (value == null) return null;

		return Double.valueOf(value);
	}


	/**
	 * Returns a double attribute of a Node associated with the lone child
	 * Element associated with a given tag.
	 * @param root the parent Element
	 * @param tagName the tag name
	 * @param attr the name of the attribute
	 * @return the double value, or null if there is an error
	 * @throws NumberFormatException if the value is not a valid double
	 */
	public static Double getDouble(Element root, String tagName, String attr)
	{
		String value = getString(root, tagName, attr);
		if (value == null) return null;

		return Double.valueOf(value);
	}


	/**
	 * Returns a double attribute of the given Node.
	 * @param node the Node
	 * @param attr the name of the attribute
	 * @return the double value, or null if there is an error
	 * @throws NumberFormatException if the value is not a valid double
	 */
	public static Double getDoubleAttr(Node node, String attr)
	{
		String value = getStringAttr(node, attr);
		if (value == null) return null;

		return Double.valueOf(value);
	}


	/**
	 * Returns a float variable associated with the lone child Element
	 * associated with a given tag.
	 * @param root the parent Element
	 * @param tagName the tag name
	 * @return the float value, or null if there is an error
	 * @throws NumberFormatException if the value is not a valid float
	 */
	public static Float getFloat(Element root, String tagName)
	{
		String value = getString(root, tagName);
		if (value == null) return null;

		return Float.valueOf(value);
	}


	/**
	 * Returns a float attribute of a Node associated with the lone child
	 * Element associated with a given tag.
	 * @param root the parent Element
	 * @param tagName the tag name
	 * @param attr the name of the attribute
	 * @return the float value, or null if there is an error
	 * @throws NumberFormatException if the value is not a valid float
	 */
	public static Float getFloat(Element root, String tagName, String attr)
	{
		String value = getString(root, tagName, attr);
		if (value == null) return null;

		return Float.valueOf(value);
	}


	/**
	 * Returns a float attribute of the given Node.
	 * @param node the Node
	 * @param attr the name of the attribute
	 * @return the float value, or null if there is an error
	 * @throws NumberFormatException if the value is not a valid float
	 */
	public static Float getFloatAttr(Node node, String attr)
	{
		String value = getStringAttr(node, attr);
		if (value == null) return null;

		return Float.valueOf(value);
	}


	/**
	 * Parses a String value as a boolean.
	 * @param value the String value, or null
	 * @return the Boolean value, or null if the input value was null; values
	 * that are neither "true" nor an integer are false
	 */
	private static Boolean parseBoolean(String value)
	{
		if (value == null) return null;

		// Boolean.parseBoolean ignores case, so "TRUE" counts. Otherwise any integer but zero is
		// true: "2" and "-1" give true, while "0", "yes" and "1.0" give false.
		if (Boolean.parseBoolean(value)) {
			return Boolean.TRUE;
		} else {
			try {
				return Integer.valueOf(value)!=0;
			} catch (NumberFormatException e) {
				return Boolean.FALSE;
			}
		}
	}


	/**
	 * Escapes a string by replacing the well-known XML entities with their
	 * corresponding character code.
	 * @param string the String to escape
	 * @return the escaped String
	 */
	public static String escapeString(String string)
	{
		// A null string throws NullPointerException here.
		int length = string.length();

		// loop until we reach the end or we hit a character that needs to be
		// escaped

		int i;
		for (i = 0; i < length; i++) {
			char c = string.charAt(i);

			if (c == '&' || c == '\"' || c == '\'' || c == '<' || c == '>') break;
		}

		// Nothing to escape returns the same instance without copying.
		if (i == length) return string;

		// i now points at a character that needs to be escaped

		StringBuffer result = new StringBuffer(length);

		// Copies the first i characters unchanged; e.g. "ab<c" has i == 2, so "ab" is copied and
		// the result is "ab&lt;c".
		result.append(string.toCharArray(), 0, i);

		// loop through the rest of the string and escape special characters

		for (; i < length; i++) {
			char c = string.charAt(i);

			switch (c) {
			case '&':  result.append("&amp;");  break;
			case '\"': result.append("&quot;"); break;
			case '\'': result.append("&apos;"); break;
			case '<':  result.append("&lt;");   break;
			case '>':  result.append("&gt;");   break;
			default:   result.append(c);
			}
		}

		return result.toString();
	}


	/**
	 * Returns true iff the given character is a valid XML character.
	 * @param c the character
	 * @return true iff the given character is a valid XML character
	 */
	public static boolean isValidXmlChar(int c)
	{
		// Matches the Char production of XML 1.0. Other control characters, the surrogate range
		// 0xd800-0xdfff, 0xfffe and 0xffff are rejected.
		return
			c == '\t' ||
			c == '\n' ||
			c == '\r' ||
			(c >= 0x20 && c <= 0xd7ff) ||
			(c >= 0xe000 && c <= 0xfffd) ||
			(c >= 0x10000 && c <= 0x10ffff);
	}


	/**
	 * Returns true iff the given String contains only valid XML characters.
	 * @param s the String
	 * @return true iff the given String contains only valid XML characters
	 */
	public static boolean isValidXmlString(String s)
	{
		for (int i = 0; i < s.length(); ) {
			// codePointAt joins a surrogate pair into one code point; a lone surrogate comes back
			// as itself and fails the range check.
			int c = s.codePointAt(i);
			if (!isValidXmlChar(c)) return false;
			// Steps two chars past a supplementary code point, one otherwise.
			i += Character.charCount(c);
		}

		return true;
	}


	private DocumentBuilder _documentBuilder;
}
