/*
 * Orders TreeNode objects. getComparator builds a comparator for sibling nodes and caches it per
 * SortingSettings; the comparator applies a chain of tie-breakers and ends in compareStrings, a
 * number-aware name comparison. getGComparator builds on it to order any two nodes of a tree: it
 * raises both nodes to the children of their nearest common ancestor and compares those. The
 * TreeDB overloads resolve a virtual tree to its root tree and use that tree's sorting settings,
 * so a virtual view sorts like its source.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TreeNodeComparator {
	
	/**
	 * Caches each built comparator by its settings key; a null key is allowed, and whether two
	 * keys match is decided by SortingSettings equality.
	 */
	private static Map<SortingSettings, Comparator<TreeNode> > comparators = new HashMap<SortingSettings, Comparator<TreeNode> >();
	/**
	 * Same cache for the comparators built by getGComparator.
	 */
	private static Map<SortingSettings, Comparator<TreeNode> > gcomparators = new HashMap<SortingSettings, Comparator<TreeNode> >();
	
	public static Comparator<TreeNode> getGlobalComparator(TreeDB db) {
		if(db.isVirtual()) {
			db = Instantiator.getRootTree(db); 
		}
		SortingSettings st = db.getSortingSettings();
		return getComparator(st);
	}
	
	public static Comparator<TreeNode> getComparator(TreeDB db) {
		if(db.isVirtual()) {
			db = Instantiator.getRootTree(db); 
		}
		SortingSettings st = db.getSortingSettings();
		return getComparator(st);
	}
	
	/**
	 * Rank of node types directly under a root: a lower rank sorts first, and a type missing from
	 * the map sorts after any ranked type.
	 */
	private static Map<String, Integer> order = new HashMap<String, Integer> ();
	static {
		order.put("DocFolder", 1);
		order.put("InstancesFolder", 2);
		order.put("ReportFolder", 3);
		order.put("Requirement", 4);
		order.put("TestProcedure", 5);
	}
	
	public static Comparator<TreeNode> getComparator(final SortingSettings settings) {
		if(!comparators.containsKey(settings)) {
			comparators.put(settings, new Comparator<TreeNode>() {

				@Override
				public int compare(TreeNode n1, TreeNode n2) {
					// Null nodes sort first, and equal UUIDs make two nodes equal before any other
					// rule is tried.
					if(n1 == null) return -1;
					if(n2 == null) return 1;
					
					if(n1.getUUId().equals(n2.getUUId()))
						return 0;
					
					// Two roots are ordered by the names of their trees.
					if(n1.isRoot() && n2.isRoot())
						return n1.getTreeDB().getName().compareTo(n2.getTreeDB().getName());
					
					if(n1.getType() == null) return -1;
					if(n2.getType() == null) return 1;
					
					// The type ranking applies only when both nodes are children of a root; for
					// example a Requirement (4) under a root sorts before a TestProcedure (5), and
					// a ranked DocFolder sorts before any unranked type.
					if(n1.getWorkParent() != null && n1.getWorkParent().isRoot() && n2.getWorkParent() != null && n2.getWorkParent().isRoot()) {
						Integer i1 = order.get(n1.getType());
						Integer i2 = order.get(n2.getType());
						
						if(i1 != null && i2 != null) {
							if(i1 != i2)
								return i1.compareTo(i2);
						} else {
							if(i1 != null)
								return -1;
							if(i2 != null)
								return 1;
						}
					}
					
					// With separate-by-types on, nodes of different types are ordered by type name
					// alone, which keeps each type together.
					if(settings != null && settings.getSeparateByTypesFlag() && n1.getType() != null && n2.getType() != null && n1.getType().compareTo(n2.getType()) != 0)
						return n1.getType().compareTo(n2.getType());
					
					if(n1.getType().equals("Location") && n2.getType().equals("Location")) {
						int li = ((Location)n1).compareIndexTo((Location)n2);
						if(li != 0)
							return li;
					}
					
					// By-locations ordering compares location indexes only when both nodes have
					// type Requirement or TextNode and both are Requirement objects; otherwise it
					// logs and falls through to the index and name steps.
					if(settings != null && settings.getMethod() == SortingSettings.SortingMethod.BY_LOCATIONS) {
						if (mayHaveLocations(n1) && mayHaveLocations(n2)) {
							if (n1 instanceof Requirement && n2 instanceof Requirement) {
								int ci = ((Requirement)n1).compareLocationIndexes(((Requirement)n2));
								if (ci != 0)
									return ci;
							} else {
								RLogger.logInfo("error type loading! " + n1.toString() + " " + n2.toString());
							}
						}
						
					}
					
					// k stays 0 unless the method is BY_LOCATIONS or BY_INDEX, so under other
					// methods, and when indexes are equal, the name or id decides.
					int k = 0;
					
					if(settings != null && (settings.getMethod() == SortingSettings.SortingMethod.BY_LOCATIONS || settings.getMethod() == SortingSettings.SortingMethod.BY_INDEX)) {
						k = n1.getIndex().compareTo(n2.getIndex());
					}
					
					if(k == 0) {
						String s1 = n1.getNameOrId();
						String s2 = n2.getNameOrId();
						return compareStrings(s1, s2);
					} else
						return k;
				}

				private boolean mayHaveLocations(TreeNode n1) {
					return "Requirement".equals(n1.getType()) || "TextNode".equals(n1.getType());
				}
				
			});
		}
		
		return comparators.get(settings);
	}
	
	
	public static Comparator<TreeNode> getGComparator(final SortingSettings settings) {
		if(!gcomparators.containsKey(settings)) {
			gcomparators.put(settings, new Comparator<TreeNode>() {

				@Override
				public int compare(TreeNode n1, TreeNode n2) {
					if(n1 == null) return -1;
					if(n2 == null) return 1;
					
					if(n1.getUUId().equals(n2.getUUId()))
						return 0;
					
					TreeNode wp1 = n1.getWorkParent();
					TreeNode wp2 = n2.getWorkParent();
					
					// When the work parents differ or one is missing, the nodes aren't siblings;
					// each node's depth is counted as the length of its work-parent chain.
					if(wp1 == null || wp2 == null || !wp1.getUUId().equals(wp2.getUUId())) {
						int d1 = 0, d2 = 0;
						
						while(wp1 != null) {
							wp1 = wp1.getWorkParent();
							d1++;
						}
						while(wp2 != null) {
							wp2 = wp2.getWorkParent();
							d2++;
						}
						wp1 = n1.getWorkParent();
						wp2 = n2.getWorkParent();
						boolean isp = true;
						// The deeper node is replaced by its ancestor at the other node's depth;
						// isp records whether n1 (true) or n2 (false) was raised, and stays true
						// when the depths already match.
						while(d1 != d2) { //decrease n1 or n2 to same deep
							if(d1 > d2) {
								n1 = wp1;
								wp1 = n1.getWorkParent();
								d1--;
							} else {
								isp = false;
								n2 = wp2;
								wp2 = n2.getWorkParent();
								d2--;
							}
						}
						
						// climb both branches up to their common parent
						if(wp1 != null && wp2 != null) {
							while(wp1 != null && !wp1.getUUId().equals(wp2.getUUId())) {
								n1 = wp1;
								wp1 = n1.getWorkParent();
								
								n2 = wp2;
								wp2 = n2.getWorkParent();
							}
						}
						// If the raised nodes are the same node, one original node is an ancestor
						// of the other; e.g. n1 at depth 3 below n2 at depth 1 is raised to n2,
						// isp is true, and the result 1 puts the descendant after its ancestor.
						if(!n1.getUUId().equals(n2.getUUId()))
							return TreeNodeComparator.getComparator(settings).compare(n1, n2);
						else
							return isp ? 1 : -1; //if parent then 1 , else child then -1
					}
					
					// Nodes with the same work parent are siblings and are compared directly.
					return TreeNodeComparator.getComparator(settings).compare(n1, n2);
				}

				private boolean mayHaveLocations(TreeNode n1) {
					return "Requirement".equals(n1.getType()) || "TextNode".equals(n1.getType());
				}
				
			});
		}
		
		return gcomparators.get(settings);
	}
	
	/**
	 * Compares two non-empty digit strings by numeric value without parsing them, so runs of any
	 * length can't overflow: the shorter one is left-padded with zeros and the first differing
	 * digit decides, e.g. "2" vs "10" becomes "02" vs "10" and returns -1.
	 */
	private static int compareNumbers(String in1, String in2) {
		while(in1.length() > in2.length()) 
			in2 = "0" + in2;
		while(in1.length() < in2.length())
			in1 = "0" + in1;
		
		int i = 0;
		while(in1.charAt(i) == in2.charAt(i) && i < in1.length()-1) i++;
		char c1 = in1.charAt(i);
		char c2 = in2.charAt(i);
		if(c1 > c2)
			return 1;
		else if(c1 < c2)
			return -1;
		else return 0;
		
	}
	
	/**
	 * Natural string comparison that reads each string as alternating digit and non-digit runs;
	 * digit runs compare by numeric value and text runs ignore case, so "Req2" sorts before
	 * "Req10". A null string sorts first.
	 */
	public static int compareStrings(final String s1, final String s2) {
		StringBuffer l1 = new StringBuffer(), l2 = new StringBuffer();
		StringBuffer nu1 = new StringBuffer(), nu2 = new StringBuffer();
		int k = 0, i1 = 0, i2 = 0;
		if(s1 == null) return -1;
		if(s2 == null) return 1;
		
		while(i1 < s1.length() && i2 < s2.length()) {
			nu1.setLength(0); nu2.setLength(0);
			while(i1 < s1.length() && Character.isDigit(s1.charAt(i1))) {
				nu1.append(s1.charAt(i1));
				i1++;
			}
			while(i2 < s2.length() && Character.isDigit(s2.charAt(i2))) {
				nu2.append(s2.charAt(i2));
				i2++;
			}

			String in1 = "0", in2 = "0";
			if(nu1.length() > 0) 
				in1 = nu1.toString();
			if(nu2.length() > 0)
				in2 = nu2.toString();

			// At the same position, a string with a digit run sorts before one without, so "1a"
			// precedes "a".
			if(nu1.length() > 0) {
				if(nu2.length() > 0) 
					k = compareNumbers(in1, in2);
				else
					k = -1;
			} else if(nu2.length() > 0) 
				k = 1;

			if(k != 0)
				return k;
			// Text runs are appended to l1 and l2 without clearing; all earlier runs compared
			// equal ignoring case, so comparing the whole accumulated text gives the same result
			// as comparing only the new runs.
			if(i1 < s1.length() && i2 < s2.length()) {
				while(i1 < s1.length() && !Character.isDigit(s1.charAt(i1))) {
					l1.append(s1.charAt(i1));
					i1++;
				}

				while(i2 < s2.length() && !Character.isDigit(s2.charAt(i2))) {
					l2.append(s2.charAt(i2));
					i2++;
				}

				k = l1.toString().compareToIgnoreCase(l2.toString());
				if(k != 0)
					return k;
			}
		}
		// Once either string is used up, the unread remainders decide, ignoring case; e.g. "A1" vs
		// "A1b" compares "" with "b" and returns a negative value.
		return s1.substring(i1).compareToIgnoreCase(s2.substring(i2));	
	}
	
}
