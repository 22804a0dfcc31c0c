/*
 * Checks a node's attributes one at a time. It reports any attribute that is null, has a null
 * value, or whose text does not fit its declared result type.
 */
package com.galdafen.requality.core.checkers;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NodeAttribChecker implements IChecker {

	public NodeAttribChecker() {
		
	}
	public CheckerProblem[] check(TreeNode node) {
		ArrayList<CheckerProblem> result = new ArrayList<CheckerProblem>();
		// The keys are copied into a set so that the loop does not iterate the node's own key
		// collection. As a result, the order of the reports is not fixed.
		Set<String> attrs = new HashSet<String>(node.getAttributeKeys());
		for(String key : attrs){
			Attribute attr = node.getAttribute(key);
			if(attr == null)
			{
				result.add(new CheckerProblem(node,"Attribute \"" + key + "\" is null"));
				continue;
			}
			if(attr.getValue() == null)
			{
				result.add(new CheckerProblem(node,"Attribute \"" + key + "\" has null value"));
				continue;
			}
			// The value is checked in its string form. For INT, "12" passes and "1.5" fails; FLOAT
			// accepts "1.5"; BOOL accepts "true" or "FALSE" in any case but rejects "yes".
			String value = attr.getValue().toString();
			switch(attr.getResultType()){
				case INT:
					try{
						Integer.parseInt(value);
					}catch(NumberFormatException e){
						result.add(new CheckerProblem(node,"Attribute \"" + key + "\" of type INT has wrong value: \"" + value + "\""));
					}
					break;
				case FLOAT:
					try{
						Float.parseFloat(value);
					}catch(NumberFormatException e){
						result.add(new CheckerProblem(node,"Attribute \"" + key + "\" of type FLOAT has wrong value: \"" + value + "\""));
					}
					break;
				case BOOL:
					if(!("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))){
						result.add(new CheckerProblem(node,"Attribute \"" + key + "\" of type BOOL has wrong value: \"" + value + "\""));
					}
					break;
				case STRING:
					if(!Attribute.checkNameIsValid(key, true)){
						result.add(new CheckerProblem(node,"Attribute \"" + key + "\" of type STRING has wrong value: \"" + value + "\""));
					}
					break;
				// Result types other than the four listed get no value check.
				default:
					break;
			}
		}
		return result.toArray(new CheckerProblem[]{});
	}

}
