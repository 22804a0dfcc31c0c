/*
 * Places each node of a parsed tree in a nested numeric interval. The root spans 0 to
 * Long.MAX_VALUE, and each child takes the slice of its parent's interval given by its position
 * among the DOM siblings, with a randomised label inside that slice. Children register themselves
 * with their parent in label order, so parent links, interval containment and label order together
 * describe the tree. The distance and similarity methods compare two contexts, usually from two
 * document versions, by these numbers and by the text of their text leaves. The root constructor
 * must run before its children, because it resets the shared id counter.
 */
package com.galdafen.requality.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Context {
	
	private long upperBound;
	private long lowerBound;
	private long width;
	private long label;
	private int id;
	private int sibCount;
	private int position;
	private int depth;
	private int index;
	private Context parentContext;
	private List<Context> childContexts;
	private Node associatedNode;
	private boolean excludeFromSearch = false;
	/**
	 * Shared by all instances. The root constructor resets it to 1 and each child constructor
	 * increments it, so ids follow creation order within the most recently built tree.
	 */
	private static int counter;
	/**
	 * Per parent: the last index handed out to a child of each node name.
	 */
	private Map<String, Integer> nameCache = new HashMap<String, Integer>();

	public Context(Node root) {
	
		associatedNode = root;
		upperBound = Long.MAX_VALUE;
		lowerBound = 0;
		width = upperBound - lowerBound;
		label = makeLabel();
		counter = 1;
		id = counter;
		sibCount = 0;
		position = 1;
		depth = 0;
		index = 1;
		parentContext = null;
		childContexts = new ArrayList<Context>();
	}
	
	public Context(Node node, Context parentContext) {
	
		associatedNode = node;
		// The index counts children of the same name created under this parent so far, so the
		// third 'p' child gets 3.
		if (parentContext.nameCache.get(associatedNode.getNodeName()) == null) {
			index = 1;
		}else {
			index = parentContext.nameCache.get(associatedNode.getNodeName()) + 1;
		}
		parentContext.nameCache.put(associatedNode.getNodeName(), index);
		// Counts all DOM children of the parent, including text and comment nodes, which is the
		// same range getNodePosition counts over.
		sibCount = node.getDomNode().getParentNode().getChildNodes().getLength();
		position = getNodePosition();
		// Example: a parent interval of 0 to 1200 with three siblings and position 2 gives width
		// 400, upper bound 800 and lower bound 400. Integer division can leave the tail of the
		// parent interval unused.
		width = parentContext.width / sibCount;
		upperBound = parentContext.lowerBound + (width * position);
		lowerBound = upperBound - width;
		// Computed only after width and lowerBound are set, because makeLabel reads both.
		label = makeLabel();
		counter++;
		id = counter;
		this.parentContext = parentContext;
		depth = parentContext.depth + 1;
		childContexts = new ArrayList<Context>();
		// Registering last means the parent receives a fully built child with its final label.
		parentContext.addChildContext(this);
	}
	
	private int getNodePosition() {
	
		int position = 1;
		org.w3c.dom.Node x = associatedNode.getDomNode();
		while (x.getPreviousSibling() != null) {
			position++;
			x = x.getPreviousSibling();
		}
		return position;
	}
	
	private long makeLabel() {
	
		Random rnd = new Random(System.nanoTime());
		// The label lies between the interval's midpoint and three quarters of its width, so the
		// 400-wide slice starting at 400 gets a label from 600 to 700.
		long label = lowerBound + (width/2);
		label += rnd.nextDouble()*width/4.0;
		return label;
	}
	
	/* Keeps the child contexts ordered by label. */
	private void addChildContext(Context context) {
	
		// Keeps the list sorted by label: the new child is appended when its label exceeds the
		// last one, otherwise it is placed before the first child with a larger label.
		if (childContexts.isEmpty()) {
			childContexts.add(context);
		}else if (childContexts.get(childContexts.size()-1).label < context.label) {
			childContexts.add(context);
		}else {
			for (int i = 0; i < childContexts.size(); i++) {
				Context prev = childContexts.get(i);
				if (prev.label > context.label) {
					childContexts.add(i, context);
					break;
				}
			}
		}
	}
	
	public List<Context> getChildContexts() {
	
		return childContexts;
	}
	
	public List<Context> getSiblingContexts() {
	
		if (parentContext == null) {
			return new ArrayList<Context>();
		}
		// Returns the parent's live list, which includes this context itself. The root gets a
		// fresh empty list.
		return parentContext.childContexts;
	}
	
	private List<Context> getTextLeaves() {
	
		List<Context> textLeaves = new ArrayList<Context>();
		// A text leaf yields itself. Otherwise text children are taken directly, non-text inner
		// children are searched recursively and non-text leaves are skipped, all in label order.
		if (associatedNode.isLeaf() && associatedNode.isText()) {
			textLeaves.add(this);
			return textLeaves;
		}
		for (Context c : childContexts) {
			if (c.associatedNode.isText()) {
				textLeaves.add(c);
			}else if (!c.associatedNode.isLeaf()) {
				textLeaves.addAll(c.getTextLeaves());
			}
		}
		return textLeaves;
	}
	
	/**
	 * Returns the distance between this context and the given context.
	 *
	 * Distances considered in this function are:
	 * 
	 * | Id 		
	 * | Position among siblings
	 * | Depth
	 * | Sibling count
	 * | Index among siblings of the same name
	 * | Distance between the parent contexts
	 * 
	 * @param that
	 * @return The distance between this and that.
	 */
	private int contextDistance(Context that) {
	
		int distance = 0;
		distance += Math.abs(this.id - that.id);
		distance += Math.abs(this.position - that.position);
		distance += Math.abs(this.depth - that.depth);
		distance += Math.abs(this.sibCount - that.sibCount);
		distance += Math.abs(this.index - that.index);
		if (this.parentContext != null && that.parentContext != null) {
			// Recurses upward until either side reaches a root, so differences near the top of the
			// tree are counted once for every level below them.
			distance += this.parentContext.contextDistance(that.parentContext);
		}
		return distance;
	}
	
	/**
	 * Applies a coefficient to the distance based on how far apart the two labels are,
	 * the depth difference and the smaller of the two range widths.
	 * Example:
	 * Two contexts with close labels get a coefficient near 1, so the coefficient
	 * is smaller than when the two contexts are further apart.
	 * @param that
	 * @return the coefficient used for the distance
	 */
	private double labelCoeff(Context that) {
		
		// Example: labels 100 apart at equal depth with a smaller width of 400 give 1 + 100*1/400
		// = 1.25, and a depth difference of 1 doubles the added term to 0.5.
		double result = 1 + (((double) Math.abs(this.label - that.label)*(Math.abs(this.depth - that.depth) +1)) / Math.min(this.width, that.width));
		return result;
	}
	
	public int contextSimilarity(Context that) {
	
		List<Context> thisTextLeaves = this.getTextLeaves();
		List<Context> thatTextLeaves = that.getTextLeaves();
		// A side without text leaves yields 0.
		if (thisTextLeaves.isEmpty() || thatTextLeaves.isEmpty()) {
			return 0;
		}
		String thisText = "";
		for (Context leaf : thisTextLeaves) {
			// Each leaf text is preceded by a space, so words from adjacent leaves stay separate.
			thisText = thisText.concat(" " + leaf.text());
		}
		String thatText = "";
		for (Context leaf : thatTextLeaves) {
			thatText = thatText.concat(" " + leaf.text());
		}
		// Taking the maximum of both directions makes the score independent of argument order; it
		// is scaled to 0-100 and truncated.
		double similarity = Math.max(Utils.nonSymmetricSimilarity(thisText, thatText), Utils.nonSymmetricSimilarity(thatText, thisText));
		return (int) (similarity*100);
	}
	
	private String text() {
	
		return associatedNode.getDomNode().getNodeValue();
	}
	
	public boolean equals(Context that) {
	
		// Only the labels are compared.
		if (this.label == that.label) {
			return true;
		}
		return false;
	}
	
	public int positionDistance(Context that) {
	   
	   // The structural distance is scaled by labelCoeff and truncated, which pushes contexts that
	   // are far apart in label space further away.
	   double distance = this.contextDistance(that) * labelCoeff(that);
	   return (int) distance;
	}
	
	public int getPosition() {
	    
	    return position;
	}
	
	public int getDepth() {
	    
	    return depth;
	}
	
	public boolean isWithin(Context context) {
	   
	   // Bounds are inclusive, so a context is within itself and within each of its ancestors.
	   if ((this.lowerBound >= context.lowerBound) && (this.upperBound <= context.upperBound)) {
		   return true;
	   }
	   return false;
	}
	
	public Context getParentContext() {
	   
	   return parentContext;
	}
	
	public long getLabel() {
	    
	    return this.label;
	}
	
	@Override
	public String toString() {
	   
	   return associatedNode.toString();
	}
	
	public int getIndex() {
	    
	    return index;
	}
	
	public int getId() {
	    
	    return id;
	}

	public Node getNode() {
	    
	    return this.associatedNode;
	}

	public boolean isExcluded() {
		return this.excludeFromSearch;
	}

	/**
	 * Set by Location when a text node matches a chunk exactly, so that its match filter skips the
	 * node in later searches.
	 */
	public void excludeFromSearch(boolean exclude) {
		excludeFromSearch = exclude;
	}
}
