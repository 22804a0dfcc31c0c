/*
 * Requirement node that links to Location nodes through the _locations reference-list attribute,
 * keeps a hidden list of base-requirement qualified ids, and records coverage and transfer
 * statuses. Location lists are rewritten whole: the raw references are copied, edited and stored
 * back, and an empty list removes the attribute. Each Location caches a label built from the
 * requirements pointing at it, so adding or removing locations and updating a Requirement node
 * reset the affected locations' labels. Static helpers build slash-separated full names from names
 * or ids up the parent chain.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Requirement extends TreeNode implements Comparable<TreeNode> {

	public static final String TYPE_NAME = "Requirement";

	public static final String ATTR_LOCATIONS = "_locations";

	private static final String TYPE_ROOT_QID = "/Requirements";

	public static final String ATTR_STATUS = "coverageStatus";
	
	public static final String ATTR_TRANSF_STATUS = "_transferStatus";
	
	public static final String ATTR_ORDER = "_order";

	public static final String ATTR_BASE_NODES = "_baseNodes";

	/**
	 * Ordered from worst to best; isBetterThan compares ordinals, so COMPLETE beats INCOMPLETE,
	 * which beats FAILED.
	 */
	public enum TransferStatus{
		FAILED,
		INCOMPLETE,
		COMPLETE;
		
		public boolean isBetterThan(TransferStatus other){
			if (this.ordinal() > other.ordinal()){
				return true;
			}
			return false;
		}
	
	}
	
	public static String getTypeRootQId() {
		return Requirement.TYPE_ROOT_QID;
	}

	public Requirement() {
		this(null, null);
	}

	public Requirement(final TreeDB treedb, final UUID uuid) {
		super(treedb, uuid);
		// Both status attribute names are registered with Attribute on every construction.
		Attribute.registerStatusName(ATTR_STATUS);
		Attribute.registerStatusName(ATTR_TRANSF_STATUS);
		setType(TYPE_NAME);
	}

	/**
	 * The location references in the order they were added, as a new list each call; their raw
	 * values are location UUIDs or qualified ids.
	 */
	@SuppressWarnings("unchecked")
	public List<ReferenceValue> getLocationQIds() {
		Object val = attrs().getListAttributeValue(ATTR_LOCATIONS,
				AttributeType.REFERENCE);
		// A missing attribute yields an empty list; any non-list value throws
		// IllegalStateException.
		if (val == null) {
			return new ArrayList<ReferenceValue>();
		} else if (val instanceof List) {
			return (List<ReferenceValue>) val;
		} else {
			throw new IllegalStateException(
					"_locations value must be reference list");
		}

	}

	/**
	 * Silently skips references that do not resolve to a Location node.
	 */
	public List<Location> getLocations() {

		List<Location> result = new ArrayList<Location>();

		for (ReferenceValue locQId : getLocationQIds()) {
			// One reference may resolve to several nodes; only Location nodes are kept, and the
			// result is read-only.
			TreeNode[] locNodes = locQId.getNodes(attrs());
			if (locNodes == null)
				continue;
			for (TreeNode locNode : locNodes) {
				if (locNode instanceof Location) {
					result.add((Location) locNode);
				}
			}
		}

		return Collections.unmodifiableList(result);
	}

	/**
	 * The listed location with this qualified id or UUID, otherwise null.
	 */
	public Location getLocation(final String QId) {
		for (Location loc : getLocations()) {
			// Accepts either form, so callers may pass a qualified id or a UUID string.
			if (loc.getQualifiedId().equals(QId) || loc.getUUId().toString().equals(QId))
				return loc;
		}
		return null;
	}

	public Location getFirstLocation() {
		List<Location> locations = getLocations();
		return locations.isEmpty() ? null : locations.get(0);
	}

	/**
	 * Position of the location with this UUID in the list, -1 when it is not listed.
	 */
	public int getLocationIndex(String locUUId) {
		List<ReferenceValue> locQIds = getLocationQIds();
		for (int i = 0; i < locQIds.size(); i++) {
			ReferenceValue rv = locQIds.get(i);
			// Checks the raw value first, then every UUID the reference resolves to, skipping
			// references that fail to resolve.
			if (locUUId.equals(String.valueOf(rv.getRaw())))
				return i;
			UUID[] uids = rv.hasErrorsOnResolve(attrs()) ? null : rv.getNodeUUIDs(attrs());
			if (uids != null) {
				for (UUID uid : uids) {
					if (uid.toString().equals(locUUId))
						return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Stores the raw references; an empty list removes the attribute instead of storing an empty
	 * one.
	 */
	private void setLocationQIds(List<Object> locations) {
		if (locations.isEmpty()) {
			attrs().removeAttribute(ATTR_LOCATIONS);
		} else {
			attrs().setAttribute(new AttributeDefinition(getUUId(), ATTR_LOCATIONS,
					new ReferenceValueProvider(AttributeType.LIST, new ListValue(AttributeType.REFERENCE, locations))));
		}
	}

	public void addLocation(UUID locUUId) {
		addLocation(locUUId.toString());
	}

	/**
	 * Appends nodeQId with no duplicate check, then resets the labels of all resolvable locations
	 * so their cached requirement lists are rebuilt.
	 */
	public void addLocation(String nodeQId) {
		List<Object> locations = new ArrayList<Object>();
		for (ReferenceValue rv : getLocationQIds()) {
			locations.add(rv.getRaw());
		}

		locations.add(nodeQId);

		setLocationQIds(locations);

		for (Location loc : getLocations()) {
			loc.resetLabel();
		}

	}

	public boolean removeLocation(String nodeQId) {
		// Looks nodeQId up by qualified id, UUID or UV path. If it does not resolve to a Location,
		// only raw-value matching applies.
		TreeNode node = getTreeDB().getNode(nodeQId, Path.QID | Path.UUID | Path.UV);
		return removeLocation(nodeQId, node instanceof Location ? (Location) node : null);
	}

	public boolean removeLocation(Location loc) {
		return removeLocation(loc.getUUId().toString(), loc);
	}

	/**
	 * Removes the references whose raw value is this path, leaving the location's label as it is.
	 */
	public boolean removeLocationByPath(String path) {
		return removeLocation(path, null);
	}

	/**
	 * Removes the references whose raw value is nodeQId or that resolve to loc.
	 */
	public boolean removeLocation(String nodeQId, Location loc) {

		// Reset before the list changes, so this location's cache entry is dropped;
		// updateLocations below resets the locations still listed.
		if (loc != null) {
			loc.resetLabel();
		}

		boolean removed = false;
		List<Object> locations = new ArrayList<Object>();
		for (ReferenceValue rv : getLocationQIds()) {
			boolean match = nodeQId != null && nodeQId.equals(String.valueOf(rv.getRaw()));
			// a location being deleted is disposed and no longer resolves: match its path then
			if (!match && loc != null && loc.getQualifiedId().equals(String.valueOf(rv.getRaw())))
				match = true;
			// Last test: any UUID the reference resolves to that equals loc's UUID.
			if (!match && loc != null && !rv.hasErrorsOnResolve(attrs())) {
				for (UUID uid : rv.getNodeUUIDs(attrs())) {
					if (loc.getUUId().equals(uid))
						match = true;
				}
			}
			if (match)
				removed = true;
			else
				locations.add(rv.getRaw());
		}
		// Every matching reference is removed, not just the first, and the attribute is rewritten
		// only when something matched.
		if (removed) {
			setLocationQIds(locations);

			updateLocations(this);

			return true;
		}
		return false;
	}

	@Override
	public void setId(String id) {
		// The type root at /Requirements cannot be renamed.
		if (getQualifiedId().equals(Requirement.getTypeRootQId())) {
			throw new UnsupportedOperationException(
					"Can't rename root requirement");
		}
		super.setId(id);
	}

	@Override
	public void updateTreeNodes(final TreeNode req, final String what) {

		// Only nodes of type Requirement get their locations' labels reset before the base update.
		if (req.getType().equals(Requirement.TYPE_NAME)) {
			updateLocations((Requirement) req);
		}

		super.updateTreeNodes(req, what);
	}

	public void updateLocations(final Requirement req) {
		for (Location loc : req.getLocations()) {
			loc.resetLabel();
		}

	}

	@Override
	public boolean isNameDefined() {
		// Counts as defined whenever a _name attribute exists, whatever its value.
		if (getAttributeValue("_name") != null) {
			return true;
		}
		return false;
	}

	@Override
	public int compareTo(final TreeNode o) {
		// Requirements compare name-or-id with each other; any other node is compared by its id,
		// and null throws IllegalArgumentException.
		if (o instanceof Requirement) {
			Requirement req = (Requirement) o;
			return getNameOrId().compareTo(req.getNameOrId());
		}

		if (o instanceof TreeNode) {
			return getNameOrId().compareTo(o.getId());
		}

		throw new IllegalArgumentException();
	}

	public static String getFullName(final TreeNode node, final TreeDB db) {
		// Recursive: a node with no parent gives "/", and each level appends a requirement's name
		// or id, or another node's id. For example, a root child Reqs with child A gives
		// "/Reqs/A".
		if (node.getParent() == null) {
			return "/";
		}
		String parentFullName = getFullName(node.getParent(), db);

		String name;
		if (node instanceof Requirement) {
			name = ((Requirement) node).getNameOrId();
		} else {
			name = node.getId();
		}

		if (!parentFullName.equals("/")) {
			parentFullName += "/";
		}
		return parentFullName + name;

	}

	/**
	 * Without inner, a path inside the requirement type root starts below it, so "/Reqs/A/B"
	 * becomes "/A/B" when "/Reqs" is the type root's full name.
	 */
	public static String getFullName(final TreeNode node, final TreeDB db, final boolean inner) {
		String fullName = getFullName(node, db);
		if (!inner) {
			// The root's full name is built from names, so the prefix is stripped by that name
			// rather than by the literal qualified id.
			TreeNode root = db.getNode(TYPE_ROOT_QID, Path.QID);
			if (root != null) {
				String rootName = getFullName(root, db);
				if (fullName.equals(rootName))
					return "/";
				// Requiring a trailing "/" keeps a sibling such as "/ReqsX" from being cut short.
				if (fullName.startsWith(rootName + "/"))
					return fullName.substring(rootName.length());
			}
		}
		return fullName;
	}

	@Override
	public String getUserFriendlyName(final boolean b) {
		return super.getUserFriendlyName(b);
	}

	/**
	 * Picks each requirement's earliest location with compareIndexTo, then compares those two.
	 * When either has no locations it compares counts, so a requirement without locations sorts
	 * before one that has some.
	 */
	public int compareLocationIndexes(Requirement r) {

		int min1 = 0, min2 = 0;
		Location[] loc1 = this.getLocations().toArray(new Location[] {});
		Location[] loc2 = r.getLocations().toArray(new Location[] {});

		for (int i = 1; i < loc1.length; i++) {
			if (loc1[i].compareIndexTo(loc1[min1]) < 0) {
				min1 = i;
			}
		}

		for (int i = 1; i < loc2.length; i++) {
			if (loc2[i].compareIndexTo(loc2[min2]) < 0) {
				min2 = i;
			}
		}

		if (loc1.length == 0 || loc2.length == 0) {
			return Integer.valueOf(loc1.length).compareTo(
					Integer.valueOf(loc2.length));
		}

		return loc1[min1].compareIndexTo(loc2[min2]);
	}
	
	public void setTransferProblem(TransferStatus status){
		// Stored as the enum name and saved at once.
		this.putAttribute(new Attribute(this, AttributeType.STRING,
				ATTR_TRANSF_STATUS, status.toString()));
		saveAttributes();
	}

	/**
	 * Qualified ids of the requirements this one is based on.
	 */
	public List<String> getBaseNodes() {
		@SuppressWarnings("unchecked")
		List<String> bases = (List<String>) attrs().getListAttributeValue(ATTR_BASE_NODES, AttributeType.STRING);
		return bases != null ? bases : new ArrayList<String>();
	}

	/**
	 * No duplicate check; the list is stored as a hidden constant attribute.
	 */
	public void addBaseNode(String qid) {
		List<Object> bases = new ArrayList<Object>(getBaseNodes());
		bases.add(qid);
		attrs().setConstAttribute(ATTR_BASE_NODES, new ListValue(AttributeType.STRING, bases), Flag.HIDDEN);
	}

	/**
	 * An emptied list removes the attribute.
	 */
	public void removeBaseNode(String qid) {
		List<Object> bases = new ArrayList<Object>(getBaseNodes());
		// Removes only the first equal entry.
		bases.remove(qid);
		if (bases.isEmpty())
			attrs().removeAttribute(ATTR_BASE_NODES);
		else
			attrs().setConstAttribute(ATTR_BASE_NODES, new ListValue(AttributeType.STRING, bases), Flag.HIDDEN);
	}

	@Override
	public boolean hasUserAttributes() {
		return true;
	}
	
	/**
	 * Toggles between Requirement and TextNode; any other type becomes Requirement.
	 */
	public void switchType(){
		this.setType(getType().equals(Requirement.TYPE_NAME)?"TextNode" : Requirement.TYPE_NAME);
	}
}
