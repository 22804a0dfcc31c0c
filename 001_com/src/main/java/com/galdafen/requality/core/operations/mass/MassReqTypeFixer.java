/*
 * Turns each TextNode that has at least one Requirement child into a Requirement. The same change
 * is applied to its ancestors up to the first node already of type Requirement. Each converted
 * node gets "Тип объекта" set from its "Вид" attribute, or from a default string, and is
 * committed.
 */
package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.TreeNode;

import java.util.Map;

public class MassReqTypeFixer extends AbstractMassOperation{

    public MassReqTypeFixer(){
	super("MassReqTypeFixer");
    }
    
    @Override
    public String getName() {
	return "Fix textnodes with req children";
    }

    @Override
    public void performSingleAction(TreeNode node) {
	if("TextNode".equals(node.getType())){
	    try{
		TreeNode doc = node;
		boolean change = false;
		for(TreeNode chi : doc.getWorkChildren()){
		    if(chi.getType().equals("Requirement"))
			change = true;
		}
		if(change){
		    // The loop climbs through work parents and stops at the first node whose type is
		    // already Requirement.
		    while(!doc.getType().equals("Requirement")){
			doc.setType("Requirement");
			// Default value for nodes that have no "Вид" attribute.
			String vid = "Примечание";
			if(doc.attrs().containsKey("Вид"))
			    vid = doc.attrs().getAttributeValue("Вид").toString();
			
			doc.attrs().setConstAttribute("Тип объекта", vid, 0);
			doc.commitAttributes();
			doc = doc.getWorkParent();
		    }
		    
		}
	    }catch(Exception e)
	    {
		e.printStackTrace();
		
	    }
	}
    }

    @Override
    public void applySettings(Map<String, String> args) {

    }

}
