/*
 * Immutable record linking a node type name to the TreeNode subclass that implements it, plus an
 * icon string and a plugin id. Unlike the other descriptors it defines no ordering, so it cannot
 * be sorted without a separate comparator.
 */
package com.galdafen.requality.core.descriptors;

import com.galdafen.requality.core.TreeNode;

public class NodeTypeDescriptor {

    private String name;
    private Class<? extends TreeNode> clazz;
    private String icon;
    private String pluginId;

    public NodeTypeDescriptor(String name, Class<? extends TreeNode> clazz, String icon, String pluginId) {
        super();
        this.name = name;
        this.clazz = clazz;
        this.icon = icon;
        this.pluginId = pluginId;
    }

    public String getName() {
        return name;
    }

    public Class<? extends TreeNode> getClazz() {
        return clazz;
    }

    public String getIcon() {
        return icon;
    }

    public String getPluginId() {
        return pluginId;
    }

}
