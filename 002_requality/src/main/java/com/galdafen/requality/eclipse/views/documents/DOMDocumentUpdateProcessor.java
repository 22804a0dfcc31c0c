/*
 * Wraps text in XHTML-like DOM documents with span markers that tie text ranges to Location nodes
 * in a requirement tree, and gives subclasses helpers to create requirements and locations and to
 * look up document, requirement and location nodes. The Reader-based process parses the old and
 * new documents into DOM, hands both to the abstract DOM-level process, and serializes the
 * returned document to the writer. Marking walks the DOM in document order with getNextElement,
 * and isMarked stops a text leaf from being wrapped twice. Cancellation is checked between each
 * parse, process and write step.
 */
package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base class for all processors, that work with DOM objects
 *
 */

public abstract class DOMDocumentUpdateProcessor extends DocumentUpdateProcessor {

	/**
	 * Position flags for addLocation: POSITION_AFTER on the start node leaves n1 out of the range,
	 * and POSITION_BEFORE on the end node leaves n2 out; any other value includes that node.
	 */
	public static int POSITION_BEFORE = 0;
	public static int POSITION_AFTER = 1;
	
	/**
	 * Pre-order successor: first child, else next sibling, else climbs ancestors until one has a
	 * next sibling; returns null once the walk passes the last node of the document.
	 */
	private static Node getNextElement(Node node) {
		if (node == null) return null;
		if (node.getFirstChild() != null) return node.getFirstChild();
		if (node.getNextSibling() != null) return node.getNextSibling();
		node = node.getParentNode();
		if (node == null) return node;
		Node sib = node.getNextSibling();
		while (sib == null && node != null) {
			node = node.getParentNode();
			if (node != null) {
				sib = node.getNextSibling();
			}
		}
		return sib;
	}

	protected static Requirement createRequirement(TreeDB db, String name) throws Exception {
		return createRequirement(db, name, null);
	}
	
	/**
	 * Fails when db is null; with no parent the requirement goes under "/Requirements". The child
	 * id comes from RequalityCLI.getNextId with the "Requirement" prefix, and the name is set and
	 * saved only when one is given.
	 */
	protected static Requirement createRequirement(TreeDB db, String name, Requirement parent) throws Exception {
		if (db == null) {
			throw new Exception("Document processing is not started");
		}
		if (parent == null) 
			parent = (Requirement) db.getNode("/Requirements");
		Requirement req = (Requirement) parent.createChild(RequalityCLI.getNextId(parent, "Requirement", ""), "Requirement");
		if (name != null) {
			req.setName(name);
			req.saveAttributes();
		}
		return req;
	}
	
	/**
	 * Puts a span with class "requality_text id_<locId>" in the node's place and moves the node
	 * inside it. When first is set, an anchor carrying the id and name is added to the span before
	 * the node.
	 */
	private static void markLocation(Document doc, Node node, String locId, boolean first) {
		// Create new tag
		Element startTag = doc.createElement("span");
		// Append class attribute
		Attr attr = doc.createAttribute("class");
		attr.setValue("requality_text id_"+locId);
		startTag.setAttributeNode(attr);
		if (first) {
			Element hreftag = doc.createElement("a");
			attr = doc.createAttribute("id");
			attr.setValue("id_"+locId);
			hreftag.setAttributeNode(attr);
			attr = doc.createAttribute("name");
			attr.setValue(locId);
			hreftag.setAttributeNode(attr);
			attr = doc.createAttribute("class");
			attr.setValue("requality_id");
			hreftag.setAttributeNode(attr);	
			startTag.appendChild(hreftag);
		}
		
		// Replace node with startTag	
		Node par = node.getParentNode();
		// The span is first appended to the parent so replaceChild can move it from the end into
		// the node's position, which detaches the node.
		par.appendChild(startTag);
		par.replaceChild(startTag, node);
		// Move node into startTag
		startTag.appendChild(node);
	}
	
