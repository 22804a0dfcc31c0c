package com.galdafen.requality.eclipse.wizards;

import java.io.File;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page with a text field and a Browse button for a file of the local file system. A valid
 * path is stored in the dialog settings under the page's variable name, an invalid one clears it.
 * The flags tell whether the file must exist (ONLY_EXISTS) or must not exist (ONLY_NOT_EXISTS) and
 * whether Browse opens a save (SAVE) or an open (LOAD) dialog.
 */
public class TextFileSelectionPage extends WizardPage {

	/**
	 * The flags are bits and can be combined. For example, ONLY_EXISTS | LOAD is 9.
	 */
	public static final byte ONLY_EXISTS = 1;
	public static final byte ONLY_NOT_EXISTS = 2;
	public static final byte SAVE = 4;
	public static final byte LOAD = 8;

	private static final String EMPTY_PATH = "Please enter the file path";
	private static final String NOT_EXISTS = "File does not exist";
	private static final String EXISTS = "File already exists";

	private final String varName;
	private final DialogSettings ds;
	private final String[] extensions;
	private final byte flags;

	private Text path;

	public TextFileSelectionPage(String varName, String title, String description, DialogSettings ds,
			String[] extensions, byte flags) {
		super(varName);
		setTitle(title);
		setDescription(description);
		this.varName = varName;
		this.ds = ds;
		this.extensions = extensions;
		this.flags = flags;
		// Without the control, the page is complete only when the settings already hold a valid
		// path.
		setPageComplete(validate(ds.get(varName)) == null);
	}

	public String getVarName() {
		return varName;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(new GridLayout(3, false));

		new Label(container, SWT.NULL).setText("&File:");

		path = new Text(container, SWT.BORDER | SWT.SINGLE);
		path.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		String saved = ds.get(varName);
		if (saved != null)
			path.setText(saved);
		path.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				pathChanged();
			}
		});

		Button browse = new Button(container, SWT.PUSH);
		browse.setText("Browse...");
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A save dialog only with SAVE; any other flags, LOAD or not, give an open dialog.
				FileDialog fd = new FileDialog(getShell(), (flags & SAVE) != 0 ? SWT.SAVE : SWT.OPEN);
				if (extensions != null && extensions.length > 0) {
					// All extensions form one filter. {"txt", "csv"} gives "*.txt;*.csv".
					StringBuilder sb = new StringBuilder();
					for (String ext : extensions) {
						if (sb.length() > 0)
							sb.append(';');
						sb.append("*.").append(ext);
					}
					fd.setFilterExtensions(new String[] { sb.toString() });
				}
				// The dialog starts from the path in the field.
				fd.setFileName(path.getText());
				String name = fd.open();
				// open() returns null when the dialog is cancelled
				if (name != null)
					path.setText(name);
			}
		});

		// The saved text was put in the field before the listener was added, so pathChanged did
		// not run for it.
		setPageComplete(validate(path.getText()) == null);
		setControl(container);
	}

	private void pathChanged() {
		String p = path.getText();
		String message = validate(p);
		// An invalid path removes the stored one, so an old valid path does not stay behind.
		ds.put(varName, message == null ? p : null);
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	/**
	 * Null when the path suits the flags, otherwise the error to show.
	 */
	private String validate(String p) {
		// Blank text counts as empty, but a non-blank path is used untrimmed.
		if (p == null || p.trim().isEmpty())
			return EMPTY_PATH;
		File f = new File(p);
		// ONLY_EXISTS needs a regular file, so a directory is refused. ONLY_NOT_EXISTS refuses any
		// existing entry.
		if ((flags & ONLY_EXISTS) != 0 && !f.isFile())
			return NOT_EXISTS;
		if ((flags & ONLY_NOT_EXISTS) != 0 && f.exists())
			return EXISTS;
		return null;
	}
}
