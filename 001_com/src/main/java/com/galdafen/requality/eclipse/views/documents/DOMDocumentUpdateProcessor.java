/*
 * Base for processors that update a document's XML from an old and a new version. process parses
 * both readers into DOM trees and passes them to the subclass's process. It then writes the
 * returned DOM to the writer as UTF-8 XML, returning false on cancellation or on a parse or
 * transform error. Static helpers let subclasses create requirements and record locations.
 * addLocation wraps each non-blank leaf between two nodes in a span whose class names the location
 * id, with an anchor in the first span, and createLocation also registers the Location with its
 * document and requirement.
 */
package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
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

public abstract class DOMDocumentUpdateProcessor extends DocumentUpdateProcessor {
	/**
	 * POSITION_AFTER given for the start node leaves that node out, and POSITION_BEFORE given for
	 * the end node stops before it.
	 */
	public static int POSITION_BEFORE  = 0;
	public static int POSITION_AFTER  = 1;


	// Next node in document order (depth-first)
	private static Node getNextElement(Node node) {
		if(node==null) {
            return null;
        }
		if(node.getFirstChild()!=null) {
            return node.getFirstChild();
        }
		if(node.getNextSibling()!=null) {
            return node.getNextSibling();
        }else {
        	// With no next sibling, ancestors are climbed until one has a next sibling; null means
        	// the node was last in the tree.
        	node = node.getParentNode();
        	if(node==null) {
                return node;
            }
        	Node sib = node.getNextSibling();
        	while(sib==null && node!=null) {
        		node = node.getParentNode();
        		if(node!=null) {
                    sib = node.getNextSibling();
                }
        	}
        	return sib;
        }
	}

	/**
	 * Creates an unnamed requirement under "/Requirements".
	 */
	protected static Requirement createRequirement(TreeDB db, String name) throws Exception {
		return createRequirement(db, name, null);
	}
	protected static Requirement createRequirement(TreeDB db, String name, Requirement parent) throws Exception {
		if(db==null) {
            throw new Exception("Document processing is not started");
        }
		// Without a parent the requirement goes under "/Requirements".
		if(parent==null) {
            parent = (Requirement) db.getNode("/Requirements",Path.QID);
        }
		// The child's id comes from RequalityCLI.getNextId for the Requirement type under this
		// parent.
		final Requirement req = (Requirement) parent.createChild(
				RequalityCLI.getNextId(
						parent, Requirement.class.getSimpleName(), ""), Requirement.class.getSimpleName());
		// With a null name the requirement stays unnamed and no commit is made.
		if(name!=null) {
			req.setName(name);
			req.commitAttributes();
		}
		return req;
	}

	// Wraps the node into a location span, the first one also gets the anchor
	private static void markLocation(Document doc, Node node, String locId,boolean first) {
		Element startTag=doc.createElement("span");
		Attr a=doc.createAttribute("class");
		a.setValue("requality_text id_" + locId);
		startTag.setAttributeNode(a);
		if(first) {
			Element hreftag=doc.createElement("a");
			a=doc.createAttribute("id");
			a.setValue("id_" + locId);
			hreftag.setAttributeNode(a);
			a=doc.createAttribute("name");
			a.setValue(locId);
			hreftag.setAttributeNode(a);
			a=doc.createAttribute("class");
			a.setValue("requality_id");
			hreftag.setAttributeNode(a);
			startTag.appendChild(hreftag);
		}
		// Appending and then replacing moves the span into node's place, and node then goes inside
		// the span after any anchor, so it is the span's last child.
		Node par=node.getParentNode();
		par.appendChild(startTag);
		par.replaceChild(startTag, node);
		startTag.appendChild(node);
	}

	protected static Location createLocation(Document w3cdoc, Node n1, int pos1, Node n2, int pos2,com.galdafen.requality.nodetypes.Document doc,Requirement parent) {
		// The location is registered both in the document and on the requirement, and its UUID is
		// the id written into the spans.
		final Location l = doc.createLocation();
		addLocation(w3cdoc,n1,pos1, n2, pos2, l.getUUId().toString());
		parent.addLocation(l.getUUId());
		return l;
	}

