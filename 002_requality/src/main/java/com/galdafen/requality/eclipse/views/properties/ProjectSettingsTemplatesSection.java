/*
 * Property tab that shows a TemplatesPanel for a project. setInput takes the first element of the
 * selection as an IProject and gives the panel that project's tree from TreesTracker.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.TreesTracker;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class ProjectSettingsTemplatesSection extends TreeNodePropertiesTab {

    
	TemplatesPanel panel;
	
	@Override
    public void createControls(final Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        panel = new TemplatesPanel(parent);
	}

    @Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		if (selection != null) {
			// Expects a StructuredSelection whose first element is an IProject. An empty selection
			// yields null and leaves the panel unchanged.
			IProject project = (IProject) ((StructuredSelection) selection).getFirstElement();
			if (project != null)
	        	panel.setTreeDB(TreesTracker.getTracker().getTree(project));
		}
	}

	/**
	 * Input comes from the project in setInput, so tree nodes passed here are ignored.
	 */
	@Override
	protected void setTreeNode(TreeNode node) {
		
	}
}
