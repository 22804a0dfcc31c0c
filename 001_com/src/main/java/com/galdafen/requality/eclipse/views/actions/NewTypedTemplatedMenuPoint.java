/*
 * Menu action that asks a NewElementHandler to create an element of a given type under a node,
 * using a given template id.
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
	public NewTypedTemplatedMenuPoint(TreeNode sel, String type, String template, NewElementHandler neh) {
		// Without an explicit label, a null or "&empty" template reads "From Scratch", and any
		// other id, say T1, reads "From 'T1'".
		this(sel, type, template, neh, (template==null||template.equals("&empty"))?"From Scratch":("From '"+template+"'"));
	}

	public NewTypedTemplatedMenuPoint(TreeNode sel, String type, String template, NewElementHandler neh, String label) {
		super(label);
		this.type=type;
		this.templ=template;
		this.neh=neh;
		this.node=sel;
	}

	@Override
	public void runWithEvent(Event event) {
		// The template id reaches the handler unchanged, so "&empty", "" or null arrive as they
		// are.
		neh.execute(node,templ,type);
	}

}
