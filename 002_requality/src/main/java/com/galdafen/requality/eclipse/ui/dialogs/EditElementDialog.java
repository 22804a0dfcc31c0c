/*
 * Shows an ElementViewPanel for one TreeNode inside a dialog and wraps the edit in a TreeDB
 * transaction. The constructor starts the transaction unless told to ignore it. okPressed commits
 * and marks the close as intended; any other close asks for confirmation when the panel is dirty
 * and then rolls back. The panel reports problems through the listener methods, and OK stays
 * disabled while any problem is open.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.views.properties.ElementViewPanel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class EditElementDialog extends Dialog implements ElementViewPanel.IProblemListener {
	
	Object filter;	
	public ElementViewPanel evp;
	private boolean transactionIgnore = false;
	private String title = "";
	
	/**
	 * Also kept in a field, so createContents can pass it to a panel built later.
	 */
	public void setTransactionIgnore(boolean b) {
		if( evp!=null )
			evp.setTransactionIgnore(b);
		transactionIgnore = b;
	} 
	
	public EditElementDialog(Shell parentShell, TreeNode rep, String title, boolean ignoreTrans) {
		this(parentShell, rep, title, ignoreTrans, null);
	}
	
	TreeNode rep;
	Shell shell;
	boolean started;
	
	public EditElementDialog(Shell parentShell, TreeNode rep, String title, boolean ignoreTrans, Map<String,String> labels) {
		super(parentShell);
		this.rep=rep;
		this.title=title;
		this.started=false;
		labelsOverride=labels;
		transactionIgnore=ignoreTrans;
		// A failing startTransaction is swallowed and leaves started false, so neither commit nor
		// rollback happens.
		try {
			if( !ignoreTrans && rep.getTreeDB().startTransaction("Change "+rep) )
				started=true;
		}
		catch(Exception ex) {}
	}

	boolean sure=false;
	protected void okPressed() {
		// Focus moves to OK first, so a field that reacts to losing focus does so before the
		// commit.
		getButton(IDialogConstants.OK_ID).forceFocus();
		if( started )
			rep.getTreeDB().commit();
		sure=true;
		super.okPressed();
	}
	@Override
	public boolean close() {
		// Cancel, Escape and closing the window all arrive here with sure still false. Declining
		// the confirmation returns false and keeps the dialog open; started is cleared after
		// rollback so a later close cannot roll back twice.
		if( !sure && evp.isDirty() && !
			MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"Cancel request", "Are you sure want to cancel all changes?") )
			return false;
		if( !sure && started ) {
			rep.getTreeDB().rollback();
			started=false;
		}
		return super.close();
	}
	
	protected void cancelPressed() {
		getButton(IDialogConstants.CANCEL_ID).forceFocus();
		super.cancelPressed();
	}

	@Override
	protected Control createContents(Composite parent) {
		getShell().setText(title);
		Composite c = new Composite(parent,SWT.NONE);
		c.setLayout(new GridLayout(1,true));
		
		if( labelsOverride==null )
			labelsOverride=ElementViewPanel.getDefaultLabels();
		if( "Requirement".equals( rep.getType() ) ) {
			// The map is copied before the Requirement label changes, so the caller's or the
			// default map stays untouched.
			labelsOverride=new HashMap<String,String>(labelsOverride);
			labelsOverride.put("descriptionLabel", "Alternative description:");
		}
		
		evp=new ElementViewPanel(c,1,labelsOverride,rep);
		evp.setTreeNode(rep);
		evp.setTransactionIgnore(transactionIgnore);
		evp.addProblemListener(this);
		
		// The standard dialog area and button bar are built inside c, below the panel.
		super.createContents(c);
		return c;
	}
	
	private Map<String,String> labelsOverride = null;

	/**
	 * Sets the title now if the dialog shell exists, otherwise when the contents are created.
	 */
	public void setTitle(String v) {
		title=v;
		if( getShell()!=null )
			getShell().setText(v);
	}
	
	/**
	 * A set, so a problem reported twice is cleared by one problemResolved; OK is enabled only
	 * while the set is empty.
	 */
	private Set<String> problems=new HashSet<String>();
	
	public void problemAppears(String problem) {
		problems.add(problem);
		getButton(IDialogConstants.OK_ID).setEnabled( problems.size()==0 );
	}
	
	public void problemResolved(String problem) {
		problems.remove(problem);
		getButton(IDialogConstants.OK_ID).setEnabled( problems.size()==0 );
	}
}
