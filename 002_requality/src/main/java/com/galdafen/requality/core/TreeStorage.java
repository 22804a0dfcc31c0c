/*
 * Abstract store for a tree of nodes keyed by UUID: subclasses supply navigation, creation,
 * removal, ids, attribute persistence, moves and resource paths. The base class adds only two
 * helpers, one that wraps a node type into a "_type" attribute when creating a node and one that
 * reads that attribute back. The listener set through setDeltaTarget is kept for subclasses to
 * use.
 */
package com.galdafen.requality.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class TreeStorage {

    protected IStorageDeltaListener deltaTarget; //throw here delta methods

    public void setDeltaTarget(IStorageDeltaListener deltaProcessor) {
        deltaTarget = deltaProcessor;
    }

    protected IStorageDeltaListener getDeltaTarget() {
        return deltaTarget;
    }

    public void createNode(UUID parentNode, UUID node, String type, String id) {
        // A null parent marks the root, so the caller's type is replaced by "DBRoot" whatever was
        // passed.
        if (parentNode == null) type = "DBRoot";
        Set<Attribute> attr = new HashSet<Attribute>();
        attr.add(new Attribute(AttributeType.STRING, "_type", type));
        createNode(parentNode, node, id, attr);
    }

    public abstract UUID getRootNode();

    public abstract UUID getParent(UUID node);

    public abstract Collection<UUID> getChildren(UUID node);

    public abstract void createNode(UUID parentNode, UUID node, String id, Collection<Attribute> attributes);
    
    public abstract void remove(UUID node);

    public abstract String getNodeId(UUID node);

    public String getNodeType(UUID uuid) {
        // Scans the attributes in iteration order and returns the first "_type" value, cast to
        // String; it returns null when the node has no such attribute.
        for (Attribute a : getAttributes(uuid)) {
            if (a.getKey().equals("_type")) return (String) a.getValue();
        }
        return null;
    }

    public abstract void changeNodeId(UUID node, String id);

    public abstract Collection<Attribute> getAttributes(UUID node);

    public abstract void saveAttributes(UUID node, Collection<Attribute> attributes);

    public abstract void moveNodeTo(UUID node, UUID newParent);

    public abstract boolean canLoad(UUID node);

    //path to resources for this node;
    public abstract String getNodeResourcePath(UUID node);


}
