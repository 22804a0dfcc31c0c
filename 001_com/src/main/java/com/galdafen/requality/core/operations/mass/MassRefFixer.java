/*
 * Rewrites each requirement node's relation attributes so that they hold target UUIDs. For each
 * node, relations are grouped by attribute name. Each attribute that originates at the node itself
 * is replaced by one reference, or by a list of references when there are several targets. The
 * execute method traverses from the Requirement type root, then calls getRevertLinks on every
 * collected relation target and commits it.
 */
package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.Pair;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MassRefFixer extends AbstractMassOperation{

    public MassRefFixer(){
	super("MassKindFixer");
    }
    
    @Override
    public String getName() {
	return "Fix References attributes";
    }


    @Override
    public boolean execute(TreeNode root){
	toup.clear();
	// The given root is used only to reach the tree database; the traversal always starts at the
	// Requirement type root.
	boolean b = super.execute(root.getTreeDB().getNode(Requirement.getTypeRootQId()));
	for(TreeNode node : toup){
	    node.getTreeDB().getLinkResolver().getRevertLinks(node);
	    node.commitAttributes();
	}
	return b;
    }
    
    /**
     * Relation targets gathered across the whole traversal; the set makes each target processed
     * once in execute.
     */
    Set<TreeNode> toup = new HashSet<TreeNode>();
    @Override
    public void performSingleAction(TreeNode node) {
	TreeNode rt = node;
	List<Pair<String,TreeNode>> refs = rt.getRelations(null);
	if(refs != null){
	    // Maps each attribute name to its target UUID strings, in the order the relations are
	    // listed.
	    Map<String, List<Object>> ref = new HashMap<String, List<Object>>();
	    for(Pair<String,TreeNode> link : refs){
		if(!ref.containsKey(link.getFirst()))
		    ref.put(link.getFirst(), new LinkedList<Object>());
		toup.add(link.getSecond());
		ref.get(link.getFirst()).add(link.getSecond().getUUId().toString());
	    }
	    
	    for(String s : ref.keySet()){
		Attribute a = node.attrs().getAttribute(s);
		// Attributes inherited from another origin are left unchanged.
		if(a!=null && a.getOrigin().equals(node.getUUId())){
		    // One target gives a single REFERENCE value; two or more give a LIST of REFERENCE. For
		    // example, targets A and B under the same key become the list [A, B].
		    if(ref.get(s).size() == 1)
			node.attrs().setAttribute(new AttributeDefinition(
			    a.getOrigin(), 
			    a.getKey(), 
			    a.getAvailability(), 
			    new ReferenceValueProvider(AttributeType.REFERENCE,
				ref.get(s).iterator().next().toString()), 
				a.getDefinition().getFlags()
			));
		    else	
			node.attrs().setAttribute(new AttributeDefinition(
			    a.getOrigin(),
			    a.getKey(), 
			    a.getAvailability(), 
			    new ReferenceValueProvider(AttributeType.LIST, new ListValue(
				AttributeType.REFERENCE,
				ref.get(s))), 
				a.getDefinition().getFlags()
			));
		}
	    }
	    rt.commitAttributes();
	    for(Pair<String,TreeNode> link : refs){
		toup.add(link.getSecond());
	    }
	}
    }

    @Override
    public void applySettings(Map<String, String> args) {

    }

}
