/*
 * Edits the traceability report settings stored on a ReportSettings node: the reference name used
 * as the filter, a primary and a secondary template, a variable number of display groups, and
 * whether hide/show toggling is enabled. The constructor decodes the stored attributes into
 * fields. createContents builds the reference list, the template fields and one row of four
 * editable combos per group. Each row is filled from stored settings, else from
 * TraceabilityDataSource defaults, else from the first option. Typing a new group count adds or
 * disposes rows through newComposite and removeComposite, which share index-keyed widget maps.
 * okPressed reads those maps back and writes all attributes in one TreeDB transaction.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.transaction.TransactionStorage;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TraceabilityReportSettingsDialog extends Dialog{
	TreeNode req;
	Object filter;
	/**
	 * Stored group settings keyed by position 0 to n-1. Each value is an array of text, link,
	 * missing-reference text and wrong-link text. Only the constructor fills this map.
	 */
	Map<Integer,String[]> settings;
	/**
	 * Shown as combo index 0 when true and 1 when false.
	 */
	boolean showHideMech = true;

	/**
	 * Stored primary and secondary templates; while null, the TraceabilityDataSource defaults stay
	 * in the text fields.
	 */
	String ftpl,stpl;



	/**
	 * Number of group rows shown; it stays -1 until createContents sets it from settings or falls
	 * back to 4. The group-count listener and okPressed both rely on it matching the rows that
	 * exist.
	 */
	int groupsnum = -1;

	/**
	 * Option lists offered in the four combos of each group row; the combos are editable, so any
	 * text can also be typed.
	 */
	private static String[] texts = 
	{"{user-visible-name}","{id}","{name-or-id}","{attribute-name}","{revert-attribute-name}"};

	private static String[] links = 
	{"","{this-page}#{value}","{next-page}#{value}","{requality-cnf}{value}"};

	private static String[] referror = 
	{"<span style='margin-left:40px;color: red;'>{value}</span>","","{user-visible-name}","{id}","{name-or-id}","{attribute-name}","{revert-attribute-name}","{skip-line}"};

	private static String[] linkerror = 
	{"<span style='margin-left:40px;color: red;'>{value}</span>","","{user-visible-name}","{id}","{name-or-id}","{attribute-name}","{revert-attribute-name}","{skip-line}"};

	List refs;
	Composite p,setts;
	boolean changed = false;
	String def = "";
	/**
	 * Widgets of each group row, keyed by the row index; okPressed writes the rows in this index
	 * order.
	 */
	Map<Integer,Composite> groupComp = new HashMap<Integer, Composite>();
	Map<Integer,Label> groupLabel = new HashMap<Integer, Label>();
	public Map<Integer,Combo> groupText = new HashMap<Integer, Combo>();
	public Map<Integer,Combo> groupLink = new HashMap<Integer, Combo>();
	public Map<Integer,Combo> groupRefError = new HashMap<Integer, Combo>();
	public Map<Integer,Combo> groupLinkError = new HashMap<Integer, Combo>();
	public Combo te;
	public Text templ1, templ2;
	TreeNode rep;
	Shell shell;


	@Override
	protected Control createContents(Composite parent) {

		// A non-empty stored list fixes the initial row count; otherwise the default of 4 is
		// applied further down.
		if (settings!=null)
			if (settings.size()>0)
				groupsnum = settings.size();

		p = new Composite(parent, SWT.NONE);
		p.setLayout(new GridLayout(2,false));
		GridData g =  new GridData();
		g.widthHint = 700;
		g.heightHint = 600;
		parent.setLayoutData(g);
		p.setLayoutData(g);
		new Label(p,SWT.NONE).setText("Select target Reference name:");


		Composite c2 = new Composite(p, SWT.NONE);
		g = new GridData(GridData.FILL_BOTH);
		g.verticalSpan = 2;
		c2.setLayoutData(g);
		c2.setLayout(new GridLayout(1,true));

		refs = new List(p, SWT.NONE);
		g = new GridData(GridData.FILL_BOTH);		
		refs.setLayoutData(g);
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(req);
		Iterator<TreeNode> iter = dftw.iterator();
		// Counts the occurrences of each reference attribute key below req; the list shows each
		// entry as key(count).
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
		// Rows follow the map's key order, so the current filter's row is its index in a list
		// built from the same key set.
		if (sel>-1)
			refs.select(new ArrayList<String>(cnt.keySet()).indexOf(filter));
		refs.addSelectionListener(new SelectionListener() {			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (refs.getSelectionIndex()>-1)
					filter = cnt.keySet().toArray()[refs.getSelectionIndex()];								
			}			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {				
			}
		});

		Label l = new Label(c2, SWT.NONE);		
		l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Display.getCurrent();
		l.setImage(Activator.getImageDescriptor("/icons/traceabilityhelp.png").createImage());		 	 

		l = new Label(c2, SWT.NONE);		
		l.setText("Template options for traceability report. Please select required \n number of groups and edit settings for groups.");	

		Composite cn = new Composite(c2, SWT.BORDER);
		cn.setLayoutData(new GridData(GridData.FILL_BOTH));
		cn.setLayout(new GridLayout(1,true));
		l = new Label(cn,SWT.NONE);
		l.setText("Primary template:");
		templ1 = new Text(cn, SWT.NONE);
		g = new GridData(GridData.FILL_HORIZONTAL);
		templ1.setLayoutData(g);
		// The defaults are written first and replaced only when a stored template was decoded.
		templ1.setText(TraceabilityDataSource.defaultTemplates[0]);
		if (ftpl!=null)
			templ1.setText(ftpl);
		l = new Label(cn,SWT.NONE);
		l.setText("Secondaty template:");
		templ2 = new Text(cn, SWT.NONE);
		g = new GridData(GridData.FILL_HORIZONTAL);
		templ2.setLayoutData(g);
		templ2.setText(TraceabilityDataSource.defaultTemplates[1]);
		if (stpl!=null)
			templ2.setText(stpl);

		l = new Label(cn,SWT.NONE);
		g = new GridData(GridData.FILL_HORIZONTAL);
		l.setLayoutData(g);
		l.setText("Groups options. Number of groups:");
		if (groupsnum==-1)
			groupsnum=4;
		final Text groupCountText = new Text(cn,SWT.NONE);
		groupCountText.setText(Integer.toString(groupsnum));
		groupCountText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				int newnum;
				try {
					newnum =Integer.parseInt(groupCountText.getText()); 
				} catch (NumberFormatException ex) {
					// incomplete input while typing; keep current groups
					return;
				}
				// Rows change only for a parseable number. Going from 4 to 6 builds rows 4 and 5;
				// going from 4 to 2 disposes rows 2 and 3. Text that does not parse, such as an
				// empty field, leaves the rows and groupsnum unchanged.
				if (newnum>groupsnum){
					for (int i=groupsnum;i<newnum;i++)
						newComposite(i);	
				}
				else					
					if (newnum<groupsnum){
						for (int i=newnum;i<groupsnum;i++)
							removeComposite(i);	
					}
				groupsnum = newnum;
			}
		});
		// The group rows live in setts inside this scrolled area; newComposite and removeComposite
		// recompute its minimum size so the scroll bars cover every row.
		ScrolledComposite sc = new ScrolledComposite(cn, SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL);
		sc.setAlwaysShowScrollBars(true);
		g = new GridData(GridData.FILL_BOTH);
		g.horizontalSpan = 2;
		sc.setLayoutData(g);
		sc.setLayout(new GridLayout(1,true));
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		setts = new Composite(sc, SWT.NONE);		
		setts.setLayout(new GridLayout(2,false));
		g = new GridData(GridData.FILL_VERTICAL);
		g.widthHint = sc.getSize().x;
		setts.setLayoutData(g);

		sc.setContent(setts);
		// Header row: an N label, then column titles that match the four combos each group row
		// holds.
		new Label(setts, SWT.NONE).setText("N");
		Composite comp = new Composite(setts, SWT.NONE);
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comp.setLayout(new GridLayout(4,true));
		l = new Label(comp,SWT.NONE);
		l.setText("Text");
		l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		l = new Label(comp,SWT.NONE);
		l.setText("Link");
		l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		l = new Label(comp,SWT.NONE);
		l.setText("Text on\nmissing ref.");
		l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		l = new Label(comp,SWT.NONE);
		l.setText("Text on\nwrong link");
		l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		for (int i =0;i<groupsnum;i++)
			newComposite(i);

		// Index 0 means enabled; okPressed stores whether index 0 is selected as toggleEnabled.
		te = new Combo(cn,SWT.READ_ONLY);
		te.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		te.add("Enable Hide\\Show mechanism");
		te.add("Disable Hide\\Show mechanism");
		te.select(showHideMech?0:1);

		// making buttons for dialog
		Composite bc = new Composite(c2, SWT.NONE);
		bc.setLayout(new GridLayout(2,false));
		bc.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Button cancelB = new Button(bc, SWT.NONE);		
		Button okB = new Button(bc, SWT.NONE);		
		okB.setText("Ok");
		g = new GridData();
		g.widthHint = 100;
		okB.setLayoutData(g);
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

	/**
	 * Disposes the label and row composite of group i and drops its map entries. It then
	 * recomputes the scroll area's minimum height from the remaining content and lays it out
	 * again.
	 */
	private void removeComposite(int i) {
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
	 * Builds the label and four combos for group i, shown on screen as Group i+1, and registers
	 * them under index i. Values come from stored settings at i, else from
	 * TraceabilityDataSource.defaultSettings at i, else from the first entry of each option array.
	 */
	private void newComposite(int i) {
		Label l = new Label(setts,SWT.NONE);
		l.setText("Group "+Integer.toString(i+1)+":");
		groupLabel.put(i, l);
		Composite comp = new Composite(setts, SWT.NONE);
		comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comp.setLayout(new GridLayout(4,true));
		groupComp.put(i, comp);
		Combo text = new Combo(comp, SWT.NONE);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (String s:texts)
			text.add(s);
		groupText.put(i, text);
		Combo link = new Combo(comp, SWT.NONE);
		link.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (String s:links)
			link.add(s);
		groupLink.put(i, link);
		Combo error = new Combo(comp, SWT.NONE);
		error.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (String s:referror)
			error.add(s);
		groupRefError.put(i, error);
		Combo lerror = new Combo(comp, SWT.NONE);
		lerror.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (String s:linkerror)
			lerror.add(s);
		groupLinkError.put(i, lerror);

		((ScrolledComposite)setts.getParent()).setMinSize(setts.getSize().x, setts.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
		// Together with the minimum-size update just above, this lets the scrolled area grow with
		// each added row.
		setts.getParent().layout(true, true);

		// settings is never null here, because the constructor always creates it.
		if (settings.containsKey(i)){
			text.setText(settings.get(i)[0]);
			link.setText(settings.get(i)[1]);
			error.setText(settings.get(i)[2]);
			lerror.setText(settings.get(i)[3]);
		}		
		else {
			if (i<TraceabilityDataSource.defaultSettings.length)
			{
				text.setText(TraceabilityDataSource.defaultSettings[i][0]);
				link.setText(TraceabilityDataSource.defaultSettings[i][1]);
				error.setText(TraceabilityDataSource.defaultSettings[i][2]);
				lerror.setText(TraceabilityDataSource.defaultSettings[i][3]);
			}
			else
			{
				text.select(0);
				link.select(0);
				error.select(0);
				lerror.select(0);
			}
		}
	}


	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Treceability report settings");
	}

	public TraceabilityReportSettingsDialog(Shell shell, TreeNode rep) {
		super(shell);
		this.shell = shell;
		this.rep = rep;
		Attribute ft = rep.getAttribute("filter");
		if (ft!=null)
			if (ft.getResultType()==AttributeType.STRING)
				filter = ft.getValue().toString();		
		// The cast requires rep to be a ReportSettings node; the node with its start requirement
		// id becomes the root of the reference scan.
		req = rep.getTreeDB().getNode(((ReportSettings)rep).getStartRequirementQId());	
		settings = new HashMap<Integer, String[]>();
		ftpl = null;
		stpl = null;
		// Decodes traceabilitySettings, a list of string lists. Entries with more than two values
		// become group settings, in order; a shorter entry supplies the two templates. For
		// example, a list written by okPressed with two templates and three groups yields ftpl,
		// stpl and settings keys 0, 1 and 2.
		Attribute a = rep.getAttribute("traceabilitySettings");
		if (a!=null)
			if (a.getListType()==AttributeType.LIST){
				for (Object o:((ListValue)a.getRawValue()).getValues())
					if (o instanceof ListValue){
						ListValue oa = (ListValue) o;
						if (oa.getType()==AttributeType.STRING)
							if (oa.getValues().size()>2){
								java.util.List<String> l = new ArrayList<String>();
								for (Object item:oa.getValues())
									l.add(item.toString());
								// Keys are assigned sequentially, so each key equals the group's
								// position among the group entries.
								settings.put(settings.keySet().size(), l.toArray(new String[0]));
							}
							else {
								// Reads the first two values, with the primary template first.
								ftpl = (String)oa.getValues().get(0);
								stpl = (String)oa.getValues().get(1);}												
					}
			}
		showHideMech = true;
		// Any stored value whose text is true, ignoring case, enables the mechanism; any other
		// value disables it.
		a = rep.getAttribute("toggleEnabled");
		if (a!=null)
			showHideMech = a.getValue().toString().toLowerCase().equals("true")?true:false;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void okPressed() {		
		try{
			if (!rep.getTreeDB().startTransaction("Change report settings")) return;
			if (filter!=null)
				if (filter instanceof String)
					rep.putAttribute(new Attribute(rep,AttributeType.STRING,"filter",filter));
			@SuppressWarnings("rawtypes")
			ArrayList k = new ArrayList();
			ArrayList m = new ArrayList();
			m.add(templ1.getText());
			m.add(templ2.getText());
			k.add(new ListValue(AttributeType.STRING, m));
			// Reads rows 0 to groupsnum-1 from the widget maps, so every index in that range needs
			// a row.
			for (int i = 0; i<groupsnum;i++){
				m = new ArrayList();
				m.add(groupText.get(i).getText());
				m.add(groupLink.get(i).getText());
				m.add(groupRefError.get(i).getText());
				m.add(groupLinkError.get(i).getText());
				k.add(new ListValue(AttributeType.STRING,m));
			}
			rep.putAttribute(new Attribute(rep,AttributeType.LIST,"traceabilitySettings",new ListValue(AttributeType.LIST, k)));
			// Stored as a boolean that is true when the combo shows the enable option.
			rep.putAttribute(new Attribute(rep,AttributeType.BOOL,"toggleEnabled",te.getSelectionIndex()==0));
			rep.saveAttributes();
			rep.getTreeDB().commit();					

			super.okPressed();
		}
		catch (Exception e){
			// On failure, the transaction is rolled back when the storage is transactional, and
			// the error is shown. The dialog stays open because super.okPressed was not called.
			e.printStackTrace();
			if (rep.getTreeDB().getStorage() instanceof TransactionStorage)
				rep.getTreeDB().rollback();
			MessageDialog.openError(getShell(), "Change report settings", e.toString());
		}
	}






}
