/*
 * Lets the user pick which reference attribute name a traceability report filters on, and stores
 * it as the report's string attribute filter. The constructor reads the current filter and
 * resolves the report's start requirement. createContents walks that requirement's subtree
 * depth-first, counts each reference attribute key, lists the keys with their counts and
 * preselects the current filter. Selecting an entry updates the filter field, and okPressed saves
 * it inside a TreeDB transaction.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.nodetypes.ReportSettings;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class TraceReportSettingsDialog extends Dialog{
	/**
	 * Root of the subtree whose reference attributes are offered: the node named by the report's
	 * start requirement id.
	 */
	TreeNode req;
	/**
	 * Holds the chosen reference key; okPressed saves it only when it is a String.
	 */
	Object filter;


	List refs;
	TreeNode rep;
	Shell shell;


	@Override
	protected Control createContents(Composite parent) {		
		Composite p = new Composite(parent, SWT.NONE);
		p.setLayout(new GridLayout(1,true));
		GridData g =  new GridData();
		g.widthHint = 250;
		g.heightHint = 300;
		parent.setLayoutData(g);
		p.setLayoutData(g);
		new Label(p,SWT.NONE).setText("Select target Reference name:");
		refs = new List(p, SWT.V_SCROLL);
		g = new GridData(GridData.FILL_BOTH);
		refs.setLayoutData(g);
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(req);
		Iterator<TreeNode> iter = dftw.iterator();
		// Counts each attribute occurrence per reference key; for example, two nodes each with a
		// refA reference give the row refA(2).
		Map<String, Integer> cnt = new HashMap<String,Integer>();
		int sel = -1;
		while (iter.hasNext()){
			TreeNode node = iter.next();
			for (Attribute a:node.getAttributes().values())
				if (a.getResultType().equals(AttributeType.REFERENCE)){
					if (!cnt.containsKey(a.getKey())){
						if (filter!=null)
							if (filter instanceof String && filter.equals(a.getKey()))
								sel = cnt.keySet().size();
						cnt.put(a.getKey(), 0);
					}
					cnt.put(a.getKey(), cnt.get(a.getKey())+1);
				}
		}
		for (String s:cnt.keySet())
			refs.add(s+"("+cnt.get(s)+")");
		// List rows follow the map's key iteration order, so the current filter's row is its index
		// in a list built from that same key set.
		if (sel>-1)
			refs.select(new ArrayList<String>(cnt.keySet()).indexOf(filter));
		refs.addSelectionListener(new SelectionListener() {			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Maps the selected row back to its key through the same key order that was used
				// to fill the list.
				if (refs.getSelectionIndex()>-1)
					filter = cnt.keySet().toArray()[refs.getSelectionIndex()];								
			}			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {				
			}
		});

		// making buttons for dialog
		Composite bc = new Composite(p, SWT.NONE);
		bc.setLayout(new GridLayout(2,true));
		bc.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_END));
		Button cancelB = new Button(bc, SWT.NONE);		
		Button okB = new Button(bc, SWT.NONE);		
		okB.setText("Ok");
		g = new GridData();
		g.widthHint = 100;
		okB.setLayoutData(g);
		// A mouse press on either button calls this dialog's okPressed or the base cancelPressed.
		okB.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				okPressed();				
			}
		});
		cancelB.setText("Cancel");
		g = new GridData();
		g.widthHint = 100;
		cancelB.setLayoutData(g);
		cancelB.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				cancelPressed();					
			}
		});

		parent.layout(true,true);
		return p;

	}





	public TraceReportSettingsDialog(Shell shell, TreeNode rep) {
		super(shell);
		shell.setText("Treceability report settings");
		this.shell = shell;
		this.rep = rep;
		Attribute ft = rep.getAttribute("filter");
		if (ft!=null)
			if (ft.getResultType()==AttributeType.STRING)
				filter = ft.getValue().toString();		
		req = rep.getTreeDB().getNode(((ReportSettings)rep).getStartRequirementQId());	

	}

	protected void okPressed() {		
		try{
			// If no transaction can be started, nothing is saved and the dialog stays open.
			if (!rep.getTreeDB().startTransaction("Change report settings")) return;
			if (filter!=null)
				if (filter instanceof String)
					rep.putAttribute(new Attribute(rep,AttributeType.STRING,"filter",filter));
			rep.saveAttributes();
			rep.getTreeDB().commit();					

			super.okPressed();
		}
		catch (Exception e){
			// On failure, the transaction is rolled back only when the storage supports
			// transactions, and the error is shown. The dialog stays open because super.okPressed
			// was not reached.
			e.printStackTrace();
			if (rep.getTreeDB().getStorage() instanceof TransactionStorage)
				rep.getTreeDB().rollback();
			MessageDialog.openError(getShell(), "Change report settings", e.toString());
		}
	}






}
