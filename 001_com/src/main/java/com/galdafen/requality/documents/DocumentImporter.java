package com.galdafen.requality.documents;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.DocumentType;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Turns HTML documents into well-formed XHTML that the XML based document processing can read.
 */
public class DocumentImporter {
	public static final String XHTML_NS = "http://www.w3.org/1999/xhtml";

	/**
	 * Reads the HTML from in and writes it to out as XHTML: doctype, comments and scripts are
	 * dropped, the root gets the XHTML namespace, and the XML declaration names encoding (the
	 * encoding of the written text; characters it cannot hold are written as character
	 * references).
	 */
	public static void cleanHtml(Reader in, String encoding, Writer out) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			sb.append(buf, 0, n);
		}
		Document doc = Jsoup.parse(sb.toString());

		// Nodes are collected first and removed after the traversal, because removing them during
		// it would change the child lists being walked.
		final List<Node> toRemove = new ArrayList<Node>();
		NodeTraversor.traverse(new NodeVisitor() {
			@Override
			public void head(Node node, int depth) {
				if (node instanceof Comment || node instanceof DocumentType
						|| (node instanceof Element && ((Element) node).normalName().equals("script"))) {
					toRemove.add(node);
				}
			}

			@Override
			public void tail(Node node, int depth) {
			}
		}, doc);
		for (Node node : toRemove) {
			node.remove();
		}

		// Once the doctype and top-level comments are gone, the first child is the html element,
		// which Jsoup.parse always builds.
		Element html = doc.child(0);
		// An xmlns the source already has is kept.
		if (!html.hasAttr("xmlns")) {
			html.attr("xmlns", XHTML_NS);
		}

		// An unknown, unsupported or null encoding name falls back to UTF-8 instead of failing the
		// import.
		Charset cs;
		try {
			cs = Charset.forName(encoding);
		} catch (Exception e) {
			cs = Charset.forName("UTF-8");
		}
		// XML syntax with xhtml escaping keeps the output readable by an XML parser; without
		// pretty printing the text's whitespace is left as it is.
		doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml).escapeMode(Entities.EscapeMode.xhtml).prettyPrint(false);
		doc.charset(cs);
		out.write(doc.outerHtml());
		out.flush();
	}
}
