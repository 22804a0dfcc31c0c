/*
 * Base type for generator nodes, each tied to a master node UUID and its own generator UUID, that
 * produce attributes or children. Instances round-trip through a compact attribute string.
 * toAttributeString writes the type ordinal and the generator UUID. fromAttributeString parses
 * that prefix and passes the rest to getOne, which reflectively builds the class registered for
 * the type. Registered classes need a public (UUID, UUID, String) constructor, and the String
 * carries their own settings.
 */
package com.galdafen.requality.core.nodeiterators;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Generator class prototype, nodes that generates attributes or children
 */
public abstract class RequalityIterator {

  /**
   * Node-to-names map for subclasses to record what a generator depends on; this class only
   * declares it.
   */
  protected Map<TreeNode, Set<String>> dependencies = new HashMap<>();
  
  /**
   * Source node UUID
   */
  protected UUID masteruid;
  /**
   * The generator's own UUID; equals compares it and toAttributeString writes it.
   */
  protected UUID genuid;
  protected RequalityIteratorType type;


  public TreeNode getMaster(TreeDB db) {
    return db.getNode(getMasterUUId());
  }

  /**
   * Generator prototype
   *
   * @param uid  - generator UUID
   * @param mast - generator source node UUID
   * @param tp   - generator type
   */
  public RequalityIterator(UUID uid, UUID mast, RequalityIteratorType tp) {
    type = tp;
    masteruid = mast;
    genuid = uid;
  }

  public RequalityIteratorType getType() {
    return type;
  }


  public String toString() {
    return "type: " + type + " target: ";
  }

  /**
   * Equal when identical, or when the master UUIDs and the generator UUIDs are each equal or both
   * null; type and subclass state are not compared.
   */
  public boolean equals(Object obj) {
    if (super.equals(obj)) return true;
    if (!(obj instanceof RequalityIterator)) return false;
    RequalityIterator it = (RequalityIterator) obj;

    if (((it.masteruid == null) && (masteruid != null)) ||
        ((it.masteruid != null) && (masteruid == null))) return false;

    if ((it.masteruid != null) && (masteruid != null) && (!it.masteruid.equals(masteruid))) return false;

     if ((genuid != null && genuid.equals(it.genuid)) || ((genuid == null && it.genuid == null))) return true;
    return false;
  }

  /**
   * Parses "ordinal|UUID:uuid|rest": for "1|UUID:<uuid>|0|2|..." the type becomes CHILD, the UUID
   * is read up to the next bar, and "0|2|..." goes to the constructor. Null or empty input gives
   * an ATTRIBUTE generator with a null UUID. Any parse or construction failure returns null.
   */
  public static RequalityIterator fromAttributeString(UUID it, String s) {
    RequalityIteratorType nit = RequalityIteratorType.ATTRIBUTE;
    try {
      UUID uid = null;

      if ((s != null) && (!s.equals(""))) {
        nit = RequalityIteratorType.values()[Integer.parseInt(s.substring(0, s.indexOf("|")))];
        s = s.substring(s.indexOf("|") + 1);
        if (!s.isEmpty() && s.startsWith("UUID:")) {
          String ts = s.substring(5, s.length());
          int t = ts.indexOf("|");
          int end = ((t != -1) ? t : ts.length());
          
          if (end > 0) {
            uid = UUID.fromString(ts.substring(0, end));
          }
          
          if (t > -1) {
            s = ts.substring(end + 1);
          }
        }
      }
      try {
        return getOne(uid, it, nit, s);
      } catch (Exception e) {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
  }

  public String toAttributeString() {
    // A null generator UUID is written as a bare "UUID:", which fromAttributeString reads back as
    // null.
    return Integer.toString(type.ordinal())+ "|" + ((genuid != null ? "UUID:" + genuid : "UUID:"));
  }
  
  public UUID getMasterUUId() {
    return masteruid;
  }

  /**
   * Type-to-class registry used by getOne; ID has no entry, so getOne returns null for it.
   */
  static private Map<RequalityIteratorType, Class<? extends RequalityIterator>> types = new HashMap<>();

  static {
    types.put(RequalityIteratorType.ATTRIBUTE, AttributeGenerator.class);
    types.put(RequalityIteratorType.CHILD, ReuseRequalityChildIterator.class);
  }

  public static RequalityIterator getOne(UUID guid, UUID it, RequalityIteratorType nit) {
    return getOne(guid, it, nit, "");
  }

  public static RequalityIterator getOne(UUID guid, UUID it, RequalityIteratorType nit, String s) {
    try {
      // Arguments go in the order generator UUID, master UUID, settings string; any failure is
      // printed and yields null.
      return types.get(nit).getConstructor(UUID.class, UUID.class, String.class).newInstance(guid, it, s);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
