/*
 * Shows the template settings of a project in a property tab. createControls builds a
 * TemplatesPanel. setInput takes the selection's first element as an IProject and passes that
 * project's tree from the EclipseTracker to the panel. Tree-node input and attribute changes are
 * ignored here, so only setInput refreshes the panel. createControls must run before setInput,
 * because setInput uses the panel.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class ProjectSettingsTemplatesSection extends TreeNodePropertiesTab {

	TemplatesPanel panel;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		panel = new TemplatesPanel(parent);
	}
	
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		if (selection != null) {
			// The cast assumes a StructuredSelection whose first element is an IProject.
			IProject p = (IProject) ((StructuredSelection) selection).getFirstElement();
			if (p != null) {
				panel.setTreeDB(EclipseTracker.getTracker().getTree(p));
			}
		}
	}
	
	@Override
	protected void setTreeNode(TreeNode node) {
		//nothing
	}

	@Override
	protected boolean affectedByAttribute(String attributeName) {
		return false;
	}

	@Override
	public boolean requireUpdate(TreeNode source, ChangesSet<Attribute> what) {
		return false;
	}

}
