/*
 * Wizard for a new Requality project with a single page that supplies the name. Finishing calls
 * the static createProject. createProject builds a TreeDB over the project's resource storage and
 * records the storage format version. It then makes sure the root holds Requirements, Types,
 * Documents and Reports children and switches to the main Requality perspective.
 * performFinishNewElement is a separate static helper that creates and opens an Eclipse project
 * with the ReqCatalogue nature and UTF-8 as its default charset.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.ResourceStorage;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.eclipse.natures.ReqCatalogue;
import com.galdafen.requality.eclipse.storageformatversion.StoredFormatVersioning;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

public class NewRequalityProjectWizard extends Wizard implements INewWizard {
	/**
	 * Any active perspective whose id starts with this prefix counts as a Requality one and is
	 * left in place.
	 */
	private static final String REQUALITY_PERSPECTIVE_PREFIX = "com.galdafen.requality.";

	private NewRequalityProjectPage page;
	private ISelection selection;

	public NewRequalityProjectWizard() {
		setNeedsProgressMonitor(true);
	}

	public void addPages() {
		page = new NewRequalityProjectPage(selection);
		addPage(page);
	}

	public static TreeDB createProject(String projectName) {
		try {

			IWorkspace workspace = ResourcesPlugin.getWorkspace();

			final IProject project = workspace.getRoot().getProject(projectName);

			TreeDB.create(projectName, new ResourceStorage(project));
			List<String> versions = new ArrayList<String>();
			versions.add(StoredFormatVersioning
					.getFullVersionByGroupId("com.galdafen.nodegroup.requality"));
			StoredFormatVersioning.setFormatsVersions(project, versions);
			// The TreeDB used from here on comes from TreesTracker for the project, not from the
			// create call.
			TreeDB db = TreesTracker.getTracker().getTree(project);
			TreeNode node = db.getRootNode();
			// Children are created only when at least one is missing, and each only if absent, so
			// existing folders stay and one transaction adds just the missing ones.
			if (node.findChild("Requirements") == null
					|| node.findChild("Types") == null
					|| node.findChild("Documents") == null
					|| node.findChild("Reports") == null) {
				if (db.startTransaction("Create Project Structure", true)) {
					if (node.findChild("Requirements") == null) {
						node.createChild("Requirements", "Requirement");
					}
					if (node.findChild("Types") == null) {
						node.createChild("Types", "NodeType");
					}
					if (node.findChild("Documents") == null) {
						node.createChild("Documents", "DocFolder");
					}
					if (node.findChild("Reports") == null) {
						node.createChild("Reports", "ReportFolder");
					}
					db.commit();
				} else {
					// If the transaction cannot start, the project is deleted without forcing; the
					// db is still returned and the perspective still updated.
					try {
						project.delete(false, null);
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}
			}
			updatePerspective();
			return db;
		} catch (WorkbenchException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean performFinish() {
		String projectName = page.getContainerName();
		// The returned TreeDB is not used, and the wizard always closes, even when createProject
		// returns null.
		createProject(projectName);
		return true;
	}

	public static IProject performFinishNewElement(String projectName)
			throws CoreException {
		IProject project;
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IWorkspaceRoot root = workspace.getRoot();
		project = root.getProject(projectName);
		IProjectDescription description = workspace
				.newProjectDescription(projectName);
		// The nature is set in the description before create, so the project is made with it.
		description.setNatureIds(new String[] { ReqCatalogue.ID });
		project.create(description, null);
		// The project must be open before its default charset can be set; the null monitors mean
		// no progress is reported.
		project.open(null);
		project.setDefaultCharset("UTF-8", null);
		return project;
	}

	private static void updatePerspective() throws WorkbenchException {
		IWorkbenchPage activePage = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		// With "com.galdafen.requality.main.perspective" active nothing changes; with any id
		// lacking the prefix, that perspective is looked up and set.
		if (!(activePage.getPerspective().getId()
				.startsWith(REQUALITY_PERSPECTIVE_PREFIX))) {
			IPerspectiveRegistry registry = PlatformUI.getWorkbench()
					.getPerspectiveRegistry();
			IPerspectiveDescriptor perspective = registry
					.findPerspectiveWithId("com.galdafen.requality.main.perspective");
			activePage.setPerspective(perspective);
		}
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
}
