/*
 * Property tab for report settings nodes. It edits the node id, the root requirement the report
 * starts from and the report template, and offers a Generate button plus buttons and labels
 * defined by the template. Choices are saved as the attributes "_root_requiremnt_qid" and
 * "_template_id" through TreeDB transactions, and when a transaction cannot start the widget is
 * set back to the stored value. The template combo lists the names in tpls in map order, so a
 * combo index maps to the key at the same position. A trailing placeholder entry marks a stored
 * template id that is not installed. createControls must run before setTreeNode fills the widgets,
 * and updateGUIElements rebuilds the template controls after each template change.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.editors.panels.SelectRequirementPanel;
import com.galdafen.requality.eclipse.handlers.report.GenerateReportHandler;
import com.galdafen.requality.nodetypes.ReportSettings;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.report.Template;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class ReportSettingsPropertySection extends TreeNodePropertiesTab {

    private static String LBL_ROOT = "Root requirement:";
    private static String LBL_TEMPLATE = "Template:";
    private static String NOT_INSTALLED = "Not avalible";

    private SelectRequirementPanel rootReqPanel;

    private Combo          templates;

    private Text           textId;
    private ControlDecoration reqIdDecorator;

    private AttributesPanel attrPanel;

    private Button gen;

    /**
     * Maps each template key to its Template in insertion order, so positions line up with the
     * combo items.
     */
    private LinkedHashMap<String, Template>   tpls = new LinkedHashMap<>();
    /**
     * Key of the template in use; getTemplate looks it up in tpls.
     */
    private String selectedTemplateId;
    private ReportSettings report;

    /**
     * Holds the controls built from the current template; updateGUIElements replaces its children
     * on each rebuild.
     */
    private Composite customGUIpanel;

    private TreeDB db;
    
    private boolean isData() {
    	return node.getType().equals("ReportData");
    }
    
    @Override
    protected void setTreeNode(TreeNode node) {

        // Reloads the template map from Activator before the stored id is matched against it.
        tpls = new LinkedHashMap<String, Template>(Activator.getDefault().getRenewedReportTemplates());

        // Only ReportSettings and ReportData nodes are shown; any other node leaves the widgets as
        // they were.
        if (node != null && !(node.getType().equals("ReportSettings") || node.getType().equals("ReportData"))) return;
        
        report = (ReportSettings) node;
        db = report.getTreeDB();
        
        // Without a stored start requirement, the root of the requirement type is used.
        Requirement req;
        if (report.getStartRequirementQId() == null)
        	req = (Requirement) db.getNode(Requirement.getTypeRootQId());
        	
        else
        	req = (Requirement) db.getNode(report.getStartRequirementQId());
        
        attrPanel.setNode(node);
    	attrPanel.setEnabled(!isData());
        
        if (req != null )
        	rootReqPanel.setRequirement(req);
        
        // The stored id wins; otherwise the first template key is taken, so at least one template
        // is expected here.
        selectedTemplateId = (String) node.getAttributeValue("_template_id");
        if (selectedTemplateId == null)
        	selectedTemplateId = tpls.keySet().iterator().next();
        
        // Finds the position of selectedTemplateId. With keys a, b, c and id b, the loop stops at
        // i = 2 and index 1 is selected. If the id is absent, i ends at the map size and the last
        // entry is selected for now.
        Iterator<String> it = tpls.keySet().iterator();
        int i = 0;
        String curId = "";
        while (i < tpls.size() && !selectedTemplateId.equals(curId)) {
        	curId = it.next();
        	i++;
        }
        templates.select(i - 1);
        // For an absent id, the placeholder is appended once (not when it is already the last
        // item) and then selected.
        if (!selectedTemplateId.equals(curId)) {
        	if (templates.getItemCount() == 0 || !templates.getItem(templates.getItemCount() - 1).equals(NOT_INSTALLED)) 
        		templates.add(NOT_INSTALLED);
        	templates.select(templates.getItemCount() - 1);
        }
        templates.setEnabled(!isData());
        
        rootReqPanel.setTreeDB(db);
        rootReqPanel.setEnabled(!isData());
        gen.setEnabled(!isData());
        
        // Shows the current id, which the id listeners compare against when the field changes.
        textId.setText(node.getId());
        updateGUIElements();
    }

    /**
     * Creates an error-icon decoration at the top left of the field, used to flag an invalid id.
     */
    private ControlDecoration createDecorator(Text text) {
        ControlDecoration controlDecoration = new ControlDecoration(text, SWT.TOP | SWT.LEFT);
        FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
        controlDecoration.setImage(fieldDecoration.getImage());
        return controlDecoration;
    }


    @Override
    public void createControls(final Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);

        parent.setLayout(new GridLayout(2, false));
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));

        TabbedPropertySheetWidgetFactory wf = aTabbedPropertySheetPage.getWidgetFactory();

        wf.createLabel(parent, "Id:");
        textId = wf.createText(parent, "");
        textId.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        reqIdDecorator = createDecorator(textId);
        reqIdDecorator.hide();

        // Validates on every key release: a valid id hides the error icon and an invalid one shows
        // it with a general message. The tree logic reports specific problems as exceptions, and
        // each gets its own description text.
        textId.addKeyListener(new KeyListener() {
            @Override
            public void keyReleased(KeyEvent e) {
                try {
                    if (node == null) return;
                    if (node.getTreeDB().getTreeLogic().isIdValidExc(node, textId.getText().trim())) {
                        reqIdDecorator.hide();
                    }
                    else {
                        reqIdDecorator.setDescriptionText("Element Id is not correct and Element Id should not be empty");
                        reqIdDecorator.show();
                    }

                } catch (ITreeLogic.SameIdExistsInChildren e1) {
                    reqIdDecorator.setDescriptionText("Element with the same Id already exists");
                } catch (ITreeLogic.IdEmpty e1) {
                    reqIdDecorator.setDescriptionText("Element Id is empty");
                } catch (ITreeLogic.IdContainsWrongChars e1) {
                    reqIdDecorator.setDescriptionText("Element Id contains wrong character - " + e1.getWrongCharacter());
                }

            }

            @SuppressWarnings("unused")
            @Override
            public void keyPressed(KeyEvent e) {}
        });

        textId.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Does nothing while the inherited updating flag is set.
                if (updating) return;

                // Leading and trailing spaces are removed from the field before the id is
                // compared.
                if (!textId.getText().equals(textId.getText().trim())) {
                    textId.setText(textId.getText().trim());
                }

                if (node == null) return;
                if (node.getId().equals(textId.getText())) return;
                String newId = textId.getText().trim();

                // The id changes only if it is valid and a transaction opens; otherwise the field
                // goes back to the stored id.
                if (node.getTreeDB().getTreeLogic().isIdValid(node, newId)) {
                    if (node.getTreeDB().startTransaction("Change Requirement Id", true)) {
                        node.setId(newId.trim());
                        node.getTreeDB().commit();
                    } else {
                        textId.setText(node.getId());
                    }
                } else {
                    textId.setText(node.getId());
                }
            }
        });

        wf.createLabel(parent, LBL_ROOT);
        rootReqPanel = new SelectRequirementPanel(parent, SWT.NONE, db);
        rootReqPanel.setCanSelectRoot(true);
        // A new selection is stored as the requirement's qualified id in "_root_requiremnt_qid".
        // If no transaction opens, the panel goes back to the stored requirement or, when none is
        // stored, to the requirement type root.
        rootReqPanel.addListener(SWT.Modify, new Listener() {

            @Override
            public void handleEvent(Event event) {
                final Requirement req = rootReqPanel.getSelectedRequirement();

                if (report.getTreeDB().startTransaction("Update Report Data", true)) {
                	report.putAttribute(new Attribute(report, AttributeType.STRING, "_root_requiremnt_qid", req.getQualifiedId()));
                	report.saveAttributes(); 
                	report.getTreeDB().commit();
                } else {
                	Requirement oldReq;
                	if (report.getStartRequirementQId() == null)
                    	oldReq = (Requirement) db.getNode(Requirement.getTypeRootQId());
                    	
                    else
                    	oldReq = (Requirement) db.getNode(report.getStartRequirementQId());
                	
                	rootReqPanel.setRequirement(oldReq);
                }
            }
        });

        Composite panelmid = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        panelmid.setLayoutData(gd);
        GridLayout gl = new GridLayout(5, false);
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        panelmid.setLayout(gl);
        panelmid.setBackground(parent.getBackground());

        wf.createLabel(panelmid, LBL_TEMPLATE);
        Composite select = createSelectTemplatePanel(panelmid);
        // Fired by the combo's selection listener set up in createSelectTemplatePanel.
        select.addListener(SWT.Modify, new Listener() {
        	
            @Override
            public void handleEvent(Event event) {
            	
            	// entries past the known templates are the "not available" placeholder
            	if (templates.getSelectionIndex() >= tpls.size())
            		return;
            	// Advances selectionIndex + 1 steps, so selectedTemplateId becomes the key at that
            	// index; index 2 gives the third key.
            	Iterator<String> it = tpls.keySet().iterator();
                for (int i = 0; i < templates.getSelectionIndex() + 1; i++) {
                	selectedTemplateId = it.next();
                } 
                if (selectedTemplateId.equals(NOT_INSTALLED))
                	return;
                // Once a real template is chosen, the placeholder is removed. It sits at the end,
                // so the indices of real templates do not shift.
                if (templates.getItem(templates.getItemCount() - 1).equals(NOT_INSTALLED))
                	templates.remove(NOT_INSTALLED);
                
                // Old generated images are cleared before the new template id is stored. The
                // controls are rebuilt whether or not the transaction opened.
                if (report.getTreeDB().startTransaction("Update Report Data", true)) {
                	GenerateReportHandler.clearOldImages(report);
                	report.putAttribute(new Attribute(report, AttributeType.STRING, "_template_id", selectedTemplateId));
                	report.saveAttributes(); 
                	report.getTreeDB().commit();
                } 
                updateGUIElements();
            }
        });

        // The row layout centres the template-defined controls within their row.
        customGUIpanel = new Composite(panelmid, SWT.NONE);
        RowLayout rl = new RowLayout();
        rl.center = true;
        customGUIpanel.setLayout(rl);
        customGUIpanel.setBackground(parent.getBackground());
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        customGUIpanel.setLayoutData(gridData);

        gen = new Button(panelmid, SWT.NONE);
        gen.setText("Generate");
        // Generates the report for the current node on mouse down.
        gen.addListener(SWT.MouseDown, new Listener() {
        	
            @Override
            public void handleEvent(Event event) {
            	GenerateReportHandler.generateReport(report);
            }
        });
        // The attribute panel sits below the other controls and spans both columns.
        attrPanel = new AttributesPanel(parent);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        attrPanel.getControl().setLayoutData(data);
        attrPanel.getControl().setBackground(parent.getBackground());
    }

    //TODO: must be refactored
    public void updateGUIElements() {
        // Old template controls are disposed first, so repeated calls do not stack them.
        for (Control child : customGUIpanel.getChildren())
            child.dispose();

        Template template = getTemplate();
        // When no template matches the current id, the panel stays empty.
        if (template == null ) return;
        // The root requirement selector is disabled for templates marked global as well as for
        // ReportData nodes.
        rootReqPanel.setEnabled(!template.getIsGlobal() && !isData());

        // Each entry maps a control id to its parameters: "_type" chooses button or label, "_text"
        // is the caption and "_command" names the command for buttons. The "settings" entry and
        // untyped entries are skipped.
        Map<String, Map<String, String>> mapParams = template.getGUIElements();
        for (String id : mapParams.keySet()) {
            Map<String, String> params = mapParams.get(id);
            String type = params.get("_type");

            if (id.equals("settings")) continue;
            if (type == null) continue;

            if (type.equals("button")) {
                final IHandler[] cmdHandlers = Activator.getDefault().getCommandHandlers(params.get("_command"));
                // A button is made only when the command has at least one handler.
                if (cmdHandlers == null || cmdHandlers.length <= 0) continue;

                Button button = new Button(customGUIpanel, SWT.NONE);
                button.setEnabled(!isData());
                button.setText(params.get("_text"));
                button.addMouseListener(new MouseListener() {

                    @Override
                    public void mouseDoubleClick(MouseEvent e) {}

                    @Override
                    public void mouseDown(MouseEvent e) {
                        // Handlers are tried in order with the report passed as "target". The
                        // first one that runs without ExecutionException ends the loop, and
                        // failures are printed.
                        Map<String, Object> params = new HashMap<>();
                        params.put("target", report);
                        for (IHandler handler : cmdHandlers) {
	                        try {
	                        	Activator.executeCommand(handler, params);
	                        	break;
	                        } catch (ExecutionException e1) {
	                            e1.printStackTrace();
	                        }
                        }
                    }

                    @SuppressWarnings("unused")
                    @Override
                    public void mouseUp(MouseEvent e) {}
                });

            } else if (type.equals("label")) {

                Label label = new Label(customGUIpanel, SWT.NONE);
                label.setBackground(customGUIpanel.getBackground());
                String labelText = params.get("_text");

                if (labelText != null) label.setText(labelText);

            }
        }

        // Lays out the panel and its parent again so the new controls get sizes.
        customGUIpanel.layout();
        customGUIpanel.update();
        customGUIpanel.getParent().layout();
        customGUIpanel.getParent().update();
    }

    /**
     * Returns null when selectedTemplateId is not a key of tpls, as in the not-installed case.
     */
    public Template getTemplate() {
        return tpls.get(selectedTemplateId);
    }

    /**
     * Builds the read-only template combo, whose items are template names in tpls order, so index
     * n matches the nth key. With no templates, the combo stays empty and selectedTemplateId is
     * untouched.
     */
    private Composite createSelectTemplatePanel(Composite parent) {
        final Composite panel = new Composite(parent, SWT.NONE);
        panel.setBackground(parent.getBackground());
        panel.setLayout(new GridLayout());

        templates = new Combo(panel, SWT.READ_ONLY);
        tpls = new LinkedHashMap<String, Template>(Activator.getDefault().getReportTemplates());
        if (tpls.size() == 0) return panel;
        
        if (selectedTemplateId == null)
        	selectedTemplateId = tpls.keySet().iterator().next();
        
        for (Template tpl: tpls.values()) {
        	templates.add(tpl.getName());
        }
        // Uses the same position search as setTreeNode to select the combo item for
        // selectedTemplateId.
        Iterator<String> it = tpls.keySet().iterator();
        int i = 0;
        String curId = "";
        while (i < tpls.size() && !selectedTemplateId.equals(curId)) {
        	curId = it.next();
        	i++;
        }
        templates.select(i - 1);
        // A selection is forwarded as SWT.Modify on the panel, which runs the listener that stores
        // the choice; the template controls are then rebuilt.
        templates.addSelectionListener(new SelectionListener() {

            @SuppressWarnings("unused")
            @Override
            public void widgetSelected(SelectionEvent e) {
                panel.notifyListeners(SWT.Modify, new Event());
                updateGUIElements();
            }

            @SuppressWarnings("unused")
			@Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        return panel;
    }
}
