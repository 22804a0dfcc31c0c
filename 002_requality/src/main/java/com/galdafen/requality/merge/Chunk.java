package com.galdafen.requality.merge;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;

/**
 * Extracts information from a document that is required for the
 * merging process. In particular, the requirement's 'natural' text in the document and
 * the identifier of the corresponding requirement location.
 *
 */
public class Chunk {
	
	private Node spanNode;
	private String chunk;
	private Node anchorNode;
	private String id;
	private Range anchorRangeNatural;
	
	@SuppressWarnings("serial")
	public class InvalidLocationChunkException extends Exception {};
	
	/**
	 * Creates a chunk from a span node that is a location
	 * @param x the span node
	 * @throws InvalidLocationChunkException if the span node is not a location or no
	 * anchor node can be found 
	 */
	public Chunk(Node x) throws InvalidLocationChunkException {
		if (!isLocation(x)) {
			throw new InvalidLocationChunkException();
		}
		this.spanNode = x;
		// The id is everything after the first "id_" in the class attribute; for class
		// "requality_text id_42" this gives "42".
		this.id = retrieveLocationId(x);
		this.anchorNode = retrieveAnchorNode(spanNode);
		// The chunk text is the value of the first text child only, so text in later children or
		// nested elements is not part of it.
		this.chunk = anchorNode.getDomNode().getNodeValue();
		// The initial range covers the whole span element in its own document, so the markup can
		// be re-applied at the same place without any text search.
		DocumentRange doc = (DocumentRange) spanNode.getDomNode().getOwnerDocument();
		/* The initial range encloses the whole span node. */
		anchorRangeNatural = doc.createRange();
		anchorRangeNatural.setStartBefore(spanNode.getDomNode());
		anchorRangeNatural.setEndAfter(spanNode.getDomNode());
	}
	
	/**
	 * Creates a chunk from this chunk, but changes the anchor node to the provided node.
	 * @param old the old chunk to create based on
	 * @param newAnchor the new anchor to be used
	 * @throws InvalidLocationChunkException if no valid range at the provided anchor node can be found
	 */
	public Chunk(Chunk old, Node newAnchor) throws InvalidLocationChunkException {
		this.spanNode = old.spanNode;
		this.id = old.id;
		this.chunk = old.chunk;
		this.anchorNode = newAnchor;
		// The range is built in the anchor's document, which may differ from the span's document
		// when the anchor comes from another tree.
		DocumentRange doc = (DocumentRange) anchorNode.getDomNode().getOwnerDocument();
		/* Now we need to create the anchor range. If the chunk text is found exactly
		 * in the anchor text, that's the best we can do. Otherwise, fall back to a
		 * fuzzy search. */
		anchorRangeNatural = doc.createRange();
		// If the chunk is absent, indexOf returns -1, so startOffset is -1 and the fuzzy search
		// takes over. Only startOffset is checked.
		int startOffset = locateTextStrict(anchorNode.getText(), chunk, false);
		int endOffset = locateTextStrict(anchorNode.getText(), chunk, true);
		if ((startOffset == -1)) {
			startOffset = locateTextFuzzy(anchorNode.getText(), chunk, false);
			endOffset = locateTextFuzzy(anchorNode.getText(), chunk, true);
			// Fuzzy offsets are rejected when the range is empty, inverted, or shorter than the
			// chunk. This keeps a range that would cut the chunk text.
			if ((startOffset == endOffset) || (startOffset > endOffset) ||
					(endOffset - startOffset < chunk.length())) {
				throw new InvalidLocationChunkException();
			}
		}
		// Offsets are character positions inside the anchor text node, as DOM ranges expect for
		// text containers.
		anchorRangeNatural.setStart(anchorNode.getDomNode(), startOffset);
		anchorRangeNatural.setEnd(anchorNode.getDomNode(), endOffset);
	}
	
	/**
	 * Returns the first 'natural' child node of the given node
	 * @param span the given span
	 * @return the first child in the span that is a text node
	 * @throws InvalidLocationChunkException if there are no text child nodes in the given 
	 * span node
	 */
	private Node retrieveAnchorNode(Node span) throws InvalidLocationChunkException {
		for (Node x : span.getChilds()) {
			if (x.isText()) {
				return x;
			}
		}
		throw new InvalidLocationChunkException();
	}
	
	/**
	 * Locates the second text string as a substring of the first
	 * @param context within this context
	 * @param textToLocate this string is to be located
	 * @param reverse if true, return the end offset, else begin offset 
	 * @return begin or end offset, whichever was requested
	 */
	private int locateTextStrict(String context, String textToLocate, boolean reverse) {
		if ((context.equals(textToLocate)) && (!reverse)) {
			return 0;	
		}
		if ((context.equals(textToLocate))) {
			return context.length();	
		}
		int offset = 0;
		if (!reverse) {
			offset = context.indexOf(textToLocate);
		}else {
			offset = context.indexOf(textToLocate) + textToLocate.length();
		}
		return offset;
	}
	