	/**
	 * The new Location's UUID becomes the marker id in the DOM, and its qualified id is recorded
	 * on the parent requirement.
	 */
	protected static Location createLocation(Document w3cdoc, Node n1, int pos1, Node n2, int pos2, com.galdafen.requality.nodetypes.Document doc, Requirement parent) {
		Location l = doc.createLocation();
		addLocation(w3cdoc, n1, pos1, n2, pos2, l.getUUId().toString());
		parent.addLocation(l.getQualifiedId());
		return l;
	}
	
	
	/**
	 * Only non-empty text-bearing leaves that are not already wrapped get marked, and only the
	 * first one marked carries the anchor.
	 */
	protected static void addLocation(Document w3cdoc, Node n1, int pos1, Node n2, int pos2, String locId) {
		boolean first = true;
		boolean iter = false;
		// The first node after n2's subtree, taken before any wrapping
		Node end = n2;
		while (end != null && end.getNextSibling() == null) end = end.getParentNode();
		if (end != null) end = end.getNextSibling();
		// The iter flag forces at least one pass even when n1 is already the stop node.
		for (Node pos = n1; pos != null && pos != end || !iter; pos = getNextElement(pos)) {
			iter = true;
			if (pos == n1 && pos1 == POSITION_AFTER) pos = getNextElement(pos);
			// Clearing pos marks nothing more and ends the loop, since the successor of null is
			// null.
			if (pos == n2 && pos2 == POSITION_BEFORE) pos = null;
			// Leaves that hold only newlines or whitespace are skipped, so blank text between tags
			// gets no marker.
			if (pos != null && !pos.hasChildNodes() && !pos.getTextContent().replace("\n", "").trim().equals("") && !isMarked(pos)) {
				markLocation(w3cdoc, pos, locId, first);
				first = false;
			}
		}
	}
	
	protected abstract Document process(String oldDocId, String docId, Document oldDoc, Document newDoc, TreeNode rootNode);	
	
	protected static com.galdafen.requality.nodetypes.Document getDocumentNode(TreeNode rootNode, String docid) {
		return (com.galdafen.requality.nodetypes.Document)rootNode.getTreeDB().getNode(docid);
	}
	
	protected static Requirement getRequirementNode(TreeNode rootNode, String reqid) {
		return (Requirement)rootNode.getTreeDB().getNode(reqid);
	}
	
	protected static Location getLocation(TreeNode rootNode, String uuid) {
		return (Location)rootNode.getTreeDB().getNode(UUID.fromString(uuid));
	}
	
	/**
	 * True when the parent is a span whose class starts with the prefix that markLocation writes.
	 */
	private static boolean isMarked(Node pos) {
		Node par = pos.getParentNode();
		if (par == null) return false;
		if (!par.getNodeName().equals("span")) return false;
		Attr attr = (Attr)par.getAttributes().getNamedItem("class");
		if (attr != null && attr.getValue().startsWith("requality_text id_")) return true;
		return false;
	}			

	@Override
	protected boolean process(String oldDocId, String docId, Reader readerold, Reader reader, Writer writer, TreeNode rootNode) {
		try {
			//Transform to DOM
			boolean success = false;
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external general entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Do not resolve external parameter entities or load external DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		    Document oldDoc = dBuilder.parse(new InputSource(readerold));
		    if (isCanceled()) return false;

		    Document newDoc = dBuilder.parse(new InputSource(reader));
		    if (isCanceled()) return false;			
						
			//Process the document
			Document ret = process(oldDocId, docId, oldDoc, newDoc, rootNode);
			// A cancel after processing returns before anything is written.
			if (isCanceled()) return false;
			
			//Write document back
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			DOMSource source = new DOMSource(ret);
			StreamResult result = new StreamResult(writer);
			if (isCanceled()) return false;
			transformer.transform(source, result);	
			if (isCanceled()) return false;
		    return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
