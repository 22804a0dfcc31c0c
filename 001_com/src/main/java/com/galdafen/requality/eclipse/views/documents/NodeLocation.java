package com.galdafen.requality.eclipse.views.documents;

import org.w3c.dom.Node;

/**
 * A DOM node and the range its text takes in the plain string of the document. Ordered by the
 * range.
 */
public class NodeLocation implements Comparable<NodeLocation> {
	protected SpanStartEnd locationPosition;
	protected Node node;

	public NodeLocation(SpanStartEnd locationPosition, Node node) {
		this.locationPosition = locationPosition;
		this.node = node;
	}

	public Node getNode() {
		return node;
	}

	@Override
	public int compareTo(NodeLocation o) {
		// Only the ranges are compared, so two different nodes over the same range compare as
		// equal.
		return locationPosition.compareTo(o.locationPosition);
	}

	@Override
	public String toString() {
		return locationPosition.toString() + " node:<" + node.getNodeName() + ">";
	}
}
