/*
 * Opens a compare editor on the files of two newly created requirements and polls the workbench
 * shell until the node compare viewer shows both sides loaded. The test creates the nodes, looks
 * up their resources and hands them to CompareUI as one diff. It then walks the window's widget
 * tree through versions on each poll until the expected labels appear.
 */
package com.galdafen.requality.eclipse.views.compare;

import static com.galdafen.requality.tests.Workbench.create;
import static com.galdafen.requality.tests.Workbench.newProject;
import static com.galdafen.requality.tests.Workbench.node;
import static com.galdafen.requality.tests.Workbench.page;
import static com.galdafen.requality.tests.Workbench.waitFor;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.junit.Test;

/**
 * Two node files compared with each other open in the node compare viewer the plug-in registers for
 * .json files, each side loaded.
 */
public class CompareWorkbenchTest {

	@Test
	public void nodeFilesOpenInTheNodeCompareViewer() throws Exception {
		TreeDB db = newProject("compared");
		TreeNode a = create(node(db, "/Requirements"), "com.galdafen.requality.commands.NewRequirement");
		TreeNode b = create(node(db, "/Requirements"), "com.galdafen.requality.commands.NewRequirement");
		IResource fa = EclipseTracker.getResourceByNode(a), fb = EclipseTracker.getResourceByNode(b);
		// prepareInput pairs the two files as left and right with no ancestor, so the compare is
		// two-way.
		CompareUI.openCompareEditor(new CompareEditorInput(new CompareConfiguration()) {
			@Override
			protected Object prepareInput(IProgressMonitor monitor) {
				return new DiffNode(new ResourceNode(fa), new ResourceNode(fb));
			}
		});
		List<String> versions = new ArrayList<String>();
		waitFor("both sides loaded", 60, () -> {
			// The check runs again on each poll, so the list is emptied first; otherwise labels
			// from earlier polls would pile up and the size test could never pass.
			versions.clear();
			versions(page().getWorkbenchWindow().getShell(), versions);
			// One label is expected per side, and a side still reading "Version: NONE" counts as
			// not yet loaded.
			return versions.size() == 2 && !versions.contains("Version: NONE");
		});
	}

	/** the texts of the viewer's "Version: ..." labels */
	private static void versions(Composite c, List<String> out) {
		// The search is depth-first, so "Version: " labels nested at any depth under the shell are
		// collected, in widget order.
		for (Control child : c.getChildren()) {
			if (child instanceof Label && ((Label) child).getText().startsWith("Version: "))
				out.add(((Label) child).getText());
			else if (child instanceof Composite)
				versions((Composite) child, out);
		}
	}
}
