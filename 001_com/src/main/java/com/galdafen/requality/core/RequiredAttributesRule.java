package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.TypedValue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Attributes that every node of a type must carry: node type -> (attribute key -> definition
 * with the default type and value). New nodes get them on creation, and a removed one falls back
 * to its default.
 */
public class RequiredAttributesRule {
  /**
   * Each rule is kept as one hidden root attribute named by this prefix, the node type, "|" and
   * the attribute key; its type and value are the default.
   */
  private static final String PREFERENCE_REQUIRED = "_com.galdafen.requality.required.";

  /**
   * Inner maps are created on demand by load; getDefinition treats a type with no inner map as
   * having no rules.
   */
  private Map<String, Map<String, AttributeDefinition>> map = new HashMap<>();

  public RequiredAttributesRule() {
  }

  /**
   * The live map, keyed by node type and then attribute key.
   */
  public Map<String, Map<String, AttributeDefinition>> getMap() {
    return map;
  }

  /**
   * Null when the type has no required attribute of that key.
   */
  public AttributeDefinition getDefinition(String type, String key) {
    Map<String, AttributeDefinition> defs = map.get(type);
    if (defs == null)
      return null;
    return defs.get(key);
  }

  public static RequiredAttributesRule load(TreeNode nodeToStore) {
    RequiredAttributesRule rar = new RequiredAttributesRule();
    // The prefix is quoted so its dots match literally instead of as regex wildcards.
    for (Attribute a : nodeToStore.attrs().getAttributesByPattern(Pattern.quote(PREFERENCE_REQUIRED) + ".*")) {
      String name = a.getKey().substring(PREFERENCE_REQUIRED.length());
      // The first "|" splits the name, e.g. "Req|a|b" gives type "Req" and key "a|b"; a name
      // without "|" has no type and is skipped.
      int pos = name.indexOf('|');
      if (pos < 0)
        continue;
      String type = name.substring(0, pos);
      String key = name.substring(pos + 1);
      TypedValue tv = a.getDefinition().getRawValue();
      // The definition's raw value wins; the attribute's own type and value are used only when it
      // has none.
      AttributeType at = tv != null ? tv.getType() : a.getType();
      Object val = tv != null ? tv.getValue() : a.getValue();
      if (!rar.map.containsKey(type))
        rar.map.put(type, new HashMap<String, AttributeDefinition>());
      // Loaded definitions have no origin node (null).
      rar.map.get(type).put(key, new AttributeDefinition(null, key, at, val));
    }
    return rar;
  }

  /**
   * Replaces the stored rules by the given ones; a null rule removes them all. Committed at once.
   */
  public static void save(TreeNode nodeToStore, RequiredAttributesRule rar) {
    // Every stored rule is removed first, so a rule no longer in rar does not survive the save.
    for (Attribute a : nodeToStore.attrs().getAttributesByPattern(Pattern.quote(PREFERENCE_REQUIRED) + ".*"))
      nodeToStore.attrs().removeAttribute(a.getKey());
    if (rar != null) {
      for (Map.Entry<String, Map<String, AttributeDefinition>> en : rar.map.entrySet()) {
        for (Map.Entry<String, AttributeDefinition> def : en.getValue().entrySet()) {
          TypedValue tv = def.getValue().getRawValue();
          // A definition without a raw value is stored with its type and a null value.
          nodeToStore.attrs().setAttribute(new AttributeDefinition(nodeToStore.getUUId(),
              PREFERENCE_REQUIRED + en.getKey() + "|" + def.getKey(), def.getValue().getType(),
              tv != null ? tv.getValue() : null));
        }
      }
    }
    nodeToStore.commitAttributes();
  }
}
