/*
 * Checks that every location QId listed by a requirement resolves, through the requirement's tree
 * database, to a node whose type is "Location". Nodes that are not requirements yield an empty
 * array.
 */
package com.galdafen.requality.core.checkers;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.ArrayList;
import java.util.List;

public class LocationRefsChecker implements IChecker {

	public LocationRefsChecker(){
		
	}
	@Override
	public CheckerProblem[] check(TreeNode node) {
		ArrayList<CheckerProblem> result = new ArrayList<CheckerProblem>();

		if (!(node instanceof Requirement))
			return result.toArray(new CheckerProblem[]{});
		Requirement req = (Requirement) node;

		List<String> locQIds = req.getLocationQIds();
		
		for(String qid : locQIds){
			TreeNode location = req.getTreeDB().getNode(qid);
			if(location == null){
				result.add(new CheckerProblem(req,"Location with QId: " + qid + " not found"));
				// A missing node gets one problem and skips the type check, which would otherwise
				// call getType on null.
				continue;
			}
			if(!location.getType().equals("Location"))
				result.add(new CheckerProblem(req,"Location with QId: " + qid + " has wrong type " + location.getType()));
		}

		return result.toArray(new CheckerProblem[]{});
	}

}
