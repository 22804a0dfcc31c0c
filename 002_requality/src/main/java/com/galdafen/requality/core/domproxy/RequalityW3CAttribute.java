package com.galdafen.requality.core.domproxy;

import com.galdafen.requality.core.attribute.Attribute;

import org.apache.xerces.dom.AttrImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Read-only W3C view of a Requality Attribute of the node wrapped by a RequalityW3CElement. The
 * name is the attribute key and the value is its string form.
 */
@SuppressWarnings("restriction")
public class RequalityW3CAttribute extends AttrImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * Returned by both getOwnerElement and getElement; an attribute never changes owner.
	 */
	private RequalityW3CElement owner;
	private Attribute wrapped;

	public RequalityW3CAttribute(RequalityW3CElement owner, Attribute attribute) {
		super();
		this.owner = owner;
		this.wrapped = attribute;
	}

	/**
	 * A null attribute gives null, so lookups of missing names pass straight through to callers.
	 * The index is the attribute's position in the owner's map; unlike elements, attributes have
	 * no siblings, so it is not kept.
	 */
	public static RequalityW3CAttribute toAttr(int index, RequalityW3CElement owner, Attribute attribute) {
		if (attribute == null) {
			return null;
		}
		return new RequalityW3CAttribute(owner, attribute);
	}

	@Override
	public String getName() {
		// Name, node name and local name are all the plain key; no namespace prefix is split off.
		return wrapped.getKey();
	}

	@Override
	public String getNodeName() {
		return wrapped.getKey();
	}

	@Override
	public String getLocalName() {
		return wrapped.getKey();
	}

	@Override
	public String getValue() {
		// A null value stays null and does not become a string.
		if (wrapped.getValue() == null) {
			return null;
		}
		return wrapped.getValue().toString();
	}

	@Override
	public String getNodeValue() {
		// Node value and text content both delegate to getValue, so they share its null rule.
		return getValue();
	}

	@Override
	public String getTextContent() throws DOMException {
		return getValue();
	}

	@Override
	public boolean getSpecified() {
		// Always true: this view has no notion of default values.
		return true;
	}

	@Override
	public Element getOwnerElement() {
		return owner;
	}

	@Override
	public Element getElement() {
		return owner;
	}
}
