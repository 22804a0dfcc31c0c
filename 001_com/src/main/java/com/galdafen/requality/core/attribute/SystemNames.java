/*
 * Static two-way dictionary between internal attribute names and user-visible names that start
 * with a percent sign, filled once when the class loads.
 */
package com.galdafen.requality.core.attribute;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Здесь мы поддерживаем словарь системных имён, для пользователя идентификаторы имён, они начинаются на процент.
 *
 */
public class SystemNames
{
    private static Map<String, String> smap = new HashMap<String, String>();
    private static Map<String, String> revs = new HashMap<>();
    
    static
    {
        smap.put("_name", "%Name");
        smap.put("_nameorid", "%Name");
        smap.put("_id", "%Id");
        smap.put("_description", "%Description");
        smap.put("ForeignID", "%ForeignID");
        // Builds the reverse map from the forward one. Since "_name" and "_nameorid" both map to
        // "%Name", only one survives as its reverse: whichever HashMap iteration visits last.
        for (Map.Entry<String, String> s : smap.entrySet())
            revs.put(s.getValue(), s.getKey());
    }
    
    public static String getVisSysName(String name)
    {
        return smap.get(name);
    }
    
    /**
     * The returned view includes "%Name" twice.
     */
    public static Collection<String> getVisSysNames()
    {
        return smap.values();
    }

    public static String getSysName(String text)
    {
        return revs.get(text);
    }
}
