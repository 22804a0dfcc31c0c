/*
 * Read-and-write view of one markup tree node: its name, children and attributes.
 */
package com.galdafen.requality.tools.dom;

public interface IXHTMLNode {
	String getName();
	IXHTMLNode[] getChildren();
	String[] getAttributeKeys();
	String getAttributeValue(String key);
	void setAttribute(String key, String value);
}
