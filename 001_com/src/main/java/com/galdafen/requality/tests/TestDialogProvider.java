/*
 * Lets the user pick a test generator for a tree node and gives that generator the dialogs it
 * needs to ask for output files and run wizards. The static fireTestCreation resolves the node,
 * filters the installed generators, asks the user to choose when more than one fits, and calls the
 * chosen one with a shared provider instance. Through that instance the generator opens save
 * dialogs or a wizard. Results come back as OperationResult values holding a path or name and a
 * success flag. getWizard stores the wizard it creates, so getLastWizard reflects the most recent
 * call.
 */
package com.galdafen.requality.tests;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.descriptors.TestGeneratorDescriptor;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.wizards.ITestGenWizard;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.wizards.IWizardDescriptor;

public class TestDialogProvider {
	private Shell shell;
	/**
	 * Shared instance handed to generators; created on first use and reused afterwards.
	 */
	private static TestDialogProvider testDialog;
	/**
	 * Set by every getWizard call that creates a wizard, even one that is then rejected.
	 */
	private IWizard wizard;

	public TestDialogProvider(Shell parentShell, TreeDB db) {
		this.shell = parentShell;
	}

	/**
	 * The shell is taken from the active workbench window at first creation only; later calls
	 * return the cached instance unchanged.
	 */
	private static TestDialogProvider getTestDialogProvider(TreeDB db) {
		if (testDialog == null) {
			testDialog = new TestDialogProvider(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), db);
		}
		return testDialog;
	}

	/**
	 * Returns false when the node cannot be resolved, when no generator fits, or when the user
	 * cancels the choice; otherwise it returns what the generator reports.
	 */
	public static boolean fireTestCreation(TreeDB db, String qid, Shell shell) {
		TreeNode target = null;
		try {
			// Any lookup failure is treated like a missing node: the method returns false before
			// any dialog is shown.
			target = db.getNode(qid, Path.QID | Path.UV);
		} catch (Exception e) {
			return false;
		}
		SortedSet<TestGeneratorDescriptor> set = Activator.getDefault().getTestGenerators();
		List<String> filters = db.getTestGeneratorsFilters();
		SortedSet<TestGeneratorDescriptor> fset = new TreeSet<TestGeneratorDescriptor>();
		// A non-null filter list keeps only generators whose id is listed; a null list lets every
		// installed generator through. In both branches a generator must also be enabled for the
		// target.
		if (filters != null) {
			for (TestGeneratorDescriptor tgd : set) {
				if (filters.contains(tgd.getId())) {
					if (tgd.getGenerator().isEnabled(target)) {
						fset.add(tgd);
					}
				}
			}
		} else {
			for (TestGeneratorDescriptor tgd : set) {
				if (tgd.getGenerator().isEnabled(target)) {
					fset.add(tgd);
				}
			}
		}
		// Reached when the filter leaves nothing or no generator is enabled for the target; the
		// user sees a message and the method returns false.
		if (fset.size() == 0) {
			MessageDialog.openInformation(shell, "Test generators not available",
				"There is no available test generators. "
					+ "Please install plugins with test generators");
			return false;
		}
		// With exactly one candidate it is used without showing a dialog; the list dialog only
		// appears for two or more.
		TestGeneratorDescriptor choosed = fset.first();
		if (fset.size() > 1) {
			choosed = fireSelectionFromList(fset);
		}
		if (choosed == null) {
			return false;
		}
		ITestGenerator gen = choosed.getGenerator();
		if (gen == null) {
			return false;
		}
		// The generator gets the cached provider, not a new one, so its dialogs use the shell
		// captured at first creation.
		return gen.generateTest(target, getTestDialogProvider(db));
	}

	/**
	 * Returns the first selected element, or null if the dialog is cancelled; WizardDialog.OK is
	 * the inherited window OK code.
	 */
	public static TestGeneratorDescriptor fireSelectionFromList(Set<TestGeneratorDescriptor> gens) {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(PlatformUI.getWorkbench()
			.getActiveWorkbenchWindow()
			.getShell(), new LabelProvider());
		dialog.setTitle("Test Generator Selection");
		dialog.setMessage("Select a String (* = any string, ? = any char):");
		dialog.setElements(gens.toArray());
		int res = dialog.open();
		if (res == WizardDialog.OK) {
			return (TestGeneratorDescriptor) dialog.getResult()[0];
		}
		return null;
	}

	/**
	 * Maps the chosen workspace path to its filesystem location and appends the extension; for
	 * example, a choice of out with extension xml gives the project folder's path ending in
	 * out.xml.
	 */
	public OperationResult openCreateFileInEclipseProjectDialog(final String extenstion, String title) {
		SaveAsDialog sad = new SaveAsDialog(shell);
		sad.setTitle(title);
		int res = sad.open();
		// the result is null when the dialog was cancelled
		String path = sad.getResult() == null ? "" : ResourcesPlugin.getWorkspace().getRoot().getFile(sad.getResult()).getLocation().toOSString() + "." + extenstion;
		return new OperationResult(path, res == WizardDialog.OK);
	}

	/**
	 * On cancel the native dialog returns null, which becomes an empty path with a false flag.
	 */
	public OperationResult openCreateFileDialog(final String extenstion, String title) {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setText(title);
		// The two name and pattern arrays are matched by index: the first entry is the extension
		// filter, the second matches every file.
		String[] filterNames = new String[] {extenstion + " files", "All Files (*)"};
		String[] filterExtensions = new String[] {"*." + extenstion, "*"};
		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(filterExtensions);
		String res = dialog.open();
		return new OperationResult(res == null ? "" : res, res != null);
	}

	public OperationResult openWizard(String wizardid, TreeNode target) {
		return openWizard(null, wizardid, target);
	}

	/**
	 * When no dialog is given, one is built with getWizard. The result message is the full name of
	 * the QID the wizard holds after it closes, or null when the database has no full name for it.
	 */
	public OperationResult openWizard(WizardDialog wd, String wizardid, TreeNode target) {
		if (wd == null) {
			wd = getWizard(wizardid, target);
		}
		boolean succeed = false;
		String message = null;
		try {
			// An exception while the dialog runs is printed and leaves the success flag false.
			succeed = wd.open() == WizardDialog.OK;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (wd != null) {
			// The wizard is read back from the current page so that the QID chosen inside the
			// wizard, not the original target, names the result.
			String id = ((ITestGenWizard) wd.getCurrentPage().getWizard()).getTargetQID();
			if ((target.getTreeDB().getFullName(id)) != null) {
				message = target.getTreeDB().getFullName(id);
			}
		}
		return new OperationResult(message, succeed);
	}

	/**
	 * Returns null when the id is in none of the registries, when the wizard is not an
	 * ITestGenWizard, or when creating it fails.
	 */
	public WizardDialog getWizard(String wizardId, TreeNode targetNode) {
		// Registries are searched in order: new, then import, then export; the first match wins.
		IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(wizardId);
		if (descriptor == null) {
			descriptor = PlatformUI.getWorkbench().getImportWizardRegistry().findWizard(wizardId);
		}
		if (descriptor == null) {
			descriptor = PlatformUI.getWorkbench().getExportWizardRegistry().findWizard(wizardId);
		}
		try {
			if (descriptor == null) {
				return null;
			}
			wizard = descriptor.createWizard();
			// Only ITestGenWizard wizards can take the tree database and target QID that are set
			// below, so any other wizard is rejected.
			if (!(wizard instanceof ITestGenWizard)) {
				return null;
			}

			WizardDialog wd = new WizardDialog(shell, wizard);
			wd.setTitle(wizard.getWindowTitle());
			((ITestGenWizard) wizard).setTreeDB(targetNode.getTreeDB());
			((ITestGenWizard) wizard).setTargetQID(targetNode.getTreeDB().getFullName(targetNode), false);
			return wd;
		} catch (CoreException e) {
			e.toString();
			return null;
		}
	}

	/**
	 * May return a wizard that getWizard rejected, or null before any wizard has been created.
	 */
	public IWizard getLastWizard() {
		return wizard;
	}
}
