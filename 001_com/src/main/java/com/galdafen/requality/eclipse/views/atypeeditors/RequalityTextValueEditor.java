package com.galdafen.requality.eclipse.views.atypeeditors;

import com.galdafen.requality.core.attribute.AttributeType;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Text cell editor of a value of one attribute type: any value is shown as its text, and valid
 * text is given back as a value of that type (text the validator refuses is given back as it is).
 */
public abstract class RequalityTextValueEditor extends TextCellEditor {

	public RequalityTextValueEditor(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * The type of the values edited.
	 */
	protected abstract AttributeType getAttributeType();

	@Override
	protected void doSetValue(Object value) {
		// Null is shown as an empty field; any other value as its toString text.
		super.doSetValue(value == null ? "" : value.toString());
	}

	@Override
	protected Object doGetValue() {
		Object text = super.doGetValue();
		// isValid returns null for valid text, so any message means the text was refused and is
		// handed back unconverted.
		if (getValidator() != null && getValidator().isValid(text) != null)
			return text;
		try {
			return getAttributeType().fromString(text.toString());
		} catch (NumberFormatException e) {
			return text;
		}
	}
}
