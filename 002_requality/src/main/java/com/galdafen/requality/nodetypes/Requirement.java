package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;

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

	public enum TransferStatus{
		FAILED,
		INCOMPLETE,
		COMPLETE;
		
		/**
		 * Depends on declaration order, FAILED < INCOMPLETE < COMPLETE, so reordering the
		 * constants changes results.
		 */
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
		// Runs on every construction, before the type is set.
		Attribute.registerStatusName(ATTR_STATUS);
		Attribute.registerStatusName(ATTR_TRANSF_STATUS);
		setType(TYPE_NAME);
	}

	@SuppressWarnings("unchecked")
	public List<String> getLocationQIds() {
		Object val = getListAttributeValue(ATTR_LOCATIONS,
				AttributeType.STRING);
		if (val == null) {
			return Collections.emptyList();
		} else if (val instanceof List) {
			return (List<String>) Collections
					.unmodifiableList((List<String>) val);
		} else {
			throw new IllegalStateException(
					"_locations value must be string list");
		}

	}

	/**
	 * Silently skips ids that do not resolve to a Location node.
	 */
	public List<Location> getLocations() {

		List<Location> result = new ArrayList<Location>();

		for (String locQId : getLocationQIds()) {
			TreeNode locNode = getTreeDB().getNode(locQId);
			if (locNode != null && locNode instanceof Location) {
				result.add((Location) locNode);
			}
		}

		return Collections.unmodifiableList(result);
	}

	/**
	 * Throws ClassCastException when the id is listed but names a node that is not a Location.
	 */
	public Location getLocation(final String QId) {
		if (getLocationQIds().contains(QId))
			return (Location) getTreeDB().getNode(QId);
		return null;
	}

	/**
	 * Appends without a duplicate check, so the same id can be listed twice. Every listed location
	 * gets its label reset, because existing names may gain a "#n" suffix.
	 */
	public void addLocation(String nodeQId) {
		Attribute attr = getAttribute(ATTR_LOCATIONS);
		List<Object> locations = new ArrayList<Object>();
		if (attr != null) {
			ListValue lv = (ListValue) attr.getGRawValue();
			List<Object> l = lv.getValues();
			if (l != null) {
				for (Object o : l) {
					locations.add(o.toString());
				}
			}
		}

		locations.add(nodeQId);

		putAttribute(new Attribute(getUUId(), AttributeType.LIST, ATTR_LOCATIONS,
				new ListValue(AttributeType.STRING, locations)));

		for (Object l : locations) {
			Location loc = (Location) getTreeDB().getNode(l.toString());
			if (loc != null) {
				loc.resetLabel();
			}
		}

	}

	/**
	 * Resets the removed location's label first, even when the id is not listed. Returns false
	 * when the id is not listed. An emptied list removes the attribute instead of storing an empty
	 * one.
	 */
	public boolean removeLocation(String nodeQId) {

		Location loc = (Location) getTreeDB().getNode(nodeQId);
		if (loc != null) {
			loc.resetLabel();
		}

		@SuppressWarnings("unchecked")
		List<Object> locations = (List<Object>) getAttributeValue(ATTR_LOCATIONS);
		if (locations != null) {
			if (locations.remove(nodeQId)) {
				if (locations.size() > 0) {
					putAttribute(new Attribute(this, AttributeType.LIST,
							ATTR_LOCATIONS, new ListValue(
									AttributeType.STRING, locations)));
				} else {
					removeAttribute(ATTR_LOCATIONS);
				}

				updateLocations(this);

				return true;
			}

		}
		return false;
	}

	@Override
	public void setId(String id) {
		// Refuses to rename the root requirement; other nodes rename normally.
		if (getQualifiedId().equals(Requirement.getTypeRootQId())) {
			throw new UnsupportedOperationException(
					"Can't rename root requirement");
		}
		super.setId(id);
	}

	@Override
	public void updateTreeNodes(final TreeNode req, final String what) {

		if (req.getType().equals(Requirement.TYPE_NAME)) {
			updateLocations((Requirement) req);
		}

		super.updateTreeNodes(req, what);
	}

	public void updateLocations(final Requirement req) {
		for (String l : req.getLocationQIds()) {
			Location loc = (Location) getTreeDB().getNode(l);
			if (loc != null) {
				loc.resetLabel();
			}
		}

	}

	@Override
	public boolean isNameDefined() {
		if (getAttributeValue("_name") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Against a node that is not a Requirement, compares this name-or-id with the other node's
	 * plain id. A null argument throws IllegalArgumentException.
	 */
	@Override
	public int compareTo(final TreeNode o) {
		if (o instanceof Requirement) {
			Requirement req = (Requirement) o;
			return getNameOrId().compareTo(req.getNameOrId());
		}

		if (o instanceof TreeNode) {
			TreeNode req = (TreeNode) o;
			return getNameOrId().compareTo(req.getId());
		}

		throw new IllegalArgumentException();
	}

	/**
	 * Builds a slash path, using names for requirements and ids for other nodes. The parentless
	 * top node gives "/", so its child X and grandchild Y give "/X/Y".
	 */
	public static String getFullName(final TreeNode node, final TreeDB db) {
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

	@Override
	public String getUserFriendlyName(final boolean b) {
		return super.getUserFriendlyName(b);
	}

	/**
	 * Compares the earliest location of each requirement. A requirement with no resolvable
	 * location sorts before one that has any. The minimum loops do nothing on empty arrays, so
	 * indexing happens only after the empty check.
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
	
	/**
	 * Stores the status under its enum name and saves at once.
	 */
	public void setTransferProblem(TransferStatus status){
		this.putAttribute(new Attribute(this, AttributeType.STRING,
				ATTR_TRANSF_STATUS, status.toString()));
		saveAttributes();
	}

	@Override
	public boolean hasUserAttributes() {
		return true;
	}
	
	/**
	 * Toggles between "Requirement" and "TextNode"; any other type becomes "Requirement".
	 */
	public void switchType(){
		this.setType(getType().equals(Requirement.TYPE_NAME)?"TextNode" : Requirement.TYPE_NAME);
	}
}
