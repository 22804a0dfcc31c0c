/*
 * Holds a detached snapshot of a tree node: its UUID, attribute definitions, parent links,
 * resource contents copied to temporary files, and children keyed by UUID. The fromNode methods
 * capture a live node, recursing into children when deep is set, and the createNode methods
 * rebuild nodes in a TreeDB from the snapshot. createNode can give each node a fresh UUID, and
 * then moves the node's own attributes to that UUID. A child entry stays a null placeholder until
 * setChildrenDesc fills it, and createNode skips null entries. equals compares version, id, UUID,
 * attribute definitions and the child UUID list.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.attribute.Version;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;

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
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class NodeDesc  {

    /**
     * Prefix for the temporary files that fromNode writes resource contents into.
     */
    private final static String TMP_RESOURCE_PREFIX = "requality";
    private UUID uuid;
    /**
     * Keyed by attribute key. The constructor always puts "_id" here through setId, while "_type"
     * and "_index" are read only when present.
     */
    private Map<String, AttributeDefinition> attributes;
    /**
     * Maps a resource name to the temporary file holding its bytes. It stays null unless the
     * descriptor was built by fromNode.
     */
    private Map<String, File> resources;

    /**
     * Maps each child UUID to its descriptor, or to null when no descriptor has been filled in
     * yet.
     */
    private Map<UUID, NodeDesc> children;
    private UUID parentUUId;
    /**
     * setParentUUId sets this shown parent and the work parent together.
     */
    private UUID showparentUUId;
    private TreeDB db;
    /**
     * A null value reads as Version.getUnset() through getVersion.
     */
    private Version version;
    private UUID cloneParent;


    /**
     * Because the map is a TreeMap, children are ordered by UUID comparison rather than list
     * order, and duplicate UUIDs collapse into one null placeholder.
     */
    private static Map<UUID, NodeDesc> listToMap(List<UUID> uids) {
        Map<UUID, NodeDesc> map = new TreeMap<>();
        for (UUID uid : uids) {
            map.put(uid, null);
        }
        return map;
    }

    public NodeDesc(TreeDB db, UUID uuid, UUID cloneParent, UUID parentUUId, UUID showparentUUId, String id, Map<String, AttributeDefinition> attributes, List<UUID> uids, boolean renew) {
        this(db, uuid, cloneParent, parentUUId, showparentUUId, id, attributes, listToMap(uids), renew);
    }

    /**
     * The attributes map is kept without copying, so setId writes "_id" into the caller's map.
     */
    public NodeDesc(TreeDB db, UUID uuid, UUID cloneParent, UUID parentUUId, UUID showparentUUId, String id, Map<String, AttributeDefinition> attributes, Map<UUID, NodeDesc> children, boolean renew) {
        this.uuid = uuid;
        this.db = db;
        this.attributes = attributes;
        // This must run after uuid and attributes are assigned, because the "_id" definition is
        // built from uuid.
        setId(id);
        this.cloneParent = cloneParent;
        this.children = children;
        this.parentUUId = parentUUId;
        this.showparentUUId = showparentUUId;
    }


    /**
     * Builds a new ListValue of the same type holding newValues. For a LIST type it recurses
     * pairwise, so each element of value must be a ListValue and the matching item of newValues a
     * List. For example, a LIST of two lists with newValues [[1],[2,3]] yields a LIST of two
     * ListValues holding [1] and [2,3]. Extra items in newValues are ignored.
     */
    static Object renewList(ListValue value, List<Object> newValues) {
        if (value.getType() == AttributeType.LIST) {
            List<Object> k = new ArrayList<Object>();
            Iterator<?> i = newValues.iterator();
            for (Object o : value.getValues()) {

                // Throws NoSuchElementException when newValues has fewer items than value.
                Object o2 = i.next();
                k.add(renewList(((ListValue) o), (List) o2));


            }
            return new ListValue(value.getType(), k);
        }

        return new ListValue(value.getType(), new ArrayList<>(newValues));
    }

    public void setId(String id) {
        // Replaces any existing "_id" definition with one formed from this descriptor's UUID.
        attributes.put("_id", TreeNode.formIdAttribute(uuid, id));
    }

    /**
     * Checks run from cheapest to costliest, and getId throws if "_id" is missing on either side.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NodeDesc)) {
            return false;
        }
        NodeDesc nodeDesc = (NodeDesc) obj;
        if (!nodeDesc.getVersion().equals(this.getVersion())) {
            return false;
        }
        if (!nodeDesc.getId().equals(this.getId())) {
            return false;
        }
        if (!nodeDesc.getUUId().equals(this.getUUId())) {
            return false;
        }
        if (!attrubuteEquals(nodeDesc)) {
            return false;
        }

        if (!childrenEquals(nodeDesc)) {
            return false;
        }
        return true;
    }


    /**
     * Unlike equals, version and the node's own UUID are ignored, but child UUIDs are still
     * compared, so copies whose children got fresh UUIDs are not equal.
     */
    public boolean equalsButUUID(Object obj) {
        if (!(obj instanceof NodeDesc)) {
            return false;
        }
        NodeDesc nodeDesc = (NodeDesc) obj;
        if (!nodeDesc.getId().equals(this.getId())) {
            return false;
        }
        if (!attrubuteEquals(nodeDesc)) {
            return false;
        }

        if (!childrenEquals(nodeDesc)) {
            return false;
        }
        return true;
    }

    private boolean childrenEquals(NodeDesc nodeDesc) {
        // Compares ordered UUID lists only; the child descriptors themselves are not compared.
        return this.getChildrenUUId().equals(nodeDesc.getChildrenUUId());
    }

    private boolean attrubuteEquals(NodeDesc nodeDesc) {
        return AttributeStorage.attributesDefsEquals(nodeDesc.getAttributes(), this.getAttributes());
    }

    public Version getVersion() {
        return version == null ? Version.getUnset() : version;
    }

    public String getId() {
        // Throws if "_id" was removed through removeAttribute. The stored value is read, as a
        // description has no attribute storage to compute it in.
        return attributes.get("_id").getRawValue().getValue().toString();
    }


    public UUID getUUId() {
        return uuid;
    }


    public List<UUID> getChildrenUUId() {
        // Returns a read-only copy, so later changes to children do not show in it.
        return Collections.unmodifiableList(new ArrayList<>(children.keySet()));
    }

    /**
     * The live map is returned, so changes made through it change this descriptor.
     */
    public Map<String, AttributeDefinition> getAttributes() {
        return attributes;
    }

    public void setAttribute(AttributeDefinition attr) {
        attributes.put(attr.getKey(), attr);
    }

    public AttributeDefinition removeAttribute(String key) {
        return attributes.remove(key);
    }


    public UUID getWorkParentUUID() {
        return parentUUId;
    }

    public UUID getShownParentUUID() {
        return showparentUUId;
    }

    @Override
    public String toString() {
        return getId() + "[" + getType() + "]";
    }


    /**
     * Prefers the constant raw value of "_type". If that value is null, the type is computed by
     * the cached attribute storage of the attribute's origin. The cast fails for any value
     * provider other than ConstValueProvider, and a descriptor without "_type" reports "TreeNode".
     */
    public String getType() {
        if (getAttributes().containsKey("_type")) {
            AttributeDefinition a = getAttributes().get("_type");
            TypedValue tv = ((ConstValueProvider) a.getValueProvider()).getRawValue();
            if (tv == null) {
                return AttributeStorage.getCachedStorage(db, a.getOrigin()).getStringAttributeValue(a.getKey());
            }
            return tv.getValue().toString();
        }
        return "TreeNode";
    }

    public void setChildrenDesc(UUID chUUId, NodeDesc chDesc) {
        // The assert is checked only when assertions are enabled; without them an unknown UUID is
        // simply added.
        assert (children.containsKey(chUUId));
        // Moves the child's work and shown parent to this node before storing it.
        chDesc.setParentUUId(uuid);
        children.put(chUUId, chDesc);
    }

    public NodeDesc getChildDesc(UUID chUUId) {
        return children.get(chUUId);
    }

    public TreeNode createNode(TreeDB db, UUID pUUId, Boolean deep) {
        return createNode(db, pUUId, deep, false);
    }

    /**
     * Unless saveUUID is set, the node gets a fresh UUID. When deep is set, children without a
     * filled-in descriptor are skipped.
     */
    public TreeNode createNode(TreeDB db, UUID pUUId, Boolean deep, Boolean saveUUID) {
        // With saveUUID false, every node in the rebuilt subtree gets a new UUID from the database
        // generator.
        UUID uid = uuid;
        if (!saveUUID) {
            uid = db.getUuidGenerator().nextUUId();
        }

        TreeNode result = db.createChildNode(uid, pUUId, getId(), getType(), true);
        Map<String, AttributeDefinition> attributes = getAttributes();
        for (String s : attributes.keySet()) {
            AttributeDefinition a = attributes.get(s);
            // When the UUID changed, attributes whose origin is the snapshot's own UUID are
            // redefined with the new UUID as origin. Inherited attributes keep their origin. For
            // example, a local "_index" with origin A becomes origin B when the node is recreated
            // as B.
            if (!uid.equals(uuid))
                if (a.getOrigin().equals(uuid))
                    a = new AttributeDefinition(uid, a.getKey(), a.getAvailability(), a.getValueProvider(), a.getFlags());
            result.attrs().setAttribute(a);

        }
        // The clone parent is set before commitAttributes so it is present when the attributes are
        // committed.
        result.cloneParent = getCloneParent();
        result.commitAttributes();

        // Children are placed under the new node's UUID, not under the parent stored in their own
        // descriptors, and saveUUID is passed down.
        if (deep) {
            for (UUID chUUId : getChildrenUUId()) {
                NodeDesc chDesc = children.get(chUUId);
                if (chDesc != null) {
                    chDesc.createNode(db, result.getUUId(), deep, saveUUID);
                }
            }
        }
        // Resource files are streamed back into the new node. A temporary file that no longer
        // exists is skipped, and IO errors are printed without stopping the loop.
        if (resources != null) {
            for (String s : resources.keySet()) {

                try {
                    File f = resources.get(s);
                    if (f.exists()) {
                        FileInputStream fis = new FileInputStream(f);
                        result.setResourceContent(s, fis);

                        fis.close();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    private UUID getCloneParent() {
        return cloneParent;
    }

    /**
     * Rebuilds the whole subtree under the stored work parent with fresh UUIDs.
     */
    public TreeNode createNode(TreeDB db) {
        return createNode(db, false);
    }

    /**
     * saveLink is passed on as saveUUID.
     */
    public TreeNode createNode(TreeDB db, Boolean saveLink) {
        return createNode(db, parentUUId, true, saveLink);
    }

    public void setParentUUId(UUID pUUId) {
        parentUUId = pUUId;
        showparentUUId = pUUId;

    }

    public static NodeDesc fromNode(TreeNode node) {
        // Defaults to a deep copy that keeps attribute origins and includes children that are not
        // loaded.
        return fromNode(node, true, true, false);
    }

    public static NodeDesc fromNode(TreeNode node, Boolean deep, boolean keepattributesorigin) {
        return fromNode(node, deep, keepattributesorigin, false);
    }

    public static NodeDesc fromNode(TreeNode node, Boolean deep, boolean keepattributesorigin, boolean onlyloaded) {
        List<UUID> uids = node.getWorkChildrenUUIDs(onlyloaded);

        // A node of type "VirtualNode" records no child UUIDs.
        if ("VirtualNode".equals(node.getType())) {
            uids = Collections.emptyList();
        }

        Map<String, Attribute> attrs = node.attrs().getActiveAttributes();
        // Iterates over a copy of the active attributes instead of the map returned by the node.
        Map<String, Attribute> attributes = new HashMap<>(attrs);
        Map<String, AttributeDefinition> natr = new HashMap<>();

        for (Map.Entry<String, Attribute> entry : attributes.entrySet()) {
            String key = entry.getKey();
            // Attributes with virtual names for this node are not captured.
            if (TreeNode.isVirtName(node, key)) {
                continue;
            }

            Attribute newa = null;
            Attribute attr = entry.getValue();
            if (attr != null) {
                UUID origin = attr.getOrigin();
                // Without keepattributesorigin an inherited attribute is looked up again by key,
                // and it is kept only if that lookup returns an attribute with the same origin.
                if (!attr.isLocal(node.getUUId()) && !keepattributesorigin) {
                    attr = node.attrs().getAttribute(attr.getKey());
                }
                if (attr != null) {
                    if (attr.getOrigin().equals(origin)) {

                        if (keepattributesorigin) {
                            natr.put(key, attr.getDefinition());
                        } else {
                            // The copied definition is given the node's own UUID as origin, so the
                            // description owns it.
                            natr.put(key, new AttributeDefinition(node.getUUId(), attr.getKey(), attr.getAvailability(), attr.getDefinition().getValueProvider(), attr.getDefinition().getFlags()));
                        }
                    }
                }
            }
        }
        NodeDesc result = new NodeDesc(node.getTreeDB(), node.getUUId(), node.getCloneParentUUId(), node.getWorkParentUUID(), node.getShownParentUUID(), node.getId(), natr, uids, !keepattributesorigin);

        Set<String> ress = node.listResources();
        result.resources = new HashMap<>();
        for (String s : ress) {
            InputStream is = node.getResourceContent(s);
            try {
                if (is != null) {
                    try {
                        // The suffix joins the node UUID with the number of resources stored so
                        // far, keeping the temporary names for one node apart.
                        File tmpNewFile = File.createTempFile(TMP_RESOURCE_PREFIX, node.getUUId().toString() + result.resources.size());
                        byte[] bt = new byte[8192];
                        FileOutputStream fos = new FileOutputStream(tmpNewFile);
                        int n;
                        while ((n = is.read(bt)) != -1) {
                            fos.write(bt, 0, n);
                        }
                        fos.close();
                        result.resources.put(s, tmpNewFile);

                        // The copy lives only until the JVM exits, so createNode must run in the
                        // same process.
                        tmpNewFile.deleteOnExit();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                // The resource stream is closed in every case, including after a failed copy.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        if (deep) {
            // Children are read by index. Each child descriptor comes from child.toNodeDesc, which
            // recurses with the same flags.
            int num = node.sizeWorkChildren(onlyloaded);
            for (int i = 0; i < num; i++) {
                TreeNode child = node.getWorkChild(i, false, onlyloaded);

                // A virtual child under a non-virtual parent is only logged, so its entry, if
                // listed, stays a null placeholder.
                if ((child.isVirtual()) && (!node.isVirtual())) {
                    RLogger.logInfo("not add");
                } else {
                    result.setChildrenDesc(child.getUUId(), child.toNodeDesc(deep, keepattributesorigin));
                }
            }
        }
        return result;
    }


    /**
     * Adds each unknown UUID as a null placeholder. Existing descriptors are kept and no entries
     * are removed.
     */
    public void setChildrenUUIDs(List<UUID> childs) {
        for (UUID uid : childs) {
            if (!children.containsKey(uid)) {
                children.put(uid, null);
            }
        }
    }


    public Map<UUID, NodeDesc> getChildren() {
        // The live map is returned, so callers can change the children directly.
        return children;
    }

    /**
     * Uses the raw "_index" value when set and non-null, otherwise computes it through the cached
     * storage of the attribute's origin. A descriptor without "_index" reports "0".
     */
    public String getIndex() {
        if (getAttributes().containsKey("_index")) {
            AttributeDefinition a = getAttributes().get("_index");
            if (a.getRawValue() != null) {
                if (a.getRawValue().getValue() != null) {
                    return a.getRawValue().getValue().toString();
                }
            }
            return AttributeStorage.getCachedStorage(db, a.getOrigin()).getStringAttributeValue(a.getKey());
        }
        return "0";
    }
}
