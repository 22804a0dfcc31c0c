/*
 * Walks depth first from the root and collects the distinct keys of every visited node's
 * attributes that the filter accepts.
 */
package com.galdafen.requality.core.attribute;

import com.galdafen.requality.core.IAttributeFilter;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.HashSet;
import java.util.Set;

public class GetterAttributeNames
{
    public static Set<String> getFromRoot(TreeNode root,IAttributeFilter filter)
    {
        // A HashSet, so a key found on many nodes appears once and no order is kept.
        Set<String> names = new HashSet<String>();
        
        DeepFirstTreeWalker walker = new DeepFirstTreeWalker(root, true, true, false);
        
        for (TreeNode node : walker)
        {
            for (Attribute a : node.attrs())
            {
                if (filter.filter(a))
                    names.add(a.getKey());
            }
        }
        return names;
    }  
}
