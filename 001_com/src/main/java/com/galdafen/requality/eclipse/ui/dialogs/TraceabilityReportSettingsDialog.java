/*
 * Edits a traceability report settings node: the reference name to filter on, two templates, a
 * variable number of groups of four display values, and a show/hide switch. The constructor
 * decodes the saved attributes into filter, ftpl, stpl, settings and showHideMech. createContents
 * builds the reference list and the template panel, and it creates one row of combos per group
 * through newComposite. A modify listener on the group count field adds or removes rows with
 * newComposite and removeComposite, so the group maps always hold keys 0 to groupsnum-1. okPressed
 * reads those widgets back in index order and stores everything in one TreeDB transaction.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.nodetypes.ReportSettings;
import com.galdafen.requality.report.TraceabilityDataSource;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TraceabilityReportSettingsDialog extends Dialog 
{

	TreeNode req;
	/**
	 * Name of the chosen reference attribute.
	 */
	Object filter;
	/**
	 * Saved group values keyed by group index from 0, each array holding text, link,
	 * missing-reference and wrong-link values.
	 */
	Map<Integer,String[]> settings;
	/**
	 * Initial state of the show/hide choice, taken from toggleEnabled and true when that attribute
	 * is absent.
	 */
	boolean showHideMech = true;
	/**
	 * Saved primary and secondary templates, or null when none were loaded, in which case the data
	 * source defaults stay in the fields.
	 */
	String ftpl;
	String stpl;
	/**
	 * Number of group rows shown; -1 until createContents takes it from the saved settings or
	 * falls back to 4.
	 */
	int groupsnum = -1;
	
	/**
	 * Choices offered by the four combos of each group row, in column order text, link, missing
	 * reference and wrong link; the combos are editable, so other values can also be typed.
	 */
	private static String[] texts = {"{user-visible-name}","{id}","{name-or-id}","{attribute-name}","{revert-attribute-name}"};
	private static String[] links = {"","{this-page}#{value}","{next-page}#{value}","{requality-cnf}{value}"};
	private static String[] referror = {"<span style='margin-left:40px;color: red;'>{value}</span>",
										"","{user-visible-name}","{id}","{name-or-id}",
										"{attribute-name}","{revert-attribute-name}","{skip-line}"};
	private static String[] linkerror = {"<span style='margin-left:40px;color: red;'>{value}</span>",
										"","{user-visible-name}","{id}","{name-or-id}","{attribute-name}",
										"{revert-attribute-name}","{skip-line}"};
	
	List refs;
	Composite p;
	Composite setts;
	boolean changed = false;
	String def = "";
	
	/**
	 * Widgets of each group row keyed by group index; okPressed reads groups 0 to groupsnum-1 from
	 * these maps.
	 */
	Map<Integer, Composite>groupComp = new HashMap<Integer, Composite>();
	Map<Integer, Label>groupLabel = new HashMap<Integer, Label>();
	public Map<Integer, Combo> groupText = new HashMap<Integer, Combo>();
	public Map<Integer, Combo> groupLink = new HashMap<Integer, Combo>();
	public Map<Integer, Combo> groupRefError = new HashMap<Integer, Combo>();
	public Map<Integer, Combo> groupLinkError = new HashMap<Integer, Combo>();
	
	/**
	 * Read-only show/hide choice where index 0 enables and index 1 disables.
	 */
	public Combo te;
	
	public Text templ1;
	public Text templ2;
	
	TreeNode rep;
	Shell shell;
	
	@Override
	protected Control createContents(Composite parent) 
	{
		if(settings!=null && settings.size()>0)
			groupsnum = settings.size();
		
		getShell().setText("Treceability report settings");
		p = new Composite(parent, SWT.NONE);
		// Two columns: the label and the reference list stack in the first, while leftPanel fills
		// the second across both rows through its vertical span.
		p.setLayout(new GridLayout(2,false));
		GridData data = new GridData();
		data.widthHint = 700;
		data.heightHint = 600;
		parent.setLayoutData(data);
		p.setLayoutData(data);

		new Label(p, SWT.NONE).setText("Select target Reference name:");
		final Composite leftPanel = new Composite(p, SWT.NONE);
		data = new GridData(GridData.FILL_BOTH);
		data.verticalSpan = 2;
		leftPanel.setLayoutData(data); 
		leftPanel.setLayout(new GridLayout(1,true));
		
		refs = new List(p, SWT.NONE);
		data = new GridData(GridData.FILL_BOTH);
		refs.setLayoutData(data);
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(req,true,true,false);						
		Iterator<TreeNode> iter = dftw.iterator();
		// number of reference attributes per attribute name
		final Map<String,Integer> cnt = new HashMap<String,Integer>();
		
		// Acts only as a found flag; the row to select is recomputed from the key order below.
		int selected = -1;
		while(iter.hasNext())
		{
			TreeNode node = iter.next();
			
			if(node==null)
				continue;
			for(Attribute a : node.attrs())
				if(a.getType().equals(AttributeType.REFERENCE))
				{
					// A new name starts at 0 and the next line adds one, so each name ends with
					// the number of attributes carrying it.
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
				if(refs.getSelectionIndex()>-1)
					filter = cnt.keySet().toArray()[refs.getSelectionIndex()];
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) 
			{				
			}
		});
		
		Label label = new Label(leftPanel,SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label.setImage(Activator.getImageDescriptor("/icons/traceabilityhelp.png").createImage());
		new Label(leftPanel, SWT.NONE).setText("Template options for traceability report. Please select required \n number of groups and edit settings for groups.");
		Composite templatePanel = new Composite(leftPanel ,SWT.BORDER);
		templatePanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		templatePanel.setLayout(new GridLayout(1, true));
		label = new Label(templatePanel,SWT.NONE);
		label.setText("Primary template:");
		
		templ1 = new Text(templatePanel, SWT.NONE);
		data = new GridData(GridData.FILL_HORIZONTAL);
		templ1.setLayoutData(data);
		// The data source default is shown first and replaced only when a saved template was
		// loaded.
		templ1.setText(TraceabilityDataSource.defaultTemplates[0]);
		if(ftpl!=null)
			templ1.setText(ftpl);
		label = new Label(templatePanel,SWT.NONE);
		label.setText("Secondaty template:");
		templ2 = new Text(templatePanel, SWT.NONE);
		data = new GridData(GridData.FILL_HORIZONTAL);
		templ2.setLayoutData(data);
		templ2.setText(TraceabilityDataSource.defaultTemplates[1]);
		if(stpl!=null)
			templ2.setText(stpl);

		label = new Label(templatePanel, SWT.NONE);
		data = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(data);
		label.setText("Groups options. Number of groups:");
		
		// Without saved groups the dialog starts with 4 rows.
		if(groupsnum==-1)
			groupsnum = 4;
		
		final Text groupCountText = new Text(templatePanel, SWT.NONE);
		// The first value is set before the listener is attached, so it creates no rows before
		// setts exists.
		groupCountText.setText(Integer.toString(groupsnum));
		
		groupCountText.addModifyListener(new ModifyListener() 
		{
			
			@Override
			public void modifyText(ModifyEvent e) 
			{
				// Empty, non-numeric or negative text is ignored, which also happens
				// while the field is being cleared to type a new number.
				int newnum;
				try
				{
					newnum = Integer.parseInt(groupCountText.getText());
				}
				catch(NumberFormatException ex)
				{
					return;
				}
				if(newnum<0)
					return;
				// Going from 4 to 6 adds groups 4 and 5, labelled "Group 5:" and "Group 6:"; going
				// from 4 to 2 removes groups 2 and 3.
				if(newnum>groupsnum)
				{
					for(int i=groupsnum;i<newnum;i++)
						newComposite(i);
				}
				else if(newnum<groupsnum)
				{
					for(int i=newnum;i<groupsnum;i++)
						removeComposite(i);
				}
				groupsnum = newnum;
				
			}
		});
		ScrolledComposite scroll = new ScrolledComposite(templatePanel, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		scroll.setAlwaysShowScrollBars(true);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		scroll.setLayoutData(data);
		scroll.setLayout(new GridLayout(1, true));
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		
		// setts has two columns, so each group's label sits beside its four-combo row, under the
		// "N" label and the column header.
		setts  = new Composite(scroll, SWT.NONE);
		setts.setLayout(new GridLayout(2,false));
		data = new GridData(GridData.FILL_VERTICAL);
		data.widthHint = scroll.getSize().x;
		setts.setLayoutData(data);
		scroll.setContent(setts);
		new Label(setts, SWT.NONE).setText("N");
		
		Composite header = new Composite(setts, SWT.NONE);
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		header.setLayout(new GridLayout(4, true));
		label = new Label(header, SWT.NONE);
		label.setText("Text");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label = new Label(header, SWT.NONE);
		label.setText("Link");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label = new Label(header, SWT.NONE);
		label.setText("Text on\nmissing ref.");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label = new Label(header, SWT.NONE);
		label.setText("Text on\nwrong link");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		
		// Builds the starting rows; each one takes saved, default or first-choice values as
		// decided in newComposite.
		for(int i=0;i<groupsnum;i++)
			newComposite(i);
		
		te = new Combo(templatePanel,SWT.READ_ONLY);
		te.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		te.add("Enable Hide\\Show mechanism");
		te.add("Disable Hide\\Show mechanism");
		// Shows the loaded state: enabled selects row 0, disabled selects row 1.
		te.select(showHideMech?0:1);
		
		Composite buttonsComposite = new Composite(leftPanel, SWT.NONE);
		buttonsComposite.setLayout(new GridLayout(2,false));
		buttonsComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Button cancelButton = new Button(buttonsComposite, SWT.NONE);
		Button okButton = new Button(buttonsComposite, SWT.NONE);
		okButton.setText("Ok");
		data = new GridData();
		data.widthHint = 100;
		okButton.setLayoutData(data);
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
		
		return p;
	}
	
	
	/**
	 * Disposes the label and combo row of group i and drops its map entries. It then resets the
	 * scroll area's minimum height to what the remaining rows need, so the scroll bars fit them.
	 */
	private void removeComposite(int i) 
	{
		groupComp.get(i).dispose();
		groupLabel.get(i).dispose();
		groupComp.remove(i);
		groupRefError.remove(i);
		groupLink.remove(i);
		groupText.remove(i);
		groupLabel.remove(i);
		((ScrolledComposite)setts.getParent()).setMinSize(setts.getSize().x, setts.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
		setts.getParent().layout(true, true);
	}

	/**
	 * Adds group i as a label plus a row of four editable combos, registers them in the group maps
	 * and enlarges the scroll area's minimum size. Values come from the saved settings for i, else
	 * from the data source defaults when i is within them, else from each combo's first choice.
	 * For example, with two saved groups and a count of 5, groups 0 and 1 show saved values, and
	 * group 4 uses a default only if defaultSettings has at least five rows.
	 */
	private void newComposite(int i) 
	{
		Label label = new Label(setts, SWT.NONE);
		label.setText("Group "+Integer.toString(i+1)+":");
		groupLabel.put(i, label);
		Composite c = new Composite(setts, SWT.NONE);
		c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		c.setLayout(new GridLayout(4, true));
		groupComp.put(i, c);
		
		Combo cc = new Combo(c, SWT.NONE);
		cc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for(String s : texts)
			cc.add(s);
		groupText.put(i, cc);
		cc = new Combo(c, SWT.NONE);
		cc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for(String s : links)
			cc.add(s);
		groupLink.put(i, cc);
		cc = new Combo(c, SWT.NONE);
		cc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for(String s : referror)
			cc.add(s);
		groupRefError.put(i, cc);
		cc = new Combo(c, SWT.NONE);
		cc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for(String s : linkerror)
			cc.add(s);
		groupLinkError.put(i, cc);
		((ScrolledComposite)setts.getParent()).setMinSize(setts.getSize().x, setts.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
		setts.getParent().layout(true, true);
		if(settings.containsKey(i))
		{
			// Positions 0 to 3 fill the text, link, missing-reference and wrong-link combos in
			// that order.
			String vals[] = settings.get(i);
			groupText.get(i).setText(vals[0]);
			groupLink.get(i).setText(vals[1]);
			groupRefError.get(i).setText(vals[2]);
			groupLinkError.get(i).setText(vals[3]);			
		}
		else if(i<TraceabilityDataSource.defaultSettings.length)
		{
			groupText.get(i).setText(TraceabilityDataSource.defaultSettings[i][0]);
			groupLink.get(i).setText(TraceabilityDataSource.defaultSettings[i][1]);
			groupRefError.get(i).setText(TraceabilityDataSource.defaultSettings[i][2]);
			groupLinkError.get(i).setText(TraceabilityDataSource.defaultSettings[i][3]);
		}
		else
		{
			groupText.get(i).select(0);
			groupLink.get(i).select(0);
			groupRefError.get(i).select(0);
			groupLinkError.get(i).select(0);
		}
	}


	/**
	 * rep must be a ReportSettings node for the start requirement cast. Only STRING-typed entries
	 * inside the traceabilitySettings list are decoded; entries of any other type are skipped.
	 */
	public TraceabilityReportSettingsDialog(Shell shell, TreeNode rep)
	{
		super(shell);
		// The title is set on the dialog's own shell in createContents.
		this.shell=shell;
		this.rep = rep;
		Attribute filterAttr = rep.attrs().getAttribute("filter");
		if(filterAttr!=null && filterAttr.getType()==AttributeType.STRING)
			filter = filterAttr.getValue().toString();
					
		req = rep.getTreeDB().getNode(((ReportSettings) rep).getStartRequirementQId(), Path.QID|Path.UV);
		
		settings = new HashMap<Integer, String[]>();
		ftpl=null;
		stpl=null;
		
		Attribute attr = rep.attrs().getAttribute("traceabilitySettings");
		if(attr!=null && attr.getListType()==AttributeType.LIST)
		{
			for(Object value : ((ListValue)attr.getValue()).getValues())
			{
				if(value instanceof ListValue)
				{
					ListValue list = (ListValue)value;
					if(list.getType()==AttributeType.STRING)
					{
						// longer lists are group settings, a short one holds the two templates
						if(list.getValues().size()>2)
						{
							java.util.List<String> strings = new ArrayList<String>();
							for(Object oo: list.getValues())
								strings.add(oo.toString());
							// Group lists get keys 0, 1, 2 in the order they are stored, which is
							// the order okPressed writes them.
							settings.put(settings.keySet().size(), strings.toArray(new String[0]));
						}
						else
						{
							ftpl = (String)list.getValues().get(0);
							stpl = (String)list.getValues().get(1);
						}
					}
				}
			}
		}
		showHideMech = true;
		attr = rep.attrs().getAttribute("toggleEnabled");
		if(attr!=null)
		{
			// A missing attribute keeps true; any value other than "true", in any letter case,
			// disables the mechanism.
			showHideMech = attr.getValue().toString().toLowerCase().equals("true");
		}
	}


	@Override
	protected void okPressed() 
	{
		try
		{
			if(!rep.getTreeDB().startTransaction("Change report settings")){
				return;
			}
			if(filter!=null && filter instanceof String )
				rep.attrs().setConstAttribute("filter", filter.toString(), 0);
			// The two-entry template list goes first, followed by one four-entry list per group.
			// The constructor tells them apart by size, so a reload gives back ftpl, stpl and
			// groups 0 to groupsnum-1.
			ArrayList<Object> values = new ArrayList<Object>();
			ArrayList<Object> entries = new ArrayList<Object>();
			entries.add(templ1.getText());
			entries.add(templ2.getText());
			values.add(new ListValue(AttributeType.STRING, entries));
			
			for(int i=0;i<groupsnum;i++)
			{
				entries = new ArrayList<Object>();
				entries.add(groupText.get(i).getText());
				entries.add(groupLink.get(i).getText());
				entries.add(groupRefError.get(i).getText());
				entries.add(groupLinkError.get(i).getText());
				values.add(new ListValue(AttributeType.STRING, entries));
			}
			rep.attrs().setConstAttribute("traceabilitySettings", new ListValue(AttributeType.LIST, values), 0);
			// The stored Boolean's text is "true" or "false", which is what the constructor
			// compares on reload.
			rep.attrs().setConstAttribute("toggleEnabled", Boolean.valueOf(te.getSelectionIndex()==0), 0);
			rep.commitAttributes();
			rep.getTreeDB().commit();
			super.okPressed();
		}catch(Exception e)
		{
			e.printStackTrace();
			// A rollback runs only if the transaction is still open; super.okPressed is skipped,
			// so the dialog stays open behind the error.
			if(rep.getTreeDB().inTransaction())
				rep.getTreeDB().rollback();
			MessageDialog.openError(getShell(), "Change report settings", e.toString());
		}
	}
}