	/**
	 * Attempts to locate the textToLocate in the context string.
	 * This function is fuzzy, so not the textToLocate needs to be contained
	 * in the context, but some chunk of it. Gives priority to the rightmost text
	 * locations. The temporal complexity is O(n^2), which is bad, but it's only
	 * called when the strict search fails.
	 * @param context in this string the textToLocate is searched
	 * @param textToLocate the text to locate
	 * @param reverse if true, this will return the end offset, else the starting offset
	 * @return the offset as requested
	 */
	private int locateTextFuzzy(String context, String textToLocate, boolean reverse) {
		// A similarity of exactly 1.0 is treated as a full match, so the range spans the whole
		// context.
		if ((Utils.jaccardSimilarity(context, textToLocate) == 1.0) && (!reverse)) {
			return 0;	
		}
		if ((Utils.jaccardSimilarity(context, textToLocate) == 1.0)) {
			return context.length();	
		}
		int offset = 0;
		// Entry i holds the similarity of the suffix starting at i with the text to locate.
		double[] similarityIndex = new double[context.length()];
		if (!reverse) {
			for (int i = 0; i < context.length(); i++) {
				String ctx = context.substring(i);
				similarityIndex[i] = Utils.jaccardSimilarity(ctx, textToLocate);
			}
			double max = similarityIndex[0];
			for (int i = 1; i < similarityIndex.length; i++) {
				// On a tie the larger index wins, so the rightmost start among equal scores is
				// chosen.
				if (similarityIndex[i] > max) {
					max = similarityIndex[i];
					offset = i;
				}else if (similarityIndex[i] == max) {
					if (i > offset) {
						offset = i;
					}
				}
			}
		}else {
			// In the end search, entry i scores the prefix of length i. Entry 0 scores the empty
			// prefix.
			similarityIndex = new double[context.length() + 1];
			for (int i = context.length(); i >= 0; i--) {
				String ctx = context.substring(0, i);
				similarityIndex[i] = Utils.jaccardSimilarity(ctx, textToLocate);
			}
			double max = similarityIndex[0];
			for (int i = 1; i < similarityIndex.length; i++) {
				// Only a strictly higher score replaces the current best here, so the shortest
				// prefix with the top score is chosen.
				if (similarityIndex[i] > max) {
					max = similarityIndex[i];
					offset = i;
				}
			}
		}
		return offset;
	}
	
	/**
	 * returns the id of the location found in the class attribute of the node
	 * @param x the span node to find the id in
	 * @return the id
	 */
	private String retrieveLocationId(Node x) {
		org.w3c.dom.Node attr = x.getDomNode().getAttributes().getNamedItem("class");
		String attrValue = attr.getNodeValue();
		return attrValue.substring(attrValue.indexOf("id_") + 3);
	}
	
	/**
	 * sets a new anchor range
	 * @param textRange the new anchor range
	 */
	public void setTextRange(Range textRange) {
		this.anchorRangeNatural = textRange;
	}
	
	/**
	 * returns the current anchor range
	 * @return the range this chunk is anchored to
	 */
	public Range getTextRange() {
		return anchorRangeNatural;
	}
	
	/**
	 * returns the location id associated with this chunk
	 * @return the location id
	 */
	public String getLocationId() {
		return id;
	}
	
	/**
	 * returns the span node containing the chunk
	 * @return the span node
	 */
	public Node getSpanNode() {
		return spanNode;
	}
	
	/**
	 * Checks if a tree node is a requality location.
	 * Requirements: must be a 'span' node <br>
	 *               must have a 'class' attribute <br>
	 *               the value of that attribute must contain 'requality_text' <br>
	 * @param n the tree node to check
	 * @return true, if the node is a requality location
	 */
	public static boolean isLocation(Node n) {
		org.w3c.dom.Node x = n.getDomNode();
		
		if (!x.getNodeName().equals("span")) {
			return false;
		}
		NamedNodeMap attrs = x.getAttributes();
		if (attrs == null) {
			return false;
		}
		org.w3c.dom.Node classAtt = attrs.getNamedItem("class");
		if (classAtt == null) {
			return false;
		}
		String attValue = classAtt.getNodeValue();
		if (!attValue.contains("requality_text")) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		return id + " : " + chunk;
	}

	public Node getAnchorNode() {
		return anchorNode;
	}
	
	public String getChunkText() {
		return chunk;
	}

}
