/*
 * Rewrites an XHTML event stream in which elements marked with requality classes bound text
 * locations. Each location gets a fresh UUID, and its text is wrapped in requality_text spans
 * together with an anchor. Events are buffered in xmlQueue and written out only after the whole
 * input is read, while locToXml collects each location's own events as its description. The map
 * from requirement paths to location ids is returned so that store, called afterwards on the same
 * instance, can create Requirement and Location nodes. The state flags removeSpan and firsta drop
 * the anchor of an already converted span, so converting the output again does not duplicate it.
 */
package com.galdafen.requality.tools;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.documents.DocumentImporter;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Converts annotations, marked with *requality* style class, to entity XML representation
 */
public class Converter {

	/**
	 * Start and end names for the spans wrapped around each text run inside a location.
	 */
	private static QName REQ_START = new QName("span");
	private static QName REQ_END = new QName("span");
	/**
	 * Stack markers: TAG_REQ closes a location when its end tag is seen, TAG_OTHER is any other
	 * element.
	 */
	private static String TAG_REQ = "1";
	private static String TAG_OTHER = "0";

	private static XMLEventFactory ef = XMLEventFactory.newInstance();

	/**
	 * Holds one marker per queued start element; the end handler pops it to tell location ends
	 * from ordinary ones.
	 */
	private Stack<String> stack = new Stack<String>();

	private Queue<XMLEvent> xmlQueue = new LinkedList<XMLEvent>();

	/**
	 * Events that make up each location's description, keyed by location UUID; text outside any
	 * location is stored under the null key, which HashMap allows.
	 */
	private Map<String, ArrayList<XMLEvent>> locToXml = new HashMap<String, ArrayList<XMLEvent>>();

	/**
	 * Requirement path such as /a/b mapped to the distinct location ids that reference it.
	 */
	private Map<String, String[]> reqToLocations = new HashMap<String, String[]>();

	/**
	 * UUID of the location being read, or null between locations.
	 */
	private String curLocId = null;

	/**
	 * True until the anchor for the current location has been emitted with its first text run.
	 */
	private boolean firstTag = true;

	public static void usage() {
		RLogger.logInfo("Usage: java -jar converter.jar <input file> <output file>");
	}

