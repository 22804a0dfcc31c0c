package com.galdafen.requality.eclipse.views.atypeeditors;

import com.galdafen.requality.core.attribute.AttributeType;

import org.eclipse.swt.widgets.Composite;

/**
 * Text cell editor for RESOURCE values (the name of a resource).
 */
public class ResourceValueEditor extends RequalityTextValueEditor {

	public ResourceValueEditor(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected AttributeType getAttributeType() {
		return AttributeType.RESOURCE;
	}
}
