/*
 * Collects the nodes that match a SearchRequest into the matches set. A BY_PATH request is
 * resolved once through the link resolver. Any other method runs the inherited traversal, which
 * tests each node in performSingleAction. The applySettings method can replace the request from a
 * map, and execute clears matches at the start of each run.
 */
package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.NodeNotFoundException;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.search.SearchMethod;
import com.galdafen.requality.core.search.SearchRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NodeSearch extends AbstractMassOperation{

    private SearchRequest sr;
    public NodeSearch(){
	this(null);
    }
    public NodeSearch(final SearchRequest sr){
	super("SearchNode");
	this.sr = sr;
	
    }
    
    @Override
    public String getName() {
	return "Search Node";
    }

    @Override
    public boolean execute(TreeNode root) {
	matches.clear();
	// With no request set, execute returns false and matches stays empty.
	if(sr == null)
	    return false;
	if(sr.getMethod() == SearchMethod.BY_PATH){
	    List<TreeNode> nds = Collections.emptyList();
	    try{
	    nds = root.getTreeDB().getLinkResolver().resolvePath(
		    root, 
		    null, 
		    root.getTreeDB(), 
		    sr.get("path"), 
		    Path.QID | Path.UUID | Path.UV | Path.XPATH);
	    }catch(NodeNotFoundException e){
		
	    }
	    
	    matches.addAll(nds);
	    return true;
	}
	return super.execute(root);
    }
    
    /**
     * Filled during execute; getMatches returns this same set rather than a copy.
     */
    Set<TreeNode> matches = new HashSet<TreeNode>();
    @Override
    public void performSingleAction(TreeNode node) {
	if(sr.test(node))
	    matches.add(node);
	
    }

    @Override
    public void applySettings(final Map<String, String> args) {
	SearchRequest sr = SearchRequest.restore(args);
	// If the request cannot be restored from the map, the previous request is kept.
	if(sr!=null)
	    this.sr = sr;
    }
    public Collection<? extends TreeNode> getMatches() {
	return matches;
    }

}