	/**
	 * Writes the result next to the input with ".xhtml" appended. Without arguments it prints the
	 * usage.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			usage();
			return;
		}
		String file = args[0];
		if (!convert(file, file + ".xhtml")) {
			RLogger.logInfo("ERROR! " + file);

		}
	}

	/**
	 * Cleans the HTML into a temporary file first, then converts that file into the output,
	 * creating parent folders as needed. Returns false if the input is not an existing regular
	 * file or if any step throws.
	 */
	@Deprecated
	public static boolean convert(String input, String output) {
		File inFile = new File(input);
		if (inFile.exists() && inFile.isFile()) {
			FileReader reader = null;
			FileWriter writer = null;
			try {
				File tempFile = File.createTempFile("cvrt", ".html");
				reader = new FileReader(inFile);
				writer = new FileWriter(tempFile);

				DocumentImporter.cleanHtml(reader, reader.getEncoding(), writer);
				writer.flush();

				File outFile = new File(output);
				if (outFile.getParentFile() != null) {
					outFile.getParentFile().mkdirs();
				}
				FileReader fr = new FileReader(tempFile);
				FileWriter fw = new FileWriter(outFile);
				try {
					new Converter().convert(fr, fw);
				} finally {
					fr.close();
					fw.close();
				}
				tempFile.delete();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Resets every field first, so one instance can convert several inputs in turn. The returned
	 * map is this instance's own field, so it is cleared by the next call. On an exception the
	 * trace is printed and the partly filled map is returned, possibly with nothing written.
	 */
	public Map<String, String[]> convert(Reader fReader, Writer out) {
		try {
			oldToNewLocMap.clear();
			reqToLocations.clear();
			locToXml.clear();
			xmlQueue.clear();
			stack.clear();
			curLocId = null;
			firstTag = true;
			removeSpan = false;
			firsta = 0;
			XMLEventReader eReader = XMLInputFactory.newInstance().createXMLEventReader(fReader);
			XMLEventWriter xmlWriter = XMLOutputFactory.newInstance().createXMLEventWriter(out);
			while (eReader.hasNext()) {
				XMLEvent event = eReader.nextEvent();
				processEvent(event);
			}
			// Output is written only here, after all events have been processed.
			for (XMLEvent xml : xmlQueue) {
				xmlWriter.add(xml);
			}
			fReader.close();
			xmlWriter.flush();
			xmlWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return reqToLocations;
	}

	/**
	 * Must run on the converter that produced rl, because new locations take their description
	 * from locToXml. Throws if docId is not a Document node, and returns without changes if no
	 * transaction can be started.
	 */
	public void store(Map<String, String[]> rl, String docId, TreeDB db, Requirement groupNode) {
		if (db.getNode(docId, Path.QID) == null || !db.getNode(docId, Path.QID).getType().equals("Document"))
			throw new RuntimeException("Document: " + docId + " in not in base");
		
		if (!db.startTransaction("Converter", true))
			return;

		for (String reqId : rl.keySet()) {
			// Keys in rl begin with a slash, so a group with id /G and key /a/b give /G/a/b;
			// missing nodes along that path are created.
			String fullReqId = groupNode.getQualifiedId()+reqId;
			Requirement req = (Requirement) touchNode(db, fullReqId);

			for (String slocId : rl.get(reqId)) {
				
				UUID locId = null;
				String locQId = docId + "/" + slocId;
				TreeNode node = null;
				try {
					node = db.getNode(locQId, Path.QID);
					if (node != null) {
						locId = node.getUUId();
					}
				} catch (Exception e) {}

				// Existing locations are reused by id; a Location is created only when none exists
				// under the document.
				if (node == null) {
					Location loc = (Location) db.getNode(docId, Path.QID).createChild(slocId, "Location");
					loc.setDescription(getLocationDescription(slocId));
					loc.commitAttributes();
					locId = loc.getUUId();
				}
				if (locId != null) {
					req.addLocation(locId);
				}
			}
			req.commitAttributes();
		}
		db.commit();
	}

	public void store(Map<String, String[]> rl, String docId, TreeDB db){
		store(rl, docId, db, (Requirement)db.getNode(Requirement.getTypeRootQId(), Path.QID|Path.UV));
	}

	/**
	 * Finds a node or creates it with its missing ancestors, working from the root down. For
	 * example, /a/b/c splits into parent /a/b and child c, and the parent is resolved the same way
	 * before the child is created.
	 */
	private static TreeNode touchNode(TreeDB db, String qId) {
		if(qId.equals("/")) return db.getRootNode();
		TreeNode node = null;
		try {
			node = db.getNode(qId, Path.QID | Path.UV);
		} catch (Exception e) {}
		if (node == null && node != db.getRootNode()) {
			int ind = qId.lastIndexOf("/");
			String parId = ind > 1 ? qId.substring(0, ind) : "";
			String id = ind >= 0 ? qId.substring(ind + 1) : "";
			TreeNode parent = touchNode(db, parId);
			node = parent.createChild(id);
		}
		return node;
	}

	private void processEvent(XMLEvent event) {
		switch (event.getEventType()) {
			case XMLEvent.START_ELEMENT:
				processStartElement(event.asStartElement());
				break;
			case XMLEvent.END_ELEMENT:
				processEndElement(event.asEndElement());
				break;
			case XMLEvent.CHARACTERS:
				processCharacters(event.asCharacters());
				break;
		}
	}

	/**
	 * Records the element in the current location's description when inside one, queues it for
	 * output, and pushes its marker so the matching end can pop it.
	 */
	private void addStartElement(StartElement se, String type) {
		if (curLocId != null) {
			putDescXml(se);
		}
		xmlQueue.add(se);
		stack.push(type);
	}

	private void putDescXml(XMLEvent se) {
		if (locToXml.get(curLocId) == null) {
			locToXml.put(curLocId, new ArrayList<XMLEvent>());
		}
		locToXml.get(curLocId).add(se);
	}

	private static String tempId = null;

	private Map<String, String> oldToNewLocMap = new HashMap<String, String>();

	/**
	 * cleanReqTag reports an existing id_ suffix through the static tempId. Without one, the
	 * cleaned tag is kept and marked TAG_REQ. With one, the tag is dropped from output, and the
	 * old id is mapped to a single new UUID so that repeats of it share one location.
	 */
	private String startReq(StartElement xmlElem, String type) {
		tempId = null;

		StartElement newTag = cleanReqTag(xmlElem);
		if (tempId == null) {
			xmlQueue.add(newTag);
			stack.push(TAG_REQ);
		}

		if (tempId != null && oldToNewLocMap.containsKey(tempId)) {
			curLocId = oldToNewLocMap.get(tempId);
		} else {
			curLocId = UUID.randomUUID().toString();
		}
		if (tempId != null) {
			oldToNewLocMap.put(tempId, curLocId);
		} else {
			putDescXml(newTag);
		}
		return curLocId;
	}

	private static StartElement createStartReqTag(String locId) {

		Attribute classAttr = ef.createAttribute("class", "requality_text id_" + locId);
		ArrayList<Attribute> attrs = new ArrayList<Attribute>();
		attrs.add(classAttr);

		return ef.createStartElement(REQ_START, attrs.iterator(), null);
	}

	/**
	 * Drops the id attribute and marker class values, captures any id_ suffix into tempId, and
	 * keeps every other attribute.
	 */
	private static StartElement cleanReqTag(StartElement xmlElem) {
		ArrayList<Attribute> newAttrs = new ArrayList<Attribute>();
		Iterator<Attribute> attrIter = xmlElem.getAttributes();
		while (attrIter.hasNext()) {
			Attribute at = attrIter.next();
			if (at.getName().equals(new QName("id"))) continue;
			if (at.getName().equals(new QName("class"))) {
				String val = at.getValue();
				if (val != null && val.indexOf("id_") > -1) {
					// A class carrying id_ is kept as it is, since only the marker values below
					// are removed.
					tempId = val.substring(val.indexOf("id_") + 3);
				} else if (val != null && (val.equals("req") || val.equals("struct") || val.equals("uncheckable") || val.startsWith("requality_text"))) {
					continue;
				}
			}
			newAttrs.add(at);
		}
		StartElement newTag = ef.createStartElement(xmlElem.getName(), newAttrs.iterator(), xmlElem.getNamespaces());
		return newTag;
	}

	/**
	 * Non-marker elements pass through unchanged. A marker element starts a location and links it
	 * to requirement ids taken from the id_ suffix of its class, or else from its id attribute.
	 * For example, id_x.y;z gives /x/y and /z.
	 */
	private void processStartElement(StartElement xmlElem) {
		Attribute attr = xmlElem.getAttributeByName(new QName("class"));
		if (attr == null) {
			addStartElement(xmlElem, TAG_OTHER);
			return;
		}
		// Inside a span already converted, the first requality_id anchor is skipped; it is not
		// pushed, and its end is skipped too, which keeps the stack balanced.
		if (xmlElem.getName().getLocalPart().equals("a") && removeSpan && firsta == 1) {
			String cl = xmlElem.getAttributeByName(new QName("class")).getValue();
			if (cl != null && cl.equals("requality_id")) {
				firsta++;
				return;
			}
		}
		String attrValue = attr.getValue();
		if (!(attrValue.equals("req") || attrValue.equals("struct") || attrValue.equals("uncheckable") || attrValue.contains("requality_text"))) {
			addStartElement(xmlElem, TAG_OTHER);
			return;
		}
		// firsta counts the stages of that anchor: 1 waits for its start, 2 waits for its end, 3
		// means it has been handled.
		if (xmlElem.getName().getLocalPart().equals("span") && attrValue.contains("requality_text")) {
			removeSpan = true;
			firsta = 1;
		}
		startReq(xmlElem, attrValue);
		String[] reqIds = null;
		if (attrValue.indexOf("id_") > -1) {
			reqIds = attrValue.substring(attrValue.indexOf("id_") + 3).split(";");
		}

		Attribute aReqIds = xmlElem.getAttributeByName(new QName("id"));
		if (reqIds == null) {
			// A marker element with neither an id_ class nor an id attribute still starts a
			// location but links it to no requirement.
			if (aReqIds == null) return;
			else {
				reqIds = aReqIds.getValue().split(";");
			}
		}

		for (String reqId : reqIds) {
			String r = "/" + reqId.replace('.', '/');
			if (reqToLocations.containsKey(r)) {
				ArrayList<String> newlst = new ArrayList<String>(Arrays.asList(reqToLocations.get(r)));
				// Keeps each location id at most once per requirement.
				if (!newlst.contains(curLocId)) newlst.add(curLocId);
				reqToLocations.put(r, newlst.toArray(new String[0]));
			} else {
				reqToLocations.put(r, new String[] {curLocId});
			}
		}
	}

	boolean removeSpan = false;
	short firsta = 0;

	private void processEndElement(EndElement xmlElem) {
		if (xmlElem.getName().getLocalPart().equals("a") && removeSpan && firsta == 2) {
			firsta = 3;
			return;
		}
		// The end of a converted span closes its location without popping, matching startReq,
		// which pushed nothing for it.
		if (xmlElem.getName().getLocalPart().equals("span") && removeSpan) {
			removeSpan = false;
			firsta = 0;
			curLocId = null;
			firstTag = true;
			return;
		}
		// Assumes every queued start pushed a marker, so pops pair with starts.
		String top = stack.pop();
		if (top.equals(TAG_REQ)) {
			putDescXml(xmlElem);
			curLocId = null;
			firstTag = true;
		}
		xmlQueue.add(xmlElem);
		if (curLocId != null) {
			putDescXml(xmlElem);
		}
	}

	/**
	 * Whitespace-only text is dropped entirely, so it reaches neither the output nor the
	 * descriptions.
	 */
	private void processCharacters(Characters xmlText) {
		String text = xmlText.getData();
		if (text.trim().length() == 0) {
			return;
		}

		// &amp; is decoded last so that "&amp;lt;" yields "&lt;" rather than "<".
		text = text.replace("&lt;", "<");
		text = text.replace("&gt;", ">");
		text = text.replace("&amp;", "&");
		text = text.replace("&quot;", "\"");
		text = text.replace("&apos;", "'");

		XMLEvent chars = ef.createCharacters(text);

		putDescXml(chars);

		// Inside a location each text run gets its own span. The first run is also preceded by an
		// empty anchor, so the output is span, a, /a, text, /span.
		if (curLocId != null) {
			xmlQueue.add(createStartReqTag(curLocId));
			if (firstTag) {
				firstTag = false;
				xmlQueue.add(createAStartElement(curLocId));
				xmlQueue.add(ef.createEndElement(new QName("a"), null));
			}
			xmlQueue.add(chars);
			xmlQueue.add(ef.createEndElement(REQ_END, null));
		} else {
			xmlQueue.add(chars);
		}
	}

	/**
	 * Anchor with id id_<uuid>, name <uuid> and class requality_id; on a later conversion
	 * processStartElement skips it.
	 */
	private static StartElement createAStartElement(String locId) {
		ArrayList<Attribute> attrs = new ArrayList<Attribute>();
		attrs.add(ef.createAttribute("id", "id_" + locId));
		attrs.add(ef.createAttribute("name", locId));
		attrs.add(ef.createAttribute("class", "requality_id"));
		return ef.createStartElement(new QName("a"), attrs.iterator(), null);
	}

	/**
	 * Serializes the recorded events of one location. Returns null when no events were recorded
	 * for the id, or when writing fails.
	 */
	public String getLocationDescription(String locUUId) {
		try {
			StringWriter out = new StringWriter();
			XMLEventWriter xmlWriter = XMLOutputFactory.newInstance().createXMLEventWriter(out);
			List<XMLEvent> events = locToXml.get(locUUId);
			for (XMLEvent e : events) {
				xmlWriter.add(e);
			}
			xmlWriter.flush();
			xmlWriter.close();
			return out.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
