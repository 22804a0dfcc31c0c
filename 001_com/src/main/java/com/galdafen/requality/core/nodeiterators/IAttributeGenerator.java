/*
 * Contract for a generator that yields a counted series of attribute values: getItemsCount gives
 * how many there are and getSingleValue builds the value at index i, while settings are read and
 * reloaded as a map of typed values.
 */
package com.galdafen.requality.core.nodeiterators;

import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.TypedValue;

import java.util.Map;
import java.util.Set;

public interface IAttributeGenerator
{

    public Map<String,TypedValue> getSettings();
    
    public Object getSingleValue(AttributeStorage vdb, int i,Set<String> needGenerateNames);
    
    public int getItemsCount();
    
    public String getLabel();
    
    public AttributeType getAttributeType();
    
    public AttributeType getAttributeListType();
    
    public void loadSettings(Map<String,TypedValue> tvlist);

}
