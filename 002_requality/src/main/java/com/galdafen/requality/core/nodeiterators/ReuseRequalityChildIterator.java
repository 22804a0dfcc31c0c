/*
 * Generates clone children of an instancer node, one for each combination of values from a list of
 * master-node attribute names (a Cartesian product). The names are persisted after the base
 * settings in the attribute string. They are edited through the set, add and remove methods, which
 * remove the existing clones before the change and save the iterator after it. updateChildren
 * rebuilds the clones in one change row on the virtual tree, giving each clone index attributes
 * and one value per name. A master listener drops names whose attribute stops being a list and
 * clears the clones when a listed attribute changes.
 */
package com.galdafen.requality.core.nodeiterators;

import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.instancer.TreeInstancer;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ReuseRequalityChildIterator extends RequalityChildIterator {
  protected Map<UUID, Map<String, INodeChangeListener>> idAttributeListeners = new HashMap<>();
  /**
   * Ordered master attribute names; position j is digit j of the combination counter in
   * updateChildren, and duplicates are allowed.
   */
  private List<String> listAttrs = new ArrayList<>();
  private INodeChangeListener listener = new INodeChangeListener() {
    @Override
    public void moved(TreeNode source, TreeNode oldParent, TreeNode newParent) {

    }

    @Override
    public void deleted(TreeNode source) {
    }

    @Override
    public void attributeChange(TreeNode source, String what) {
      // Detached while handling and reattached at the end, so changes made here are not delivered
      // back to this listener.
      getMaster(source.getTreeDB()).removeChangeListener(listener);

      if (listAttrs.contains(what)) {
        // A listed attribute that was removed or is no longer a LIST is dropped wherever it
        // occurs, and the settings are saved; the source must be a VirtualNode.
        if ((source.getAttribute(what) == null) || (!source.getAttribute(what).getResultType().equals(AttributeType.LIST))) {
          while (listAttrs.contains(what)) {
            listAttrs.remove(what);
          }
          ((VirtualNode) source).saveChildIterator();
          ((VirtualNode) source).saveAttributes();
        }
        // Any change to a listed attribute invalidates the clones, so they are removed.
        getInstancerMaster(source.getTreeDB()).removeClones();
      }

      getMaster(source.getTreeDB()).addChangeListener(listener);
    }
  };
  /**
   * Subtracted from getCount; updateChildren resets it to empty.
   */
  private List<Integer> ignoredIds = new ArrayList<>();

  @Override
  public INodeChangeListener getMasterListener() {
    return listener;
  }

  /**
   * Splits the settings on bars. Element 0 is skipped, element 1 is the name count (0 when missing
   * or empty), and elements 2 onward are names with their surrounding quotes stripped, so
   * "x|2|\"a\"|\"b\"" gives [a, b].
   */
  public ReuseRequalityChildIterator(UUID guid, UUID mast, String s) {
    super(guid, mast, RequalityIteratorType.CHILD, s);
    chitype = RequalityChildIteratorType.REUSE_CARTESIAN;
    String[] del = s.split("\\|");
    int cnt = Integer.parseInt(safeGet(del, 1, "0"));
    for (int i = 0; i < cnt; i++) {
      String var = safeGet(del, i + 2);
      if (var.startsWith("\"")) var = var.substring(1, var.length() - 1);
      listAttrs.add(var);
    }
  }

  private String safeGet(String[] del, int s) {
    return safeGet(del, s, "");
  }

  /**
   * Returns the default when the index is past the end or the element is empty.
   */
  private String safeGet(String[] del, int s, String def) {
    return ((s < del.length) && (!del[s].equals(""))) ? del[s] : def;
  }

  public String toString() {
    return "type: " + type + " target: ";
  }

  /**
   * Requires the other object to be this class, then defers to the base UUID comparison.
   */
  public boolean equals(Object obj) {
    if (super.equals(obj)) return true;
    if (!(obj instanceof ReuseRequalityChildIterator)) return false;
    ReuseRequalityChildIterator it = (ReuseRequalityChildIterator) obj;
    return super.equals(obj);
  }

  public String toAttributeString() {
    // Appends the child type ordinal, the name count and each name in quotes, which is the layout
    // the constructor reads back.
    String s = super.toAttributeString() + "|" + getChildIteratorType().ordinal() + "|" + listAttrs.size();
    for (int i = 0; i < listAttrs.size(); i++) {
      s = s + "|\"" + listAttrs.get(i) + "\"";
    }
    return s;
  }

  /**
   * Multiplies each listed attribute's item count: a generator's getItemsCount, otherwise a LIST
   * value's size. Missing attributes, and non-list attributes without a generator, count as 1.
   * Lists of 2 and 3 give 6, no names give 1, and an empty list gives 0. Only REUSE_CARTESIAN is
   * counted; other types return 0.
   */
  @Override
  public int getCount(TreeDB db) {
    TreeNode master = db.getNode(getMasterUUId());
    master.getAttributes().values();
    switch (getChildIteratorType()) {
      case REUSE_CARTESIAN:
        int cnt = 1;
        AttributeGenerator rag;
        for (String s : this.listAttrs) {
          Attribute a = master.getAttribute(s);
          if (a != null) {
            rag = a.getGenerator();
            if (rag != null) {
              cnt *= rag.getItemsCount();
            } else {
              Attribute b = master.getAttribute(s);
              if ((b != null) && (b.getResultType().equals(AttributeType.LIST))) {
                cnt *= ((List<String>) b.getValue()).size();
              }
            }
          }
        }
        return (cnt - ignoredIds.size());
      
    }
    return 0;
  }

  public List<String> getAttributeVars() {
    return listAttrs;
  }

  /**
   * Ignores out-of-range indexes, unchanged names and names the master lacks.
   */
  public void setAttributeVar(TreeDB db, int num, String value) {
    if (num < 0 || num >= listAttrs.size()) return;
    if (!listAttrs.get(num).equals(value))
      if (db.getNode(getMasterUUId()).getAttribute(value)!=null) {
        getInstancerMaster(db).removeClones();
        listAttrs.set(num, value);
        getInstancerMaster(db).saveChildIterator();
      }
  }

  /**
   * Candidate names are the master's LIST attributes whose key does not start with an underscore.
   */
  public List<String> getAttributeNames(TreeDB db) {
    List<String> nm = new ArrayList<>();
    for (Attribute a : getMaster(db).getAttributes().values())
      if  ((a.getResultType().equals(AttributeType.LIST))  && (!a.getKey().startsWith("_")))
          nm.add(a.getKey());
    return nm;
  }

  public void addAttributeVar(TreeDB db) {
    getInstancerMaster(db).removeClones();
    String key = "";
    // Requires at least one candidate name: the first one is appended, and get(0) throws when
    // there is none.
    listAttrs.add(getAttributeNames(db).get(0));
    getInstancerMaster(db).saveChildIterator();
  }

  public void removeAttributeVar(TreeDB db, int num) {
    // Out-of-range indexes are ignored before any clones are touched.
    if (num < 0 || num >= listAttrs.size()) return;
      getInstancerMaster(db).removeClones();
    listAttrs.remove(num);
    getInstancerMaster(db).saveChildIterator();
    getInstancerMaster(db).saveAttributes();
  }

  public String getAttributeVar(int i) {
    if (i>=0 && i<listAttrs.size()) return listAttrs.get(i);
    return "";
  }


  /**
   * Does nothing without an instancer target; all clone edits happen between startChangeRow and
   * stopChangeRow on the virtual tree.
   */
  public void updateChildren(TreeDB db) {
    if (getInstancerMaster(db).getTarget() == null) return;

    TreeInstancer ti = getInstancerMaster(db).getVirtualStorage();
    getInstancerMaster(db).getVirtualTreeDB().startChangeRow();

    int count = getItemsCount(db);
    int ii = 0;
    // Removes leftover clones whose stored __i is at or beyond the new count; clones without __i
    // or with an unparsable value are left alone.
    for (UUID uid : getInstancerMaster(db).getClones(true)) {
      try {
        TreeNode node = getInstancerMaster(db).getVirtualTreeDB().getNode(uid);
        Attribute a = node.getAttribute("__i");
        if (a != null) {
          int i = Integer.parseInt(a.getValue().toString());
          if (i >= count) ti.remove(node.getUUId(), true);
        }
      } catch (Exception e) {
      }
    }

    // cnt holds the current value index for each name and max its range: a list's size, 1 for a
    // scalar, a generator's item count when the value is null, or 0 for an empty name.
    int[] cnt = new int[listAttrs.size()];
    int[] max = new int[listAttrs.size()];
    for (int i = 0; i < max.length; i++) {
      if (!listAttrs.get(i).equals("")) {
        Object rawValue = getMaster(db).getAttributeValue(listAttrs.get(i));
        if (rawValue instanceof List) {
          max[i] = ((List) rawValue).size();

        } else if (rawValue != null) {
          max[i] = 1;
        } else {
          Attribute a = getMaster(db).getAttribute(listAttrs.get(i));
          if (a != null) {
            AttributeGenerator gen = a.getGenerator();
            if (gen != null) max[i] = gen.getItemsCount();
          }
        }
      }
    }

    ignoredIds = new ArrayList<>();
    for (int i = 0; i < count; i++) {
        long os = new Date().getTime();
        // Clone ids follow the index as clone_0, clone_1 and so on; cloneUUID receives the target,
        // the instancer and this id.
        String newId = "clone_" + Integer.toString(i);

        UUID cloneuid = ti.cloneUUID(getInstancerMaster(db).getTarget().getUUId(), getInstancerMaster(db).getUUId(), newId);
        TreeNode node= null;
        try {
          node = getInstancerMaster(db).getVirtualTreeDB().getNode(cloneuid);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // __i is the 0-based and __I the 1-based clone index; the stale-clone pass above reads
        // __i.
        node.putAttribute(new Attribute(getMaster(db).getUUId(), AttributeType.STRING, "__i", Integer.toString(i)));
        node.putAttribute(new Attribute(getMaster(db).getUUId(), AttributeType.STRING, "__I", Integer.toString(i+1)));

        Map<String, Integer> names = new HashMap<>();


        for (int j = 0; j < max.length; j++) {
            if (!listAttrs.get(j).equals("")) {
              String key = listAttrs.get(j);
              List<Object> vals = new ArrayList<Object>();
              // A LIST attribute supplies its element type and values, and a scalar attribute
              // becomes a one-element list of its value.
              Attribute basicList = getMaster(db).getAttribute(key);

              AttributeType valsType = AttributeType.STRING;
              if (basicList != null) {
                if (basicList.getResultType().equals(AttributeType.LIST)) {
                  valsType = basicList.getListType();
                  vals = (List) basicList.getValue();
                } else {
                  valsType = basicList.getResultType();
                  vals.add(basicList.getValue());
                }
              }


              if ((vals != null) && (!vals.isEmpty())) {
                long os3 = new Date().getTime();
                AttributeGenerator ag = null;
                String attrName = key;
                // A name listed more than once gets numbered copies: [a, a] yields attributes a
                // and a_2 on each clone.
                if (!names.containsKey(key)) names.put(key, 0);
                names.put(key, names.get(key) + 1);
                if (names.get(key) > 1) attrName += "_" + names.get(key);

                // Picks the value at this clone's current index for name j.
                Attribute a = new Attribute(node, valsType, attrName, ((ag == null) ? vals.get(cnt[j]) : ag));
                a.setAvailability(Attribute.ParameterAvailability.SUBTREE);
                node.putAttribute(a);
            }
          }
        }

      ti.getDeltaTarget();
      if (!newId.equals(node.getId())) {
        node.setId(newId);
      }
      // advance the per-attribute index counter with carry to the next attribute
      if (cnt.length > 0) cnt[0]++;
      // Odometer carry: with max [2,3] the indexes run [0,0],[1,0],[0,1],[1,1],[0,2],[1,2],
      // covering all six pairs. A slot with max 0 (an empty name) overflows at once and passes the
      // carry on.
      for (int j = 0; j < cnt.length; j++) if (cnt[j] >= max[j]) {
        cnt[j] = 0;
        if (j + 1 < cnt.length) cnt[j + 1]++;
      } else break;

      // Each clone's attributes are saved after all of its values are set.
      node.saveAttributes();
    }
    getInstancerMaster(db).getVirtualTreeDB().stopChangeRow();
  }

  public List<Integer> getIgnored() {
    return ignoredIds;
  }

  /**
   * Returns a message when TreeLogic forbids the new target's type as a child of the instancer's
   * parent, or null when it is allowed.
   */
  protected String checkPossibleTarget(TreeNode newtarget) {
    TreeNode par = getInstancerMaster(newtarget.getTreeDB()).getParent();
    TreeLogic ti = newtarget.getTreeDB().getTreeLogic();
    if (!ti.canBeChildOf(newtarget.getType(), par))
      return "'" + newtarget.getUserFriendlyName() + "' cannot be child of '" + par.getUserFriendlyName()+"'";

    return null;
  }

  @Override
  public void updateDependencies(TreeDB db) {
    TreeNode master = getMaster(db);

    for (String s: listAttrs) {
      Attribute at = master.getAttribute(s);
          if (at != null) {
            TreeNode origin = master.getTreeDB().getNode(at.getOrigin());
            Set<String> deps = dependencies.get(origin);
            if (deps == null)  deps = new HashSet<>();
            dependencies.put(origin, deps);
          }

    }
  }
}
