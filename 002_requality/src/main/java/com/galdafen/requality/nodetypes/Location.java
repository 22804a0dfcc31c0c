/*
 * Node for a marked place inside a Document and expects its parent to be that Document. It finds
 * the requirements that reference it by walking the requirement tree. Results go into a static
 * map, kept per TreeDB, from location qualified id to requirements, and its lazily built label is
 * made from them. resetLabel drops this location's cache entry and label and fires change events,
 * so code that edits a requirement's location list must call it. clearCache drops a whole
 * database's map. Locations are ordered by document first, then by their index inside the
 * document.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Location extends TreeNode {

	public Location() {
		super(null, null);
	}

	public static final String TYPE_NAME = "Location";

	public Location(final TreeDB treedb, final UUID uid) {
		super(treedb, uid);
		this.setType(TYPE_NAME);
	}

	/**
	 * The parent must be a Document, or the cast throws; a detached location yields an empty
	 * folder.
	 */
	private String getHTMLFolder() {
		TreeNode parent = getParent();
		if (parent == null) {
			return "";
		} else {
			return new File(((Document) parent).getHTMLPath()).getParent();
		}
	}

	public Object getDocumentNodeModel() {
		Document d = getDocument();
		if (d == null) {
			return null;
		}
		return d.getNodeModel();
	}

	@Override
	public String getDescription(String substStart, String substEnd,
			String prefix) {
		String desc = this.getDescription();
		if (desc == null) {
			desc = "";
		}
		return CoreUtils.htmlEncapsulate(RequalityCLI
				.getReportDescription(this, getHTMLFolder(), desc,
						substStart, substEnd, prefix));
	}

	public Requirement[] getRequirements() {
		String locQId = this.getQualifiedId();
		return getRequirementsFor(getTreeDB(), locQId);
	}

	/**
	 * Per-database map from location qualified id to the requirements listing it, filled as a side
	 * effect of every uncached lookup.
	 */
	private static Map<TreeDB, Map<String, Set<Requirement>>> reqCahceMap = new HashMap<TreeDB, Map<String, Set<Requirement>>>();

	public static Requirement[] getRequirementsFor(TreeDB db, String locQId) {
		if (!reqCahceMap.containsKey(db)) {
			reqCahceMap.put(db, new HashMap<String, Set<Requirement>>());
		}

		// Cache hit: the set is copied and sorted again on every call.
		if (reqCahceMap.get(db).containsKey(locQId)) {
			Requirement[] reqs = reqCahceMap.get(db).get(locQId)
					.toArray(new Requirement[] {});
			Arrays.sort(reqs, reqcomparator);
			return reqs;
		}

		Set<Requirement> result = new HashSet<Requirement>();
		for (TreeNode node : new DeepFirstTreeWalker(db.getNode(Requirement
				.getTypeRootQId()))) {

			// Nodes of type Requirement or TextNode are both read as requirements; all others are
			// skipped.
			if (!node.getType().equals(Requirement.TYPE_NAME)
					&& !node.getType().equals("TextNode")) {
				continue;
			}

			Requirement req = (Requirement) node;
			// Every location of every requirement is cached, not only locQId, so one walk fills
			// many entries. A locQId that no requirement lists gets no entry, and the next call
			// for it walks the tree again.
			for (String lid : req.getLocationQIds()) {
				if (!reqCahceMap.get(db).containsKey(lid)) {
					reqCahceMap.get(db).put(lid, new HashSet<Requirement>());
				}
				reqCahceMap.get(db).get(lid).add(req);
				if (lid.equals(locQId)) {
					result.add(req);
				}
			}

		}

		Requirement[] res = result.toArray(new Requirement[] {});
		Arrays.sort(res, reqcomparator);
		return res;
	}

	/**
	 * Sorts by user-friendly name, so all returned arrays come back in alphabetical order.
	 */
	private static Comparator<Requirement> reqcomparator = new Comparator<Requirement>() {
		@Override
		public int compare(Requirement r1, Requirement r2) {
			return r1.getUserFriendlyName().compareTo(r2.getUserFriendlyName());
		}
	};

	protected static final String ATTR_HIDDEN = "_hidden";

	public Document getDocument() {
		return (Document) getParent();
	}

	public Document[] getDocuments() {
		UUID locQId = this.getUUId();
		return getDocumentsFor(getTreeDB(), locQId);
	}

	/**
	 * Walks everything under the document type root and keeps each Document whose location list
	 * contains this UUID.
	 */
	public static Document[] getDocumentsFor(TreeDB db, UUID locQId) {
		ArrayList<Document> result = new ArrayList<Document>();
		for (TreeNode node : new DeepFirstTreeWalker(db.getNode(Document
				.getTypeRootQId()))) {

			if (!node.getType().equals("Document")) {
				continue;
			}

			Document doc = (Document) node;
			if (doc.getLocations().contains(locQId)) {
				result.add(doc);
			}

		}

		return result.toArray(new Document[] {});

	}

	/**
	 * Builds a label such as "Req1#2, Req3". A requirement with several locations gets a 1-based
	 * position suffix, and no requirements at all gives "orphan location(qid)".
	 */
	private static String toString(TreeDB db, String locQId) {
		Requirement[] reqs = getRequirementsFor(db, locQId);

		if (reqs.length == 0) {
			return "orphan location(" + locQId + ")";
		}

		String[] names = new String[reqs.length];
		int i = 0;
		for (Requirement curReq : reqs) {
			String reqName = curReq.getUserFriendlyName(true);
			List<String> locQIds = curReq.getLocationQIds();
			if (locQIds.size() > 1) {
				names[i] = reqName + "#" + (locQIds.indexOf(locQId) + 1);
			} else {
				names[i] = reqName;
			}
			i++;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(names[0]);
		for (i = 1; i < names.length; i++) {
			sb.append(", ");
			sb.append(names[i]);
		}

		return sb.toString();
	}

	private String label;

	@Override
	public String toString() {
		// Built once and reused until resetLabel clears it.
		if (label == null) {
			label = toString(getTreeDB(), getQualifiedId());
		}
		return label;
	}

	public boolean isHidden() {
		return this.getBooleanAttributeValue(ATTR_HIDDEN);
	}

	public void setHidden(boolean hidden) {
		this.putAttribute(new Attribute(this.getUUId(), AttributeType.BOOL,
				ATTR_HIDDEN, hidden));
	}

	public void resetLabel() {
		// Dropping this id's entry forces the next getRequirementsFor call to rebuild it from the
		// tree.
		if (!reqCahceMap.containsKey(getTreeDB())) {
			reqCahceMap.put(getTreeDB(), new HashMap<String, Set<Requirement>>());
		}

		String qid = this.getQualifiedId();
		if (reqCahceMap.get(getTreeDB()).containsKey(qid)) {

			Set<Requirement> reqs = new HashSet<Requirement>(reqCahceMap.get(
					getTreeDB()).get(qid));
			for (Requirement r : reqs) {
				if (r.isDisposed()) {
					reqCahceMap.get(getTreeDB()).get(qid).remove(r);
				}
			}

			reqCahceMap.get(getTreeDB()).remove(qid);
		}

		label = null;

		// Reports _id as changed to both model and GUI listeners, so they re-read the label.
		getTreeDB().fireNodeChange(this, new HashSet<String>() {
			{
				add("_id");
			}
		}, true);

		getTreeDB().fireNodeGUIChange(this, new HashSet<String>() {
			{
				add("_id");
			}
		}, true);

	}

	public int getIndexInDocument() {

		Document d = getDocument();
		if (d != null) {
			return d.getLocationIndex(getUUId());
		}

		return -1;
	}

	/**
	 * Returns 0 if either location has no document. Different documents compare with
	 * Document.compareTo; the same document compares by index, so indexes 2 and 5 give a negative
	 * result.
	 */
	public int compareIndexTo(Location other) {

		Document doc1 = getDocument();
		Document doc2 = other.getDocument();

		if (doc1 == null || doc2 == null) {
			return 0;
		}

		if (!doc1.getUUId().equals(doc2.getUUId())) {
			return doc1.compareTo(doc2);
		}

		return Integer.valueOf(getIndexInDocument()).compareTo(
				Integer.valueOf(other.getIndexInDocument()));
	}

	/**
	 * Later lookups for db walk the requirement tree again.
	 */
	public static void clearCache(TreeDB db) {
		reqCahceMap.remove(db);
	}
}
