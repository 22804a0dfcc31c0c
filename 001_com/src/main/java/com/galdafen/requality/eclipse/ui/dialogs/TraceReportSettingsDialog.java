/*
 * Lets the user pick which reference attribute name a report settings node filters on, and saves
 * that choice back to the node. The constructor reads any saved filter and resolves the start
 * requirement node. createContents then walks that node's tree and counts REFERENCE attributes per
 * name. It lists each name as "name(count)" and preselects the saved one. Selecting a row updates
 * filter, and okPressed writes it in a TreeDB transaction before closing.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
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

public class TraceReportSettingsDialog extends Dialog 
{

	/**
	 * Start requirement node whose tree is walked for reference attributes; resolved once in the
	 * constructor.
	 */
	TreeNode req;
	/**
	 * Name of the chosen reference attribute.
	 */
	Object filter;
	List refs;
	
	TreeNode rep;
	Shell shell;
	
	@Override
	protected void configureShell(Shell newShell) 
	{
		super.configureShell(newShell);
		newShell.setText("Traceability report settings");
	}

	@Override
	protected Control createContents(Composite parent) 
	{
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(1,true));
		// The same GridData sets a 250 by 300 hint on both the parent and the panel.
		GridData data = new GridData();
		data.widthHint = 250;
		data.heightHint = 300;
		parent.setLayoutData(data);
		panel.setLayoutData(data);
		
		new Label(panel, SWT.NONE).setText("Select target Reference name:");
		refs = new List(panel, SWT.V_SCROLL);
		data = new GridData(GridData.FILL_BOTH);
		refs.setLayoutData(data);
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(req);
				
		Iterator<TreeNode> iter = dftw.iterator();
		// number of reference attributes per attribute name
		final Map<String,Integer> cnt = new HashMap<String,Integer>();
		
		// Stays -1 unless the saved filter matches a reference name met in the walk; it only acts
		// as a found flag, and the row to select is worked out again below.
		int selected = -1;
		while(iter.hasNext())
		{
			TreeNode node = iter.next();
			
			if(node==null)
				continue;
			for(Attribute a : node.attrs())
				if(a.getType().equals(AttributeType.REFERENCE))
				{
					// A name seen for the first time is registered with 0 and the next line adds
					// one, so a name carried by three attributes ends with 3.
					if(!cnt.containsKey(a.getKey()))
					{
						if(filter!=null && filter instanceof String )
							if(filter.equals(a.getKey()))
								selected = cnt.keySet().size();
						cnt.put(a.getKey(), 0);
					}
					cnt.put(a.getKey(), cnt.get(a.getKey()) + 1);
				}
		}
		for(String key : cnt.keySet())
			refs.add(key+"("+cnt.get(key)+")");
		if(selected>-1)
			refs.select(new ArrayList<String>(cnt.keySet()).indexOf(filter));
		refs.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// cnt is not changed after the list is filled, so its key order still matches the
				// rows and the row index maps back to the name.
				if(refs.getSelectionIndex()>-1)
					filter = cnt.keySet().toArray()[refs.getSelectionIndex()];
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) 
			{				
			}
		});
		
		Composite buttonsComposite = new Composite(panel, SWT.NONE);
		buttonsComposite.setLayout(new GridLayout(2,true));
		buttonsComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_END));
		Button cancelButton = new Button(buttonsComposite, SWT.NONE);
		Button okButton = new Button(buttonsComposite, SWT.NONE);
		okButton.setText("Ok");
		data = new GridData();
		data.widthHint = 100;
		okButton.setLayoutData(data);
		// A mouse-down on either button calls the dialog's own OK or Cancel handling directly.
		okButton.addListener(SWT.MouseDown, new Listener() 
		{			
			@Override
			public void handleEvent(Event event) 
			{
				okPressed();
			}
		});
		cancelButton.setText("Cancel");
		data = new GridData();
		data.widthHint = 100;
		cancelButton.setLayoutData(data);
		cancelButton.addListener(SWT.MouseDown, new Listener() 
		{			
			@Override
			public void handleEvent(Event event) 
			{
				cancelPressed();
			}
		});
		
		parent.layout(true,true);		
		
		return panel;
	}
	
	/**
	 * rep must be a ReportSettings node, since it is cast to read the start requirement QId; a
	 * saved filter is kept only when that attribute is of STRING type.
	 */
	public TraceReportSettingsDialog(Shell shell, TreeNode rep) 
	{
		super(shell);
		this.shell=shell;
		this.rep = rep;
		
		Attribute filterAttr = rep.attrs().getAttribute("filter");
		if(filterAttr!=null && filterAttr.getType()==AttributeType.STRING)
			filter = filterAttr.getValue().toString();
					
		req = rep.getTreeDB().getNode(((ReportSettings) rep).getStartRequirementQId(), Path.QID|Path.UV);
	}

	@Override
	protected void okPressed() 
	{
		try
		{
			// If no transaction can be started, nothing is written and the dialog stays open.
			if(!rep.getTreeDB().startTransaction("Change report settings")){
				return;
			}
			// With no chosen or loaded name, the node's filter attribute is left untouched.
			if(filter!=null && filter instanceof String )
				rep.attrs().setConstAttribute("filter", filter.toString(), 0);	
			rep.commitAttributes();
			rep.getTreeDB().commit();
			// The dialog closes only after both the attribute commit and the TreeDB commit
			// succeed.
			super.okPressed();
		}catch(Exception e)
		{
			// A failure leaves the dialog open; the transaction is rolled back and the error shown.
			e.printStackTrace();
			if(rep.getTreeDB().inTransaction())
				rep.getTreeDB().rollback();
			MessageDialog.openError(getShell(), "Change report settings", e.toString());
		}
	}
}
