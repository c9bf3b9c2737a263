// Replacement for the Studio's DataNode: a tree of typed, named nodes holding key/value pairs, written as XML.
package com.mc.common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A node with a type, an optional name, string values in insertion order and child nodes.
 * {@link #toXML()} and {@link #fromXML(String)} round-trip every value exactly (tabs, line breaks included).
 */
public class DataNode
{
	private static final String TAG_NODE = "DataNode";
	private static final String TAG_VALUE = "Value";

	private final String m_type;
	private String m_name;
	private final Map<String, String> m_values = new LinkedHashMap<String, String>();
	private final List<DataNode> m_children = new ArrayList<DataNode>();

	public DataNode(String type)
	{
		this(type, null);
	}

	public DataNode(String type, String name)
	{
		m_type = type;
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public void addChild(DataNode child)
	{
		m_children.add(child);
	}

	/** The children of the given type, in insertion order; never null. */
	public DataNode[] findChildren(String type)
	{
		List<DataNode> result = new ArrayList<DataNode>();
		for (DataNode child : m_children) {
			if (equal(child.m_type, type)) {
				result.add(child);
			}
		}
		return result.toArray(new DataNode[result.size()]);
	}

	/** The first child with the given type and name, or null. */
	public DataNode findChild(String type, String name)
	{
		for (DataNode child : m_children) {
			if (equal(child.m_type, type) && equal(child.m_name, name)) {
				return child;
			}
		}
		return null;
	}

	public void putString(String key, String value)
	{
		if (value == null) {
			m_values.remove(key);
		} else {
			m_values.put(key, value);
		}
	}

	/** The value, or null when absent. */
	public String getString(String key)
	{
		return m_values.get(key);
	}

	public void putInt(String key, int value)
	{
		m_values.put(key, Integer.toString(value));
	}

	/** The value, or null when absent or not a number. */
	public Integer getInt(String key)
	{
		String value = m_values.get(key);
		if (value != null) {
			try {
				return (int) Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				// null below
			}
		}
		return null;
	}

	public void putLong(String key, long value)
	{
		m_values.put(key, Long.toString(value));
	}

	public void putBool(String key, boolean value)
	{
		m_values.put(key, Boolean.toString(value));
	}

	/** The value, or null when absent. */
	public Boolean getBool(String key)
	{
		String value = m_values.get(key);
		return value != null ? Boolean.valueOf(value) : null;
	}

	public String toXML()
	{
		StringBuilder xml = new StringBuilder();
		write(xml, 0);
		return xml.toString();
	}

	public static DataNode fromXML(String xml) throws ParserException
	{
		if (xml == null) {
			throw new ParserException("No XML to parse", null);
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			if (!TAG_NODE.equals(root.getTagName())) {
				throw new ParserException("Not a data node: <" + root.getTagName() + ">", null);
			}
			return read(root);
		} catch (ParserException e) {
			throw e;
		} catch (Exception e) {
			throw new ParserException("Unable to parse data node XML: " + e.getMessage(), e);
		}
	}

	private void write(StringBuilder xml, int depth)
	{
		indent(xml, depth).append('<').append(TAG_NODE).append(" type=\"");
		escape(xml, m_type).append('"');
		if (m_name != null) {
			xml.append(" name=\"");
			escape(xml, m_name).append('"');
		}
		xml.append(">\n");
		for (Map.Entry<String, String> entry : m_values.entrySet()) {
			indent(xml, depth + 1).append('<').append(TAG_VALUE).append(" key=\"");
			escape(xml, entry.getKey()).append("\">");
			escape(xml, entry.getValue()).append("</").append(TAG_VALUE).append(">\n");
		}
		for (DataNode child : m_children) {
			child.write(xml, depth + 1);
		}
		indent(xml, depth).append("</").append(TAG_NODE).append(">\n");
	}

	private static DataNode read(Element element)
	{
		DataNode node = new DataNode(element.getAttribute("type"),
			element.hasAttribute("name") ? element.getAttribute("name") : null);
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element child = (Element) n;
				if (TAG_VALUE.equals(child.getTagName())) {
					node.m_values.put(child.getAttribute("key"), child.getTextContent());
				} else if (TAG_NODE.equals(child.getTagName())) {
					node.m_children.add(read(child));
				}
			}
		}
		return node;
	}

	private static StringBuilder indent(StringBuilder xml, int depth)
	{
		for (int i = 0; i < depth; i++) {
			xml.append("  ");
		}
		return xml;
	}

	/** Escapes markup and every control or white-space character except the plain space, so parsers keep them. */
	private static StringBuilder escape(StringBuilder xml, String text)
	{
		if (text == null) {
			return xml;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': xml.append("&amp;"); break;
				case '<': xml.append("&lt;"); break;
				case '>': xml.append("&gt;"); break;
				case '"': xml.append("&quot;"); break;
				default:
					if (c < 0x20) {
						xml.append("&#").append((int) c).append(';');
					} else {
						xml.append(c);
					}
			}
		}
		return xml;
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
