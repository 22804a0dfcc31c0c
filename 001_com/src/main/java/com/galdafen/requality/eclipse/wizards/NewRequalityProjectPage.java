package com.galdafen.requality.eclipse.wizards;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The page of the new project wizard: the name of the project to create. The page is complete
 * when the name is a valid project name that no workspace project has yet.
 */
public class NewRequalityProjectPage extends WizardPage {

	private Text containerText;

	/**
	 * The selection is not used: a new project does not depend on what is selected.
	 */
	public NewRequalityProjectPage(ISelection selection) {
		super("newRequalityProjectPage");
		setTitle("Requality Project");
		setDescription("This wizard creates a new Requality project.");
		// Incomplete until a name is entered.
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// Set after setLayout. The layout reads its fields only when laying out, so the values
		// still apply.
		layout.numColumns = 2;
		layout.verticalSpacing = 9;

		Label label = new Label(container, SWT.NULL);
		label.setText("&Project name:");

		containerText = new Text(container, SWT.BORDER | SWT.SINGLE);
		containerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		containerText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		containerText.setFocus();
		setControl(container);
	}

	/**
	 * Checks the entered name and shows the first problem found.
	 */
	private void dialogChanged() {
		String name = getContainerName();
		// The name is trimmed, so blank input counts as empty.
		if (name.length() == 0) {
			updateStatus("Project name must be specified");
			return;
		}
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The workspace rules decide which characters a project name may hold.
		IStatus status = workspace.validateName(name, IResource.PROJECT);
		if (!status.isOK()) {
			updateStatus(status.getMessage());
			return;
		}
		// Checks run in order and only the first problem is shown.
		if (workspace.getRoot().getProject(name).exists()) {
			updateStatus("A project with this name already exists");
			return;
		}
		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// Any message leaves the page incomplete; null completes it.
		setPageComplete(message == null);
	}

	public String getContainerName() {
		// The trimmed name is both the one checked and the one the wizard gets.
		return containerText.getText().trim();
	}
}
