/*
 * Orders tree nodes for display according to sorting flags stored as attributes on the tree's root
 * node. The db overload turns those flags into a method number and a type-separation flag. The
 * other overload builds one comparator for each pair of these lazily and keeps it in a static
 * cache. A comparison falls from node type through location and index order down to a number-aware
 * comparison of names or ids.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TreeNodeComparator {
	
	/**
	 * Keyed by method number, then by the type-separation flag; entries are never removed, so each
	 * returned comparator is shared by every caller.
	 */
	private static Map<Integer,Map<Boolean,Comparator<TreeNode>>> comparators = new HashMap<Integer, Map<Boolean,Comparator<TreeNode>>>(); 
	public static Comparator<TreeNode> getComparator(TreeDB db)
	{
		Attribute sortByLocations = db.getRootNode().getAttribute("_sort_by_locations");
		Attribute separateTypes= db.getRootNode().getAttribute("_separate_types_in_sort");
		Attribute sortByIndex = db.getRootNode().getAttribute("_sort_by_index");
		// A missing _separate_types_in_sort attribute counts as true; a flag value may be the
		// string "true" or Boolean true.
		boolean sepSortingMix = separateTypes == null || separateTypes.getValue().equals("true") || separateTypes.getValue().equals(true);
		boolean projectSoringFlag = sortByLocations == null || sortByLocations.getValue().equals("true")|| sortByLocations.getValue().equals(true);
		boolean projectSoringFlag2 =sortByIndex != null && (sortByIndex.getValue().equals("true")|| sortByIndex.getValue().equals(true));
		// Index sorting wins: a true _sort_by_index gives method 2, otherwise a missing or true
		// _sort_by_locations gives 1, else 0.
		return getComparator(projectSoringFlag2?2:projectSoringFlag?1:0,sepSortingMix);
	}
	
	public static Comparator<TreeNode> getComparator(final int method, final boolean sepSortingMix)
	{
		if (!comparators.containsKey(method) || !comparators.get(method).containsKey(sepSortingMix))
		{
			if (!comparators.containsKey(method))
				comparators.put(method,new HashMap<Boolean, Comparator<TreeNode>>());
			
			comparators.get(method).put(sepSortingMix, new Comparator<TreeNode>() {
				
				@Override
				public int compare(TreeNode n1, TreeNode n2) {
					// Nodes with the same UUID are equal before any other rule is tried.
					if (n1.getUUId().equals(n2.getUUId()))
						return 0;
					
					if (sepSortingMix && n1.getType().compareTo(n2.getType()) != 0){
						return n1.getType().compareTo(n2.getType());
					}
					
					if (n1 instanceof Location && n2 instanceof Location )
					{
						int li = ((Location)n1).compareIndexTo((Location)n2);
						if (li != 0)
							return li;
					}
					if (method == 1)
					{
						// Under method 1, two requirements are first ordered by their location
						// indexes.
						if (n1.getType().equals("Requirement") && n2.getType().equals("Requirement")) {
							int ci = ((Requirement)n1).compareLocationIndexes((Requirement)n2);
							if (ci != 0)
								return ci;
						}
					}
					// compare by indexes
					int k = 0;
					// Method 2 compares indexes for every type, method 1 only for types the tree
					// logic marks, and method 0 never does.
					if ((method == 1 && n1.getTreeDB().getTreeLogic().usesUndexByDefault(n1.getType())) || method == 2){
						k = n1.getIndex().compareTo(n2.getIndex()) ;
					}
					if (k == 0)
					{
						String s1 = n1.getNameOrId();
						String s2 = n2.getNameOrId();
						return compareStrings(s1, s2);
					}
					return k;
				}
				
			}); 
		}
		return comparators.get(method).get(sepSortingMix);
	}
	
	/**
	 * Pads the shorter digit string with leading zeros and compares digit by digit, so "7" against
	 * "12" becomes "07" against "12" and returns -1 at the first digit; both inputs must be
	 * non-empty.
	 */
	private static int compareNumbers(String in1, String in2) {
		while (in1.length() > in2.length())
		{
			in2 = "0"+in2;
		}
		while (in1.length() < in2.length())
		{
			in1 = "0"+in1;
		}
		
		int i = 0;
		// Stops on the last character so charAt never runs past the end.
		while (in1.charAt(i) == in2.charAt(i) && i < in1.length()-1)
		{
			i++;
		}
		
		char c1 = in1.charAt(i);
		char c2 = in2.charAt(i);
		
		if (c1 > c2)
		{
			return 1;
		}else 
			if (c1 < c2)
			{
				return -1;
			}
		return 0;
	}

	/**
	 * Alternates a digit run compared by value with a text run compared ignoring case; for "a9"
	 * and "a10" the text "a" ties, then 9 against 10 gives -1, so "a9" comes first.
	 */
	public static int compareStrings(String s1, String s2) {
		int k = 0;
		
		StringBuffer l1 = new StringBuffer();
		StringBuffer l2 = new StringBuffer();
		StringBuffer nu1 = new StringBuffer();
		StringBuffer nu2 = new StringBuffer();
		int i1 = 0;
		int i2 = 0;
		
		while (i1 < s1.length() && i2 < s2.length()) {
			while (i1 < s1.length() && Character.isDigit(s1.charAt(i1))) {
				nu1.append(s1.charAt(i1));
				i1++;
			}
			
			while (i2 < s2.length() && Character.isDigit(s2.charAt(i2))) {
				nu2.append(s2.charAt(i2));
				i2++;
			}
			
			String in1 = "0", in2 = "0";
			
			if (nu1.length() > 0) {
				in1 = nu1.toString();
			}
			
			if (nu2.length() > 0) {
				in2 = nu2.toString();
			}
			
			if (nu1.length() > 0){
				if (nu2.length() > 0){
					k = compareNumbers(in1,in2);
				}else{
					// When digits were collected on only one side, that side sorts first.
					k = -1;
				}
			}else if (nu2.length() > 0){ 
				k=1;
			}
			
			if (k != 0) {
				return k;
			}
			
			if (i1 < s1.length() && i2 < s2.length()) {
				while (i1 < s1.length() && !Character.isDigit(s1.charAt(i1))) {
					l1.append(s1.charAt(i1));
					i1++;
				}
				
				while (i2 < s2.length() && !Character.isDigit(s2.charAt(i2))) {
					l2.append(s2.charAt(i2));
					i2++;
				}
				
				k = l1.toString().compareToIgnoreCase(l2.toString());
				if (k != 0) {
					return k;
				}
			}
		}
		
		// Once either string is used up, the rests are compared ignoring case, so a string that is
		// a prefix of the other sorts first.
		return s1.substring(i1).compareToIgnoreCase(s2.substring(i2));
	}
}
