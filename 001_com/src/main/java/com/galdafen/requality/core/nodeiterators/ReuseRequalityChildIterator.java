/*
 * Generates a virtual node's children as clones of its target, one clone for each combination of
 * values taken from a chosen list of the node's list attributes, and keeps that set of clones in
 * step with those attributes. The chosen names are parsed from the iterator's attribute string in
 * the constructor and written back by toAttributeString. updateChildren walks the combinations
 * with an odometer of indices, keeps an existing clone whose _cloneid matches a combination's
 * generated id, clones the target for new combinations and removes clones no combination produced.
 * needUpdate decides when regeneration is due, while the master listener drops clones and stale
 * names when a chosen attribute changes.
 */
package com.galdafen.requality.core.nodeiterators;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.Version;
import com.galdafen.requality.core.attribute.VersionsStorage;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.TemplValueProvider;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.instancer.TreeInstancer;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ReuseRequalityChildIterator extends RequalityChildIterator {
  /**
   * Key on the master under which updateChildren stores the parameter string from
   * toFullAttributeString once generation finishes.
   */
  private static final String ATTR_LAST_GEN_PARAM = "_%lastGenAttr";

  /**
   * UUID -> attr name -> listener.
   */
  protected Map<UUID, Map<String, INodeChangeListener>> idAttributeListeners = new HashMap<>();

  @Override
  public INodeChangeListener getMasterListener(VirtualNode master) {
    if (listener != null) {
      return listener;
    }
    // Created once and cached in the listener field, so later calls return the same instance,
    // still bound to the master passed on the first call.
    listener = new INodeChangeListener() {

      @Override
      public void moved(TreeNode source, TreeNode oldParent, boolean internal) {
        return;
      }

      @Override
      public void deleted(TreeNode source) {

      }

      @Override
      public void attributeChange(TreeNode source, String what, Attribute old) {
        // A single-attribute change is wrapped as a ChangesSet whose only changed key is what,
        // carrying the old and current attribute, so both notifications share the attributesChange
        // path.
        attributesChange(source, new ChangesSet<>(Collections.emptySet(), AttributeStorage.formSet(what),
                Collections.emptySet(), AttributeStorage.formAttributeMap(old),
                AttributeStorage.formAttributeMap(source.attrs().getAttribute(what)),
                AttributeStorage.formList(what)));
      }

      // Scratch set reused between calls and cleared at the start of each attributesChange.
      Set<String> changes = new HashSet<>();

      @Override
      public void attributesChange(TreeNode source, ChangesSet<Attribute> changeSet) {
        changes.clear();
        for (String s : changeSet.getAll()) {
          if (listAttrs.contains(s)) {
            changes.add(s);
          }
        }
        if (!changes.isEmpty()) {
          // The listener is off the master while clones are removed and the node is saved and
          // committed, and is added back only after those steps.
          master.removeChangeListener(listener);
          for (String s : changes) {
            String what = s;
            if (listAttrs.contains(what)) {
              if (source.attrs().getAttribute(what) == null
                      || !source.attrs().getAttribute(what).getTValue().getType().equals(AttributeType.LIST)) {
                // listAttrs may hold the same name more than once, so every occurrence is removed
                // once the attribute is gone or no longer holds a LIST.
                while (listAttrs.contains(what)) {
                  listAttrs.remove(what);
                }
              }
              // A changed list attribute invalidates the generated clones, so they are recreated.
              master.removeClones();
            }
          }

          ((VirtualNode) source).saveChildIterator();
          ((VirtualNode) source).commitAttributes();
          // Reattached after the save and commit, even when only clone removal happened.
          master.addChangeListener(listener);
        }
      }

      @Override
      public void fireNodeResourceChange(TreeNode treeNode, String resName, Moment m, boolean inner) {

      }
    };
    return listener;
  }

  private INodeChangeListener listener = null;

  /**
   * Splits attrRepresentation on '|': index 1 is the name count and names follow from index 2,
   * with surrounding double quotes stripped. For x|2|"a"|b the list becomes a, b; a missing or
   * empty count gives no names, and a missing name is added as an empty string.
   */
  public ReuseRequalityChildIterator(UUID star, UUID mast, String attrRepresentation) {
    super(star, mast, RequalityIteratorType.CHILD, attrRepresentation);
    chitype = RequalityChildIteratorType.REUSE_CARTESIAN;
    String[] del = attrRepresentation.split("\\|");
    int cnt = Integer.parseInt(safeGet(del, 1, "0"));
    for (int i = 0; i < cnt; i++) {
      String var = safeGet(del, i + 2);
      if (var.startsWith("\"")) {
        var = var.substring(1, var.length() - 1);
      }
      listAttrs.add(var);
    }
  }

  private String safeGet(String[] del, int index) {
    return safeGet(del, index, "");
  }

  /**
   * Returns def when index is past the end or the element is empty, so short representations do
   * not throw.
   */
  private String safeGet(String[] del, int index, String def) {
    if (index >= del.length || del[index].equals("")) {
      return def;
    }
    return del[index];
  }

  @Override
  public String toString() {
    return "type: " + type + " target: ";
  }

  @Override
  public boolean equals(Object obj) {
    if (super.equals(obj)) {
      return true;
    }
    if (!(obj instanceof ReuseRequalityChildIterator)) {
      return false;
    }
    return super.equals(obj);
  }

  @Override
  public String toAttributeString() {
    // Names are written quoted after the child iterator type ordinal and the name count.
    String s = super.toAttributeString() + "|" + getChildIteratorType().ordinal() + "|" + listAttrs.size();
    for (int i = 0; i < listAttrs.size(); i++) {
      s += "|\"" + listAttrs.get(i) + "\"";
    }
    return s;
  }

  @Override
  public int getCount(VirtualNode master, TreeDB db) {
    switch (getChildIteratorType()) {
      case REUSE_CARTESIAN: {
        int cnt = 1;
        for (String val : listAttrs) {
          Attribute attr = master.attrs().getAttribute(val);
          if (attr != null && attr.getTValue().getType().equals(AttributeType.LIST)) {
            cnt *= ((ListValue) attr.getTValue().getGValue()).getValues().size();
          }
        }
        return cnt - ignoredIds.size();
      }
      default: {
        return 0;
      }
    }
  }

  public List<String> getAttributeVars() {
    return listAttrs;
  }

  /**
   * Replaces slot num only when the new name differs and the master has an attribute of that name;
   * clones are dropped before the change and the iterator saved after. Out-of-range slots are
   * ignored.
   */
  public void setAttributeVar(VirtualNode master, TreeDB db, int num, String value) {
    if (num < 0 || num >= listAttrs.size()) {
      return;
    }
    if (!listAttrs.get(num).equals(value)) {
      if (master.attrs().getAttribute(value) != null) {
        master.removeClones();
        listAttrs.set(num, value);
        master.saveChildIterator();
      }
    }
  }

  /**
   * Candidates are master attributes of LIST type whose key does not start with '_', in the
   * master's iteration order.
   */
  public List<String> getAttributeNames(VirtualNode master, TreeDB db) {
    List<String> nm = new ArrayList<>();
    for (Attribute attr : master.attrs()) {
      if (attr.getTValue().getType().equals(AttributeType.LIST) && !attr.getKey().startsWith("_")) {
        nm.add(attr.getKey());
      }
    }
    return nm;
  }

  /**
   * Needs at least one candidate; with none, get(0) throws IndexOutOfBoundsException after
   * removeClones has already run.
   */
  public void addAttributeVar(VirtualNode master, TreeDB db) {
    master.removeClones();
    listAttrs.add(getAttributeNames(master, db).get(0));
    master.saveChildIterator();
  }

  /**
   * Out-of-range slots are ignored; unlike setAttributeVar, this also commits the master's
   * attributes after saving.
   */
  public void removeAttributeVar(VirtualNode master, TreeDB db, int num) {
    if (num < 0 || num >= listAttrs.size()) {
      return;
    }
    master.removeClones();
    listAttrs.remove(num);
    master.saveChildIterator();
    master.commitAttributes();
  }

  public String getAttributeVar(int i) {
    if (i < 0 || i >= listAttrs.size()) {
      return "";
    }
    return listAttrs.get(i);
  }

  /**
   * Replaced by a new empty list on each updateChildren and subtracted in getCount; getIgnored
   * returns this list itself.
   */
  private List<Integer> ignoredIds = new ArrayList<>();

  private List<String> listAttrs = new ArrayList<>();
  /**
   * Attribute name to the Attribute object seen at the last updateChildren. needUpdate compares by
   * reference, so a replaced attribute object counts as a change even with an equal value.
   */
  private Map<String, Attribute> lastUpVers = new HashMap<String, Attribute>();

  @Override
  public boolean needUpdate(VirtualNode virtualNode) {
    if (virtualNode.getTarget() == null) {
      return false;
    }

    // A difference between the version recorded under _%vstversion and the target's current STRUCT
    // version forces regeneration.
    if (!virtualNode.getVS().getVersion("_%vstversion")
        .equals(virtualNode.getTarget().getVS().getVersion(VersionsStorage.Type.STRUCT))) {
      return true;
    }
    for (String s : listAttrs) {
      Attribute attr = virtualNode.attrs().getAttribute(s);
      if (attr == null) {
        continue;
      }
      // A name never recorded compares against null, so any present attribute for it also forces
      // an update; absent attributes are skipped.
      if (attr != (lastUpVers.containsKey(s) ? lastUpVers.get(s) : null)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean updateChildren(VirtualNode master, TreeDB db) {
    if (master.getTarget() == null) {
      return false;
    }
    master.attrs().getStringAttributeValue(ATTR_LAST_GEN_PARAM, "");
    // The parameter string is captured before generation and stored under ATTR_LAST_GEN_PARAM at
    // the end.
    String cuset = toFullAttributeString(master, db);
    VirtualNode virtualNode = master;
    // Records the references that needUpdate later compares against.
    for (String s : listAttrs) {
      Attribute attr = virtualNode.attrs().getAttribute(s);
      if (attr == null) {
        lastUpVers.remove(s);
      } else {
        lastUpVers.put(s, attr);
      }
    }

    TreeDB vdb = db;
    if (!db.isVirtual()) {
      // With a non-virtual db, clones are managed through the existing virtual tree DB of the
      // master's virtual root.
      vdb = Instantiator.getExistVirtualTreeDB(db, master.getVRoot());
    }
    TreeInstancer ti = vdb.getVStorage();

    // Paired with stopChangeRow in the finally block, so the change row is closed even if cloning
    // throws.
    vdb.startChangeRow();
    try {
      int count = getItemsCount(master, db);
      // cnt holds the current index into each attribute's values; max holds the value count: list
      // size, 1 for a scalar, 0 for an empty name or null value.
      int[] cnt = new int[listAttrs.size()];
      int[] max = new int[listAttrs.size()];
      for (int i = 0; i < max.length; i++) {
        if (listAttrs.get(i).equals("")) {
          continue;
        }
        Object rawValue = master.attrs().getAttributeValue(listAttrs.get(i));
        if (rawValue instanceof ListValue) {
          max[i] = ((ListValue) rawValue).getValues().size();
        } else if (rawValue != null) {
          max[i] = 1;
        }
      }
      ignoredIds = new ArrayList<>();
      TreeNode targ = master.getTarget();
      if (targ != null) {
        // Stores the target's current STRUCT version as a STRING constant under _%vstversion.
        virtualNode.attrs()
                .setAttribute(new AttributeDefinition(virtualNode.getUUId(), "_%vstversion",
                        new ConstValueProvider(AttributeType.STRING,
                                new Version(targ.getVS().getVersion(VersionsStorage.Type.STRUCT).getInt()).toString())));
      }
      List<UUID> curChilds = new ArrayList<UUID>(ti.getChildren(master.getUUId()));
      // Only children that have a clone parent are considered; other children are left untouched.
      for (Iterator<UUID> chii = curChilds.iterator(); chii.hasNext(); ) {
        if (ti.getCloneParent(chii.next()) == null) {
          chii.remove();
        }
      }

      // Existing clones of this target keyed by _cloneid, read from the cached node or, when not
      // cached, from storage. Entries still left after the loop belong to no current combination.
      Map<String, UUID> idToUID = new HashMap<String, UUID>();
      for (UUID uid : curChilds) {
        UUID cp = ti.getCloneParent(uid);
        if (cp != null && cp.equals(master.getTarget().getUUId())) {
          TreeNode node = db.getCachedNode(uid);
          String val = null;
          if (node != null) {
            Attribute attr = node.attrs().getAttribute("_cloneid");
            if (attr != null) {
              val = attr.getValue().toString();
            }
          } else {
            Map<String, AttributeDefinition> atrs = db.getStorage().getAttributes(uid);
            if (atrs != null && atrs.get("_cloneid") != null) {
              val = atrs.get("_cloneid").getRawValue().getValue().toString();
            }
          }
          if (val != null) {
            idToUID.put(val, uid);
          }
        }
      }
      boolean ret = false;
      for (int i = 0; i < count; i++) {
        StringBuffer newId = new StringBuffer();
        newId.append(master.getTarget().getId());
        UUID uid = UUID.randomUUID();
        Map<String, AttributeDefinition> attrs = new HashMap<String, AttributeDefinition>();
        Map<String, Integer> names = new HashMap<String, Integer>();
        // Builds the clone's attributes and id from the current index of each non-empty name;
        // names with no values are skipped.
        for (int j = 0; j < max.length; j++) {
          if (listAttrs.get(j).equals("")) {
            continue;
          }
          String key = listAttrs.get(j);
          List<Object> vals = new ArrayList<Object>();
          Attribute basicList = master.attrs().getAttribute(key);
          AttributeType valsType = AttributeType.STRING;
          if (basicList != null) {
            if (basicList.getType().equals(AttributeType.LIST)) {
              valsType = basicList.getListType();
              vals = ((ListValue) basicList.getValue()).getValues();
            } else {
              valsType = basicList.getType();
              vals.add(basicList.getValue());
            }
          }
          if (vals == null || vals.isEmpty()) {
            continue;
          }
          String attrName = key;
          if (!names.containsKey(key)) {
            names.put(key, 0);
          }
          // Repeated names get a suffix: the second occurrence of color becomes color_2, the third
          // color_3.
          names.put(key, names.get(key) + 1);
          if (names.get(key) > 1) {
            attrName += "_" + (names.get(key));
          }

          // Each generated attribute is visible to the clone's subtree and holds the combination's
          // current element.
          AttributeDefinition ad = new AttributeDefinition(uid, attrName, AttributeAvailability.SUBTREE,
                  new TemplValueProvider(valsType, vals.get(cnt[j])), 0);
          attrs.put(attrName, ad);
          newId.append(attrName);
          newId.append("-");
          // Entries are appended without separator: target id T with color=red and size=S gives
          // Tcolor-redsize-S, if those values render as red and S.
          newId.append(Attribute.valueToString(null, valsType, vals.get(cnt[j])));
        }
        String resID = newId.toString();
        // A matching clone is taken out of the map and kept; otherwise the target is cloned with
        // resID as its id and the result becomes true.
        UUID exId = idToUID.remove(resID);
        if (exId == null) {
          ret = true;
          uid = ti.cloneUUID(db, uid, master.getTarget(), master.getUUId(), resID, null, attrs);
        }
        // advance the per-attribute index counters like an odometer
        if (cnt.length > 0) {
          // Odometer step: index 0 moves fastest and a slot reaching its max resets and carries.
          // With max {2,3} the order is (0,0),(1,0),(0,1),(1,1),(0,2),(1,2).
          cnt[0]++;
        }
        for (int j = 0; j < cnt.length; j++) {
          if (cnt[j] >= max[j]) {
            cnt[j] = 0;
            if (j + 1 < cnt.length) {
              cnt[j + 1]++;
            }
          } else {
            break;
          }
        }
      }

      // Clones left in the map match no combination, so they are removed and the change is
      // reported.
      if (idToUID.size() > 0) {
        ret = true;
      }
      for (UUID remvd : idToUID.values()) {
        ti.remove(remvd);
      }
      master.attrs().setAttribute(new AttributeDefinition(master.getUUId(), ATTR_LAST_GEN_PARAM,
              new ConstValueProvider(AttributeType.STRING, cuset)));
      return ret;
    } finally {
      vdb.stopChangeRow();
    }
  }

  /**
   * Concatenates the master, the name count, then each name with its value count: master M with
   * colors holding 3 values and scalar size gives M|2|colors|3|size|1|.
   */
  private String toFullAttributeString(VirtualNode master, TreeDB db) {
    StringBuffer sb = new StringBuffer();

    sb.append(master);
    sb.append("|");
    sb.append(listAttrs.size());
    sb.append("|");
    for (int i = 0; i < listAttrs.size(); i++) {
      sb.append(listAttrs.get(i));
      sb.append("|");
      if (!listAttrs.get(i).equals("")) {
        Object rawValue = master.attrs().getAttributeValue(listAttrs.get(i));
        if (rawValue == null) {
          Attribute attr = master.attrs().getAttribute(listAttrs.get(i));
          if (attr != null) {
            AttributeGenerator gen = attr.getDefinition().getGenerator();
            // When no value is available, the attribute's generator item count stands in for the
            // size.
            if (gen != null) {
              sb.append(gen.getItemsCount());
            }
          }
        } else if (rawValue instanceof List) {
          sb.append(((List<?>) rawValue).size());
        } else if (rawValue != null) {
          sb.append(1);
        }
      }
      sb.append("|");
    }
    return sb.toString();
  }

  public List<Integer> getIgnored() {
    return ignoredIds;
  }

  @Override
  protected String checkPossibleTarget(VirtualNode master, TreeNode newtarget) {
    TreeNode par = master.getShownParent();
    TreeLogic ti = newtarget.getTreeDB().getTreeLogic();
    if (!ti.canBeChildOf(newtarget.getType(), par)) {
      return "'" + newtarget.getUserVisibleName(true) + "' cannot be child of '"
              + par.getUserVisibleName(true) + "'";
    }
    return null;
  }

  @Override
  public void updateDependencies(VirtualNode master, TreeDB db) {
    for (String s : listAttrs) {
      Attribute at = master.attrs().getAttribute(s);
      if (at != null) {
        TreeNode origin = master.getTreeDB().getNode(at.getOrigin());
        Set<String> deps = dependencies.get(origin);
        if (deps == null) {
          deps = new HashSet<String>();
        }
        dependencies.put(origin, deps);
      }
    }
  }
}
