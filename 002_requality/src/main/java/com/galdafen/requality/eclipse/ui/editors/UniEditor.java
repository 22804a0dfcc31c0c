/*
 * A `JSEditor` that loads unieditor.html under the tab label UniEditor.
 */
package com.galdafen.requality.eclipse.ui.editors;

public class UniEditor extends JSEditor {
	public static final String ID = "com.galdafen.requality.editors.UniEditor";

	public UniEditor() {
		super("unieditor.html");
		setTabLabel("UniEditor");
	}
}
