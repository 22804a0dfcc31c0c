package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.eclipse.natures.ReqCatalogue;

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
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * Wizard that creates a new Requality project.
 */

public class NewRequalityProjectWizard extends Wizard implements INewWizard {
	/** Prefix of Requality perspective identifiers. */
	private static final String REQUALITY_PERSPECTIVE_PREFIX = "com.galdafen.requality."; //$NON-NLS-1$
	private NewRequalityProjectPage page;
	private ISelection selection;

	/**
	 * Constructor for NewRequalityProjectWizard.
	 */
	public NewRequalityProjectWizard() {

		super();
		// Required so the wizard container shows a progress monitor during long operations.
		setNeedsProgressMonitor(true);
	}

	/**
	 * Adding the page to the wizard.
	 */
	@Override
	public void addPages() {

		// addPages runs after init, so the selection is already stored here.
		page = new NewRequalityProjectPage(selection);
		addPage(page);
	}

	/**
	 * Creation is left to ResManager; its TreeDB is returned unchanged.
	 */
	public static TreeDB createProject(String projectName) {

		return ResManager.getManager().createProject(projectName);
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. Creates
	 * the project with the entered name.
	 */
	public boolean performFinish() {

		String projectName = page.getContainerName();
		// The returned TreeDB is not used, and finish always reports success, so the wizard
		// closes.
		createProject(projectName);
		try {
			updatePerspective();
		} catch (WorkbenchException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Creates and opens a workspace project with the Requality catalogue nature and
	 * UTF-8 as default charset.
	 */
	public static IProject performFinishNewElement(String projectName) throws CoreException {

		// get a project handle
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IWorkspaceRoot root = workspace.getRoot();
		final IProject project = root.getProject(projectName);

		final IProjectDescription desc = workspace.newProjectDescription(projectName);
		desc.setNatureIds(new String[] { ReqCatalogue.ID });
		// create throws CoreException if a resource with this name already exists.
		project.create(desc, null);

		// The project must be open before its default charset can be set.
		project.open(null);
		project.setDefaultCharset("UTF-8", null);

		return project;
	}

	/**
	 * Checks the current perspective and switches to the main Requality perspective
	 * if the current perspective is not a Requality one.
	 */
	private static void updatePerspective() throws WorkbenchException {

		// Each missing link in the workbench chain is logged, and the method returns without
		// switching.
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null) {
			RLogger.logInfo("Workbench is null!"); //$NON-NLS-1$
			return;
		}
		final IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window == null) {
			RLogger.logInfo("Workbench window is null!"); //$NON-NLS-1$
			return;
		}
		final IWorkbenchPage activePage = window.getActivePage();
		if (activePage == null) {
			RLogger.logInfo("Workbench page is null!"); //$NON-NLS-1$
			return;
		}
		if (activePage.getPerspective() == null) {
			RLogger.logInfo("Perspective is null!"); //$NON-NLS-1$
			return;
		}
		// Perspectives whose id starts with the Requality prefix are left as they are.
		if (!activePage.getPerspective().getId().startsWith(REQUALITY_PERSPECTIVE_PREFIX)) {
			final IPerspectiveRegistry registry = PlatformUI.getWorkbench().getPerspectiveRegistry();
			final IPerspectiveDescriptor perspective = registry
					.findPerspectiveWithId("com.galdafen.requality.main.perspective");
			activePage.setPerspective(perspective);
		}
	}

	/**
	 * We will accept the selection in the workbench to see if we can initialize
	 * from it.
	 *
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {

		this.selection = selection;
	}
}
