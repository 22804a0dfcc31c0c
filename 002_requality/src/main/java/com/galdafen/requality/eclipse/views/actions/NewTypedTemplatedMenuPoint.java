/*
 * Menu action that hands a node, element type and optional template name to a new-element handler,
 * which does the creation when the action runs.
 */
package com.galdafen.requality.eclipse.views.actions;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.handlers.NewElementHandler;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Event;

public class NewTypedTemplatedMenuPoint extends Action {
	private String type;
	private String templ;
	private NewElementHandler neh;
	private TreeNode node;

	/**
	 * Derives the label: a null template gives "From Scratch", a template named T gives "From
	 * 'T'".
	 */
	public NewTypedTemplatedMenuPoint(TreeNode sel, String type, String template, NewElementHandler neh) {
		this(sel, type, template, neh, 
				template == null 
				? "From Scratch"
				: "From '" + template + "'");
	}

	public NewTypedTemplatedMenuPoint(TreeNode sel, String type, String template, NewElementHandler neh, String label) {
		super(label);
		this.type = type;
		this.templ = template;
		this.neh = neh;
		this.node = sel;
	}

	public void runWithEvent(Event event) {
		// The handler takes node, template, then type; templ may be null for creation from
		// scratch.
		neh.execute(node, templ, type);
	}
}
