/*
 * Defines the editor tab labelled UniEditor, built from the page unieditor.html and a static set
 * of eleven default attribute names that is filled once when the class loads; unlike ReviewEditor
 * it leaves the edit mode as the superclass sets it.
 */
package com.galdafen.requality.eclipse.ui.editors;

import java.util.HashSet;
import java.util.Set;

public class UniEditor extends JSEditor {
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
	public static final String ID = "com.galdafen.requality.editors.UniEditor";
	public UniEditor() {
		super("unieditor.html",defaultAttrs);
		setTabLabel("UniEditor");
	}
}
