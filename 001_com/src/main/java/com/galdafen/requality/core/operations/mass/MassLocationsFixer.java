/*
 * Checks the location UUIDs listed by each Document node and repairs what it can. A UUID whose
 * Location cannot be resolved gets a checker problem attached to the document, and the document is
 * queued in tosave. A resolved Location whose UUID string differs from its raw id gets its
 * requirement references rewritten to the UUID and its id reset to the UUID. The execute method
 * clears tosave, runs the inherited traversal, and then saves the queued documents.
 */
package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.checkers.CheckerProblem;
import com.galdafen.requality.core.checkers.IMark;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MassLocationsFixer extends AbstractMassOperation{

    public MassLocationsFixer(){
	super("MassLocationsFixer");
	
    }
    @Override
    public String getName() {
	return "Remove empty locations";
    }

    @Override
    public void performSingleAction(TreeNode node) {
 	if("Document".equals(node.getType())){
	    try{
		Document doc = (Document)node;
		List<UUID> uids = doc.getLocations();
		// Iterates over a set copy of the list, so a UUID listed twice is handled only once.
		for(UUID uid : new HashSet<UUID>(uids)){
		Location loc = null;
		try{
		    // The location is looked up by the document's qualified id plus the UUID; any lookup
		    // exception leaves loc null and counts as a missing location.
		    loc = (Location)node.getTreeDB().
			getNode(doc.getQualifiedId()+ "/" + uid.toString(), Path.QID | Path.UV);
		}catch(Exception e){
		}
		if(loc==null){
		    Requirement[] reqs = null;
		    tosave.add(doc);
		    // Appends one mark to the document's existing marks. For example, two existing marks
		    // give a new array of three, with the problem at index 2; no existing marks give an
		    // array of one.
		    IMark[] old = doc.getTreeDB().getChprob().get(doc.getUUId());
		    IMark[] toa = null;
		    if(old!=null && old.length > 0){
			toa = new IMark[old.length + 1];
			System.arraycopy(old, 0, toa, 0, old.length);
		    }else{
			toa = new IMark[1];
		    }
		    toa[toa.length - 1] = new CheckerProblem(doc, "Location is missing! " + uid.toString());
		    doc.getTreeDB().getChprob().put(doc.getUUId(), toa);	    
		    RLogger.logInfo("removed from doc " + uid.toString() + " " + doc.getQualifiedId());
		}
		if(loc != null){
		    boolean changed = false;
		    UUID newid = loc.getUUId();
		    // Only locations whose UUID string differs from their raw id are rewritten; the others
		    // are left as they are.
		    if(!loc.getUUId().toString().equals(loc.getRawId())){
			//iterate reqs and change old uid
			for(Requirement r : loc.getRequirements()){
			    List<ReferenceValue> locs = r.getLocationQIds();
			    if(locs!=null){
				Iterator<ReferenceValue> it = locs.iterator();
				while(it.hasNext()){
				    ReferenceValue path  = it.next();
				    if(path.hasErrorsOnResolve(r.attrs())){
					continue;
				    }
				    
				    // Only the first node the reference resolves to is compared with the location.
				    TreeNode node2 = path.getNodes(r.attrs())[0];
				    if(node2!=null && 
					    node2.getUUId().equals(loc.getUUId()) && 
					    !newid.toString().equals(path.getRaw().toString())){//remove
					it.remove();
					changed =true;
					r.removeLocationByPath(path.getRaw().toString());
				    }
				    
				}
			    }
			    // A requirement that had a reference removed gets the location back under its
			    // UUID, and is then committed.
			    if(changed){
				r.addLocation(newid);
				r.commitAttributes();
			    }
			}// for -- reqs
			if(!loc.getId().equals(loc.getUUId().toString())){
			    loc.setId(loc.getUUId().toString());
			}
			loc.commitAttributes();
		    }
		}// if loc !=null
		}// end loop all uid's of doc
	    }catch(Exception e){
		e.printStackTrace();
		
	    }
	}
	
    }

    /**
     * Documents that had a missing location during the current traversal; execute clears the set
     * at the start of each run.
     */
    Set<Document> tosave = new HashSet<Document>();
    @Override
    public boolean execute(TreeNode root) {
	tosave.clear();
	boolean b =  super.execute(root);
	// Documents are saved only when the inherited traversal reports success.
	if(b){
	    for(Document d : tosave){
		d.saveDOMFromXMLCache();
	    }
	}
	return b;
    }

    @Override
    public void applySettings(Map<String, String> args) {

    }

}
