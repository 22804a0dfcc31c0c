/*
 * Groups the chunks that share one requirement location id and keeps the node that contains all of
 * their anchors. traceLocation searches a second tree for that node and for each chunk's text, and
 * rebuilds the chunks there into a new Location. The outcome is recorded as this location's status
 * before any TraceFailedException is thrown, so callers read getStatus after catching it. Tracing
 * relies on Tree.nearestMatch and on Context intervals to judge nearness and containment.
 */
package com.galdafen.requality.merge;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class Location 
{
	private final String id;
	private List<Chunk> chunks;
	private Node commonParent;
	/**
	 * Stays INITIAL until traceLocation runs and sets one of the other values.
	 */
	private Status status = Status.INITIAL;
	
	public enum Status {
		INITIAL,
		TRACED,
		MISSING,
		MOVED,
		CHANGED,
	}
	
	@SuppressWarnings("serial")
	public class TraceFailedException extends Exception {
		
		private String expectedText;
		private String actualText;
		
		/**
		 * The no-argument form, used for MISSING, leaves both texts null.
		 */
		public TraceFailedException() {}
		
		public TraceFailedException(String expected, String actual) {
			expectedText = expected;
			actualText = actual;
		}
		
		public String getExpectedValue() {
			return expectedText;
		}
		
		public String getActualValue() {
			return actualText;
		}
	}

	public Location(Chunk chunk) 
	{
		chunks = new ArrayList<Chunk>();
		chunks.add(chunk);
		id = chunk.getLocationId();
		Document spanOwner = chunk.getSpanNode().getDomNode().getOwnerDocument();
		Document anchorOwner = chunk.getAnchorNode().getDomNode().getOwnerDocument();
		// A chunk rebuilt by tracing keeps its span from the old document but anchors in the new
		// one, so the anchor's parent is used and the common parent lies in the new tree.
		if (!spanOwner.isSameNode(anchorOwner))
		{
			commonParent = chunk.getAnchorNode().getParent();
		}else {
			commonParent = chunk.getSpanNode().getParent();
		}
	}
	
	public String getLocationId() {
		return id;
	}
	
	public List<Chunk> getChunks()
	{
		return chunks;
	}
	
	public Node getCommonParent()
	{
		return commonParent;
	}
	
	public void addChunk(Chunk chunk)
	{
		// Chunks with another id are ignored without notice.
		if (chunk.getLocationId().equals(id))
		{	// the chunk was matched to this location by its id
			chunks.add(chunk);
			commonParent = findCommonParent();
		}
	}
	
	private Node findCommonParent() {
		// Widens the candidate using interval containment. A chunk parent already inside the
		// candidate changes nothing, one that encloses it replaces it, and otherwise the candidate
		// climbs its ancestors until it encloses the chunk parent.
		Node lca = commonParent;
		for (Chunk chunk : chunks) {
			Node currParent = chunk.getAnchorNode().getParent();
			if ((currParent == null) || (lca.isSame(currParent))) continue;
			Context currParentCtx = currParent.getContext();
			if (!currParentCtx.isWithin(lca.getContext())) {
				if (lca.getContext().isWithin(currParentCtx)) {
					lca = currParent;
				}else {
					/* The current chunk parent and the candidate don't envelop
					 * each other, so climb up from the candidate until it
					 * contains the chunk parent. */
					while (!currParentCtx.isWithin(lca.getContext())) {
						lca = lca.getParent();
					}
				}
			}
		}
		return lca;
	}

	public Location traceLocation(Tree t) 
		throws TraceFailedException {
		// The parent is traced first because the chunk searches are confined beneath it.
		Node parent = traceParent(t);
		if (parent == null) {
			this.status = Status.MISSING;
			throw new TraceFailedException();
		}
		// newLoc is created from the first traced chunk. The constructor guarantees at least one
		// chunk, so newLoc is set whenever the loop finishes without throwing.
		Location newLoc = null;
		for (Chunk chunk : chunks) {
			// Any chunk that cannot be traced aborts the whole location: no match sets CHANGED
			// with the old and new parent texts, and a match without a valid range sets MISSING.
			Node anchor = traceChunk(chunk, parent, t);
			if (anchor != null) {
				try {
					Chunk newChunk = new Chunk(chunk, anchor);
					if (newLoc == null) {
						newLoc = new Location(newChunk);
					}else {
						newLoc.addChunk(newChunk);
					}
				} catch (Chunk.InvalidLocationChunkException e) {
					this.status = Status.MISSING;
					throw new TraceFailedException();
				}
			}else {
				this.status = Status.CHANGED;
				throw new TraceFailedException(commonParent.getText(), parent.getText());
			}
		}
		/* The new Location is now supposed to be equal to this. Do a check. */
		if (newLoc.commonParent.isEqual(this.commonParent)) {
			this.status = Status.TRACED;
			return newLoc;
		}else {
			// Every chunk was found, but under a parent unequal to the old one.
			this.status = Status.MOVED;
			throw new TraceFailedException(this.commonParent.toString(),
					parent.toString());
		}
	}
	
	private Node traceParent(Tree t) {
		Tree.NodeFilter parentFilter = new Tree.NodeFilter() {
			@Override
			public boolean accept(Node x, Node referenceNode) {
				if (x.isText()) return false;
				/* Reject candidates whose text differs too much from the reference node. */
				if (Utils.jaccardSimilarity(x.getText(), referenceNode.getText()) < 0.30) {
					return false;
				}
				/* Accept everything else. */
				return true;
			}
		};
		// Candidates arrive in nearestMatch order, and the first whose text holds more than half
		// of this location's text wins.
		List<Node> potentialParents = t.nearestMatch(commonParent, parentFilter);
		for (Node parent : potentialParents) {
			String text = parent.getText();
			if (Utils.nonSymmetricSimilarity(this.getText().trim(), text.trim()) > 0.50) {
				return parent;
			}
		}
		return null;
	}
	
	private Node traceChunk(Chunk chunk, Node parent, Tree t) {
		Tree.NodeFilter matchFilter = new Tree.NodeFilter() {
			@Override
			public boolean accept(Node x, Node referenceNode) {
				if (x.getContext().isExcluded()) return false;
				if (x.getDomNode().getNodeType() != org.w3c.dom.Node.TEXT_NODE) return false;
				/* Only text nodes not yet excluded from search are accepted. */
				return true;
			}
		};
		// Searches near the old span node, within the traced parent.
		List<Node> textMatches = t.nearestMatch(chunk.getSpanNode(), parent, matchFilter);
		for (Node textMatch : textMatches) {
			if (textMatch.getText().equals(chunk.getChunkText())) {
				// An exact match is excluded from later searches before the similarity test runs,
				// so later traceChunk calls on this tree skip that text node.
				textMatch.getContext().excludeFromSearch(true);
			}
			// Otherwise the first candidate holding more than half of the chunk text is taken.
			if (Utils.nonSymmetricSimilarity(chunk.getChunkText(), textMatch.getText()) > 0.50) {
				return textMatch;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		String result = "";
		result += id;
		result += " : " + commonParent;
		result += " : " + commonParent.getText();
		return result;
	}

	public String getText() {
		String text = "";
		for (Chunk chunk : chunks) {
			// Each chunk text is followed by a space, which traceParent trims off the end.
			text += chunk.getChunkText() + " ";
		}
		return text;
	}
	
	public Status getStatus() {
		return status;
	}
}
