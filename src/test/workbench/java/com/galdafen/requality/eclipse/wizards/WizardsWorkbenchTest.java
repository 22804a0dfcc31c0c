package com.galdafen.requality.eclipse.wizards;

import static com.galdafen.requality.tests.Workbench.explorer;
import static com.galdafen.requality.tests.Workbench.find;
import static com.galdafen.requality.tests.Workbench.node;
import static com.galdafen.requality.tests.Workbench.open;
import static com.galdafen.requality.tests.Workbench.press;
import static com.galdafen.requality.tests.Workbench.settle;
import static com.galdafen.requality.tests.Workbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.natures.ReqCatalogue;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * The wizards the plug-in registers, opened from their registries and driven through their pages.
 */
public class WizardsWorkbenchTest {

	@Test
	public void newProjectWizardCreatesCatalogue() throws Exception {
		RequalityCNF explorer = explorer();
		INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard("com.galdafen.requality.wizards.NewRequalityProjectWizard").createWizard();
		WizardDialog dialog = open(wizard);
		find(dialog.getShell(), Text.class, null).setText("wizardProject");
		assertTrue(wizard.canFinish());
		press(dialog.getShell(), "Finish");
		settle();

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("wizardProject");
		assertTrue(project.isOpen() && project.hasNature(ReqCatalogue.ID));
		waitFor("the project's tree", 30, () -> EclipseTracker.getTracker().getTree(project) != null);
		TreeDB db = EclipseTracker.getTracker().getTree(project);
		waitFor("the project in the explorer", 30, () -> Arrays.stream(explorer.getCommonViewer().getTree().getItems())
				.anyMatch(i -> project.equals(i.getData())));
		explorer.getCommonViewer().expandToLevel(project, 1);
		TreeItem item = Arrays.stream(explorer.getCommonViewer().getTree().getItems())
				.filter(i -> project.equals(i.getData())).findFirst().get();
		assertEquals(new HashSet<Object>(Arrays.asList(node(db, "/Documents"), node(db, "/Reports"), node(db, "/Requirements"))),
				Arrays.stream(item.getItems()).map(TreeItem::getData).collect(Collectors.toSet()));
	}
}
