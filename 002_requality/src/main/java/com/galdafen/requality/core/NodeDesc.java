/*
 * Captures a detached copy of a tree node so it can be compared or recreated: its UUID, id, parent
 * UUID, attributes, ordered child UUIDs, descriptors of those children and its resources saved as
 * temporary files. fromNode builds one from a live TreeNode, and when deep it recurses through
 * each child's toNodeDesc. createNode replays it into a TreeDB, either reusing the stored UUIDs or
 * drawing new ones from the database's generator, and when deep it walks the child descriptors in
 * child-UUID order. equals compares id, UUID, attributes and the child UUID list; equalsButUUID
 * skips the UUID.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.ListValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NodeDesc {

	private static final String TMP_RESOURCE_PREFIX = "requality";

	private UUID uuid;
	private String id;
	/**
	 * Keyed by attribute key; the values are new Attribute objects built in the constructor, not
	 * the source node's instances.
	 */
	private Map<String, Attribute> attributes;
	/**
	 * Resource name to temporary file; stays null unless fromNode fills it, and createNode then
	 * skips resources.
	 */
	private Map<String, File> resources;
	/**
	 * Order of the children; createNode recreates them in this order.
	 */
	private List<UUID> childrenUUId;
	/**
	 * Descriptors for child UUIDs, filled by setChildrenDesc; a deep createNode needs one for
	 * every UUID in childrenUUId.
	 */
	private Map<UUID, NodeDesc> children;

	private UUID parentUUId;

	public NodeDesc(UUID uuid, UUID parentUUId, String id,
			Map<String, Attribute> as, List<UUID> childrenUUId) {
		this.uuid = uuid;
		this.id = id;
		attributes = new HashMap<String, Attribute>();
		for (String key : as.keySet()) {
			Attribute attr = as.get(key);
			// Non-generated attributes keep their raw value but take the result type; list and
			// enum values are rebuilt or cloned rather than shared.
			if (!attr.isGenerated()) {
				Object value = attr.getRawValue();
				AttributeType at = attr.getResultType();
				if (attr.getRawType() == AttributeType.LIST) {
					// The list is rebuilt with the raw ListValue's nesting, filled with the
					// evaluated values from getValue.
					value = renewList((ListValue) value, (List) attr.getValue());
				}
				if (attr.getRawType() == AttributeType.ENUM)
					try {
						value = ((AppliedEnumValue) value).clone();
						// A cloned enum value keeps the ENUM type instead of the result type; if
						// cloning fails the original value stays, still with the result type.
						at = AttributeType.ENUM;
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				if (attr.getRawType() == AttributeType.ENUM_DEFINITION)
					try {
						value = ((EnumDefinitionValue) value).clone();
						at = AttributeType.ENUM_DEFINITION;
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				attributes.put(key, new Attribute(attr.getOrigin(), at, attr
						.getKey(), value, attr.getGenerator()));
			} else {

				// Generated attributes are copied with raw type and raw value unchanged.
				attributes.put(key, new Attribute(attr.getOrigin(), attr
						.getRawType(), attr.getKey(), attr.getRawValue(), attr
						.getGenerator()));

			}

		}

		// The child UUID list is copied, so later changes to the caller's list do not affect the
		// descriptor.
		this.childrenUUId = new ArrayList<UUID>(childrenUUId);
		children = new HashMap<UUID, NodeDesc>();
		this.parentUUId = parentUUId;
	}

	/**
	 * Walks the raw ListValue and newValues in parallel; for a list of lists each inner ListValue
	 * is renewed with the matching element of newValues, which must have at least as many
	 * elements, otherwise the values are copied into a new ListValue of the same type. For example
	 * a LIST holding two inner ListValues with newValues [[1,2],[3]] gives a LIST of two
	 * ListValues holding [1,2] and [3].
	 */
	private Object renewList(ListValue value, List<Object> newValues) {
		if (value.getType() == AttributeType.LIST) {
			List<Object> k = new ArrayList<Object>();
			Iterator<?> i = newValues.iterator();
			for (Object o : value.getValues()) {
				Object o2 = i.next();
				k.add(renewList((ListValue) o, (List) o2));
			}

			return new ListValue(value.getType(), k);
		} else
			return new ListValue(value.getType(),
					new ArrayList<Object>(newValues));
	}

	public void setId(String s) {
		id = s;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof NodeDesc))
			return false;
		NodeDesc nodeDesc = (NodeDesc) obj;

		if (!nodeDesc.getId().equals(getId()))
			return false;

		if (!nodeDesc.getUUId().equals(getUUId()))
			return false;

		if (!attrubuteEquals(nodeDesc))
			return false;

		if (!childrenEquals(nodeDesc))
			return false;
		return true;
	}

	public boolean equalsButUUID(Object obj) {
		if (!(obj instanceof NodeDesc))
			return false;
		NodeDesc nodeDesc = (NodeDesc) obj;

		if (!nodeDesc.getId().equals(getId()))
			return false;

		if (!attrubuteEquals(nodeDesc))
			return false;

		if (!childrenEquals(nodeDesc))
			return false;
		return true;
	}

	private boolean childrenEquals(NodeDesc nodeDesc) {
		return getChildrenUUId().equals(nodeDesc.getChildrenUUId());
	}

	private boolean attrubuteEquals(NodeDesc nodeDesc) {
		return nodeDesc.getAttributes().equals(getAttributes());
	}

	public String getId() {
		return id;
	}

	public UUID getUUId() {
		return uuid;
	}

	public List<UUID> getChildrenUUId() {
		return Collections.unmodifiableList(childrenUUId);
	}

	public Map<String, Attribute> getAttributes() {
		return attributes;
	}

	public void setAttribute(Attribute attr) {
		attributes.put(attr.getKey(), attr);
	}

	public Attribute removeAttribute(String key) {
		return attributes.remove(key);
	}

	public UUID getParentUUId() {
		return parentUUId;
	}

	/**
	 * Uses the text of the _type attribute's value, falling back to TreeNode when there is no such
	 * attribute.
	 */
	public String getType() {
		if (getAttributes().containsKey("_type"))
			return getAttributes().get("_type").getValue().toString();
		else
			return "TreeNode";
	}

	public void setChildrenDesc(UUID chUUId, NodeDesc chDesc) {
		assert childrenUUId.contains(chUUId);
		children.put(chUUId, chDesc);
	}

	public NodeDesc getChildDesc(UUID chUUId) {
		return children.get(chUUId);
	}

	public TreeNode createNode(TreeDB db, UUID pUUId, Boolean deep) {
		return createNode(db, pUUId, deep, false);
	}

	public TreeNode createNode(TreeDB db, UUID pUUId, Boolean deep,
			Boolean saveUUID) {
		UUID uid = uuid;
		// Unless saveUUID is true, a new UUID is drawn from the database's generator.
		if (!saveUUID)
			uid = db.getUuidGenerator().nextUUId();

		TreeNode result = db.createChildNode(uid, pUUId, id, getType(), true);
		for (Attribute a : getAttributes().values()) {
			// Only attributes whose origin is this descriptor's UUID are rebuilt with the new UUID
			// as origin, keeping availability, and enum kinds keep their raw type; attributes from
			// other origins are put unchanged.
			if (a.getOrigin().equals(uuid)) {
				Attribute.ParameterAvailability pa = a.getAvailability();
				AttributeType at = a.getResultType();
				if (a.getRawType() == AttributeType.ENUM || a.getRawType() == AttributeType.ENUM_DEFINITION)
					at = a.getRawType();
				a = new Attribute(uid, at, a.getKey(), null, a.getRawValue(),
						a.getGenerator());
				a.setAvailability(pa);
			}
			result.putAttribute(a);
		}
		// Attributes are saved once, after all of them have been put.
		result.saveAttributes();
		// Children are recreated under the new node's UUID, so the whole subtree follows a changed
		// UUID.
		if (deep)
			for (UUID chUUId : getChildrenUUId())
				children.get(chUUId).createNode(db, result.getUUId(), deep,
						saveUUID);
		// Only resource files that still exist are copied into the new node.
		if (resources != null)
			for (String s : resources.keySet())
				try {
					File f = resources.get(s);
					if (f.exists()) {
						result.setResourceContent(s, new FileInputStream(f));
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
		return result;
	}

	/**
	 * Recreates the whole subtree under the stored parent with fresh UUIDs.
	 */
	public TreeNode createNode(TreeDB db) {
		return createNode(db, false);
	}

	/**
	 * The saveLink flag is passed on as saveUUID, and the node goes under the stored parent
	 * together with its subtree.
	 */
	public TreeNode createNode(TreeDB db, Boolean saveLink) {
		return createNode(db, parentUUId, true, saveLink);
	}

	public void setParentUUId(UUID pUUId) {
		parentUUId = pUUId;
	}

	public static NodeDesc fromNode(TreeNode node) {
		return fromNode(node, true);
	}

	public static NodeDesc fromNode(TreeNode node, Boolean deep) {
		List<UUID> uids = node.getRawChildrenUUIDs();
		// A VirtualNode's children are not recorded as child UUIDs.
		if ("VirtualNode".equals(node.getType()))
			uids = Collections.emptyList();
		NodeDesc result = new NodeDesc(node.getUUId(), node.getParentUUId(true),
				node.getId(), node.getAttributes(), uids);
		String[] ress = node.listResources();
		result.resources = new HashMap<String, File>();
		for (String s : ress) {
			InputStream is = node.getResourceContent(s);
			if (is != null)
				try {
					// Each file name ends with the node UUID and the count of resources saved so
					// far, so names differ within one node.
					File tmpNewFile = File.createTempFile(TMP_RESOURCE_PREFIX,
							node.getUUId().toString()
									+ result.resources.size());
					// The buffer is sized by available() and filled with a single read call.
					byte[] bt = new byte[is.available()];
					is.read(bt);
					FileOutputStream fos = new FileOutputStream(tmpNewFile);
					fos.write(bt);
					fos.close();
					result.resources.put(s, tmpNewFile);
					// delete file on Exit from JVM
					// if file content is needed later - it has to be fetched
					// after creating the node descriptor
					tmpNewFile.deleteOnExit();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		if (deep) {
			// Each child's descriptor comes from its own toNodeDesc and is stored under the
			// child's UUID.
			int num = node.sizeChildren();
			for (int i = 0; i < num; i++) {
				TreeNode child = node.getChild(i);
				result.setChildrenDesc(child.getUUId(), child.toNodeDesc());
			}
		}
		return result;
	}

	public void setChildrenUUIDs(List<UUID> childs) {
		// The list is stored as given, not copied as in the constructor.
		this.childrenUUId = childs;
	}
}
