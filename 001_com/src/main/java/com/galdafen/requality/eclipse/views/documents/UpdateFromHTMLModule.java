/*
 * Imports an HTML document into the requirement tree and keeps existing nodes in step with it.
 * processEvent writes each XML event straight through and hands it to handleEvent four events
 * later. handleEvent tracks open tags and inline styles and gathers the HTML of each block into
 * tempString. When the outermost block closes, that text becomes a new NodeDesc (Requirement,
 * TextNode or Comment), or it is merged into an earlier node as description or attributes, using
 * the per-level lists and the name-parent/child maps. stopProcess drains the queued events,
 * matches descriptors to TreeNodes by path and ForeignID, creates, updates, moves and deletes
 * nodes, repairs sibling indexes, resets the state and runs the after-processing and terms
 * operations. initProcess must run first, because it seeds the synthetic level-0 root that every
 * lookup starts from.
 */
package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.HTMLSpecChars;
import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.LinkResolver;
import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.SortingSettings;
import com.galdafen.requality.core.TermsStorage;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeComparator;
import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.HtmlValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.TemplValueProvider;
import com.galdafen.requality.core.operations.mass.LibreOfficeAfterProcessing;
import com.galdafen.requality.core.operations.mass.TermsHandler;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

@SuppressWarnings({ "deprecation" })
public class UpdateFromHTMLModule extends SAXDocumentProcessor {
	// Maps a lower-cased key written in an "attribute" block to the key actually stored, e.g.
	// "name" becomes "_name" and "fid" becomes "ForeignID"; keys not listed are stored as written.
	private static final Map<String, String> keyRepl = new HashMap<>();

	// Score given to a candidate matched by path, id or name in locateSimilarByUV; a ForeignID
	// match scores doorsid (5.0), so it beats a path match (2.0) whenever the highest score is
	// chosen.
	private double ufweigth = 2.0;
	private double doorsid = 5.0;

	// Class substrings that hasKnownClass looks for; any class attribute containing one of them,
	// such as "textnode-def", counts as known and gets the class-driven handling in handleEvent.
	private static Set<String> knownClasses = new HashSet<>();
	private String author = null;
	private TreeNode root = null;

	// Default class map that initProcess copies into classes on each run; its keys also decide,
	// through isInteresting, which class attributes open a block.
	private static Map<String, String> baseClasses = new HashMap<>();
	private static Map<UUID, Set<String>> tdef = new HashMap<>();

	private TreeDB db;
	private static Map<String, UUID> tdefpos = new HashMap<>();
	// Keys that addAttribute overwrites when repeated, instead of collecting the values into a
	// list.
	private static Set<String> forceNotList = new HashSet<>();
	// Document order of each existing TreeNode by UUID, filled by recHndl from the descriptor
	// index; the sibling comparator in stopProcess prefers it over the stored index when ordering
	// children before the index repair.
	private Map<UUID, Index> newInd = new HashMap<>();

	// Text added to the messages of both post-processing operations in stopProcess; cleared in
	// initProcess.
	private StringBuilder warn = new StringBuilder();
	// Class map for the current run: baseClasses plus the entries from the document's "classMap"
	// attribute. Only the keys are read here, by isInteresting.
	private Map<String, String> classes;

	static {
		// The alternative term key is folded onto the main term key, so both spellings end up as
		// one attribute.
		keyRepl.put(TermsStorage.USE_TERM_ALT, TermsStorage.USE_TERM);
		keyRepl.put("name", "_name");
		keyRepl.put("fid", "ForeignID");

		baseClasses.put("reqheader", "");
		baseClasses.put("requirement", "Requirement");
		baseClasses.put("textheader", "TextNode");
		baseClasses.put("textnode", "TextNode");
		baseClasses.put("attribute", "");
		baseClasses.put("todo", "Comment");
		baseClasses.put("meta", "");

		knownClasses.add("reqheader");
		knownClasses.add("requirement");
		knownClasses.add("textheader");
		knownClasses.add("textnode");
		knownClasses.add("attribute");
		knownClasses.add("todo");
		knownClasses.add("meta");

		// A repeated "_name" line replaces the earlier value instead of turning the name into a
		// list.
		forceNotList.add("_name");
	}
	
	// ///////////////////////////////STEP0: find settings//////////////////////

	@Override
	protected void initProcess(TreeNode pnode) {
		// Resets every per-run buffer and map, reads the document settings, seeds the level-0 root
		// descriptor and makes sure the two enum definitions used later exist on the DB root.
		// Later calls assume nodeByLvl.get(0).get(0) exists, so this has to run before any event
		// is handled.
		cnt = 1;
		warn.setLength(0);
		rootNode = null;
		db = pnode.getTreeDB();
		root = db.getRootNode();
		author = null;
		csstext.setLength(0);
		bodystarted = false;
		// The author is used only for the "_author" attribute of new Comment nodes.
		Attribute a = doc.attrs().getAttribute("author");
		if (a != null)
			author = a.getValue().toString();
		classes = new HashMap<>();
		classes.putAll(baseClasses);
		// Each STRING list entry of the form "key|rest" adds a class mapping keyed by the part
		// before the bar; entries without a bar are ignored, and the attribute is skipped unless
		// it is a list of strings.
		a = doc.attrs().getAttribute("classMap");
		if (a != null) {
			TypedValue tv = a.getTValue();
			if (tv != null && tv.getValue() != null && tv.getType() == AttributeType.LIST
					&& ((ListValue) tv.getGValue()).getType() == AttributeType.STRING) {
				List<?> l = ((ListValue) tv.getGValue()).getValues();
				for (Object o : l) {
					String st = o.toString();
					int ind = st.indexOf("|");
					if (ind > -1) {
						String f = st.substring(0, ind);
						String s = st.substring(ind);
						classes.put(f, s);
					}
				}
			}
		}
		tempString.setLength(0);
		nodeByLvl.clear();
		ndmap.clear();
		lr = db.getLinkResolver();
		structuralChildren.clear();
		nameChildren.clear();
		structuralParent.clear();
		nameParents.clear();
		// A synthetic "Requirements" descriptor with a random uid sits at level 0; new nodes, path
		// lookups and getUVID all start from it, and stopProcess maps it to the real root node.
		UUID uid = UUID.randomUUID();
		nameChildren.put(uid, new LinkedList<UUID>());
		nodeByLvl.put(0, new LinkedList<NodeDesc>());
		nodeByLvl.get(0).add(new NodeDesc(db, uid, null, null, null, "Requirements",
				AttributeStorage.formTypeMap(uid, "Requirement"), Collections.<UUID>emptyList(), false));
		ndmap.put(uid, nodeByLvl.get(0).get(0));
		ndlvl.put(uid, 0);
		// maxInd hands out document-order numbers (ndInd); the root takes 0, so the first real
		// node gets 1.
		maxInd = 1;
		ndInd.put(uid, 0);
		// lastlvl is the level of the most recently placed node; new content starts at level 1,
		// directly under the synthetic root.
		lastlvl = 1;
		// Collects every existing node under the requirement root that has a ForeignID, so
		// stopProcess can match descriptors to them with the doorsid score.
		nodesByDoors.clear();
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(db.getNode(Requirement.getTypeRootQId()));
		Iterator<TreeNode> id = dftw.iterator();
		while (id.hasNext()) {
			TreeNode nde = id.next();
			String did = nde.attrs().getStringAttributeValue("ForeignID");
			if (did != null)
				nodesByDoors.put(did, nde);
		}
		// The "Вид" enum definition is created on the DB root when it is missing or has another
		// type, because addVid writes applied values of this enum.
		Attribute ba = root.getTreeDB().getRootNode().attrs().getAttribute("Вид");
		if (ba == null || ba.getType() != AttributeType.ENUM_DEFINITION) {
			@SuppressWarnings("serial")
			EnumDefinitionValue edv = new EnumDefinitionValue(AttributeType.STRING, new ArrayList<EnumValue>() {
				{
					add(new EnumValue("Требование", null));
					add(new EnumValue("Описание", null));
					add(new EnumValue("Примечание", null));
					add(new EnumValue("Обоснование", null));
					add(new EnumValue("Заголовок", null));
				}
			});
			root.getTreeDB().getRootNode().attrs().setConstAttribute("Вид", edv, 0);
			root.getTreeDB().getRootNode().commitAttributes();
		}
		// The "Производное" enum, with the values " " and "Пр", must exist before recHndl stores
		// applied values of it.
		TreeNode store = root.getTreeDB().getRootNode();
		Attribute prim = store.attrs().getAttribute("Производное");
		if (prim == null) {
			List<EnumValue> lv = new ArrayList<>();
			lv.add(new EnumValue(" ", null));
			lv.add(new EnumValue("Пр", null));
			EnumDefinitionValue edv = new EnumDefinitionValue(AttributeType.STRING, lv);
			store.attrs().setConstAttribute("Производное", edv, 0);
			store.commitAttributes();
		}
	}

	// Only "br" is left out, so a line break never starts a block or a help mark.
	private boolean isUsefull(String name) {
		return !name.equals("br");
	}

	// ///////////////////////////////STEP1: Collect data///////////////////////////

	private int cnt = 1;
	private int maxInd = 1;

	// Creates a descriptor and registers it everywhere later code looks: ndmap, the name child
	// list of par, ndlvl (parent level + 1), ndInd, the link resolver's name cache and the
	// per-level list. A null par puts the node at level 1 with no name parent.
	private NodeDesc newNodeDesc(UUID uid, NodeDesc par, String id, Map<String, AttributeDefinition> attrs,
			LinkedList<UUID> chi) {
		AttributeDefinition la = ((attrs.containsKey("_name")) ? attrs.get("_name") : null);
		String name = (la == null) ? null : la.getRawValue().getValue().toString();
		NodeDesc ne = new NodeDesc(db, uid, null, (par == null) ? null : par.getUUId(),
				(par == null) ? null : par.getUUId(), id, attrs, chi, false);
		ndmap.put(uid, ne);
		int plvl = 0;
		if (par != null) {
			addNameChild(new ArrayList<UUID>() {{add(par.getUUId());}}, uid, getNameOrId(par));
			plvl = ndlvl.get(par.getUUId());
		}
		// Anchor names collected for this uid before the call are stored as a hidden "_tags" list;
		// handleEvent puts them into nodeMarks just before calling here.
		if (nodeMarks.containsKey(uid))
			ne.setAttribute(new AttributeDefinition(uid, "_tags", AttributeAvailability.LOCAL,
					new ConstValueProvider(AttributeType.LIST,
							new ListValue(AttributeType.STRING, new ArrayList<Object>(nodeMarks.get(uid)))),
					Flag.HIDDEN));
		ndlvl.put(uid, plvl + 1);
		ndInd.put(uid, maxInd++);
		lr.updateName(uid, name);
		if (!nodeByLvl.containsKey(plvl + 1))
			nodeByLvl.put(plvl + 1, new LinkedList<NodeDesc>());
		LinkedList<NodeDesc> lvls = nodeByLvl.get(plvl + 1);
		// Hidden sequence index, e.g. the third descriptor created in a run gets "3".
		ne.setAttribute(new AttributeDefinition(uid, "_index",
				new ConstValueProvider(AttributeType.INT, Integer.toString(cnt++)), Flag.HIDDEN));
		// A level list holds only siblings under one parent: when its first entry has a different
		// name parent, or par is null, a fresh list replaces it. The tail therefore stays the
		// latest node under the current branch, which is what locateLast and locateStruct read.
		if (lvls == null || lvls.isEmpty()) {
			lvls = new LinkedList<>();
		} else {
			NodeDesc nd2 = lvls.iterator().next();
			if (par == null || (nameParents.containsKey(nd2.getUUId()) && !nameParents.get(nd2.getUUId()).isEmpty()
					&& !nameParents.get(nd2.getUUId()).iterator().next().equals(par.getUUId())))
				lvls = new LinkedList<>();
		}
		lvls.addLast(ne);
		nodeByLvl.put(plvl + 1, lvls);
		return ne;
	}

	// ////////////////STEP2: Create Tree/////////////////////////////////////

	private boolean bodystarted = false;
	private boolean cssstarted = false;
	// Events already written but not yet handled; processEvent keeps at most four here and
	// stopProcess drains the rest.
	private LinkedList<XMLEvent> writeStack = new LinkedList<>();
	private Set<String> torem = new HashSet<>();
	// Target root chosen by a "meta" block; stopProcess falls back to the requirement root when it
	// is null or lies outside that subtree.
	private TreeNode rootNode = null;

	@Override
	protected boolean processEvent(XMLEvent event, XMLEventFactory eventFactory, XMLEventWriter writer,
			TreeNode rootNode, PrintStream ps) throws Exception {
		// Example: with events e1..e5 received, e1 is handled only when e5 arrives. The method
		// always returns true.
		writer.add(event);
		// events are handled four steps behind; the rest is flushed in stopProcess
		writeStack.addLast(event);
		event = null;
		if (writeStack.size() > 4)
			event = writeStack.removeFirst();
		if (event == null)
			return true;
		handleEvent(rootNode, event, ps);
		return true;
	}

	// Parallel stacks: each start tag pushes its name and a copy of the style flags as they were
	// before the tag, and each end tag pops both, restoring the outer styling.
	private Stack<String> opennedTags = new Stack<>();
	private Stack<boolean[]> state = new Stack<>();

	// Current bold, italic, underline and strike-through flags, indexed by the constants below;
	// they come from both tags and CSS.
	private boolean[] styles = { false, false, false, false, false };
	private String lasttext = null;
	private static int BOLD = 0;
	private static int ITALIC = 1;
	private static int UNDERLINED = 2;
	private static int STRIKED = 3;

	// Returns the innermost open tag that gives the style (e.g. "strong" for BOLD), or "" when
	// none does; the text handler closes and reopens that tag to switch a style off.
	private String getClosestStyle(int st) {
		for (int i = opennedTags.size() - 1; i >= 0; i--) {
			String s = opennedTags.get(i);
			if (st == BOLD && (s.toLowerCase().equals("b") || s.toLowerCase().equals("strong")))
				return s;
			if (st == ITALIC && (s.toLowerCase().equals("i") || s.toLowerCase().equals("em")))
				return s;
			if (st == STRIKED && (s.toLowerCase().equals("s") || s.toLowerCase().equals("del")))
				return s;
			if (st == UNDERLINED && s.toLowerCase().equals("u"))
				return s;
		}
		return "";
	}

