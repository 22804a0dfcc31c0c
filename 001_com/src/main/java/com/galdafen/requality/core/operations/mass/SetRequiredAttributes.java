/*
 * Adds required attributes that a node lacks, using the required-attribute rule from the tree
 * database. The execute method loads that rule before delegating to the inherited execute, so
 * performAction depends on being reached through execute. Each node in a depth-first walk is
 * matched to the rule's attribute map for its type. Each missing key is created with the node's
 * UUID as origin and a value built from the rule's type and raw value.
 */
package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.RequiredAttributesRule;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.Iterator;
import java.util.Map;

public class SetRequiredAttributes extends AbstractNodeOperation{

    private RequiredAttributesRule rule;
    
    public SetRequiredAttributes(){
	super("Set values of required attributes");
    }

    @Override
    public String getName() {
	return "Required attributes setter";
    }
    
    @Override
    public boolean execute(TreeNode root){
	// The rule is reloaded on every run, so changes to the database's rules apply to the next
	// execution.
	this.rule = root.getTreeDB().getAttributeRules().getRequiredAttrRule();
	return super.execute(root);
    }
    
    @Override
    public void performAction(TreeNode root) {
	DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(root, true, true, false);
	Iterator<TreeNode> i = dftw.iterator();

	while (i.hasNext()) {
	    TreeNode tn = i.next();
	    Map<String, AttributeDefinition> map = 
		    rule.getMap().get(tn.getType());
	    boolean changed = false;
	    // Node types that have no entry in the rule are skipped.
	    if (map != null) {
	        for (java.util.Map.Entry<String, AttributeDefinition> en : map
	            .entrySet()) {
	            Attribute old = tn.attrs().getAttribute(en.getKey());
	            AttributeDefinition ad = en.getValue();
	            
	            // Attributes that already exist keep their current values, even when they differ
	            // from the rule's value.
	            if (old == null) {
	                changed = true;
	
	                tn.attrs().setAttribute(new AttributeDefinition(tn.getUUId(), en.getKey(), AttributeDefinition.detectValueProvider(en.getKey(), ad.getType(), ad.getRawValue().getValue())));
	            }
	        }
	    }
	    // Only nodes that received at least one attribute are committed, and each is committed
	    // once however many attributes were added.
	    if (changed){
	        tn.commitAttributes();
	    }
	}
	
    }

    @Override
    public void applySettings(final Map<String, String> args) {

    }

}
