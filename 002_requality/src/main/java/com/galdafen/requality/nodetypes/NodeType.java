/*
 * Tree node that describes a node type. Its id is the type name, and its attributes hold the
 * implementing class name, a display name and an icon name. setClass stores the class name, keeps
 * the Class object in memory and derives the display name. Once only the stored name is available,
 * getTypeClass loads it with Class.forName. Two NodeType objects are equal when the base equality
 * holds or their names match.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class NodeType extends TreeNode {

	public static final String TYPE_NAME = "NodeType";

	private static final String ATTRIBUTE_CLASSNAME = "_classname";
	
	private static final String ATTRIBUTE_VISIBLE_CLASSNAME = "_visclassname";

	private static final String ATTRIBUTE_ICON = "_iconResource";

	/**
	 * In-memory class set by setClass; it takes precedence over the stored class name.
	 */
	private Class<? extends TreeNode> clazz;

	public NodeType(String name, TreeDB treedb) {
		super(treedb, UUID.randomUUID());
		// The id doubles as the type name that getName and equals use.
		this.id = name;
		this.setType(TYPE_NAME);
	}

	public NodeType(TreeDB treedb, UUID uuid) {
		super(treedb, uuid);
	}

	@Override
	public String getName() {
		return getId();
	}

	@Override
	public String toString() {
		return "TypeNode '" + getName() + "' (" + getUUId() + ")";
	}

	/**
	 * The display name defaults to the simple class name split into words. A public static
	 * no-argument getVisibleType on the class, found by reflection, replaces it, and any
	 * reflection failure keeps the default.
	 */
	public void setVisibleClassName(Class<? extends TreeNode> clazz) {
		String name = CoreUtils.splitWords(clazz.getSimpleName());
		try {
			Method m = clazz.getMethod("getVisibleType");
			if (m != null) {
				name = (String) m.invoke(clazz);
			}
		} catch (SecurityException | NoSuchMethodException
				| IllegalArgumentException | IllegalAccessException
				| InvocationTargetException e) {

		}
		rawPutAttribute(new Attribute(this, AttributeType.STRING,
				ATTRIBUTE_VISIBLE_CLASSNAME, name));
	}
	
	/**
	 * Expects the display-name attribute to be present.
	 */
	public String getVisibleClassName() {
		return getAttribute(ATTRIBUTE_VISIBLE_CLASSNAME).getValue().toString();
	}

	public void setClassName(String className) {
		rawPutAttribute(new Attribute(this, AttributeType.STRING,
				ATTRIBUTE_CLASSNAME, className));
	}

	public void setClass(Class<? extends TreeNode> clazz) {
		rawPutAttribute(new Attribute(this, AttributeType.STRING,
				ATTRIBUTE_CLASSNAME, clazz.getName()));
		this.clazz = clazz;
		setVisibleClassName(clazz);
	}

	/**
	 * Tries the in-memory Class first, then the stored name. Returns null when no name is stored
	 * or the class cannot be loaded.
	 */
	@SuppressWarnings("unchecked")
	public Class<? extends TreeNode> getTypeClass() {
		if (clazz != null) {
			return clazz;
		}

		String className = (String) getAttributeValue(ATTRIBUTE_CLASSNAME);
		if (className == null)
			return null;

		try {
			return (Class<? extends TreeNode>) Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Without an icon attribute the type's id serves as the icon name.
	 */
	public String getIconName() {
		if (getAttributeValue(ATTRIBUTE_ICON) == null) {
			return getId();
		}
		return (String) getAttributeValue(ATTRIBUTE_ICON);
	}

	/**
	 * Stores the icon name instead of renaming the node; getName keeps returning the id.
	 */
	@Override
	public void setName(String name) {
		rawPutAttribute(new Attribute(this, AttributeType.STRING,
				ATTRIBUTE_ICON, name));
	}

	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj))
			return true;
		if (obj instanceof NodeType) {
			NodeType t = (NodeType) obj;
			if (t.getName().equals(this.getName()))
				return true;
		}
		return false;
	}

	@Override
	public boolean isRestricted() {
		return true;
	}
}
