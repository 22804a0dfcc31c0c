/*
 * Loads the same unieditor.html page as `UniEditor` but labels its tab Review. Once the base
 * control exists, it switches to edit mode 3.
 */
package com.galdafen.requality.eclipse.ui.editors;

import org.eclipse.swt.widgets.Composite;

public class ReviewEditor extends JSEditor {
	public static final String ID = "com.galdafen.requality.editors.ReviewEditor";

	public ReviewEditor() {
		super("unieditor.html");
		this.setTabLabel("Review");
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		setEditMode(3);
	}

}