	// Short tag used to switch a style on when only CSS asked for it.
	private String getSimpleStyle(int st) {
		if (st == BOLD)
			return "b";
		if (st == ITALIC)
			return "i";
		if (st == STRIKED)
			return "s";
		if (st == UNDERLINED)
			return "u";
		return "";
	}

	// Tells whether any open tag, not CSS, already gives the style; compared with the style flags
	// to decide whether text needs extra wrapping.
	private boolean hasActiveSimpleStyle(int st) {
		for (String s : opennedTags) {
			if (st == BOLD && (s.toLowerCase().equals("b") || s.toLowerCase().equals("strong")))
				return true;
			if (st == ITALIC && (s.toLowerCase().equals("i") || s.toLowerCase().equals("em")))
				return true;
			if (st == STRIKED && (s.toLowerCase().equals("s") || s.toLowerCase().equals("del")))
				return true;
			if (st == UNDERLINED && s.toLowerCase().equals("u"))
				return true;
		}
		return false;
	}

	private PrintStream ps;

	// Handles one event: a start tag updates the styles and may open a block or a help mark; an
	// end tag closes tags and, at the outermost block, turns the collected HTML into a node;
	// character data is appended to tempString or to the CSS text. ps is kept for the helpers that
	// print messages.
	private void handleEvent(TreeNode rootNode, XMLEvent event, PrintStream ps) {
		this.ps = ps;
		if (event.isStartElement()) {
			lasttext = null;
			StartElement se = event.asStartElement();
			String localname = se.getName().getLocalPart();
			// The snapshot is taken before this tag's own styling is applied, so popping it on the
			// end tag returns to the outer styling.
			state.add(Arrays.copyOf(styles, styles.length));
			opennedTags.add(localname);
			if (localname.toLowerCase().equals("b") || localname.toLowerCase().equals("strong"))
				styles[BOLD] = true;
			if (localname.toLowerCase().equals("i") || localname.toLowerCase().equals("em"))
				styles[ITALIC] = true;
			if (localname.toLowerCase().equals("s") || localname.toLowerCase().equals("del"))
				styles[STRIKED] = true;
			if (localname.toLowerCase().equals("u"))
				styles[UNDERLINED] = true;
			// Reads "style" and "class"; the class is turned into the matching rules of the
			// collected stylesheet.
			Iterator<?> it = se.getAttributes();
			String css = null;
			String ac = null;
			while (it.hasNext()) {
				javax.xml.stream.events.Attribute a = (javax.xml.stream.events.Attribute) it.next();
				if (a != null) {
					String key = a.getName().getLocalPart();
					if (key.toLowerCase().equals("style"))
						css = a.getValue();
					if (key.toLowerCase().equals("class")) {
						ac = locateStyles(localname, a.getValue());
					}
				}
			}
			// Class rules go before inline declarations; parseCSS keeps the last value for a
			// repeated key, so inline CSS overrides class CSS.
			if (ac != null)
				css = (css != null) ? ac + ";" + css : ac;
			if (css != null) {
				Map<String, String> kv = parseCSS(css);
				for (String s : kv.keySet()) {
					String val = kv.get(s).toLowerCase();
					switch (s.toLowerCase()) {
					case "font-style":
						// Checks run in order on the same value: "normal" clears italic, then
						// "italic" or "oblique" sets it again.
						if (val.contains("normal"))
							styles[ITALIC] = false;
						if (val.contains("italic"))
							styles[ITALIC] = true;
						if (val.contains("oblique"))
							styles[ITALIC] = true;
						break;
					case "font-weight":
						if (val.contains("bold"))
							styles[BOLD] = true;
						if (val.contains("normal"))
							styles[BOLD] = false;
						break;
					// "overline" has no effect; "none" is checked last and clears both underline
					// and strike-through.
					case "text-decoration":
						if (val.contains("overline"))
							;
						if (val.contains("line-through"))
							styles[STRIKED] = true;
						if (val.contains("underline"))
							styles[UNDERLINED] = true;
						if (val.contains("none")) {
							styles[UNDERLINED] = false;
							styles[STRIKED] = false;
						}
					}
				}
			}
			// Text gathered after the body started but outside any block is appended to the
			// description of the latest node at the current level, as soon as the next element
			// starts, and the buffer is emptied.
			if (tempString.toString().length() > 0 && bodystarted && interest.isEmpty()) {
				NodeDesc ln = locateLast(lastlvl, null, false);
				if (ln != null) {
					AttributeDefinition desc = ln.getAttributes().get("_description");
					String val = "";
					HtmlValueProvider old = null;
					if (desc != null) {
						val = desc.getRawValue().getValue().toString();
						old = (HtmlValueProvider) desc.getValueProvider();
					}
					val += tempString.toString();
					tempString.setLength(0);
					ln.setAttribute(
							new AttributeDefinition(ln.getUUId(), "_description", (old != null) ? old
									.createAppended(AttributeType.HTML, val)
									: new HtmlValueProvider(AttributeType.HTML, val), Flag.HIDDEN));
				}
			}
			// Content is read only between "body" and the first "hr"; anything after "hr" is not
			// turned into nodes.
			if (localname.toLowerCase().equals("body"))
				bodystarted = true;
			if (bodystarted && localname.toLowerCase().equals("hr"))
				bodystarted = false;
			// A "style" element of type text/css outside the body switches character data into
			// csstext, which locateStyles later searches.
			if (!bodystarted && localname.equals("style")) {
				javax.xml.stream.events.Attribute a = se.getAttributeByName(new QName("type"));
				if (a != null && a.getValue().equals("text/css")) {
					cssstarted = true;
				}
			}
			boolean ignore = false;
			String toadd = null;
			String toaddclass = null;
			boolean isInterest = false;
			// Block tags are p, div, pre, span, ul, ol and two-letter tags starting with "h". One
			// opens a block when its class contains a class-map key, or when no block is open and
			// it is p or a heading; the tag itself is not copied unless it is pre, ol or ul.
			if (isUsefull(localname) && bodystarted) {
				if (localname.equals("p") || localname.equals("div") || localname.equals("pre")
						|| localname.equals("span") || localname.equals("ul") || localname.equals("ol") || (localname.startsWith("h") && localname.length() == 2)) {
					javax.xml.stream.events.Attribute a = se.getAttributeByName(new QName("class"));
					if ((a != null && !a.getValue().equals("") && isInteresting(a.getValue()))
							|| (interest.isEmpty() && (localname.equals("p") || localname.startsWith("h")))) {
						toadd = localname;
						toaddclass = (a == null) ? null : a.getValue();
						ignore = !(localname.equals("pre") || localname.equals("ol") || localname.equals("ul"));
						isInterest = true;
					}
				}
				// A hidden input with a value is not copied into the content.
				if (localname.equals("input")) {
					javax.xml.stream.events.Attribute aid = se.getAttributeByName(new QName("type"));
					if (aid != null && aid.getValue().equals("hidden")) {
						javax.xml.stream.events.Attribute aval = se.getAttributeByName(new QName("value"));
						if (aval != null) {
							ignore = true;
						}
					}
				}
				// An anchor with class "rootPath" is dropped; any other anchor with an id or name
				// becomes a HelpMark, whose value later serves as a name guess for the block.
				if (localname.equals("a")) {
					javax.xml.stream.events.Attribute aid = se.getAttributeByName(new QName("id"));
					javax.xml.stream.events.Attribute aname = se.getAttributeByName(new QName("name"));
					javax.xml.stream.events.Attribute clss = se.getAttributeByName(new QName("class"));
					String val = null;
					if (aid != null)
						val = aid.getValue();
					if (val == null && aname != null)
						val = aname.getValue();
					if (clss != null && clss.getValue().equals("rootPath")) {
						if (val == null || val.equals(""))
							val = "/";
						if (val.startsWith("'") || val.startsWith("\""))
							val = val.substring(1, val.length());
						if (val.endsWith("'") || val.endsWith("\""))
							val = val.substring(0, val.length() - 1);
						ignore = true;
					} else if (val != null) {
						marks.addLast(new HelpMark(val));
						ignore = true;
					}
				}
			}
			// Inputs of every kind are left out of the collected HTML.
			if (localname.equals("input"))
				ignore = true;
			// toString copies the start tag and returns true when it wrote nothing (e.g. a bare
			// div), so the matching end tag is skipped as well.
			if (!ignore && bodystarted && !localname.equals("body"))
				ignore = toString(se, tempString);
			// The block state records the current tempString length, so marks made before the
			// block can be told apart from later ones.
			if (isInterest)
				interest.addLast(new InterestingStackState(toadd, toaddclass));
			// ignoreNext holds tags whose end must be skipped. A same-named tag that is kept
			// inside an ignored one is put on notignoreNext, so its end is kept: for an ignored
			// div holding a kept div, the first "</div>" is copied and the second is skipped.
			if (ignore)
				ignoreNext.addLast(localname);
			else {
				if (!ignoreNext.isEmpty() && ignoreNext.getLast().equals(localname))
					notignoreNext.addLast(localname);
			}
		}
		if (event.isEndElement()) {
			EndElement ee = event.asEndElement();
			String localname = ee.getName().getLocalPart();
			String oname = "";
			if (!opennedTags.isEmpty())
				oname = opennedTags.pop();
			styles = state.pop();

			// An "li" closed with no text since the last start tag is treated as still open:
			// directly inside a list it is pushed back, and inside another li a trailing "<li>"
			// becomes "</li><li>". Nothing else is done for this event.
			if (localname.equals("li") && (lasttext == null || lasttext.isEmpty())) {
				if (!lookLeft(opennedTags)) {
					opennedTags.add("li");
					state.add(Arrays.copyOf(styles, styles.length));
				} else {
					if (tempString.length() > 4 && tempString
							.substring(tempString.length() - 4, tempString.length()).equals("<li>")) {
						tempString.setLength(tempString.length() - 4);
						tempString.append("</li><li>");
						opennedTags.pop();
						state.pop();
						opennedTags.add("li");
						state.add(Arrays.copyOf(styles, styles.length));
					}
				}

				return;
			}
			// Closing another tag while an li is on top closes the li too, so one more entry is
			// popped.
			if (oname.equals("li") && !oname.equals(localname)) {
				oname = opennedTags.pop();
				styles = state.pop();
			}

			// For mismatched tags, each unexpected open tag gets a closing tag written into
			// tempString (a dangling empty "<li>" is removed instead) while more than two tags
			// remain open. The loop pops further only while the stack top repeats the current
			// name.
			while (!oname.equals(localname) && opennedTags.size() > 2) {
				ps.println("Strange happens - " + oname + " oppened but " + localname + " was closed");
				if (oname.equals("li")) {
					if (tempString.length() > 4 && tempString
							.substring(tempString.length() - 4, tempString.length()).equals("<li>")) {
						tempString.setLength(tempString.length() - 4);
						continue;
					}
				}
				tempString.append("</" + oname + ">");
				if (opennedTags.peek().equals(oname)) {
					oname = opennedTags.pop();
					styles = state.pop();
				}
			}
			if (localname.equals("style") && !bodystarted) {
				cssstarted = false;
			}
			InterestingStackState st = null;
			boolean ignore = false;
			// A matching notignoreNext entry wins over ignoreNext, so only the outer ignored tag's
			// end is dropped.
			if (!ignoreNext.isEmpty() && ignoreNext.getLast().equals(localname)) {
				if (!notignoreNext.isEmpty() && notignoreNext.getLast().equals(localname)) {
					notignoreNext.removeLast();
				} else {
					ignoreNext.removeLast();
					ignore = true;
				}
			}
			Integer pos = -1;
			if (bodystarted) {
				if (isUsefull(localname)) {
					// The end tag closes the newest block only when its name equals the tag that
					// opened it; pos then holds the buffer length at the block start.
					if (!interest.isEmpty()) {
						if (interest.getLast().isRelated(ee)) {
							st = interest.removeLast();
							pos = st.stsize;
						}
					}
				}
				// A p or div closed inside a still-open block leaves a line break in the HTML.
				if (!interest.isEmpty()) {
					if (localname.equals("p") || localname.equals("div")) {
						tempString.append("<br/>");
					}
				}
				if (!ignore && bodystarted) {
					tempString.length();
					toString(ee, tempString);
				}
				// A node is produced only when the outermost block closes and just two entries are
				// left on the open-tag stack.
				if (st != null && interest.isEmpty() && opennedTags.size() == 2) {
					if (!ignore && bodystarted)
						toString(ee, tempString);
					String content = tempString.toString();
					// Drops empty spans and no-break spaces, then trims whitespace on both sides,
					// e.g. "  <b>x</b> " becomes "<b>x</b>"; all-blank content becomes "".
					content = content.replace("<span></span>", "").replace("\u00A0", "");
					int stt = 0;
					int en = content.length() - 1;
					while (stt < content.length() - 1
							&& (Character.isWhitespace(content.charAt(stt)) || content.charAt(stt) == '\u00A0'))
						stt++;
					while (en > 0 && (Character.isWhitespace(content.charAt(en)) || content.charAt(en) == '\u00A0'))
						en--;
					if (en <= -1 || en < stt)
						content = "";
					else if (en + 1 < content.length() || stt > 0)
						content = content.substring(stt, en + 1);
					if (content.startsWith("<br/>"))
						content = content.substring(5);

					tempString.setLength(0);
					// Takes marks from the end of the list while their recorded position is not
					// past the block start; the loop stops at the first mark recorded later.
					LinkedList<HelpMark> suitable = new LinkedList<>();
					while (!marks.isEmpty() && marks.getLast().isAfter(pos))
						suitable.addLast(marks.removeLast());
					String tag = st.getTag();
					String clas = st.getCl();
					List<String> guesses = new LinkedList<>();
					int lvl = lastlvl;
					int plvl = lastlvl - 1;
					// Mark values are used as given, so the "-header" and "-text" suffixes are cut
					// here, e.g. "intro-header" becomes the guess "intro".
					for (HelpMark hm : suitable) {
						try {
							String s = hm.getValue().trim();
							if (s.endsWith("-header"))
								s = s.substring(0, s.length() - 7);
							if (s.endsWith("-text"))
								s = s.substring(0, s.length() - 5);
							if (!s.isEmpty())
								guesses.add(s);
						} catch (Exception e) {
						}
					}
					boolean toadd = true;
					// A leading "<br>" acts as a separator when the text is appended to an
					// existing description; it is removed again when a new node is made.
					if (!content.isEmpty() && tag.equals("p"))
						content = "<br>" + content;
					boolean isHeader = false;
					// For a plain heading, struck-through text names an existing node to delete
					// (collected in torem) and is cut from the title. The level is 1 plus the
					// number of "/" in the content, so "A/B/C" gives level 3 with parent level 2.
					if (!hasKnownClass(clas)) {
						if (tag.toLowerCase().startsWith("h")) {
							if (content.trim().contains("<strike") && content.trim().contains("</strike>")) {
								String name = content.trim();
								int start = name.indexOf("<strike");
								int end = name.indexOf("</strike>");
								torem.add(CoreUtils.htmlClear(name.substring(name.indexOf(">", start) + 1, end)));
								content = name.substring(0, start) + name.substring(end + 9);
							}
							lvl = 1;
							int spos = content.indexOf("/");
							while (spos > -1) {
								spos = content.indexOf("/", spos + 1);
								lvl++;
							}
							plvl = lvl - 1;
							isHeader = true;
						}else {
							lvl = lastlvl;
							plvl = lastlvl - 1;	
							NodeDesc nd = locateLast(lvl, new String[] { "Requirement", "TextNode" }, true);
							if (nd == null)
								toadd = true;
							else {
								toadd = addNewTNCheck(nd, content);
								if (!toadd){
									content = "";
									lastlvl = ndlvl.get(nd.getUUId());
								}else{
									plvl = lastlvl;
									lvl = plvl + 1;
								}
							}								
						}
					} else {
						if (clas.toLowerCase().contains("todo")) {
							lvl = lastlvl + 1;
							plvl = lastlvl;
							NodeDesc nd = locateLast(plvl, new String[] { "Requirement", "TextNode" }, true);
							if (nd != null)
								toadd = addNewTODOCheck(nd, content);
						}
						// A "meta" block names the target root: tags, line breaks and the first
						// five characters are removed, along with surrounding quotes, and the rest
						// is resolved with the CREATE flag. No node is made from this block.
						if(clas.toLowerCase().contains("meta")){
							lvl = lastlvl;
							plvl = lvl-1;
							String rootid = CoreUtils.removeTag("", content).replace("\r","").replace("\n", "").trim().substring(5).trim();
							if(rootid.startsWith("\"") || rootid.startsWith("'"))
								rootid = rootid.substring(1);
							if(rootid.endsWith("\"") || rootid.endsWith("'"))
								rootid = rootid.substring(0,rootid.length()-1);
							if(!rootid.isEmpty()){
								TreeNode test = rootNode.getTreeDB().getNode(rootid, Path.QID | Path.UV | Path.UUID | Path.CREATE);
								if(test!=null)
									this.rootNode = test;
							}
							toadd = false;
						}
						// An "attribute" block sets attributes on the latest node. Each "key:
						// value" line starts a new attribute and a line without a colon continues
						// the previous value, so "ID: 5\nPrio: high\nmore" gives ID "5" and Prio
						// "high\nmore". Keys go through keyRepl case-insensitively.
						if (clas.toLowerCase().contains("attribute")) {
							lvl = lastlvl;
							plvl = lvl - 1;
							NodeDesc req = locateLast(lvl, null, false);
							String key = null;
							StringBuilder value = new StringBuilder();
							String[] vals = content.split("\n");
							for (String s : vals) {
								s = s.replaceAll("<[^>]*>", "");
								int psa = s.indexOf(":");
								if (psa > -1) {
									if (key != null)
										key = key.trim();
									if (key != null && !key.isEmpty() && !key.startsWith("_")) {
										if (keyRepl.containsKey(key.toLowerCase()))
											key = keyRepl.get(key.toLowerCase());
										addAttribute(req, key, value);
									}
									value.setLength(0);
									int strt = 0;
									if (s.startsWith("<br/>"))
										strt = 5;
									key = s.substring(strt, psa);
									while (psa + 1 < s.length() && Character.isWhitespace(s.charAt(psa + 1)))
										psa++;
									value.append(s.substring(psa + 1));
								} else {
									value.append("\n");
									value.append(s);
								}
							}
							if (key != null)
								key = key.trim();
							if (key != null && !key.isEmpty()) {
								if (keyRepl.containsKey(key.toLowerCase()))
									key = keyRepl.get(key.toLowerCase());
								addAttribute(req, key, value);
							}
							toadd = false;
						} else {
							// A "textnode" or "reqheader…leaf" block is merged into the latest
							// Requirement or TextNode, taking its levels from that node and its
							// first name parent (or the synthetic root). Any other "reqheader"
							// block gets its level from the "/" count, like a heading.
							if (clas.toLowerCase().contains("reqheader") || clas.toLowerCase().contains("textnode")) {
								int rhpos = clas.toLowerCase().indexOf("reqheader");
								if (rhpos > -1)
									isHeader = true;
								if ((rhpos > -1 && clas.substring(9 + rhpos).startsWith("leaf"))
										|| clas.toLowerCase().contains("textnode")) {
									ignore = true;
									lvl = lastlvl;
									plvl = lvl;
									NodeDesc nd = locateLast(lastlvl, new String[] { "Requirement", "TextNode" }, true);
									UUID par = null;
									if (nameParents.get(nd.getUUId()) != null) {
										Iterator<UUID> it = nameParents.get(nd.getUUId()).iterator();
										if (it.hasNext())
											par = it.next();
									}
									if (par == null)
										par = nodeByLvl.get(0).get(0).getUUId();
									plvl = ndlvl.get(par);
									lvl = ndlvl.get(nd.getUUId());
									toadd = addNewTNCheck(nd, content);
									addVid(nd, clas);
									if (!toadd) {
										content = "";
										lastlvl = ndlvl.get(nd.getUUId()); 							
									}
								} else {
									lvl = 1;
									int spos = content.indexOf("/");
									while (spos > -1) {
										spos = content.indexOf("/", spos + 1);
										lvl++;
									}
									plvl = lvl - 1;
								}
							} else {
								// A "requirement" block adds its text to the description of the
								// latest node at the current level when that node is a
								// Requirement; it never creates a node.
								if (clas.toLowerCase().contains("requirement")) {
									lvl = lastlvl;
									LinkedList<NodeDesc> stck = nodeByLvl.get(lvl);
									if (stck == null)
										stck = new LinkedList<>();
									ListIterator<NodeDesc> it = stck.listIterator(stck.size());
									toadd = false;
									if (it.hasPrevious()) {
										NodeDesc d = it.previous();
										if (d.getType().equals("Requirement")) {
											toadd = false;
											AttributeDefinition desc = d.getAttributes().get("_description");
											String ds = "";
											HtmlValueProvider old = null;
											if (desc != null && desc.getRawValue().getValue() != null) {
												ds = desc.getRawValue().getValue().toString();
												old = (HtmlValueProvider) desc.getValueProvider();
											}
											if (!content.equals("")) {
												ds += content;
												ds = ds.trim();
												if (ds.startsWith("<br>"))
													ds = ds.substring(4);
												ds = ds.trim();

												content = "";
												d.setAttribute(new AttributeDefinition(d.getUUId(), "_description",
														(old != null) ? old.createAppended(AttributeType.HTML, ds)
																: new HtmlValueProvider(AttributeType.HTML, ds),
														Flag.HIDDEN));
											}
										}
									}
									lastlvl = lvl;
								} else if (clas.toLowerCase().contains("textheader")) {
									lvl = 0;
									int spos = content.indexOf("/");
									while (spos > -1) {
										spos = content.indexOf("/", spos + 1);
										lvl++;
									}
									plvl = lvl - 1;
									isHeader = true;
								}
							}
						}
					}
					// A node is created only when the content still has text once br tags and line
					// breaks are removed.
					if (toadd && !content.replace("<br>", "").replace("\n", "").replace("</br>", "").trim().isEmpty()) {
						if (content.startsWith("<br>"))
							content = content.substring(4);
						NodeDesc lastStruct = null;
						int mod = 0;
						// A numeric prefix such as "[=4]Text" is parsed from the third character
						// up to "]"; only a non-zero number removes the prefix, and a parse
						// failure leaves the content as it is.
						if (content.startsWith("[")) {
							int cl = content.indexOf("]");
							try {
								String ints = content.substring(2, cl);
								mod = Integer.parseInt(ints);
							} catch (IndexOutOfBoundsException | NumberFormatException e) {
								mod = 0;
							}
							if (mod != 0) {
								content = content.substring(cl + 1);
							}
						}

						UUID uid = UUID.randomUUID();
						String newID = "";
						String newDesc = "";
						String newType = "TextNode";
						String tntype = null;
						newType = ((hasKnownClass(clas) && clas.toLowerCase().contains("todo")) ? "Comment"
								: ((!hasKnownClass(clas) && tag.toLowerCase().startsWith("h")) || (hasKnownClass(clas)
										&& (clas.toLowerCase().contains("requirement")
												|| clas.toLowerCase().contains("reqheader")))
														? "Requirement" : "TextNode"));

						tntype = (!newType.equals("TextNode")) ? null
								: ((hasKnownClass(clas) && clas.toLowerCase().contains("textheader")) ? "header"
										: "text");
						// Requirements and header text nodes turn their content into a plain-text
						// id with line breaks as spaces; text nodes and comments keep the content
						// as description and get no id here.
						newDesc = newType.equals("Requirement") ? "" : (("header".equals(tntype)) ? "" : content);
						newID = (newType.equals("Requirement")) ? CoreUtils.htmlClear(content.replace("\n", " "))
								: ((newType.equals("Requirement") || "header".equals(tntype))
										? CoreUtils.htmlClear(content.replace("\n", " ")) : null);
						Set<String> ids = new HashSet<>();
						if (newID != null && !newID.isEmpty()) {
							// Creates placeholder ancestors for a path id such as "A/B/C" before
							// the parent is looked up.
							createNameParents(newID);
						}
						// locateStruct returns the new node's level and parent; with no usable
						// node at any level it returns level 0 and a null parent.
						Object[] locate = locateStruct(plvl, newType, tntype);
						lastStruct = (NodeDesc) locate[1];
						lvl = (Integer) locate[0];

						if (lastStruct == null || lvl <= 0) {
							if (lvl == -1)
								lvl = (Integer) locate[0];
							if (lvl < 0)
								lvl = 0;
						}
						// Ids and names of the parent's existing children are collected so
						// getNextId can pick an unused id.
						if (lastStruct != null && nameChildren.containsKey(lastStruct.getUUId()))
							for (UUID cuid : nameChildren.get(lastStruct.getUUId())) {
								NodeDesc nd = ndmap.get(cuid);
								if (nd != null) {
									ids.add(nd.getId());
									String name = getName(nd);
									if (name != null)
										ids.add(name);
								}
							}
						Map<String, AttributeDefinition> attrs = new HashMap<>();
						String nID = null;
						NodeDesc parent = lastStruct;
						newID = reworkId(newID);
						
						boolean br = false;
						// For a path id, the parent is resolved from everything before the last
						// "/", and the level follows from it. An existing child with the same last
						// part that is only a placeholder is reused and loses "_auto". Any other
						// existing child forces the first free "_2", "_3"… suffix, with the plain
						// part kept as a templated "_name".
						if (newID != null && !newID.isEmpty() && parent != null) {
							NodeDesc par = parent;
							try {
								if (newID.startsWith("/"))
									newID = newID.substring(1);
								if (newID.contains("/")) {
									try {
										par = lr.getNodesByUFName(nodeByLvl.get(0).get(0),
												newID.substring(0, newID.lastIndexOf("/")), null, ndmap,
												nameChildren)[0];
										lvl = ndlvl.get(par.getUUId()) + 1;
									} catch (Exception r) {
										r.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							String sid = getLastIdPart(newID);
							NodeDesc nd = findChild(par, sid);
							if (nd != null) {
								if (isAuto(nd)) {
									lastStruct = nd;
									lastlvl = lvl;
									nd.removeAttribute("_auto");
									nID = sid;
									uid = nd.getUUId();
									br = true;
								}
								if(!br){
									int db = 2;
									while (findChild(par, sid + "_" + db) != null) {
										db++;
									}
									if (!attrs.containsKey("_name")) {
										attrs.put("_name", new AttributeDefinition(uid, "_name",
												new TemplValueProvider(AttributeType.STRING, sid), Flag.HIDDEN));
										attrs.put("ignoreName", new AttributeDefinition(uid, "ignoreName",
												new ConstValueProvider(AttributeType.STRING, "true"), 0));
									}
									newID = newID + "_" + db;
								}
							}
							if(!br){
								// Registers the name parents of the new uid; the first one becomes
								// the structural parent.
								nID = processNewID(uid, newID);
									if (nID.equals(""))
										ps.println("null id");
								parent = ndmap.get(nameParents.get(uid).get(0));
							}
						} else {
							// Nodes without an id get the next free id among their siblings,
							// registered under the parent's path.
							if (lastStruct != null) {
								nID = RequalityCLI.getNextId(ids);
								processNewID(uid, getUVID(lastStruct) + "/" + nID);
							}
						}
						if(!br){
							if (lastStruct != null && nID == null)
								nID = RequalityCLI.getNextId(ids);
							// With no parent at all the id falls back to "001".
							if (nID == null) {
								nID = "001";
								locateStruct(lvl, newType, tntype);
							}
							if (!newDesc.isEmpty())
								attrs.put("_description", new AttributeDefinition(uid, "_description",
										new HtmlValueProvider(AttributeType.HTML, newDesc), Flag.HIDDEN));
							if (tntype != null)
								attrs.put("_textNodeType", new AttributeDefinition(uid, "_textNodeType",
										new ConstValueProvider(AttributeType.STRING, tntype), Flag.HIDDEN));
							attrs.put("_type", new AttributeDefinition(uid, "_type",
									new ConstValueProvider(AttributeType.STRING, newType), Flag.HIDDEN));
							if (newType.equals("Comment") && author != null)
								attrs.put("_author", new AttributeDefinition(uid, "_author",
										new ConstValueProvider(AttributeType.STRING, author), Flag.HIDDEN));
							// A node that receives a child is turned into a Requirement.
							if (parent != null)
								parent.setAttribute(new AttributeDefinition(parent.getUUId(), "_type",
										new ConstValueProvider(AttributeType.STRING, "Requirement"), Flag.HIDDEN));
	
							// An invalid id is reduced to letters, digits, "_", "-" and spaces,
							// and the original stays as a templated "_name" with ignoreName
							// "true". An empty id gets the next id for the parent and type.
							boolean valid = false;
							try {
								valid = TreeLogic.isIdValidExc(nID);
							} catch (ITreeLogic.IdEmpty e) {
								e.printStackTrace();
							} catch (ITreeLogic.IdContainsWrongChars e) {
								e.printStackTrace();
							}
							if (!valid) {
								if (nID.isEmpty())
									nID = RequalityCLI.getNextId(parent,
											attrs.get("_type").getRawValue().getValue().toString(), "");
								StringBuilder sb = new StringBuilder();
								for (int i = 0; i < nID.length(); i++) {
									char c = nID.charAt(i);
									if (Character.isAlphabetic(c) || c == '_' || c == '-' || Character.isDigit(c))
										sb.append(c);
									if (Character.isWhitespace(c))
										sb.append(" ");
								}
								if (!attrs.containsKey("_name")) {
									attrs.put("_name", new AttributeDefinition(uid, "_name",
											new TemplValueProvider(AttributeType.STRING, nID), Flag.HIDDEN));
									attrs.put("ignoreName", new AttributeDefinition(uid, "ignoreName",
											new ConstValueProvider(AttributeType.STRING, "true"), 0));
								}
								nID = sb.toString();
							}
							// On a clash the first free numeric suffix is appended, e.g. "X" and
							// "X0" taken gives "X1".
							NodeDesc nd = findChild(parent, nID);
							if (nd != null) {
								if (!attrs.containsKey("_name")) {
									attrs.put("_name", new AttributeDefinition(uid, "_name",
											new TemplValueProvider(AttributeType.STRING, nID), Flag.HIDDEN));
									attrs.put("ignoreName", new AttributeDefinition(uid, "ignoreName",
											new ConstValueProvider(AttributeType.STRING, "true"), 0));
								}
								// first free numeric suffix
								int i = 0;
								while (findChild(parent, nID + i) != null)
									i++;
								nID = nID + i;
							}
	
						}
						// Marks are stored before newNodeDesc, which reads them into "_tags".
						nodeMarks.put(uid, guesses);
						NodeDesc newOne;
						// A reused placeholder keeps its descriptor, so no new one is made.
						if(br)
							newOne = findChild(parent, nID);
						else
							newOne = newNodeDesc(uid, parent, nID, attrs, new LinkedList<UUID>());
						addVid(newOne, clas);
						// Level lists deeper than the new node are cleared, so later lookups
						// cannot attach to leftovers of an earlier branch.
						for (int i = lvl + 1; i <= lastlvl; i++)
							if (nodeByLvl.containsKey(i))
								nodeByLvl.get(i).clear();

						lastlvl = lvl;
					}
					if (lvl < 0)
						lvl = 0;
				}
			} else if (cssstarted) {
				if (localname.equals("span")) {
					cssstarted = false;
				}
			}
		}
		// Character data is written in its encoded form, so markup characters in text stay escaped
		// in the collected HTML.
		if (event.isCharacters()) {
			Characters ch = event.asCharacters();
			CharArrayWriter caw = new CharArrayWriter();
			try {
				ch.writeAsEncodedUnicode(caw);
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
			caw.close();
			String val = caw.toString();
			// lasttext holds all text since the last start tag; the end-tag handler uses it to
			// spot empty list items.
			if (lasttext == null)
				lasttext = val;
			else
				lasttext += val;
			if (!val.isEmpty()) {
				if (bodystarted && !interest.isEmpty()) {
					tempString.length();
					String s = val;
					// Outside pre, line breaks become spaces and runs of spaces are collapsed.
					if (!opennedTags.contains("pre")) {
						s = replaceN(s, " ");
					}
					// Text is wrapped so the HTML shows the styling set by CSS. A style that is on
					// with no tag giving it is opened around the text; a style a tag gives but CSS
					// switched off is closed and reopened, e.g. inside "<b>" with
					// font-weight:normal, "x" becomes "</b>x<b>".
					for (int i = 0; i < styles.length; i++) {
						boolean stb = styles[i];
						boolean sto = hasActiveSimpleStyle(i);
						if (stb && !sto) {
							String st = getSimpleStyle(i);
							s = "<" + st + ">" + s + "</" + st + ">";
						}
						if (!stb && sto) {
							String st = getClosestStyle(i);
							if (st == "")
								continue;
							s = "</" + st + ">" + s + "<" + st + ">";
						}
					}
					tempString.append(s);
				} else if (cssstarted)
					csstext.append(val);
				else {
					// Outside blocks and CSS, text is kept only when more than one tag is open,
					// with double spaces folded.
					if (opennedTags.size() > 1) {
						String s = val;
						if (!opennedTags.contains("pre")) {
							s = replaceN(s, " ");
						}
						s = s.replace("  ", " ");
						tempString.append(s);
					}
				}
			}
		}
	}

	// Replaces each "&name;" whose name is letters and digits with the character whose decimal
	// code HTMLSpecChars.getCode returns; an "&" followed by any other character first, or a name
	// it does not know, is left as is. The scan index is moved back by the length saved, so the
	// search goes on after the new character.
	private String specReplace(String string) {
		for (int ind = string.indexOf("&"); ind > -1; ind = string.indexOf("&", ind + 1)) {
			int end = -1;
			for (int pos = ind + 1; pos < string.length() && end == -1; pos++) {
				char c = string.charAt(pos);
				if (!Character.isLetterOrDigit(c)) {
					if (c == ';')
						end = pos;
					else
						end = -2;
				}
			}
			if (end > -1) {
				String substr = string.substring(ind + 1, end);
				String repl = HTMLSpecChars.getCode(substr);
				if (repl != null) {
					repl = Character.toString((char) Integer.parseInt(repl));
					string = string.substring(0, ind) + repl + string.substring(end + 1);
					ind += repl.length() - substr.length() - 1;
				}
			}
		}
		return string;
	}

	// True only for placeholders that createNameParents marked with "_auto" = "true".
	private boolean isAuto(NodeDesc nd) {
		return nd.getAttributes().containsKey("_auto")
				&& nd.getAttributes().get("_auto").getRawValue().getValue().toString()
						.equals("true");
	}

	// Splits declarations on ";" and keeps trimmed key/value pairs, e.g. "a: b; c:d" gives {a=b,
	// c=d}; parts without ":" are dropped and a repeated key keeps its last value.
	private Map<String, String> parseCSS(String css) {
		Map<String, String> vals = new HashMap<>();
		if (css != null) {
			for (String p : css.split(";")) {
				int sc = p.indexOf(":");
				if (sc > -1) {
					String key = p.substring(0, sc).trim();
					String val = p.substring(sc + 1).trim();
					vals.put(key, val);
				}
			}
		}
		return vals;
	}

	// A child matches by id ignoring case, or by exact "_name"; a null or empty id matches
	// nothing.
	private NodeDesc findChild(NodeDesc parent, String nID) {
		if (nID == null || nID.isEmpty())
			return null;
		if (nameChildren.get(parent.getUUId()) != null)
			for (UUID uid : nameChildren.get(parent.getUUId())) {
				NodeDesc nd = ndmap.get(uid);
				if (nd != null && (nd.getId().toLowerCase().equals(nID.toLowerCase())
						|| (getName(nd) != null && getName(nd).equals(nID))))
					return nd;
			}
		return null;
	}

	// Scans the open tags from the top: ol or ul before any li gives false (directly inside a
	// list), while li first, or no list tag at all, gives true.
	private boolean lookLeft(Stack<String> opennedTags2) {
		Stack<String> s2 = new Stack<>();
		s2.addAll(opennedTags2);
		while (!s2.isEmpty()) {
			String tag = s2.pop();
			if (tag.equals("ol"))
				return false;
			if (tag.equals("ul"))
				return false;
			if (tag.equals("li"))
				return true;
		}
		return true;
	}

	// A "textnode-def", "-just" or "-note" class sets the "Вид" enum to "Описание", "Обоснование"
	// or "Примечание". The search for "textnode" is case-sensitive, and the value goes straight
	// into the descriptor's attribute map.
	private void addVid(NodeDesc newOne, String clas) {
		if (clas == null)
			return;
		int tpos = clas.indexOf("textnode");
		if (tpos > -1) {
			if (clas.length() > tpos + 8) {
				if(clas.charAt(tpos+8)=='-'){
					String vid = null;
					if(clas.substring(tpos+9).startsWith("def"))
						vid = "Описание";
					if(clas.substring(tpos+9).startsWith("just"))
						vid = "Обоснование";
					if(clas.substring(tpos+9).startsWith("note"))
						vid = "Примечание";
					if(vid!=null){
						String fvid = vid;
						newOne.getAttributes().put("Вид", new AttributeDefinition(newOne.getUUId(),
								"Вид",new ConstValueProvider(AttributeType.ENUM, new AppliedEnumValue(fvid,null,AttributeType.STRING,"Вид")),0));
					}
				}
			}
		}
	}

	// Case-insensitive substring test against knownClasses; null is never known.
	private boolean hasKnownClass(String clas) {
		if (clas == null)
			return false;
		for (String s : knownClasses)
			if (clas.toLowerCase().contains(s))
				return true;
		return false;
	}

	// Stores one attribute from an "attribute" block. A repeated key, unless it is in
	// forceNotList, is collected into a STRING list, e.g. "Ref: a" then "Ref: b" gives [a, b], and
	// a leading "missing!: " is dropped from the new item. Setting "_name" also sets ignoreName
	// "false".
	private void addAttribute(NodeDesc req, String key, StringBuilder value) {
		if (key.length() == 0) {
			ps.println("Empty key!");
			return;
		}
		@SuppressWarnings("unused")
		char first = key.charAt(0);
		String val = value.toString().trim();
		if (val.toLowerCase().startsWith("missing!: "))
			val = val.substring(10);
		if (req.getAttributes().containsKey(key)) {
			if (!forceNotList.contains(key)) {
				AttributeDefinition a = req.getAttributes().get(key);
				List<Object> list = new ArrayList<>();
				TypedValue tv = a.getRawValue();
				if (tv.getType() != AttributeType.LIST) {
					list.add(tv.getValue().toString());
				} else
					list.addAll(((ListValue) tv.getValue()).getValues());
				list.add(val);
				ListValue lv = new ListValue(AttributeType.STRING, list);
				req.setAttribute(new AttributeDefinition(req.getUUId(), key,
						AttributeDefinition.detectValueProvider(key, AttributeType.LIST, lv)));
			} else
				req.setAttribute(new AttributeDefinition(req.getUUId(), key, AttributeDefinition
						.detectValueProvider(key, AttributeType.STRING, value.toString().trim())));
		} else
			req.setAttribute(new AttributeDefinition(req.getUUId(), key, AttributeDefinition
					.detectValueProvider(key, AttributeType.STRING, value.toString().trim())));
		if (key.equals("_name"))
			req.setAttribute(new AttributeDefinition(req.getUUId(), "ignoreName",
					new ConstValueProvider(AttributeType.STRING, "false"), 0));
	}

	// Returns true when a new node is needed: nd has a non-standard, non-underscore attribute, has
	// name children, or already has a description but is not a TextNode. Otherwise the content is
	// appended to nd's description (nd becomes a TextNode when it had none) and false is returned.
	private boolean addNewTNCheck(NodeDesc nd, String content) {
		if (nd != null) {
			for (String s : nd.getAttributes().keySet()) {
				if (!standartAttrs.contains(s) && !s.startsWith("_"))
					return true;
			}
			if (!nameChildren.containsKey(nd.getUUId()) || nameChildren.get(nd.getUUId()).isEmpty()) {
				AttributeDefinition desc = nd.getAttributes().get("_description");
				TypedValue rw = null;
				HtmlValueProvider old = null;
				if (desc != null) {
					rw = desc.getValueProvider().getRawValue();
					old = (HtmlValueProvider) desc.getValueProvider();
				}
				String ds = "";
				if (rw != null && rw.getValue() != null && !rw.getValue().toString().replace("\n", "").trim().isEmpty()) {
					if (!nd.getType().equals("TextNode"))
						return true;
					ds += rw.getValue().toString();
				} else
					nd.setAttribute(
							new AttributeDefinition(nd.getUUId(), "_type", AttributeType.STRING, "TextNode"));

				ds += content;
				if (ds.startsWith("<br>"))
					ds = ds.substring(4);
				nd.setAttribute(new AttributeDefinition(nd.getUUId(), "_description",
						(old != null) ? old.createAppended(AttributeType.HTML, ds)
								: new HtmlValueProvider(AttributeType.HTML, ds),
						Flag.HIDDEN));
				content = "";
				return false;
			}
		}
		return true;
	}
	// Same test for comments: with no description, nd becomes a Comment marked ignoreHeader; with
	// one, it must already be a Comment to take the text. Returns false when the content was
	// merged.
	private boolean addNewTODOCheck(NodeDesc nd, String content) {
		if (nd != null) {
			for (String s : nd.getAttributes().keySet()) {
				if (!standartAttrs.contains(s) && !s.startsWith("_")) {
					return true;
				}
			}
			if (!nameChildren.containsKey(nd.getUUId()) || nameChildren.get(nd.getUUId()).isEmpty()) {
				AttributeDefinition desc = nd.getAttributes().get("_description");

				String ds = "";
				HtmlValueProvider old = null;
				if (desc != null) {
					old = (HtmlValueProvider) desc.getValueProvider();
				}
				if (desc == null || desc.getRawValue() == null || desc.getRawValue().toString().isEmpty()) {
					nd.setAttribute(
							new AttributeDefinition(nd.getUUId(), "ignoreHeader", AttributeType.BOOL, true));
					nd.setAttribute(
							new AttributeDefinition(nd.getUUId(), "_type", AttributeType.STRING, "Comment"));
				}else{
					if (!nd.getType().equals("Comment"))
						return true;
					ds += desc.getRawValue().toString();
				}
				nd.setAttribute(new AttributeDefinition(nd.getUUId(), "_description",
						(old != null) ? old.createAppended(AttributeType.HTML, ds + content)
								: new HtmlValueProvider(AttributeType.HTML, ds + content),
								Flag.HIDDEN));
				content = "";
				return false;
			}
		}
		return true;
	}

	// True when the class contains any key of the current class map, compared case-insensitively
	// on the class side.
	private boolean isInteresting(String clas) {
		if (clas == null)
			return false;
		for (String cl : classes.keySet())
			if (clas.toLowerCase().contains(cl))
				return true;
		return false;
	}

	// Finds each occurrence of the selector in the collected CSS and appends the body between the
	// following "{" and "}", plus ";". An occurrence counts when it is not glued to identifier
	// characters on either side, or when the 60 characters before it end with before (the tag name
	// for "p.note").
	private void writeStylesFor(String name, StringBuffer sb, String before) {
		for (int ind = csstext.indexOf(name); ind > -1; ind = csstext.indexOf(name, ind + 1)) {
			String last = csstext.substring(Math.max(0, ind - 60), ind);
			if (before == null || last.endsWith(before)
					|| !Character.isJavaIdentifierPart(last.charAt(last.length() - 1))) {
				if (!Character
						.isJavaIdentifierPart(csstext.substring(ind + name.length()).charAt(0))) {
					int obr = csstext.indexOf("{", ind);
					int cbr = csstext.indexOf("}", ind);
					if (cbr > obr) {
						sb.append(csstext.substring(obr + 1, cbr));
						sb.append(";");
					}
				}
			}
		}
	}

	// Builds the CSS for a tag from rules for the tag selector and for each class that is not a
	// class-map key. Declarations mentioning margin, padding, writing-mode, color, width, height,
	// clear or font-family are dropped (by substring, so "background-color" goes too), and outer
	// semicolons are trimmed.
	private String locateStyles(String localname, String value) {
		StringBuffer ret = new StringBuffer();
		ret.append(";");
		writeStylesFor(localname + " ", ret, null);
		writeStylesFor(localname + ",", ret, null);
		if (value != null) {
			String[] classes = value.split("\\s");
			for (String cl : classes)
				if (!cl.isEmpty() && !isInteresting(cl))
					writeStylesFor("." + cl, ret, localname);
		}
		ret.append(";");
		int pe = ret.indexOf(";");
		StringBuffer sbuf = new StringBuffer();
		if (pe > -1) {
			for (int ne = ret.indexOf(";", pe + 1); ne > -1; ne = ret.indexOf(";", pe + 1)) {
				String cont = ret.substring(pe + 1, ne);
				if (!cont.isEmpty() && !cont.contains("margin") && !cont.contains("padding")
						&& !cont.contains("writing-mode") && !cont.contains("color") && !cont.contains("width")
						&& !cont.contains("height") && !cont.contains("clear") && !cont.contains("font-family")) {
					sbuf.append(cont);
					sbuf.append(";");
				}
				pe = ne;
			}
		}
		int i, j;
		for (i = sbuf.length() - 1; i > 0; i--)
			if (sbuf.charAt(i) != ';')
				break;
		for (j = 0; j < i; j++)
			if (j < sbuf.length() - 1 && sbuf.charAt(j) != ';')
				break;
		return sbuf.substring(j, i + 1).toString().replace("\n", "").trim();
	}

	// Makes sure every part of a slash path except the last exists as a name node. For "A/B/C/D",
	// A is looked up under the root and B and C under their parents; any that are missing are
	// created as "_auto" Requirement placeholders, and D is left to the caller. A single-part path
	// does nothing.
	private void createNameParents(String newID) {
		NodeDesc root = nodeByLvl.get(0).get(0);
		StringTokenizer st = new StringTokenizer(newID, "/");
		if (!st.hasMoreTokens())
			return;
		String tk = st.nextToken();
		tk = reworkId(tk);
		if (!st.hasMoreTokens())
			return;
		NodeDesc[] fst = lr.getNodesByUFName(root, tk, null, ndmap, nameChildren);
		if (fst.length == 0) {
			UUID newuid = UUID.randomUUID();
			Map<String, AttributeDefinition> attrs = AttributeStorage.formTypeMap(newuid, "Requirement");
			attrs.put("_auto", new AttributeDefinition(newuid, "_auto", AttributeType.BOOL, true));
			NodeDesc nd = newNodeDesc(newuid, root, tk, attrs, new LinkedList<UUID>());
			fst = new NodeDesc[] { nd };
		}
		NodeDesc[] nextit = new NodeDesc[fst.length];
		tk = st.nextToken();
		if (!st.hasMoreTokens())
			return;
		NodeDesc lastexists = fst[0];
		while (st.hasMoreTokens()) {
			nextit = new NodeDesc[fst.length];
			int j = 0;
			for (int i = 0; i < fst.length; i++) {
				if (fst[i] != null) {
					NodeDesc nd = fst[i];
					fst[i] = null;
					if (nameChildren.containsKey(nd.getUUId())) {
						List<UUID> childs = nameChildren.get(nd.getUUId());
						for (UUID uid : childs) {
							NodeDesc chi = ndmap.get(uid);
							if (chi.getId().equals(tk) || (getName(chi) != null && getName(chi).equals(tk))) {
								lastexists = chi;
								nextit[j++] = chi;
								break;
							}
						}
					}
				}
			}
			NodeDesc[] temp = fst;
			fst = nextit;
			nextit = temp;
			if (j == 0) {
				// the rest of the path is missing: create placeholder nodes
				while (st.hasMoreTokens()) {
					NodeDesc par = lastexists;
					UUID newuid = UUID.randomUUID();
					tk = reworkId(tk);
					Map<String, AttributeDefinition> attrs = AttributeStorage.formTypeMap(newuid, "Requirement");
					attrs.put("_auto", new AttributeDefinition(newuid, "_auto", AttributeType.BOOL, true));
					NodeDesc nd = newNodeDesc(newuid, par, tk, attrs, new LinkedList<UUID>());
					lastexists = nd;
					tk = reworkId(st.nextToken());
				}
			}
			if (st.hasMoreTokens()) {
				tk = reworkId(st.nextToken());
			}
		}
	}

	// Ids that fail the name check are reduced to letters, digits, whitespace, "_-\\/\"'." after
	// "&quot;" is decoded.
	private String reworkId(String tk) {
		// Example: a name that fails the check, such as "a:b", becomes "ab"; a valid one is
		// returned unchanged apart from the quote decoding.
		if (tk == null)
			return null;
		boolean isValid = false;
		if (Attribute.checkNameIsValid(tk, true)) {
			isValid = true;
		}
		tk = tk.replace("&quot;", "\"");
		if (!isValid) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < tk.length(); i++) {
				char c = tk.charAt(i);
				if (Character.isAlphabetic(c) || c == '_' || c == '-' || Character.isWhitespace(c) || c == '\\'
						|| c == '/' || Character.isDigit(c) || c == '"' || c == '\'' || c == '.')
					sb.append(c);
			}
			tk = sb.toString();
		}
		return tk;
	}

	// Walks levels from lvl down to 0, looking only at the tail of each level list, and returns
	// the first tail whose type is in tps (any type when tps is null). With single set, a message
	// is printed for each level whose tail does not fit.
	private NodeDesc locateLast(int lvl, String[] tps, boolean single) {
		Set<String> flt = null;
		if (tps != null)
			flt = new HashSet<>(Arrays.asList(tps));
		boolean stop = false;
		for (; lvl > -1 && !stop; lvl--) {
			if (!nodeByLvl.containsKey(lvl) || nodeByLvl.get(lvl) == null)
				continue;
			LinkedList<NodeDesc> nodes = nodeByLvl.get(lvl);
			if (nodes == null)
				continue;
			ListIterator<NodeDesc> it = nodes.listIterator(nodes.size());
			if (it.hasPrevious()) {
				NodeDesc nd = it.previous();
				if (nd != null && (flt == null || flt.contains(nd.getType())))
					return nd;
			}
			if (single) {
				ps.println("Parent problem on " + tps);
			}

		}
		return null;
	}

	// Returns {level for a new child, parent}. A Requirement or header TextNode at the tail
	// becomes the parent, one level down; a Comment or text TextNode cannot take children, so its
	// first name parent is used and the new node becomes its sibling. A tail text node at level 3
	// gives {3, its parent}, a Requirement there gives {4, it}, and nothing found gives {0, null}.
	private Object[] locateStruct(int lvl, String type, String tntp) {
		boolean stop = false;
		NodeDesc str = null;
		for (; lvl > -1 && !stop; lvl--) {
			if (!nodeByLvl.containsKey(lvl) || nodeByLvl.get(lvl) == null)
				continue;
			LinkedList<NodeDesc> nodes = nodeByLvl.get(lvl);
			if (nodes == null)
				continue;
			ListIterator<NodeDesc> it = nodes.listIterator(nodes.size());
			if (it.hasPrevious()) {
				NodeDesc nd = it.previous();
				if (nd != null && (nd.getType().equals("Requirement") || nd.getType().equals("TextNode")
						|| nd.getType().equals("Comment"))) {
					str = nd;

					Map<String, AttributeDefinition> attr = nd.getAttributes();
					// comments and plain text nodes cannot hold children: use their parent
					if (nd.getType().equals("Comment") || (nd.getType().equals("TextNode")
							&& (attr.get("_textNodeType") == null || !attr.get("_textNodeType").getRawValue().getValue()
									.toString().equals("header")))) {
						str = ndmap.get(nameParents.get(nd.getUUId()).get(0));
						lvl--;
					}
					stop = true;
					break;
				}
			}
		}
		return new Object[] { lvl + 1, str };
	}

	private void toString(EndElement ee, StringBuffer sb2) {
		sb2.append("</");
		sb2.append(ee.getName().getLocalPart());
		sb2.append(">");
	}

	// Writes a start tag with its attributes in single quotes, leaving out class, face and lang;
	// style becomes the class CSS plus any inline CSS. A div, span or font with neither other
	// attributes nor class CSS is not written, and true is returned so its end tag is skipped as
	// well; its styling still reaches the text through the style flags.
	private boolean toString(StartElement se, StringBuffer sb2) {
		String localname = se.getName().getLocalPart();
		String styling = null;
		Iterator<?> ia = se.getAttributes();
		String cl = null;
		boolean notEmpty = false;
		while (ia.hasNext()) {
			javax.xml.stream.events.Attribute a = (javax.xml.stream.events.Attribute) ia.next();
			if (a == null)
				continue;
			if (a.getName().getLocalPart().equals("class"))
				cl = a.getValue();
			else if (a.getName().getLocalPart().equals("face"))
				;
			else if (a.getName().getLocalPart().equals("style"))
				;
			else if (!a.getName().getLocalPart().equals("lang")) {
				notEmpty = true;
				break;
			}
		}
		ia = se.getAttributes();
		styling = locateStyles(localname, cl);
		if ((!localname.equals("div") && !localname.equals("span") && !localname.equals("font")) || notEmpty
				|| (styling != null && !styling.isEmpty())) {
			sb2.append("<");
			sb2.append(localname);
			notEmpty = true;
			while (ia.hasNext()) {
				javax.xml.stream.events.Attribute a = (javax.xml.stream.events.Attribute) ia.next();
				if (a == null)
					continue;
				if (a.getName().getLocalPart().equals("class"))
					cl = a.getValue();
				else if (a.getName().getLocalPart().equals("face"))
					;
				else if (a.getName().getLocalPart().equals("lang"))
					;
				else if (a.getName().getLocalPart().equals("style")) {
					if (styling == null)
						styling = a.getValue();
					else
						styling += " " + a.getValue();
				} else {
					notEmpty = true;
					sb2.append(" ");
					sb2.append(a.getName().getLocalPart());
					sb2.append("='");
					sb2.append(a.getValue());
					sb2.append("'");
				}
			}
		}
		// The style attribute goes to tempString, which is the buffer every caller passes in.
		if (styling != null && !styling.isEmpty()) {
			tempString.append(" style='");
			tempString.append(styling);
			tempString.append("'");
			notEmpty = true;
		}
		if (notEmpty)
			sb2.append(">");
		return !notEmpty;
	}

	// An open block: its tag, its class and the tempString length when it opened.
	private class InterestingStackState {
		private int stsize;
		private String tag;
		private String cl;

		private InterestingStackState(String t, String c) {
			stsize = tempString.length();
			tag = t;
			cl = c;
		}

		private boolean isRelated(EndElement ee) {
			return ee.getName().getLocalPart().equals(tag);
		}

		private String getCl() {
			return cl;
		}

		private String getTag() {
			return tag;
		}

		@Override
		public String toString() {
			return tag + "-" + stsize + "[" + cl + "]";
		}
	}

	// An anchor id or name, together with the tempString length when it was seen.
	private class HelpMark {
		String value;
		Integer temppos;

		public HelpMark(String value) {
			this.value = value;
			if (value.endsWith("-header"))
				value = value.substring(0, value.length() - 7);
			else if (value.endsWith("-text"))
				value = value.substring(0, value.length() - 5);
			temppos = tempString.length();
		}

		public String getValue() {
			return value;
		}

		/**
		 * True when the given position is at or after the mark's recorded position.
		 */
		public boolean isAfter(int pos) {
			return pos >= temppos;
		}
	}

	// Last part of a slash path, e.g. "A/B/C" gives "C"; text without a slash is returned whole.
	private String getLastIdPart(String newID) {
		if (newID.contains("/"))
		return newID.substring(newID.lastIndexOf("/") + 1);
		return newID;
	}

	// Registers the uid as a name child of every descriptor matching the path prefix and returns
	// the last part; text without a slash is attached to the synthetic root.
	private String processNewID(UUID uid2, String newID) {
		if (newID.contains("/")) {
			String path = newID.substring(0, newID.lastIndexOf("/"));
			List<UUID> pars = new LinkedList<>();
			NodeDesc[] nds = lr.getNodesByUFName(nodeByLvl.get(0).get(0), path, null, ndmap, nameChildren);
			for (NodeDesc nd : nds)
				pars.add(nd.getUUId());
			addNameChild(pars, uid2, path);
			return newID.substring(newID.lastIndexOf("/") + 1);
		}else{
			UUID rt = null;
			if(nodeByLvl.containsKey(0))
				if(!nodeByLvl.get(0).isEmpty())
					if(nodeByLvl.get(0).get(0)!=null)
					rt = nodeByLvl.get(0).get(0).getUUId();
			final UUID root = rt;
			addNameChild(new LinkedList<UUID>(){{add(root);}}, uid2, "");			
			return newID;
		}
	}

	// Open blocks, innermost last; only the outermost one produces a node when it closes.
	LinkedList<InterestingStackState> interest = new LinkedList<>();
	LinkedList<HelpMark> marks = new LinkedList<>();
	Map<Integer, TreeNode> lastNodes = new HashMap<>();
	// HTML of the current block; it is emptied each time a block becomes a node or text is
	// appended to a description.
	StringBuffer tempString = new StringBuffer();
	StringBuffer csstext = new StringBuffer();
	private LinkedList<String> ignoreNext = new LinkedList<>();
	private LinkedList<String> notignoreNext = new LinkedList<>();
	// Level of the most recently placed node; new content defaults to this level.
	private int lastlvl = 0;
	private LinkResolver lr = null;
	private Map<UUID, NodeDesc> ndmap = new HashMap<>();
	private Map<UUID, Integer> ndlvl = new HashMap<>();
	private Map<UUID, Integer> ndInd = new HashMap<>();
	// Per level, the siblings under the current parent in document order; only the tail of each
	// list is read.
	private Map<Integer, LinkedList<NodeDesc>> nodeByLvl = new HashMap<>();
	private Map<UUID, List<String>> nodeMarks = new HashMap<>();
	private Map<UUID, LinkedList<UUID>> structuralChildren = new HashMap<>();
	private Map<UUID, UUID> structuralParent = new HashMap<>();
	// Name-path hierarchy built from ids such as "A/B"; stopProcess walks it to create and match
	// nodes, and the first entry of nameParents is taken as the parent.
	private Map<UUID, LinkedList<UUID>> nameChildren = new HashMap<>();
	private Map<UUID, List<UUID>> nameParents = new HashMap<>();
	private Map<UUID, String> parentName = new HashMap<>();

	// Attributes that do not count as content when deciding whether text can be merged into an
	// existing node.
	private static Set<String> standartAttrs = new HashSet<String>() {
		private static final long serialVersionUID = -6843820394905800L;

		{
			add("ignoreHeader");
			add("ignoreName");
			add("Вид");
			add("_description");
			add("_type");
			add("_index");
			add("_textNodeType");
		}

	};

	private Map<String, TreeNode> nodesByDoors = new HashMap<>();
	// Matches a line break that is neither inside a tag nor followed, before any "<", by a closing
	// tag.
	Pattern notpren = Pattern.compile("(\\n)(?![^<]*>|[^<>]*<\\/)");

	// Text with no "pre" in it has every line break replaced and repeated spaces collapsed;
	// otherwise only the breaks the pattern allows are replaced.
	private String replaceN(String string, String repl) {
		if (!string.contains("pre")) {
			string = string.replace("\n", repl);
			while (string.indexOf("  ") > -1)
				string = string.replace("  ", " ");
		} else
			string = notpren.matcher(string).replaceAll(repl);
		return string;
	}

	// ////////////////STEP3: Rework Tree/////////////////////////////////////
	private String reworkDescription(TreeNode targetNode, String string) {
		// Turns br tags into line breaks, wraps the HTML, points "imgs/" at the document's
		// resource path and trims; empty text yields null, so no description is stored.
		string = string.replace("&nbsp;", " ").replace("</br>", "").replace("<br>", "<br/>").replace("<br/>", "\n");
		string = CoreUtils.htmlEncapsulate(string);
		string = string.replace("imgs/", doc.getNodeResourcesPath() + "/imgs/");
		string = string.trim();
		if (string.isEmpty())
			return null;
		return string;
	}

	// Greedy matching: each descriptor takes its highest-scoring tree node unless another
	// descriptor already claimed that node with an equal or higher score. If uid1 and uid2 both
	// score node A at 5.0, whichever comes first in the map keeps A.
	private void assignTreeNodes(Map<TreeNode, UUID> backMap, Map<UUID, TreeNode> directMap,
			Map<UUID, Map<TreeNode, Double>> gposs) {
		for (UUID uid : gposs.keySet()) {
			double max = -1.0;
			TreeNode trg = null;
			if (gposs.get(uid) != null) {
				if (gposs.get(uid).size() > 0)
					for (TreeNode nd : gposs.get(uid).keySet())
						if (gposs.get(uid).get(nd) > max) {
							if (backMap.containsKey(nd)) {
								if (gposs.get(backMap.get(nd)).get(nd) >= gposs.get(uid).get(nd))
									continue;
								else {
									max = gposs.get(uid).get(nd);
									trg = nd;
								}
							} else {
								max = gposs.get(uid).get(nd);
								trg = nd;
							}
						}
			}
			if (trg != null) {
				backMap.put(trg, uid);
				directMap.put(uid, trg);
			}
		}
	}

	// Scores tree nodes that could match a slash path. "/" or "" maps to node2 itself, and a
	// leading "Requirements" or root name is stripped. Root children whose id, name or UUID equals
	// the first part score ufweigth; other name-cache hits share ufweigth, e.g. four hits score
	// 0.5 each. The remaining parts are resolved from each candidate, optionally filtered by type.
	private Map<TreeNode, Double> locateSimilarByUV(String userVisibleName, String type, TreeNode node2) {
		if (userVisibleName.equals("/") || userVisibleName.isEmpty()) {
			return new HashMap<TreeNode, Double>() {
				private static final long serialVersionUID = 7443551297774470826L;

				{
					put(node2, ufweigth);
				}
			};
		}
		TreeDB db = node2.getTreeDB();
		StringTokenizer st = new StringTokenizer(userVisibleName, "/");
		String nodeId = st.nextToken();
		TreeNode rnode = db.getNode("/Requirements", Path.QID);
		boolean isqid = false;
		if (nodeId.equals("Requirements") || nodeId.equals(rnode.getName())) {
			isqid = true;
			if (!st.hasMoreTokens())
				return new HashMap<TreeNode, Double>() {
					private static final long serialVersionUID = -8186570830627444019L;
					{
						put(rnode, ufweigth);
					}
				};
			nodeId = st.nextToken();
		}
		Map<TreeNode, Double> precurnodes = new HashMap<>();
		for (TreeNode node : rnode.getWorkChildren()) {
			String id = node.getId();
			int diff = Math.abs(nodeId.length() - id.length());
			if (diff <= nodeId.length() / 2 && nodeId.equals(id))
				precurnodes.put(node, ufweigth);
			String name = node.getName();
			if (name != null)
				if (Math.abs(nodeId.length() - name.length()) <= name.length() / 2 && nodeId.equals(name))
					precurnodes.put(node, ufweigth);
			if (node.getUUId().toString().equals(nodeId))
				precurnodes.put(node, ufweigth);
		}
		LinkResolver lr = rnode.getTreeDB().getLinkResolver();
		Set<UUID> namecache = lr.getNameCache(nodeId);
		if (namecache != null && !isqid) {
			Set<UUID> nodes = namecache;
			if (nodes.size() < 1)
				return new HashMap<>();
			for (UUID uid : nodes) {
				TreeNode nde = db.getNode(uid);
				if (!precurnodes.containsKey(nde))
					precurnodes.put(nde, ufweigth / nodes.size());
			}
		}
		if (precurnodes.size() == 0)
			return new HashMap<>();
		String[] tokens = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens())
			tokens[i++] = st.nextToken();
		Map<TreeNode, Double> curnodes = new HashMap<>();
		for (TreeNode node : new HashSet<TreeNode>(precurnodes.keySet())) {
			List<TreeNode> found = lr.findNodePlusName(node, tokens);
			if (found == null || found.size() <= 0)
				continue;
			TreeNode nde = found.iterator().next();
			if (type != null && !nde.getType().equals(type))
				continue;
			curnodes.put(nde, precurnodes.get(node));
		}
		return curnodes;
	}

	// Flushes the queued events, then applies the collected descriptor tree to the database. The
	// roots are paired, descriptors are matched by ForeignID, the name tree is walked
	// breadth-first through recHndl, nodes not in the document are removed, and sibling indexes
	// are repaired. Afterwards the state is reset and the post-processing operations run.
	@Override
	protected void stopProcess() {
		while (!writeStack.isEmpty()) {
			XMLEvent xe = writeStack.removeFirst();
			handleEvent(db.getRootNode(), xe, ps);
		}
		// The document root descriptor is located by the target root's full path, or else by its
		// id; otherwise the synthetic root is used.
		NodeDesc[] roots = { nodeByLvl.get(0).get(0) };
		if (rootNode == null || !rootNode.getQualifiedId().startsWith(Requirement.getTypeRootQId()))
			rootNode = root.getTreeDB().getNode(Requirement.getTypeRootQId());
		if (rootNode != null) {
			NodeDesc rt = lr.findNodeDesc(nodeByLvl.get(0).get(0), rootNode.getFullName(true).split("/"), ndmap,
					nameChildren);
			if (rt != null)
				roots = new NodeDesc[] { rt };
			else {
				rt = lr.findNodeDesc(nodeByLvl.get(0).get(0), new String[] { rootNode.getId() }, ndmap, nameChildren);
				if (rt != null)
					roots = new NodeDesc[] { rt };
			}
		}
		if (rootNode == null)
			rootNode = root.getTreeDB().getNode(Requirement.getTypeRootQId());
		NodeAssumption[] rootNodes = new NodeAssumption[roots.length];
		// Without a single resolved pair, each root descriptor is matched by path and ForeignID
		// scores. When nothing matches, a child of the requirement root named after the first path
		// part is created; a match on the tree root itself is redirected to "Requirements".
		if (roots.length == 1 && rootNode != null)
			rootNodes[0] = new NodeAssumption(rootNode, roots[0]);
		else {
			Set<UUID> redInd = new HashSet<>();
			for (int i = 0; i < roots.length; i++) {
				NodeDesc nd = roots[i];
				String s = nd.getId();
				if (!s.isEmpty()) {
					String rp = getUVID(nd);
					recWriteNames(nd, 1);
					Map<TreeNode, Double> possibleRepRoots = locateSimilarByUV(rp, null,
							db.getNode(Requirement.getTypeRootQId()));
					if (nd.getAttributes().containsKey("ForeignID")) {
						AttributeDefinition a = nd.getAttributes().get("ForeignID");
						if (a != null && a.getRawValue().getValue() != null) {
							String val = a.getRawValue().getValue().toString();
							if (nodesByDoors.containsKey(val)) {
								possibleRepRoots.put(nodesByDoors.get(val), doorsid);
							}
						}
					}
					Double mx = Double.MIN_VALUE;
					if (possibleRepRoots.isEmpty()) {
						String name = rp;
						if (name.startsWith("/"))
							name = name.substring(1, name.length());
						if (name.indexOf("/") > -1)
							name = name.substring(0, name.indexOf("/"));
						TreeNode node = db.getNode(Requirement.getTypeRootQId()).createChild(name, "Requirement");
						redInd.add(node.getUUId());
						possibleRepRoots.put(node, 1.0);
					}
					if (nd.getAttributes().containsKey("ForeignID")) {
						AttributeDefinition a = nd.getAttributes().get("ForeignID");
						if(a!=null && a.getRawValue().getValue()!=null){
							String id = a.getRawValue().getValue().toString();
							TreeNode node = nodesByDoors.get(id);
							if(node!=null)
								possibleRepRoots.put(node, doorsid);
						}
					}
					for (TreeNode nd2 : possibleRepRoots.keySet()) {
						Double d = possibleRepRoots.get(nd2);
						if (d > mx) {
							mx = d;
							rootNodes[i] = new NodeAssumption(nd2, nd);
							if (rootNodes[i].tnode.isRoot())
								rootNodes[i] = new NodeAssumption(root.findWorkChild("Requirements"), nd);
						}
					}
				}
			}
		}
		// Root pairs are sorted before traversal; null entries come first.
		Arrays.sort(rootNodes, new Comparator<NodeAssumption>() {
			private TreeNode[] buildParents(TreeNode node) {
				List<TreeNode> pars = new LinkedList<>();
				node = node.getWorkParent();
				while (node != null) {
					pars.add(node);
					node = node.getWorkParent();
				}
				return pars.toArray(new TreeNode[0]);
			}

			@Override
			public int compare(NodeAssumption o1, NodeAssumption o2) {
				if (o1 == null)
					return (o2 == null) ? 0 : -1;
				if (o2 == null)
					return 1;
				TreeNode n1 = o1.tnode;
				TreeNode n2 = o2.tnode;
				TreeNode[] p1 = buildParents(n1);
				TreeNode[] p2 = buildParents(n2);
				if (p1.length > p2.length)
					return -1;
				else if (p1.length < p2.length)
					return -1;
				int i;
				for (i = 0; !p1[i].getUUId().equals(p2[i].getUUId()); i++)
					;
				if (i == 0) {
					return o1.enode.getIndex().compareTo(o2.enode.getIndex());
				}
				return TreeNodeComparator
						.getComparator(n1.getTreeDB().getSortingSettings()).compare(p1[i - 1], p2[i - 1]);
			}

		});
		LinkedList<UUID> orderStruct = new LinkedList<>();
		LinkedList<UUID> nameStruct = new LinkedList<>();
		Map<UUID, NodeAssumption> iroot = new HashMap<>();
		// Collects every descriptor reachable through the name tree in pre-order, with children
		// sorted by document order.
		for (NodeAssumption na : rootNodes) {
			determineOrder(structuralChildren, na.enode.getUUId(), na, orderStruct, iroot, false);
			determineOrder(nameChildren, na.enode.getUUId(), na, nameStruct, iroot, false);
		}
		Map<UUID, Map<TreeNode, Double>> probability = new HashMap<>();
		// Only ForeignID matches are scored here; all other descriptors are found by id under
		// their mapped parent in recHndl.
		for (UUID uid : nameStruct) {
			NodeDesc nd = ndmap.get(uid);
			String fuid = getUVID(nd);
			if (fuid.startsWith("/"))
				fuid = fuid.substring(1);
			if (nd.getAttributes().containsKey("ForeignID")) {
				AttributeDefinition a = nd.getAttributes().get("ForeignID");
				if(a!=null && a.getRawValue().getValue()!=null){
					String id = a.getRawValue().getValue().toString();
					TreeNode node = nodesByDoors.get(id);
					if(node!=null){
						if (!probability.containsKey(uid))
							probability.put(uid, new HashMap<TreeNode, Double>());
						probability.get(uid).put(node, doorsid);
					}
				}
			}
		}
		Map<TreeNode, UUID> backMap = new HashMap<>();
		Map<UUID, TreeNode> directMap = new HashMap<>();
		assignTreeNodes(backMap, directMap, probability);
		// Directory of the HTML file, passed to setDescription for resolving resources.
		URI dpath = doc.getHTMLPath();
		dpath = new File(dpath).getParentFile().toURI();
		Set<UUID> washere = new HashSet<>();
		LinkedList<UUIDRoot> hndl = new LinkedList<>();
		// Root pairs override any ForeignID mapping of the same descriptors or nodes.
		for (NodeAssumption na : rootNodes) {
			directMap.put(na.enode.getUUId(), na.tnode);
			backMap.put(na.tnode, na.enode.getUUId());
		}
		// ENUM_DEFINITION attributes of the DB root; recHndl stores values of keys found here as
		// applied enum values.
		Map<String, EnumDefinitionValue> enumDefs = new HashMap<>();
		Map<String, Attribute> tatrs = db.getRootNode().attrs().getActiveAttributes();
		for (String s : tatrs.keySet()) {
			Attribute a = tatrs.get(s);
			if (a != null && a.getGValue() != null && a.getType().equals(AttributeType.ENUM_DEFINITION))
				enumDefs.put(s, (EnumDefinitionValue) a.getGValue());
		}
		// The synthetic root maps to the target root unless either side is already mapped.
		UUID rid = nodeByLvl.get(0).iterator().next().getUUId();
		if (!directMap.containsKey(rid) && !backMap.containsKey(rootNode))
			directMap.put(rid, rootNode);
		final Set<UUID> roottreenodes = new HashSet<>();
		for (NodeAssumption ns : rootNodes) {
			hndl.addFirst(new UUIDRoot(ns.enode.getUUId(), ns.tnode));
			roottreenodes.add(ns.tnode.getUUId());
		}
		Set<TreeNode> rem = new HashSet<>();
		Set<TreeNode> toup = new HashSet<>();
		Map<TreeNode, Index> inch = new HashMap<>();
		// Breadth-first: recHndl appends each node's children to hndl, and washere gathers the
		// UUIDs of every node touched.
		while (!hndl.isEmpty()) {
			UUIDRoot ur = hndl.removeFirst();
			UUID uid = ur.uuid;
			TreeNode root = ur.root;
			NodeDesc nd = ndmap.get(uid);
			UUID par = null;
			if (nameParents.get(uid) != null)
				par = nameParents.get(uid).iterator().next();
			recHndl(root, nd, par, washere, directMap, backMap, rem, dpath, hndl, enumDefs, toup, inch);
		}
		// Nodes named by struck-through headings are deleted, but deleting one that this run
		// already matched throws.
		for (String path : torem) {
			TreeNode node = db.getNode(path, Path.QID | Path.UUID | Path.XPATH | Path.UV);
			if (node != null && washere.contains(node.getUUId())) {
				throw new RuntimeException("remove existing exception!");
			}
			if (node != null) {
				node.delete();
			}
		}
		// Every node under the target root that the import did not touch, except the requirement
		// root, is marked for removal, so content missing from the document is deleted.
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(rootNode, false, false, true);
		Iterator<TreeNode> it = dftw.iterator();
		Set<TreeNode> tosave = new HashSet<>();
		while (it.hasNext()) {
			TreeNode node = it.next();
			if (Requirement.getTypeRootQId().equals(node.getQualifiedId()))
				continue;
			if (!washere.contains(node.getUUId())) {
				ps.println("toRemove: " + node.getQualifiedId());
				rem.add(node);
			}
		}
		for (TreeNode node : rem) {
			String s = node.getQualifiedId();
			// A node may already be disposed because its parent was deleted first.
			if (!node.isDisposed()) {
				node.delete();
				ps.println("removed: " + s + " " + node.getUUId());
			}
		}
		for (TreeNode node : toup) {
			if (node.isDisposed())
				continue;
			node.commitAttributes();
		}
		for (TreeNode nde : tosave) {
			nde.commitAttributes();
		}

		// Repairs sibling indexes under each parent of a touched node. Children are ordered by
		// document index (newInd, or else the stored index) and compared with their current order;
		// fixOrder clears the index of any node that has to move. Each cleared node then gets the
		// middle index between its nearest kept neighbours, or a value two steps above the left
		// one when there is none on the right.
		Set<TreeNode> pars = new HashSet<>();
		for (TreeNode node : inch.keySet())
			if (!roottreenodes.contains(node.getUUId()))
				pars.add(node.getWorkParent());
		for (TreeNode par : pars) {
			TreeNode[] alt = par.getSortedShownChildren(
					TreeNodeComparator.getComparator(SortingSettings.init(SortingSettings.SortingMethod.BY_INDEX, false)),null);
			final TreeNode[] children = par.getSortedWorkChildren(new Comparator<TreeNode>() {

				@Override
				public int compare(TreeNode o1, TreeNode o2) {
					Index i1 = newInd.get(o1.getUUId());
					Index i2 = newInd.get(o2.getUUId());
					if (i1 == null)
						i1 = o1.getIndex();
					if (i2 == null)
						i2 = o2.getIndex();
					if (i1 == null)
						return (i2 == null) ? 0 : -1;
					if (i2 == null)
						return 1;
					return i1.compareTo(i2);
				}

			}, null,false);
			int[] left = new int[children.length];
			int[] right = new int[children.length];
			Arrays.fill(left, -1);
			Arrays.fill(right, -1);
			fixOrder(children, alt, inch);
			// nearest children with a kept index on each side
			int i = 0;
			int lastNN = -1;
			for (; i < children.length; i++) {
				if (inch.get(children[i]) != null) {
					lastNN = i;
				}
				if (lastNN != -1) {
					left[i] = lastNN;
				}
			}
			i = children.length - 1;
			lastNN = -1;
			for (; i > -1; i--) {
				if (inch.get(children[i]) != null) {
					lastNN = i;
				}
				if (lastNN != -1)
					right[i] = lastNN;
			}
			for (i = 0; i < children.length; i++) {
				if (inch.get(children[i]) != null) {
					if (!children[i].getIndex().toString().equals(inch.get(children[i]).toString())) {
						children[i].setIndex(inch.get(children[i]));
						children[i].commitAttributes();
					}
				} else {
					Index lefti = Index.getZero();
					if (left[i] > -1)
						lefti = inch.get(children[left[i]]);
					Index righti = null;
					if (right[i] > -1)
						righti = inch.get(children[right[i]]);
					else
						righti = lefti.findGreaterIndex().findGreaterIndex();
					Index newI = lefti.findMiddleIndex(righti);
					if (!newI.toString().equals(children[i].getIndex().toString())) {
						children[i].setIndex(newI);
						inch.put(children[i], newI);
						int r = i;
						right[i] = i;
						int was = left[i];
						for (; r < children.length && was == left[r]; r++)
							left[r] = i;
						children[i].commitAttributes();
					}
				}

			}
		}

		// Clears the run state and seeds a fresh synthetic root, as initProcess does, so the next
		// run starts clean.
		backMap.clear();
		interest.clear();
		marks.clear();
		tdef.clear();
		tdefpos.clear();
		lastNodes.clear();
		tempString.setLength(0);
		ignoreNext.clear();
		notignoreNext.clear();
		lastlvl = 1;
		lr = db.getLinkResolver();
		ndmap.clear();
		nodeByLvl.clear();
		nodeMarks.clear();
		structuralChildren.clear();
		structuralParent.clear();
		nameChildren.clear();
		nameParents.clear();
		parentName.clear();
		torem.clear();

		UUID uid = UUID.randomUUID();
		nodeByLvl.put(0, new LinkedList<NodeDesc>());
		nodeByLvl.get(0).add(new NodeDesc(db, uid, null, null, null, "Requirements",
				AttributeStorage.formTypeMap(uid, "Requirement"), Collections.<UUID>emptyList(), false));
		ndlvl.put(uid, 0);
		ndInd.put(uid, 0);
		maxInd = 1;
		nameChildren.put(uid, new LinkedList<UUID>());
		ndmap.put(uid, nodeByLvl.get(0).get(0));
		nameParents.put(uid, null);

		// Both operations run on the requirement root outside a transaction, each receiving the
		// warning text; messages from the first are shown when not empty.
		TreeNode reqroot = rootNode.getTreeDB().getNode(Requirement.getTypeRootQId());

		LibreOfficeAfterProcessing loap = new LibreOfficeAfterProcessing();
		if (warn.length() > 0)
			warn.append("\n");
		loap.messages.append(warn.toString());
		loap.setIgnoreTransaction(true);
		loap.execute(reqroot);

		TermsHandler th = new TermsHandler();
		if (warn.length() > 0)
			warn.append("\n");
		th.messages.append(warn.toString());
		th.setIgnoreTransaction(true);
		th.execute(reqroot);

		String mss = loap.messages.toString();
		if (mss != null && !mss.isEmpty())
			showBIGMessageBox("Messages", mss);
	}

	// Edit distance between two orders; nodes that have to move get a null index
	public static void removeRev(TreeNode[] s1, TreeNode[] s2, Map<TreeNode, Index> inch, PrintStream ps) {
		// Example: current order [A, B] against document order [B, A]: backtracking deletes B from
		// the first and inserts B into the second, so only B gets a null index and is placed again
		// before A. Nodes are compared by reference.
		int m = s1.length;
		int n = s2.length;
		if (m == 0 && n == 0)
			return;
		int[][] d = new int[m + 1][n + 1];
		char[][] p = new char[m + 1][n + 1];
		for (int i = 0; i <= m; i++) {
			d[i][0] = i;
			p[i][0] = 'D';
		}
		for (int i = 0; i <= n; i++) {
			d[0][i] = i;
			p[0][i] = 'I';
		}
		for (int i = 1; i <= m; i++) {
			for (int j = 1; j <= n; j++) {
				int cost = (s1[i - 1] != s2[j - 1]) ? 1 : 0;
				if (d[i][j - 1] < d[i - 1][j] && d[i][j - 1] < d[i - 1][j - 1] + cost) {
					d[i][j] = d[i][j - 1] + 1;
					p[i][j] = 'I';
				} else {
					if (d[i - 1][j] < d[i - 1][j - 1] + cost) {
						d[i][j] = d[i - 1][j] + 1;
						p[i][j] = 'D';
					} else {
						d[i][j] = d[i - 1][j - 1] + cost;
						p[i][j] = (cost == 1) ? 'R' : 'M';
					}
				}
			}
		}
		new StringBuilder("");
		int i = m;
		int j = n;
		do {
			if (i == 0 || j == 0)
				ps.println(1);
			char c = p[i][j];
			if (c == 'I')
				inch.put(s2[j - 1], null);
			if (c == 'D')
				inch.put(s1[i - 1], null);
			if (c == 'R')
				inch.put(s2[j - 1], null);
			if (c == 'R' || c == 'M') {
				i--;
				j--;
			} else {
				if (c == 'D')
					i--;
				else
					j--;
			}
		} while (i != 0 || j != 0);
	}

	// Keeps only nodes with a known index in both orders and runs the edit distance only when the
	// two differ at some position.
	private void fixOrder(TreeNode[] children, TreeNode[] alta, Map<TreeNode, Index> inch) {
		TreeNode[] filtered = new TreeNode[children.length];
		int j = 0;
		for (int i = 0; i < children.length; i++)
			if (inch.get(children[i]) != null)
				filtered[j++] = children[i];
		filtered = Arrays.copyOf(filtered, j);
		j = 0;
		TreeNode[] alt = new TreeNode[alta.length];
		for (int i = 0; i < alta.length; i++)
			if (inch.get(alta[i]) != null)
				alt[j++] = alta[i];
		alt = Arrays.copyOf(alt, j);
		boolean stop = false;
		for (int i = 0; i < alt.length && !stop; i++) {
			if (!alt[i].getUUId().equals(filtered[i].getUUId())) {
				stop = true;
			}
		}
		if (stop) {
			removeRev(alt, filtered, inch, ps);
		}
	}

	// Applies one descriptor to the tree. It finds the matched node, or looks it up or creates it
	// by id under the node mapped to its first name parent. Then it queues its children in
	// document order, copies attributes with type conversion, sets the name, and moves or renames
	// the node when the parent or id changed.
	private void recHndl(TreeNode root, NodeDesc nd, UUID par, Set<UUID> washere, Map<UUID, TreeNode> directMap,
			Map<TreeNode, UUID> backMap, Set<TreeNode> rem, URI dpath, LinkedList<UUIDRoot> hndl,
			Map<String, EnumDefinitionValue> enumDefs, Set<TreeNode> toup, Map<TreeNode, Index> inch) {
		TreeNode node;
		TreeNode newPar = null;
		if (nameParents.get(nd.getUUId()) != null)
			newPar = directMap.get(nameParents.get(nd.getUUId()).iterator().next());
		// An unmatched descriptor, or one whose matched node was already handled, is resolved by
		// id under its new parent.
		if (!directMap.containsKey(nd.getUUId()) || washere.contains(directMap.get(nd.getUUId())))
			node = noMoreTokens(nd, newPar, nd.getId(), inch);
		else
			node = directMap.get(nd.getUUId());
		if (node == null)
			return;
		directMap.put(nd.getUUId(), node);
		backMap.put(node, nd.getUUId());
		rem.remove(node);
		// A node reached a second time, e.g. through a second name parent, is not processed again.
		if (washere.contains(node.getUUId()))
			return;
		// The parent is marked as well, so the removal walk in stopProcess keeps it.
		washere.add(node.getWorkParentUUID());
		washere.add(node.getUUId());
		LinkedList<UUID> children = nameChildren.get(nd.getUUId());
		if (children != null) {
			Collections.sort(children, new Comparator<UUID>() {
				@Override
				public int compare(UUID o1, UUID o2) {
					return ndInd.get(o1).compareTo(ndInd.get(o2));
				}
			});
			for (UUID chi : children)
				hndl.addLast(new UUIDRoot(chi, root));
		}
		// True when the node is the queue root or lies in its subtree; moving and renaming below
		// apply only when it is false.
		boolean isroot = (node.getQualifiedId() + "/").startsWith(root.getQualifiedId() + "/");
		Map<String, AttributeDefinition> attrs = new HashMap<>(nd.getAttributes());
		if (attrs.containsKey("_auto"))
			attrs.remove("_auto");
		AttributeDefinition ad = attrs.get("_description");
		String newDesc = null;
		boolean changes = false;
		if (ad != null && ad.getRawValue() != null) {
			newDesc = reworkDescription(node, ad.getRawValue().getValue().toString());
			if (newDesc != null)
				attrs.put("_description",
						node.attrs().createAttributeDescription("_description", ((HtmlValueProvider) ad.getValueProvider())
								.createAppended(AttributeType.HTML, newDesc)));
		}
		// Local attributes named "примечание" or "обоснование" (any case) are removed after the
		// copy loop.
		Set<String> torem = new HashSet<>();
		for (String ak : node.attrs().getLocalAttributeKeys()) {
			String key = ak.toLowerCase();
			if (key.equals("примечание") || key.equals("обоснование")) {
				torem.add(ak);
			}
		}
		for (String ak : attrs.keySet()) {
			// ignoreName is copied only when its value is "true".
			if (ak.equals("ignoreName") && attrs.get(ak).getRawValue().getValue() != null) {
				if (ak.equals("ignoreName")) {
					if (!attrs.get(ak).getRawValue().getValue().toString().toLowerCase().equals("true"))
						continue;
				}
			}
			AttributeDefinition a = attrs.get(ak);
			if (a == null)
				continue;
			Attribute old = node.attrs().getAttribute(a.getKey());
			AttributeType ap = a.getType();
			AttributeType avp = (a.getType() == AttributeType.LIST) ? ((ListValue) a.getRawValue().getValue()).getType()
					: a.getType();
			String key = a.getKey().toLowerCase();
			// "true" or "пр" maps to the "Пр" enum value and anything else, null included, maps to
			// " "; the attribute is written only when the value changes.
			if (key.equals("производное")) {
				String v = "Пр";
				Object ao = a.getValue(node.attrs());
				if (ao == null)
					v = " ";
				else if (!ao.toString().toLowerCase().trim().equals("true")
						&& !ao.toString().toLowerCase().trim().equals("пр"))
					v = " ";
				AppliedEnumValue aev = new AppliedEnumValue(v, null, AttributeType.STRING, "Производное");
				if (ao != null && ao.toString().trim().toLowerCase().equals(v.toLowerCase())
						|| (old != null && old.getDefinition().getType().equals(AttributeType.ENUM)
								&& old.getGValue() != null && old.getGValue().equals(aev)))
					continue;
				node.attrs().setConstAttribute("Производное", aev, 0);
				changes = true;
				continue;
			} else if (key.equals("ref") || key.endsWith("-ref") || key.equals("refines")
					|| key.startsWith("relates-")) {
				if (ap != AttributeType.LIST)
					ap = AttributeType.REFERENCE;
				else
					avp = AttributeType.REFERENCE;
			}
			if (enumDefs.containsKey(a.getKey()) && ap != AttributeType.REFERENCE && ap != AttributeType.LIST)
				ap = AttributeType.ENUM;
			AttributeType lv = null;
			if (a.getRawValue().getType() == AttributeType.LIST)
				lv = ((ListValue) a.getValue(node.attrs())).getType();
			// When the target type differs, the raw value is rewrapped: lists get the new element
			// type, enum targets get an AppliedEnumValue, and reference targets get a reference
			// provider.
			if (!a.getType().equals(ap) || (ap == AttributeType.LIST && avp != null && !avp.equals(lv))) {
				Object nv = a.getRawValue().getValue();
				if (nv instanceof ListValue && avp != null && !avp.equals(lv))
					nv = new ListValue(avp, ((ListValue) nv).getValues());
				if (a.getType() != AttributeType.ENUM && ap == AttributeType.ENUM)
					nv = new AppliedEnumValue(nv, null, a.getRawValue().getType(), a.getKey());
				if (ap == AttributeType.REFERENCE || (avp != null && avp == AttributeType.REFERENCE)) {
					a = new AttributeDefinition(a.getOrigin(), a.getKey(), new ReferenceValueProvider(ap, nv));
				} else {
					if (a.getValueProvider() instanceof TemplValueProvider)
						a = new AttributeDefinition(a.getOrigin(), a.getKey(), new TemplValueProvider(ap, nv));
					else
						a = new AttributeDefinition(a.getOrigin(), a.getKey(), new ConstValueProvider(ap, nv));
				}
			}
			AttributeDefinition res = null;
			if (enumDefs.containsKey(a.getKey()) && !a.getType().equals(AttributeType.ENUM)) {
				a = new AttributeDefinition(a.getOrigin(), a.getKey(), new ConstValueProvider(AttributeType.ENUM,
						new AppliedEnumValue(a.getRawValue().getValue(), null, a.getRawValue().getType(), a.getKey())));
			}
			// An attribute is written only when it is new or differs from the stored definition by
			// weakEquals.
			if (old == null || !a.weakEquals(old.getDefinition()))
				try {
					res = a.copy(node.getUUId());
					changes = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			if (res != null) {
				changes = true;
				// A description is replaced only when its trimmed text differs from the stored
				// one.
				if (res.getKey().equals("_description")) {
					Object v = res.getValue(node.attrs());
					if (!isDescrClose((v != null) ? v.toString() : null,
							node.attrs().getStringAttributeValue("_description")))
						setDescription(node, (HtmlValueProvider) res.getValueProvider(), dpath);
				} else {
					// A null value removes the attribute instead of storing it.
					if (res.getValue(node.attrs()) == null) {
						node.attrs().removeAttribute(res.getKey());
					} else
						node.attrs().setAttribute(res);
				}
				changes = true;
			}
		}
		for (String s : torem) {
			node.attrs().removeAttribute(s);
		}
		String newname = null;
		if (attrs.get("_name") != null)
			newname = attrs.get("_name").getRawValue().getValue().toString();
		if (newname != null) {
			node.setName(newname);
			if (node.attrs().containsKey("ignoreName") && !node.attrs().getStringAttributeValue("ignoreName", "").equals("true"))
				node.attrs().removeAttribute("ignoreName");
		}
		// A move into a new parent that already has a child with this id gives the node a fresh
		// id, its descriptor name and ignoreName true. The move clears its index so the repair
		// step places it.
		if (!isroot) {
			boolean ren = !(node.getUUId().equals(rootNode.getUUId())) && !node.getId().equals(nd.getId());
			if (newPar != null && !isroot && !newPar.getUUId().equals(node.getWorkParentUUID())) {
				if (newPar.findWorkChild(nd.getId()) != null) {
					Set<String> ids = new HashSet<>();
					for (TreeNode node2 : node.getWorkParent().getWorkChildren())
						ids.add(node2.getId());
					for (TreeNode node2 : newPar.getWorkChildren())
						ids.add(node2.getId());
					node.setId(RequalityCLI.getNextId(newPar, node.getType(), null));
					node.setName(getNameOrId(nd));
					node.attrs().setConstAttribute("ignoreName", true, 0);
					changes = true;
					ren = false;
				}
				node.setParent(newPar);
				inch.put(node, null);
			}
			newInd.put(node.getUUId(), Index.create(nd.getIndex()));
			// A rename is skipped in favour of a fresh id when the wanted id is already taken
			// under the parent.
			if (ren && node.getWorkParent().findWorkChild(nd.getId()) != null) {
				node.setId(RequalityCLI.getNextId(node.getWorkParent(), node.getType(), null));
				node.setName(getNameOrId(nd));
				node.attrs().setConstAttribute("ignoreName", true, 0);
				ren = false;
				changes = true;
			}
			if (ren) {
				// A top-level "Requirements" node directly under the tree root keeps its id.
				if (!node.getId().equals("Requirements") || !node.getWorkParent().isRoot()) {
					node.setId(nd.getId());
					changes = true;
				}
			}
		}
		if (changes)
			node.commitAttributes();
		toup.add(node);
	}

	// Treats null and blank as equal, and otherwise compares trimmed text.
	private boolean isDescrClose(String v1, String v2) {
		if (v1 == null)
			return v2 == null ? true : v2.trim().isEmpty();
		if (v2 == null)
			return v1.trim().isEmpty();
		return v1.trim().equals(v2.trim());
	}

	Pattern firstlastbr = Pattern.compile("[\\s\\n]*(^[\\s\\n])+[\\s\\n]*");
	private Pattern tnKind = Pattern.compile("[\\s\\n]*(Описание|Примечание|Обоснование).[\\s\\n]*(.*)",
			Pattern.DOTALL | Pattern.MULTILINE);

	// Returns the first shown child of parent with the given id or name, or creates one of the
	// descriptor's type. An existing node keeps its index in inch, while a new one gets null so
	// the index repair places it. A virtual parent, or an empty id under the requirement root,
	// gives null.
	private TreeNode noMoreTokens(NodeDesc nd, TreeNode parent, String rt, Map<TreeNode, Index> inch) {
		Map<String, AttributeDefinition> attrs = nd.getAttributes();
		if (attrs.containsKey("_auto"))
			attrs.remove("_auto");
		String newid = rt;
		List<TreeNode> bases = parent.findShownChildsPlusName(rt);
		String tp = nd.getType();
		TreeNode base = null;
		if (bases != null && bases.size() > 0) {
			base = bases.iterator().next();
		}
		if (nd.getType() == null)
			ps.println("AAA! NULLL!!");
		if (parent.isVirtual() || (rt.equals("") && parent.getQualifiedId().equals(Requirement.getTypeRootQId())))
			return null;

		if (base != null)
			putInch(inch, base);
		TreeNode node = base;

		if (node == null) {
			try {
				node = parent.createChild(newid, tp);
				inch.put(node, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return node;
	}

	// Records base's current index as kept; a node without a parent gets null, and an undefined
	// index is not recorded.
	private void putInch(Map<TreeNode, Index> inch, TreeNode base) {
		TreeNode bp = base.getWorkParent();
		if (bp == null) {
			inch.put(base, null);
			return;
		}
		Index ind = null;
		for (TreeNode node : bp.getWorkChildren())
			if (node.getUUId().equals(base.getUUId())) {
				ind = Index.create((node.getIndex() != null) ? node.getIndex().toString() : "null");
			}
		if (ind != null && !ind.equals(Index.getUndefined()))
			inch.put(base, ind);
	}

	// Pairs a tree node with the descriptor that describes it.
	private class NodeAssumption {
		public TreeNode tnode;
		public NodeDesc enode;

		public NodeAssumption(TreeNode tnode, NodeDesc enode) {
			this.tnode = tnode;
			this.enode = enode;
		}
	}

	// Appends node and its descendants to order, pre-order, or post-order when childfirst is set.
	// Child lists are sorted in place by document order, and each visited uid is mapped to its
	// root pair in iroot.
	private void determineOrder(Map<UUID, LinkedList<UUID>> childMap, final UUID node,
			final NodeAssumption na, LinkedList<UUID> order, Map<UUID, NodeAssumption> iroot, boolean childfirst) {
		iroot.put(node, na);
		if (!childfirst)
			order.add(node);
		if (childMap.containsKey(node)) {
			List<UUID> nodes = childMap.get(node);
			Collections.sort(nodes, new Comparator<UUID>() {
				@Override
				public int compare(UUID o1, UUID o2) {
					NodeDesc n1 = ndmap.get(o1);
					NodeDesc n2 = ndmap.get(o2);
					if (ndInd.containsKey(n1.getUUId()) && ndInd.containsKey(n2.getUUId())) {
						return ndInd.get(n1.getUUId()).compareTo(ndInd.get(n2.getUUId()));
					} else
						return n1.getIndex().compareTo(n2.getIndex());
				}
			});
			for (UUID child : nodes)
				determineOrder(childMap, child, na, order, iroot, childfirst);
		}
		if (childfirst)
			order.add(node);
	}

	// Debug dump of the name tree to ps: "*" marks a node with several name parents, "@" one whose
	// name parent differs from its structural parent.
	private void recWriteNames(NodeDesc c, int lvl) {
		if (c == null)
			return;
		for (int i = 0; i < lvl; i++)
			ps.println("\t");
		ps.println("-'" + getNameOrId(c) + "{" + c.getId() + "}"
				+ "' (" + c.getType() + ")" + "[" + c.getUUId() + "]");
		if (nameParents.containsKey(c.getUUId()))
			if (nameParents.get(c.getUUId()).size() > 1) {
				ps.println("*");
			} else if (!(nameParents.containsKey(c.getUUId()) && !nameParents.get(c.getUUId()).isEmpty())
					|| structuralParent.get(c.getUUId()) == null
					|| !nameParents.get(c.getUUId()).get(0).equals(structuralParent.get(c.getUUId()))) {
				ps.println("@");
			}
		ps.println("");
		if (nameChildren.containsKey(c.getUUId()))
			for (UUID uid : nameChildren.get(c.getUUId()))
				recWriteNames(ndmap.get(uid), lvl + 1);
	}

	// Records a structural link; a null parent sets only the child's parent entry.
	public void addStructuralChild(UUID parent, UUID child) {
		if (parent != null) {
			if (!structuralChildren.containsKey(parent))
				structuralChildren.put(parent, new LinkedList<UUID>());
			structuralChildren.get(parent).add(child);
		}
		structuralParent.put(child, parent);
	}

	// Adds child to each parent's list without duplicates; the child's parent list is replaced,
	// not merged, so the last call decides its parents.
	public void addNameChild(List<UUID> pars, UUID child, String parname) {
		for (UUID parent : pars) {
			if (!nameChildren.containsKey(parent))
				nameChildren.put(parent, new LinkedList<UUID>());
			if (!nameChildren.get(parent).contains(child))
				nameChildren.get(parent).add(child);
		}
		nameParents.put(child, pars);
		parentName.put(child, parname);
	}

	// Builds the slash path of names or ids through first name parents, e.g. the root, then
	// "Intro", then "Scope" gives "Requirements/Intro/Scope".
	private String getUVID(NodeDesc nd) {
		String ret = "";
		UUID par = null;
		if (nameParents.containsKey(nd.getUUId()))
			if (nameParents.get(nd.getUUId()) != null && !nameParents.get(nd.getUUId()).isEmpty())
				par = nameParents.get(nd.getUUId()).get(0);
		if (par != null)
			if (ndmap.get(par) != null)
				ret = getUVID(ndmap.get(par)) + "/";
		return ret + getNameOrId(nd);
	}

	private String getName(NodeDesc nd) {
		if (nd == null)
			return null;
		AttributeDefinition a = nd.getAttributes().get("_name");
		return (a != null && a.getRawValue() != null && a.getRawValue().getValue() != null)
				? a.getRawValue().getValue().toString() : null;
	}

	// The "_name" value when present, otherwise the id.
	private String getNameOrId(NodeDesc nd) {
		String name = getName(nd);
		if (name != null)
			return name;
		return nd.getId();
	}
}
