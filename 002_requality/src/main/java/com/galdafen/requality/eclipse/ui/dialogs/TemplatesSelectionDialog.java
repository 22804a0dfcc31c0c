/*
 * Shows a resizable dialog around a TemplatesPanel that edits the active templates of a TreeDB,
 * and lets those edits be undone. The constructor takes a copy of the active-template map.
 * createContents gives the panel the same db and the preselected type. OK sets a flag so that
 * close goes through without asking. Every other way of closing asks for confirmation: if
 * confirmed, the copy is written back; if refused, the dialog stays open.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.eclipse.views.properties.TemplatesPanel;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class TemplatesSelectionDialog extends Dialog{
	/**
	 * Created in createContents, so it is null until the dialog contents exist.
	 */
	public TemplatesPanel panel;
	private TreeDB db;
	private String selectedType = null;
	/**
	 * Title of window
	 */
	private static String title = "Templates Editor";

	@Override
	protected Control createContents(Composite parent) {
		getShell().setText(title);
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayoutData(new GridData(GridData.FILL_BOTH));
		c.setLayout(new GridLayout(1,true));
		panel = new TemplatesPanel(c);
		panel.setTreeDB(db);
		panel.setSelectedType(selectedType);
		createButtonBar(c);
		return c;
	}

	/**
	 * Each access reapplies the 400 by 300 pixel minimum size.
	 */
	@Override
	public Shell getShell() {
		Shell shell = super.getShell();
		shell.setMinimumSize(400, 300);
		return shell;
	}

	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}

	public TemplatesSelectionDialog(Shell shell, TreeDB db, String type) {
		super(shell);
		this.db = db;				
		// Taken before the panel can edit anything, so restoreActiveTemplates has the state to
		// return to.
		oldmap =  new HashMap<String, String>(db.getActiveTemplates());
		selectedType = type;		
	}

	/**
	 * Set only by okPressed; while false, close treats the request as a cancel.
	 */
	private boolean sure = false;

	public boolean close() {
		if (sure)
			return super.close();
		if (MessageDialog
				.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"Cancel request", "Are you sure want to cancel all changes?")) {
			restoreActiveTemplates();
			return super.close();
		}
		return false;
	}

	protected void okPressed() {
		sure = true;
		super.okPressed();
	}


	/**
	 * Old map of active templates
	 */
	private Map<String,String> oldmap;
	/**
	 * Called from close once cancelling has been confirmed, so it covers Cancel, Escape and the
	 * window close box.
	 * Keys added while editing are cleared to null, keys present in both get their old value, and
	 * keys that disappeared are put back.
	 */
	private void restoreActiveTemplates() {
		Map<String, String> newmap = db.getActiveTemplates();
		for (String s:newmap.keySet())
			if (!oldmap.containsKey(s))
				db.setActiveTemplate(s, null);
			else
				db.setActiveTemplate(s, oldmap.get(s));
		for (String s:oldmap.keySet())
			if (!newmap.containsKey(s))
				db.setActiveTemplate(s, oldmap.get(s));
	}	
}
