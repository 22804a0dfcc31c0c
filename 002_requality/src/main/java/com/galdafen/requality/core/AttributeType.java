/*
 * Lists the attribute value types, converts text into INT, FLOAT or BOOL values, exposes the
 * subset shown to users, and gives each type a default value.
 */
package com.galdafen.requality.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Allows to specify attribute type.
 *
 */
public enum AttributeType { INT, FLOAT, BOOL, STRING, LIST, RESOURCE,REFERENCE, GENERATED;

    /**
     * Converts string to this type value
     */
    public Object fromString(String text) {
        if(this == INT)     return Integer.valueOf(text);
        if(this == FLOAT)   return Float.valueOf(text);
        if(this == BOOL)    return Boolean.valueOf(text);
        return text;
    }

    private static AttributeType[] visvalues ;

    static {
        // The array holds every constant except two, which matches the two types the loop skips,
        // so every slot gets filled.
        visvalues=new AttributeType[values().length-2];
        int i=0;
        for(AttributeType type:values()) {
           if(type!=RESOURCE && type!=GENERATED) visvalues[i++]=type;
        }
    }

    public static AttributeType[] visibleValues() {
        return visvalues;
    }

    /**
     * Scalar defaults are returned as strings. LIST yields an {STRING, empty list} pair, GENERATED
     * yields a fresh generator with empty settings, and RESOURCE or null yield null.
     */
    public static Object getDefaultValue(AttributeType attributeType) {
        if(attributeType == INT) return "0";
        if(attributeType == FLOAT) return "0.0";
        if(attributeType == BOOL) return "false";
        if(attributeType == STRING) return "";
        if(attributeType == REFERENCE) return ".";
        if(attributeType == LIST) return new Object[]{STRING,new ArrayList()};
        if(attributeType == GENERATED) return new AttributeGenerator(null,UUID.randomUUID(),new HashMap());
        return null;
    }
}
