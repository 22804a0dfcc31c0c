/*
 * Holds the attribute versioning rule and the required-attributes rule for a tree database,
 * loading both from its root node when built and writing both back through saveRules. Versioning
 * counts as enabled exactly when a versioning rule is present, and with no rule matchAChanges
 * answers false.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;

/** 
 * used to store rules
 */
public class AttributesRulesHolder {
  private TreeNode nodeToStore=null;
  private AttributesVersioningRule avr;
  private RequiredAttributesRule rar;
  
  public AttributesRulesHolder(TreeDB treeDB) {
    nodeToStore=treeDB.getRootNode();
    this.loadRules();
  }
  
  public AttributesVersioningRule getARule() {
    return avr;
  }

  public void setARule(AttributesVersioningRule r) {
    avr=r;
  }
  
  public void saveRules() {
    if (nodeToStore!=null) {
      AttributesVersioningRule.save(nodeToStore, avr);
      RequiredAttributesRule.save(nodeToStore, rar);
    }
  }
  
  public void loadRules() {
    if (nodeToStore!=null) {
      avr=AttributesVersioningRule.load(nodeToStore);
      rar=RequiredAttributesRule.load(nodeToStore);
    }
  }
  
  public boolean matchAChanges(String type, ChangesSet<Attribute> cs) {
    if (avr==null) return false;
    return avr.match(type, cs);
  }
  
  public boolean isVersioningEnabled() {
    return avr!=null;
  }

  public RequiredAttributesRule getRequiredAttrRule() {
    // Created on first request, so callers never receive null here.
    if (rar==null) rar=new RequiredAttributesRule();
    return rar;
  }
  
  public void setRequiredAttrRule(RequiredAttributesRule r) {
    rar=r;
  }
}
