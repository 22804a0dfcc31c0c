/*
 * Decides whether a set of attribute changes on a node of a given type counts as versioned, and
 * stores that policy as hidden attributes on a node. In "all" mode any change to a non-virtual
 * attribute other than "_nodeversion" matches, but only for the node types in legaltypes;
 * otherwise a per-type set of attribute names decides. load and save are inverses over three
 * hidden attributes: an enabled flag, an all flag and a list-valued policy. save commits the
 * node's attributes at the end.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.ListValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttributesVersioningRule implements IVersioningRule<Attribute> {
  private boolean all=false;
  private Map<String,Set<String>> names=null;
  public static String ATTR_NODE_VERSION = "_nodeversion";
  private static final String PREFERENCE_ATTR_POLICY="_com.galdafen.requality.ver.policy";
  private static final String PREFERENCE_EN_ALL="_com.galdafen.requality.ver.enall";
  private static final String PREFERENCE_IS_ENABLED="_com.galdafen.requality.ver.isen";
  public static final String VALUE_ILLEGAL = "NONE";
  
  /**
   * Node types eligible in all mode; match ignores every other type there, and isLegal reports
   * membership.
   */
  private static Set<String> legaltypes = new HashSet<>();
  
  static {
    legaltypes.add("Comment");
    legaltypes.add("Requirement");
    legaltypes.add("TextNode");
    legaltypes.add("TestPurpose");
  }

  public AttributesVersioningRule(Map<String,Set<String>> nname, boolean all) {
    this.all=all;
    this.names=nname;
  }
  
  public boolean isEnAll() {
    return all;
  }
  
  public Set<String> getNames(String type) {
    Set<String> ret=names.get(type);
    if (ret!=null) return ret;
    return Collections.emptySet();
  }
  
  @Override
  public boolean match(String type, ChangesSet<Attribute> cs) {
    if (this.all) {
      if (legaltypes.contains(type)){
        for (String as:cs.getAll()) {
          // Changes to the node version attribute are never counted.
          if (as.equals(ATTR_NODE_VERSION)) continue;
          //Do not track changes in virtual attributes
          Attribute n = cs.getNew(as);
          Attribute o = cs.getOld(as);
          if ((n!=null && !n.isVirtual()) || (o!=null && !o.isVirtual()))
            return true;
        }
      }
    }
    else{
      //matches if any of the changed attributes is tracked for this type
      Set<String> typed=names.get(type); // specified attributes for specified type
      Set<String> al=cs.getAll();
      Set<String> mrg=new HashSet<>(al);
      if (typed != null) {
        mrg.addAll(typed);
        // The union is smaller than the two sizes added together only when the sets share a name,
        // e.g. tracked {a, b} and changed {b, c} give a union of 3 against 4, so it matches; a
        // type with no entry never matches.
        if (mrg.size()<typed.size()+al.size()) return true;
      }
    }
    return false;
  }
  
  public Map<String,Set<String>> getTypedNames() {
    return names;
  }
  
  public static AttributesVersioningRule load(TreeNode nodeToStore) {
    boolean enabled=nodeToStore.attrs().getBooleanAttributeValue(PREFERENCE_IS_ENABLED, false);
    AttributesVersioningRule avr=null;
    if (enabled) {
      // A missing all flag reads as true, which is why save stores only the enabled flag for an
      // all-mode rule.
      boolean ena=nodeToStore.attrs().getBooleanAttributeValue(PREFERENCE_EN_ALL, true);
      if (ena) {
        // In all mode the names map stays null.
        avr=new AttributesVersioningRule(null,ena);
      } else {
        Map<String,Set<String>> names=new HashMap<>();
        try {
          // A malformed policy is logged and leaves names empty instead of failing the load.
          names=loadMap(nodeToStore.attrs().getListAttributeValue(PREFERENCE_ATTR_POLICY));
        } catch (Exception e) {
          RLogger.logError(e.getMessage()+":"+CoreUtils.getTrace(e));
        }
        avr=new AttributesVersioningRule(names,false);
      }
    } 
    return avr;
  }
  
  /**
   * Each element must be a ListValue whose first value is the type name and whose remaining values
   * are the tracked attribute names, e.g. [Requirement, text, priority]; a repeated type replaces
   * the earlier entry.
   */
  private static Map<String,Set<String>> loadMap(List<Object> listAttributeValue) {
    Map<String,Set<String>> amap=new HashMap<>();
    for (Object o:listAttributeValue) {
      if (!(o instanceof ListValue))
        throw new RuntimeException("cannot load attribute versioning settings - incorrect value");
      ListValue lv=(ListValue)o;
      List<Object> lvo=lv.getValues();
      Object fv=lvo.get(0);
      if (fv==null) throw new RuntimeException("incorrect value in stored settings");
      String tp=fv.toString();
      amap.put(tp,new HashSet<>());
      for (int i=1;i<lvo.size();i++)
        amap.get(tp).add(lvo.get(i).toString());
    }
    return amap;
  }
  
  private static ListValue saveMap(Map<String,Set<String>> mp) {
    List<Object> lvl1=new LinkedList<Object>();
    for (Map.Entry<String, Set<String>> en:mp.entrySet()) {
      List<Object> lvl2=new ArrayList<>();
      lvl2.add(en.getKey());
      for (String s:en.getValue())
        lvl2.add(s);
      // One inner string list per type, with the key first, which is the layout loadMap reads
      // back.
      lvl1.add(new ListValue(AttributeType.STRING,lvl2));
    }
    return new ListValue(AttributeType.LIST,lvl1);
  }

  public static void save(TreeNode nodeToStore, AttributesVersioningRule avr) {
    // A null rule removes all three settings, so a later load returns null and versioning is off.
    if (avr==null) {
      nodeToStore.attrs().removeAttribute(PREFERENCE_IS_ENABLED);
      nodeToStore.attrs().removeAttribute(PREFERENCE_EN_ALL);
      nodeToStore.attrs().removeAttribute(PREFERENCE_ATTR_POLICY);
    } else {
      if (avr.isEnAll()) {
        nodeToStore.attrs().setConstAttribute(PREFERENCE_IS_ENABLED, Boolean.valueOf(true), Flag.HIDDEN);
        nodeToStore.attrs().removeAttribute(PREFERENCE_EN_ALL);
        nodeToStore.attrs().removeAttribute(PREFERENCE_ATTR_POLICY);
      } else {
        nodeToStore.attrs().setConstAttribute(PREFERENCE_IS_ENABLED, Boolean.valueOf(true), Flag.HIDDEN);
        nodeToStore.attrs().setConstAttribute(PREFERENCE_EN_ALL, Boolean.valueOf(false), Flag.HIDDEN);
        nodeToStore.attrs().setConstAttribute(PREFERENCE_ATTR_POLICY,saveMap(avr.getTypedNames()),Flag.HIDDEN);
      }
    }
    // Runs on every path, including removal.
    nodeToStore.commitAttributes();
  }
  public static boolean isLegal(String type) {
    return legaltypes.contains(type);
  }
}
