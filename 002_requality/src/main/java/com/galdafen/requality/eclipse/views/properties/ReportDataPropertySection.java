/*
 * Shows and edits a report-data tree node in a tabbed property sheet: a root requirement picker, a
 * template combo, a row of template-defined buttons and labels, and an attribute panel.
 * createControls builds the widgets once, setTreeNode fills them from a node, and
 * updateGUIElements rebuilds the template-defined row. Combo positions map to template ids through
 * the insertion order of tpls, with NOT_INSTALLED as a trailing placeholder when the stored id
 * matches no template. Picking a requirement or a real template writes an attribute inside a
 * TreeDB transaction, and a template change also regenerates and opens the report.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.Attribute;
import com.galdafen.requality.core.AttributeType;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.editors.panels.SelectRequirementPanel;
import com.galdafen.requality.eclipse.handlers.report.GenerateReportHandler;
import com.galdafen.requality.eclipse.handlers.report.OpenReportHandler;
import com.galdafen.requality.nodetypes.ReportData;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.report.Template;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class ReportDataPropertySection extends TreeNodePropertiesTab{
	private static String LBL_ROOT = "Root requirement:";
	private static String LBL_TEMPLATE = "Template:";
	/**
	 * Used both as a combo entry and as a sentinel value of selectedTemplateId when no usable
	 * template id exists.
	 */
	private static String NOT_INSTALLED = "Not avalible";
	
	private SelectRequirementPanel rootReqPanel;
	private Combo templates;
	private AttributesPanel attrPanel;
	
	/**
	 * Insertion order matters: the combo is filled from values() in the same order, so combo index
	 * n is the n-th key. Both setTreeNode and createSelectTemplatePanel replace this map.
	 */
	private LinkedHashMap<String, Template> tpls = new LinkedHashMap<String, Template>();
	private String selectedTemplateId;
	private ReportData reportData;
	private Composite customGUIpanel;
	
	private TreeDB db;
	
	@Override
	protected void setTreeNode(TreeNode new_node)
	{
		// The map is reloaded before the type check, so it changes even for nodes this section
		// then ignores.
		tpls = new LinkedHashMap<String, Template>(Activator.getDefault().getRenewedReportTemplates());
		if (new_node != null && !new_node.getType().equals("ReportData"))
			return;
		
		templates.removeAll();
		for (Template tpl: tpls.values())
			templates.add(tpl.getName());
		
		reportData = (ReportData)new_node;
		db = new_node.getTreeDB();
		Requirement req; 
		
		// Without a stored start requirement, the root requirement of the type is shown.
		if (reportData.getStartRequirementQId()==null)
			req = (Requirement) db.getNode(Requirement.getTypeRootQId());
		else
			req = (Requirement) db.getNode(reportData.getStartRequirementQId());
		
		
		attrPanel.setNode(new_node);
		if (req!=null)
			rootReqPanel.setRequirement(req);
		
		selectedTemplateId = (String) new_node.getAttributeValue("_template_id");
		if (selectedTemplateId == null){
			// With no stored template id, the first loaded template is used. An empty template map
			// leads to the NOT_INSTALLED placeholder.
			selectedTemplateId = tpls.isEmpty() ? NOT_INSTALLED : tpls.keySet().iterator().next();
		}
		// find the combo index of the selected template
		Iterator<String> it = tpls.keySet().iterator();
		String curId = "";
		int i=0;
		// curId lags one step behind i, so a match on key k breaks with i = k+1. Example: keys
		// a,b,c with b selected: i=0 checks "", i=1 checks a, i=2 checks b and breaks, giving
		// select(1). A match on the last key, or no match, ends the loop with i = size.
		for (; i<tpls.size();i++){
			if (selectedTemplateId.equals(curId))
				break;
			curId = it.next();
		}	
		// For an empty map this is select(-1), which SWT's Combo ignores.
		templates.select(i-1);
		// No key matched, so curId is the last key or "": the placeholder is appended unless it is
		// already the last item, then selected.
		if (!selectedTemplateId.equals(curId))
		{
			if (templates.getItemCount()==0 || !templates.getItem(templates.getItemCount()-1).equals(NOT_INSTALLED))
			  templates.add(NOT_INSTALLED);
			templates.select(templates.getItemCount()-1);
		}
		// The panel gets the node's database here; the one passed at construction is whatever db
		// held at that time.
		rootReqPanel.setTreeDB(db);
		updateGUIElements();		
	}
	
	
	

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
				super.createControls(parent, aTabbedPropertySheetPage);
				// Two columns: labels on the left, controls on the right; panelmid and attrPanel
				// span both.
				parent.setLayout(new GridLayout(2, false));
				parent.setLayoutData(new GridData(GridData.FILL_BOTH));
				TabbedPropertySheetWidgetFactory wf = aTabbedPropertySheetPage.getWidgetFactory();
				
				wf.createLabel(parent, LBL_ROOT);				
				rootReqPanel = new SelectRequirementPanel(parent, SWT.NONE, db);
				rootReqPanel.setCanSelectRoot(true);

				// Each change of the picked requirement is stored at once as a qualified-id
				// attribute; the put and save sit between startTransaction and commit so they form
				// one transaction.
				rootReqPanel.addListener(SWT.Modify, new Listener() {
					
					@Override
					public void handleEvent(Event event) {
						Requirement req = rootReqPanel.getSelectedRequirement();
						reportData.getTreeDB().startTransaction("Update Report Data");
						reportData.putAttribute(new Attribute(reportData, AttributeType.STRING, "_root_requiremnt_qid", req.getQualifiedId()));
						reportData.saveAttributes();
						reportData.getTreeDB().commit();						
					}
				});
				
				
				Composite panelmid = new Composite(parent, SWT.NONE);
				GridData gd = new GridData (GridData.FILL_HORIZONTAL);
				gd.horizontalSpan = 2;
				panelmid.setLayoutData(gd);
				// Holds the template label, the template panel and customGUIpanel in one row.
				panelmid.setLayout(new GridLayout(4, false));
				panelmid.setBackground(parent.getBackground());

				wf.createLabel(panelmid, LBL_TEMPLATE);				
				createSelectTemplatePanel(panelmid).addListener(SWT.Modify, new Listener() {
					@Override
					public void handleEvent(Event event) {
						 Iterator<String> it = tpls.keySet().iterator();	
						 // Advancing the key iterator selectionIndex+1 times lands on the key at
						 // the selected combo position. The trailing placeholder runs past the
						 // keys, e.g. keys a,b and index 2 give NOT_INSTALLED; with index -1 the
						 // loop does not run and the id is unchanged.
						 for (int i=0; i<templates.getSelectionIndex()+1;i++){
							 selectedTemplateId = it.hasNext() ? it.next() : NOT_INSTALLED;
							}
						 
						 // The placeholder is never written to the node and triggers no report.
						 if (selectedTemplateId.equals(NOT_INSTALLED))
						 {
							 return;
						 }
						 else
						 {
							 // Once a real template is chosen, the placeholder entry is dropped
							 // from the end of the combo.
							 if (templates.getItem(templates.getItemCount()-1).equals(NOT_INSTALLED))
							 {
								 templates.remove(NOT_INSTALLED);	 
							 }						 
						 }

						 // Old images are cleared before the new id is saved, then the report is
						 // regenerated with the new template and opened.
						 GenerateReportHandler.clearOldImages(reportData);
						 reportData.getTreeDB().startTransaction("Update Report Data");
						 reportData.putAttribute(new Attribute(reportData, AttributeType.STRING, "_template_id", selectedTemplateId));
						 reportData.saveAttributes();
						 reportData.getTreeDB().commit();
						 GenerateReportHandler.generateReport(reportData);
						 OpenReportHandler.openReport(reportData);
						 updateGUIElements();
						
					}
				});
				
				// Container for the controls that updateGUIElements creates and disposes.
				customGUIpanel = new Composite(panelmid, SWT.NONE);
				
				RowLayout rl = new RowLayout();
				rl.center = true;
				customGUIpanel.setLayout(rl);
				customGUIpanel.setBackground(parent.getBackground());				
				GridData gridData = new GridData(GridData.FILL_BOTH);
				gridData.grabExcessHorizontalSpace = true;
				gridData.grabExcessVerticalSpace = true;
				customGUIpanel.setLayoutData(gridData);
				
				
				attrPanel = new AttributesPanel(parent,wf);
				GridData data = new GridData(GridData.FILL_BOTH);
				data.horizontalSpan = 2;
				attrPanel.getControl().setLayoutData(data);
				attrPanel.getControl().setBackground(parent.getBackground());
			}
	

	
	/**
	 * Rebuilds the custom row from the selected template's GUI element map. Old children are
	 * disposed first, so a null template leaves the row empty. Each entry's params supply _type,
	 * _text and _command; the settings entry and types other than button and label are skipped.
	 */
	public void updateGUIElements()
	{
	
		for (Control c: customGUIpanel.getChildren())
		{
			c.dispose();
		}
		
		Template t = getTemplate();
		if (t==null)
			return;
		Map <String,Map<String,String>> mapParams = t.getGUIElements();
		for (final String id:mapParams.keySet())
		{
			final Map <String,String> params = mapParams.get(id);
			String type =  params.get("_type");
			
			if (id.equals("settings"))
				continue;
				
			if (type!=null)
			{	
				if (type.equals("button"))
				{
					final IHandler hs[] = Activator.getDefault().getCommandHandlers(params.get("_command"));
									
					// A button is only created when the command resolves to at least one handler.
					if ((hs!=null) && (hs.length>0))
					{

							Button b = new Button(customGUIpanel, SWT.NONE);					
							b.setText(params.get("_text"));
							b.addMouseListener(new MouseListener() {
								
								@Override
								public void mouseUp(MouseEvent e) {
								}
								
								@Override
								public void mouseDown(MouseEvent e) {
									// This map shadows the element's params; the handlers receive
									// only the report node as target.
									Map<String,Object> params = new HashMap<String,Object>();
									params.put("target", reportData);
									// run the first handler that executes without error
									for (IHandler h: hs)
									{
										// A handler that throws is printed and the next one is
										// tried; if all fail, nothing else happens.
										try {
											Activator.executeCommand(h,	params);
											break;
										} catch (ExecutionException e2) {
									e2.printStackTrace();}
									}
									
								}
								
								@Override
								public void mouseDoubleClick(MouseEvent e) {
								}
							});
					}
									
				}
				else if (type.equals("label"))
				{	
					final Label label = new Label(customGUIpanel, SWT.NONE);
					label.setBackground(customGUIpanel.getBackground());
					String lab = params.get("_text");
					if (lab!=null)
						label.setText(lab);
				}				
				
			}				
		}
		
		// The panel and its parent are laid out again so the newly created controls get sizes and
		// positions.
		customGUIpanel.layout();
		customGUIpanel.update();
		customGUIpanel.getParent().layout();
		customGUIpanel.getParent().update();			
	}
	
	
	public Template getTemplate()
	{
		// Returns null when the id is the placeholder or otherwise not a key.
		return tpls.get(selectedTemplateId);
	}


	/**
	 * Builds the read-only template combo inside a panel and returns the panel, which is where
	 * Modify listeners attach; the combo's selection events are forwarded to it. Templates come
	 * from getReportTemplates, whereas setTreeNode uses getRenewedReportTemplates.
	 */
	private Composite createSelectTemplatePanel(Composite parent)
	{
		final Composite panel = new Composite(parent, SWT.NONE);
		panel.setBackground(parent.getBackground());
		panel.setLayout(new GridLayout());	
		
		templates = new Combo(panel, SWT.READ_ONLY);
		tpls = new LinkedHashMap<String, Template>(Activator.getDefault().getReportTemplates());
		// With no templates the combo stays empty and no selection listener is added.
		if (tpls.size()==0)
			return panel;
		
		if (selectedTemplateId==null)
			selectedTemplateId = (tpls.keySet().iterator().next());
		
		for (Template tpl: tpls.values())
		{
			String templatename = tpl.getName();
			templates.add(templatename);
		}
		
		
		Iterator<String> it = tpls.keySet().iterator();
		String curId="";
		int i=0;
		// Same lagging-index search as in setTreeNode, but an unmatched id gets no placeholder
		// here.
		same_id: for (; i<tpls.size();i++){
			if (selectedTemplateId.equals(curId))
				break same_id;
			curId = it.next();
		}
		templates.select(i-1);
		
		templates.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// The Modify event runs the listener added in createControls; calling
				// updateGUIElements here also covers the placeholder case, where that listener
				// returns early.
				panel.notifyListeners(SWT.Modify, new Event());
				updateGUIElements();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				widgetSelected(arg0);
			}
		});
		
		return panel;
	 }
	
}
