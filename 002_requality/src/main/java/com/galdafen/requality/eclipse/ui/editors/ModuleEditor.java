/*
 * A `JSEditor` that loads moduleeditor.html and labels its tab ModuleEditor. `ID` identifies it.
 */
package com.galdafen.requality.eclipse.ui.editors;

public class ModuleEditor extends JSEditor {
	public static final String ID = "com.galdafen.requality.editors.ModuleEditor";

	public ModuleEditor() {
		super("moduleeditor.html");
		setTabLabel("ModuleEditor");
	}
}
