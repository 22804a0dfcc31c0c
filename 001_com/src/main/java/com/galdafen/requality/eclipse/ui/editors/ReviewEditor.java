/*
 * Defines the editor tab labelled Review. It builds from the same page and the same eleven default
 * attribute names as UniEditor, then restricts the edit mode once its part controls exist.
 */
package com.galdafen.requality.eclipse.ui.editors;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;

public class ReviewEditor extends JSEditor {
	public static final String ID = "com.galdafen.requality.editors.ReviewEditor";
	public static Set<String> defaultAttrs = new HashSet<String>();
	static {
		defaultAttrs.add("_id");
		defaultAttrs.add("_type");
		defaultAttrs.add("_description");
		defaultAttrs.add("_locations");
		defaultAttrs.add("_%hidden");
		defaultAttrs.add("ignoreName");
		defaultAttrs.add("_name");
		defaultAttrs.add("coverageStatus");
		defaultAttrs.add("_expectedResults");
		defaultAttrs.add("_status");
		defaultAttrs.add("_textNodeType");
	}
	public ReviewEditor() {
		super("unieditor.html",defaultAttrs);
		setTabLabel("Review");
		
	}
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// This runs after super.createPartControl, so the two flags, combined by bitwise OR, are
		// set only once the inherited controls exist.
		setEditMode(EDIT_MODE_REQ_RO | EDIT_MODE_TP_RO);
	}
}
