/*
 * Reads and writes the TOOL-EXTENSIONS element of a ReqIF document as an ordered list of tool
 * extensions. load turns each child tagged ToolExtension.TAG into a DOORSToolExtension and keeps
 * the non-null results. save writes the TAG element and then has each extension write itself under
 * it, in list order.
 */
package com.galdafen.requality.tools.reqif;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ToolExtensions extends ReqIFDefinition {

	public List<ToolExtension> exts = new LinkedList<>();
	public static String TAG = "TOOL-EXTENSIONS";

	public ToolExtensions() {
		super(Collections.emptyMap());
	}

	@Override
	public String generateId() {
		return null;
	}

	/**
	 * The node must not be null, since its children are read without a check.
	 */
	public static ToolExtensions load(ReqIFModel model, Node node) {
		NodeList nl = node.getChildNodes();
		ToolExtensions te = new ToolExtensions();
		for (int i = 0; i < nl.getLength(); i++) {
			Node chi = nl.item(i);
			String tag = chi.getNodeName();
			if ((tag != null) && (tag.equals(ToolExtension.TAG))) {
				DOORSToolExtension dte = DOORSToolExtension.load(model, chi);
				if (dte != null) {
					te.exts.add(dte);
				}
			}
		}
		return te;
	}

	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		Node node = super.save(TAG, par, doc, model);
		for (ToolExtension te : exts) {
			te.save(node, doc, model);
		}
		return node;
	}

	// Returns the first registered extension; the tag is not checked.
	public ToolExtension getExtension(String tag) {
		for (ToolExtension te : exts) {
			return te;
		}
		return null;
	}

	public List<ToolExtension> getExtensions() {
		return exts;
	}

}
