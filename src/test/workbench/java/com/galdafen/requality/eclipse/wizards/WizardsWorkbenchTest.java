/*
 * Drives wizards that the plug-in registers, each taken from the workbench registry by id, opened
 * without blocking and operated through its controls. The new-project wizard is checked for a
 * catalogue project whose tree loads and whose three root folders show in the explorer. The Mass
 * Operations test runs an operation while the dialog is open, closes the dialog and expects no
 * error logged. The ReqIF import test expects the file page to stay incomplete for a typed .txt
 * file.
 */
package com.galdafen.requality.eclipse.wizards;

import static com.galdafen.requality.tests.Workbench.errorsLogged;
import static com.galdafen.requality.tests.Workbench.execute;
import static com.galdafen.requality.tests.Workbench.explorer;
import static com.galdafen.requality.tests.Workbench.field;
import static com.galdafen.requality.tests.Workbench.find;
import static com.galdafen.requality.tests.Workbench.newProject;
import static com.galdafen.requality.tests.Workbench.node;
import static com.galdafen.requality.tests.Workbench.onShell;
import static com.galdafen.requality.tests.Workbench.open;
import static com.galdafen.requality.tests.Workbench.press;
import static com.galdafen.requality.tests.Workbench.select;
import static com.galdafen.requality.tests.Workbench.settle;
import static com.galdafen.requality.tests.Workbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.api.API;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.natures.ReqCatalogue;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * The wizards the plug-in registers, opened from their registries and driven through their pages.
 */
public class WizardsWorkbenchTest {

	@Test
	public void newProjectWizardCreatesCatalogue() throws Exception {
		// The explorer is shown and activated first, so the new project appears in its tree.
		RequalityCNF explorer = explorer();
		INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard("com.galdafen.requality.wizards.NewRequalityProjectWizard").createWizard();
		WizardDialog dialog = open(wizard);
		// The first Text in the dialog receives the project name, and that alone must let the
		// wizard finish.
		find(dialog.getShell(), Text.class, null).setText("wizardProject");
		assertTrue(wizard.canFinish());
		press(dialog.getShell(), "Finish");
		settle();

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("wizardProject");
		assertTrue(project.isOpen() && project.hasNature(ReqCatalogue.ID));
		// The tree loads asynchronously after the project is created, so the test waits before
		// reading it.
		waitFor("the project's tree", 30, () -> EclipseTracker.getTracker().getTree(project) != null);
		TreeDB db = EclipseTracker.getTracker().getTree(project);
		// The explorer adds its top-level item later, so its items are polled until one holds the
		// project.
		waitFor("the project in the explorer", 30, () -> Arrays.stream(explorer.getCommonViewer().getTree().getItems())
				.anyMatch(i -> project.equals(i.getData())));
		// Expanding one level makes the tree create the child items that are compared next.
		explorer.getCommonViewer().expandToLevel(project, 1);
		TreeItem item = Arrays.stream(explorer.getCommonViewer().getTree().getItems())
				.filter(i -> project.equals(i.getData())).findFirst().get();
		// The comparison uses sets, so it checks exactly the three root folders, in any order.
		assertEquals(new HashSet<Object>(Arrays.asList(node(db, "/Documents"), node(db, "/Reports"), node(db, "/Requirements"))),
				Arrays.stream(item.getItems()).map(TreeItem::getData).collect(Collectors.toSet()));
	}

	/**
	 * The Mass Operations wizard closed right after its operation changed the tree's root (the
	 * 'Вид' fixer, run while the wizard is still open as its job may be): the refresh the wizard's
	 * node tree posted for that change finds the tree disposed and logs no error.
	 */
	@Test
	public void massOperationsWizardClosedAfterItsOperationLogsNoError() throws Exception {
		TreeDB db = newProject("massops");
		select(node(db, "/Requirements"));
		// This is registered before the command because the command opens a modal dialog. The
		// fixer changes the tree while the wizard is still open, and then the shell is closed.
		onShell("Mass ops wizard", s -> {
			Arrays.stream(API.getMassOppDescriptors()).filter(d -> d.getId().equals("com.requality.kindFixer"))
					.findFirst().get().getOp().execute(node(db, "/Requirements"));
			s.close();
		});
		// Only ERROR statuses logged during the command and the following settle are collected, so
		// an empty list means the wizard's pending refresh found its tree disposed and logged
		// nothing.
		assertEquals(Collections.emptyList(), errorsLogged(() -> execute("com.galdafen.requality.commands.MassOperations")));
	}

	/**
	 * The ReqIF import wizard's file page, a workspace file typed that its tree does not show (not a
	 * .reqif or .xml file): the page stays incomplete.
	 */
	@Test
	public void reqifFilePageStaysIncompleteForATypedFileItsTreeDoesNotShow() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("reqifsource");
		project.create(null);
		project.open(null);
		// The text file lives in an ordinary workspace project, which is not a Requality
		// catalogue.
		project.getFile("notes.txt").create(new ByteArrayInputStream("notes".getBytes()), true, null);
		WizardDialog dialog = open((IWorkbenchWizard) PlatformUI.getWorkbench().getImportWizardRegistry()
				.findWizard("com.galdafen.requality.wizards.ImportFromReqIFWizard").createWizard());
		// The file path goes into the text control that follows the "Element id:" label.
		Text path = field(dialog.getShell(), "Element id:");
		path.setText("/reqifsource/notes.txt");
		// A FocusOut is sent as leaving the field would, so any listener on focus loss sees the
		// typed path.
		path.notifyListeners(SWT.FocusOut, new Event());
		// Completeness is read before close, which disposes the page's controls.
		boolean complete = dialog.getCurrentPage().isPageComplete();
		dialog.close();
		assertFalse(complete);
	}
}
