package com.galdafen.requality.merge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/* represents rooted ordered node-labeled tree */
public class Tree {

	private List<Node> levelOrderedTraversal;

	protected Tree() {
		levelOrderedTraversal = new ArrayList<>();
	}
	
	/* creates a rooted exact tree copy preserving document order of given node */
	public Tree(org.w3c.dom.Node domNode) {
		// Only the no-arg constructor pre-initializes the list; this path relies on the traversal
		// method creating it.
		makeLevelOrderedTraversalSequence(domNode);
	}
	
	/* creates a rooted exact tree copy preserving document order of given document */
	public Tree(Document doc) {
		makeLevelOrderedTraversalSequence(doc.getDocumentElement());
	}
	
	/* generates the sequence using level ordered traversal through existing tree */
	protected void makeLevelOrderedTraversalSequence(org.w3c.dom.Node root) {
		// Rebuilds the whole sequence with fresh Node wrappers, so Node objects from an earlier
		// build no longer belong to this tree.
		levelOrderedTraversal = new ArrayList<Node>();		
		/* BFS or level order traverse the existing tree to get the document order list of nodes */
		
		levelOrderedTraversal.add(new Node(root));
		
		int i = 0;
		/* use iterative traversal algorithm for conforming DOM model */
		while(i<levelOrderedTraversal.size()) {			
			Node currentNode = levelOrderedTraversal.get(i);	
				
			if(currentNode.getDomNode().hasChildNodes()) {
				/* all child nodes of current node in loop excluding the last child */
				org.w3c.dom.Node x = currentNode.getDomNode().getFirstChild();
								
				// hasChildNodes guarantees a first child, so x is never null; the last child is
				// added after the loop.
				while(x.getNextSibling()!=null) {
					levelOrderedTraversal.add(new Node(currentNode, x));
					x = x.getNextSibling();
				}				
				/* enqueue remaining last child node */
				levelOrderedTraversal.add(new Node(currentNode, currentNode.getDomNode().getLastChild()));
			}			
			i++;
		}
	}
	
	/* generates the level by level traversal of its nodes */
	public Iterator<Node> traverse() {
		// Exposes the live list; removing through the iterator changes the tree's sequence.
		return levelOrderedTraversal.listIterator();
	}
	
	/* returns generated level ordered traversal sequence for current tree */
	public List<Node> getTraversalSequence() {
		return levelOrderedTraversal;
	}

	/* return root node for tree */
	public Node getRoot() {
		return levelOrderedTraversal.get(0);
	}

	/** 
	 * Returns List of Node X 
	 * having Nodes that have a best context similarity
	 * to the given Node Y from the given Tree T
	 */
	public List<Node> nearestMatch(Node x) {		
		// Passes a copy of the tree's own list, since the sort below reorders it in place.
		return nearestMatch(x, new ArrayList<>(levelOrderedTraversal));
	}
	
	/**
	 * Returns List of Nodes X
	 * having Nodes which satisfy the filtering condition 
	 * and have best context similarity to the given Node Y from the tree T
	 */
	public List<Node> nearestMatch(Node x, NodeFilter f) {		
		List<Node> filteredList = new ArrayList<>();
		for(Node node: levelOrderedTraversal)
			if(f.accept(node, x))
				filteredList.add(node);
		return nearestMatch(x, filteredList);
	}

	/** 
	 * Returns List of Nodes X
	 * having Nodes that have a best context similarity
	 * to the given Node Y from the descendants (parent traversal) of given Node 
	 */
	public List<Node> nearestMatch(Node x, Node parent) {
		return nearestMatch(x, parent.getDescendants());
	}

	/** 
	 * Returns List of Nodes X
	 * having Nodes which satisfy the filtering condition 
	 * and have best context similarity to the given Node Y from the descendants (parent traversal) of given Node
	 */
	public List<Node> nearestMatch(Node x, Node parent, NodeFilter f) {
		List<Node> filteredList = new ArrayList<>();
		for(Node node: parent.getDescendants()) {
			if(f.accept(node, x))
				filteredList.add(node);
		}
		return nearestMatch(x, filteredList);
	}
	
	/**
	 * Sort and pick (n) best candidates from list 
	 * by their context similarity to the reference node
	 */
	private List<Node> nearestMatch(Node x, List<Node> possibleMatches) {
		if(possibleMatches.isEmpty())
			return new ArrayList<>();
		final Context refContext = x.getContext();
		final Comparator<Node> POSITIONAL_ORDER = new Comparator<Node>() {
			@Override
			public int compare(Node x, Node y) {
				// Distances are subtracted, so very large values could overflow the int result.
				return x.getContext().positionDistance(refContext)-y.getContext().positionDistance(refContext);
			}
		};
		final Comparator<Node> SIMILARITY_ORDER = Collections.reverseOrder(new Comparator<Node>() {
			@Override
			public int compare(Node x, Node y) {
				return x.getContext().contextSimilarity(refContext)-y.getContext().contextSimilarity(refContext);
			}			
		});

		/* order by similarity; the stable sort keeps positional order among equally similar nodes */
		Collections.sort(possibleMatches, POSITIONAL_ORDER);
		// Collections.sort is stable, so among equal similarity the earlier positional sort
		// decides, nearest first.
		Collections.sort(possibleMatches, SIMILARITY_ORDER);

		/* select n closest nodes ( based on document order) in T to current context */
		if(possibleMatches.size()>3)
			return possibleMatches.subList(0, 3);
		return possibleMatches;
	}

	/**
	 * Compares node by node in level order; equal sizes are checked first so the loop covers every
	 * node.
	 */
	public boolean isEqual(Tree t) {
		if(levelOrderedTraversal.size()!=t.levelOrderedTraversal.size())
			return false;
		Iterator<Node> i = traverse();				
		Iterator<Node> j = t.traverse();
		while(i.hasNext() && j.hasNext()) {
			Node reference = i.next(); 
			Node match = j.next();
			if(!reference.isEqual(match))
				return false;
		}	
		return true;
	}
	
	public void updateTree() {
		// Re-reads the DOM from the current root after in-place edits; all earlier Node references
		// become stale.
		makeLevelOrderedTraversalSequence(getRoot().getDomNode());
	}
	
	public static interface NodeFilter {		
		public boolean accept(Node candidate, Node reference);
	}
}