	protected static void addLocation(Document w3cdoc, Node n1, int pos1, Node n2, int pos2,String locId) {
		// Only the first span wrapped gets the anchor.
		boolean first=true;
		boolean iter=false;
		// The first node after n2's subtree, taken before any wrapping
		Node end=n2;
		// Example: if n2 is the last child of its parent, the climb reaches the parent and end
		// becomes the parent's next sibling.
		while(end!=null && end.getNextSibling()==null) {
			end=end.getParentNode();
		}
		if(end!=null) {
			end=end.getNextSibling();
		}
		// !iter makes the body run once even when n1 is null or equals end.
		for (Node pos=n1; (pos!=null && pos!=end) || !iter;pos=getNextElement(pos)) {
			iter=true;
			// Only n1 itself is skipped; its first child, if any, is visited next.
			if(pos==n1 && pos1==POSITION_AFTER) {
                pos=getNextElement(pos);
            }
			// A null pos ends the loop, since getNextElement(null) is null.
			if(pos==n2 && pos2==POSITION_BEFORE) {
                pos=null;
            }
			// Only leaves whose text is non-blank once newlines are removed, and that are not
			// already in a location span, are wrapped; a wrapped leaf is the span's last child, so
			// traversal carries on with the node that followed it.
			if(pos!=null && !pos.hasChildNodes() && !pos.getTextContent().replace("\n","").trim().equals("") && !isMarked(pos)) {
				markLocation(w3cdoc,pos, locId,first);
				first=false;
			}
		}
	}

	protected static com.galdafen.requality.nodetypes.Document getDocumentNode(TreeNode rootNode,String docid) {
		return (com.galdafen.requality.nodetypes.Document) rootNode.getTreeDB().getNode(docid, Path.QID);
	}
	
	protected static Requirement getRequirementNode(TreeNode rootNode,String reqid) {
		return (Requirement) rootNode.getTreeDB().getNode(reqid, Path.QID);
	}
	
	protected static Location getLocation(TreeNode rootNode, String uuid) {
		return (Location) rootNode.getTreeDB().getNode(UUID.fromString(uuid));
	}

	/**
	 * True when the parent is a span whose class starts with the prefix that markLocation writes,
	 * which keeps a node from being wrapped twice.
	 */
	private static boolean isMarked(Node pos) {
		Node par=pos.getParentNode();
		if(par==null) {
            return false;
        }
		if(!par.getNodeName().equals("span")) {
            return false;
        }
		Attr a=(Attr) par.getAttributes().getNamedItem("class");
		return (a!=null && a.getValue().startsWith("requality_text id_"));
	}


	@Override
	protected boolean process(String oldDocId, String docId, Reader readerold, Reader reader, Writer writer,
			TreeNode rootNode,PrintStream ps) {
		try {
			// External entities, external DTD loading and XInclude are switched off and secure
			// processing on before either document is parsed.
			final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbFactory.setXIncludeAware(false);
			final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			final org.w3c.dom.Document oldDom = dBuilder.parse(new InputSource(readerold));
			// Cancellation is checked after each costly step, returning false before anything is
			// written.
			if(isCanceled()) {
                return false;
            }
			final org.w3c.dom.Document newDom = dBuilder.parse(new InputSource(reader));
			if(isCanceled()) {
                return false;
            }
			// The subclass returns the tree to write, built from the old and new documents.
			final org.w3c.dom.Document ret = process(oldDocId, docId, oldDom, newDom, rootNode);
			if(isCanceled()) {
                return false;
            }
			final TransformerFactory tFactory =
					TransformerFactory.newInstance();
			final Transformer transformer =
					tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			final org.w3c.dom.Document outDoc = ret;
			final DOMSource source = new DOMSource(outDoc);
			final StreamResult result = new StreamResult(writer);
			if(isCanceled()) {
                return false;
            }
			transformer.transform(source, result);
			if(isCanceled()) {
                return false;
            }
			ps.append("Processing completed");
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

	/**
	 * Subclasses receive both parsed trees and return the document to write.
	 */
	protected abstract org.w3c.dom.Document process(String oldDocId, String docId, org.w3c.dom.Document oldDom, org.w3c.dom.Document newDom,
			TreeNode rootNode);
}
