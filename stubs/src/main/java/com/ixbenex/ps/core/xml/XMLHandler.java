// Stand-in for the workflow host's XMLHandler (the host is not in this repo): writes step settings as tags and
// reads them back from the DOM.
package com.ixbenex.ps.core.xml;

import org.w3c.dom.Node;

public class XMLHandler {
	public static String addTagValue(String tag, String value) {
		if (value == null) {
			return "<" + tag + "/>" + System.lineSeparator();
		}
		return "<" + tag + ">" + escape(value) + "</" + tag + ">" + System.lineSeparator();
	}

	public static String addTagValue(String tag, boolean value) {
		return addTagValue(tag, value ? "Y" : "N");
	}

	public static String getTagValue(Node node, String tag) {
		Node sub = getSubNode(node, tag);
		if (sub == null) {
			return null;
		}
		String text = sub.getTextContent();
		return text == null || text.isEmpty() ? null : text;
	}

	public static Node getSubNode(Node node, String tag) {
		return getSubNodeByNr(node, tag, 0);
	}

	public static Node getSubNode(Node node, String tag, String subtag) {
		Node sub = getSubNode(node, tag);
		return sub == null ? null : getSubNode(sub, subtag);
	}

	public static int countNodes(Node node, String tag) {
		int count = 0;
		for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && tag.equalsIgnoreCase(child.getNodeName())) {
				count++;
			}
		}
		return count;
	}

	public static Node getSubNodeByNr(Node node, String tag, int nr) {
		int count = 0;
		for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && tag.equalsIgnoreCase(child.getNodeName()) && count++ == nr) {
				return child;
			}
		}
		return null;
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
