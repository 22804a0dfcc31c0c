/*
 * Lifts the children of each TextNode up into the TextNode's parent. The children keep their order
 * and are placed one after another following the TextNode. Each moved child gets a fresh id that
 * does not clash with its new siblings. The TextNode is then deleted if its description is blank.
 */
package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.TextNode;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MassTNHeaderExplode extends AbstractMassOperation{

    public MassTNHeaderExplode(){
	super("Remove excess tn headers");
    }
    
    @Override
    public String getName() {
	return "HEADer explode";
    }


    @Override
    public void performSingleAction(TreeNode root) {
	if(root.getType().equals("TextNode")){
	    TextNode tn = (TextNode)root;
	    TreeNode[] childs = tn.getWorkChildren();
	    String ds = tn.getDescription();
	    boolean delroot = false;
	    // A description that is null or only whitespace marks the TextNode for deletion after its
	    // children are moved; otherwise the TextNode stays, now without children.
	    if(ds == null || ds.trim().isEmpty()){
		delroot = true;
	    }
	    
	    TreeNode tnpar = tn.getWorkParent();
	    TreeNode next = tn;
	    // Collects the ids of the parent's children and of the children being moved, so that
	    // getNextId can avoid them.
	    Set<String> ids = new HashSet<String>();
	    for(TreeNode nd : tnpar.getWorkChildren())
		ids.add(nd.getId());
	    for(TreeNode node : childs)
		ids.add(node.getId());
	    for(TreeNode node : childs)
	    {
		// Each child gets an index next to the previously placed node, and its new id is added to
		// the set so the next child cannot reuse it.
		node.setIndex(Index.getNextIndex(null, tnpar, next));
		node.setId(RequalityCLI.getNextId(ids));
		node.commitAttributes();
		ids.add(node.getId());
		node.setParent(tnpar);
		next = node;
	    }
	    if(delroot)
		tn.delete();
	}
    }
    @Override
    public void applySettings(final Map<String, String> args) {

    }

}
