/*
 * A node that describes a node type: its id is the type name, and hidden attributes hold the
 * implementing class name, a user-visible class name and an icon resource. getTypeClass returns
 * the class set through setClass if there is one; otherwise it loads the class by name from the
 * stored attribute. Equality also holds between type nodes with the same name, and every NodeType
 * reports itself as restricted.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Flag;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class NodeType extends TreeNode {
  public final static String TYPE_NAME = "NodeType";

  private final static String ATTRIBUTE_CLASSNAME = "_classname";
  private final static String ATTRIBUTE_VISIBLE_CLASSNAME = "_visclassname";
  private final static String ATTRIBUTE_ICON = "_iconResource";
  private Class<? extends TreeNode> clazz;

  public NodeType(String name, TreeDB db) {
    // Each type node built from a name gets a new random UUID, and the name becomes its id.
    super(db, UUID.randomUUID());
    setId(name);
    setType(TYPE_NAME);
  }

  public NodeType(TreeDB db, UUID uuid) {
    super(db, uuid);
  }

  @Override
  public String getName() {
    return getId();
  }

  @Override
  public String toString() {
    return "TypeNode '" + getName() + "' (" + getUUId() + ")";
  }

  public void setVisibleClassName(Class<? extends TreeNode> clazz) {
    // The default name comes from splitting the simple class name into words. A static
    // getVisibleType() on the class overrides it, e.g. "Document Folder" for DocFolder.
    String name = CoreUtils.splitWords(clazz.getSimpleName());
    try {
      Method m = clazz.getMethod("getVisibleType");
      if (m != null) {
        // The class object is passed as the receiver, which a static method ignores. Any
        // reflection failure is swallowed and the default name is kept.
        name = (String) m.invoke(clazz);
      }
    } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException
        | InvocationTargetException e) {
    }

    attrs().setConstAttribute(ATTRIBUTE_VISIBLE_CLASSNAME, name, Flag.HIDDEN);
  }

  public String getVisibleClassName() {
    return attrs().getAttribute(ATTRIBUTE_VISIBLE_CLASSNAME).getValue().toString();
  }

  public void setClassName(String className) {
    attrs().setConstAttribute(ATTRIBUTE_CLASSNAME, className, Flag.HIDDEN);
  }

  public void setClass(Class<? extends TreeNode> clazz) {
    attrs().setConstAttribute(ATTRIBUTE_CLASSNAME, clazz.getName(), Flag.HIDDEN);
    // Caching the class lets getTypeClass skip Class.forName; setClassName alone leaves the cache
    // untouched.
    this.clazz = clazz;
    setVisibleClassName(clazz);
  }

  public Class<? extends TreeNode> getTypeClass() {
    if (clazz != null)
      return clazz;
    String className = attrs().getStringAttributeValue(ATTRIBUTE_CLASSNAME);
    if (className == null)
      return null;
    try {
      // The cast is unchecked. An unknown class is printed and gives null, and so does an unset
      // class name.
      return (Class<? extends TreeNode>) Class.forName(className);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      return null;
    }
  }

  public String getIconName() {
    // Without an icon attribute, the type name also serves as the icon name.
    if (attrs().getStringAttributeValue(ATTRIBUTE_ICON) == null)
      return getId();
    else
      return attrs().getStringAttributeValue(ATTRIBUTE_ICON);
  }

  @Override
  public boolean setName(String icon) {
    // setName stores the icon resource, not the name; the name stays the id, and the method always
    // reports success.
    attrs().setConstAttribute(ATTRIBUTE_ICON, icon, Flag.HIDDEN);
    return true;
  }

  public boolean equals(Object obj) {
    if (super.equals(obj)) {
      return true;
    } else if (obj instanceof NodeType) {
      NodeType t = (NodeType) obj;
      // Two type nodes with the same name are equal even when their UUIDs differ.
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
