/*
 * Walks depth-first from the given root and records the user-visible name of each node holding a
 * REFERENCE attribute whose link value is null. Names are appended to nullNodes, which is created
 * once in the constructor and never cleared, so results accumulate across runs. The getName method
 * returns null.
 */
package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class NullTreeNodes extends AbstractNodeOperation{
    
    private LinkedList<String> nullNodes = null;
    
    public NullTreeNodes(){
    	super("List elements with null references");
    	nullNodes = new LinkedList<String>();
    }
    
    @Override
    public String getName() {
        
        return null;
    }

    @Override
    public void performAction(TreeNode root) {
        DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(root, true, true, false);
        Iterator<TreeNode> i = dftw.iterator();
        while(i.hasNext()){
            TreeNode tn = i.next();
            for(Attribute attr : tn.attrs()){
                // A node is added once for each such attribute, so one node can appear several
                // times in the list.
                if(attr.getListType()==AttributeType.REFERENCE && 
                   tn.attrs().getLinkAttributeValue(attr.getKey())==null){
                    nullNodes.add(tn.getUserVisibleName(true));
                }
                
            }
        }
        
    }

    /**
     * Returns the live list itself, holding the results of all runs made so far.
     */
    public LinkedList<String> getNullList(){
        return nullNodes;
    }
    
    @Override
    public void applySettings(Map<String, String> args) {

    }

}
