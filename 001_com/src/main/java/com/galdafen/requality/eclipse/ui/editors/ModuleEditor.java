/*
 * Configures a JSEditor for modules: it passes the page "moduleeditor.html" and a shared set of
 * system attribute names to the superclass, then sets the tab label.
 */
package com.galdafen.requality.eclipse.ui.editors;

import java.util.HashSet;
import java.util.Set;

/**
 * Module editor based on {@link JSEditor} with a default set of system attributes
 */
public class ModuleEditor extends JSEditor {
	/**
	 * Filled once by the static block below, before any constructor runs; being a HashSet, a name
	 * added twice is kept once.
	 */
	static public Set<String> defaultAttrs = new HashSet<String>();
	static {
		defaultAttrs.add("_id");
		defaultAttrs.add("_type");
		defaultAttrs.add("_description");
		defaultAttrs.add("_locations");
		defaultAttrs.add("_%hidden");
		defaultAttrs.add("ignoreName");
		defaultAttrs.add("_name");
		defaultAttrs.add("coverageStatus");
		defaultAttrs.add("_textNodeType");
	}
	public static final String ID = "com.galdafen.requality.editors.ModuleEditor";

	public ModuleEditor() {
		super("moduleeditor.html", defaultAttrs);
		setTabLabel("ModuleEditor");
	}
}
