/*
 * Edits a report settings node in a property tab. The tab holds an Id field with live validation,
 * a root-requirement picker, a template combo with template-specific buttons and labels, a
 * Generate button and a generic attributes panel. createControls builds the widgets once, and
 * setTreeNode then reloads the template list and fills the widgets from the node. Each user edit
 * is written back as an attribute inside a tree transaction. A combo index is mapped to a template
 * id by walking the insertion order of the tpls map, so the combo items and the map keys must stay
 * in the same order. Most controls are disabled when no node is set or the node is of type
 * ReportData.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.operations.GenerateReportHandler;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.editors.panels.SelectRequirementPanel;
import com.galdafen.requality.nodetypes.ReportSettings;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.report.Template;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class ReportSettingsPropertySection extends TreeNodePropertiesTab {
	/**
	 * titles of the fields
	 */
	private static String LBL_ROOT = "Root requirement:";
	private static String LBL_TEMPLATE = "Template:";

	
	/**
	 * Placeholder combo entry that is shown when the stored template id matches no installed
	 * template. It also serves as the selected id when no template is installed at all.
	 */
	private static String NOT_INSTALLED = "Not avalible";

	/**
	 * GUI elements
	 */
	private SelectRequirementPanel rootReqPanel;
	private Combo templates;
	private Text textId;
	private ControlDecoration reqIdDecorator;
	private AttributesPanel attrPanel;
	private Button gen;
	

	/**
	 * Installed templates keyed by id, in the same order as their names in the combo, so combo
	 * index k corresponds to the (k+1)-th key.
	 */
	private LinkedHashMap<String, Template> tpls = new LinkedHashMap<String, Template>();

	/**
	 * Id of the chosen template. It can be NOT_INSTALLED or an id missing from tpls, and
	 * getTemplate then returns null.
	 */
	private String selectedTemplateId;

	/**
	 * current report settings node
	 */
	private ReportSettings report;

	/**
	 * Composite that contains template-specific GUI elements
	 */
	private Composite customGUIpanel;

	/**
	 * Tree of the shown node, set by setTreeNode. It is still unset when createControls builds the
	 * requirement panel, and setTreeNode passes it in later through setTreeDB.
	 */
	private TreeDB db;

	/**
	 * True when there is no node or the node is of type ReportData; callers use it to turn editing
	 * off.
	 */
	private boolean isData() {
		return node == null || node.getType().equals("ReportData");
	}
	
	@Override
	protected void setTreeNode(TreeNode node) {
		// The template list and the combo are rebuilt before the type check, so even a node of
		// another type leaves a freshly filled combo.
		tpls = new LinkedHashMap<String, Template>(Activator.getDefault().getRenewedReportTemplates());
		templates.removeAll();
		for (Template tpl : tpls.values())
			templates.add(tpl.getName());

		// Nodes of other types return here, so the remaining widgets keep showing the previous
		// node.
		if (node != null && !node.getType().equals("ReportSettings") && !node.getType().equals("ReportData"))
			return;

		report = (ReportSettings) node;
		Requirement req = null;
		
		if (node != null) {
			db = node.getTreeDB();
			// Without a stored start requirement, the root node of the requirement type is shown.
			if (report.getStartRequirementQId() == null)
				req = (Requirement) db.getNode(Requirement.getTypeRootQId(), Path.QID);
			else
				req = (Requirement) db.getNode(report.getStartRequirementQId(), Path.QID);
		}

		// setting attribute tab
		attrPanel.setNode(node);
		attrPanel.setEnabled(!isData());
		if (req != null)
			rootReqPanel.setRequirement(req);
		// The template choice lives in the hidden "_template_id" attribute. The fallback to the
		// first key applies when at least one template exists.
		selectedTemplateId = node == null ? null : node.attrs().getStringAttributeValue("_template_id");
		//choose first option in list if id is empty
		if (selectedTemplateId == null)
			selectedTemplateId = tpls.isEmpty() ? NOT_INSTALLED : tpls.keySet().iterator().next();

		//find the position of the selected template
		String curId = "";
		// The loop checks before it advances, so an id at 1-based position k stops it with i = k,
		// and select(i-1) picks index k-1. For example, with keys a,b,c and id b: i=0 compares ""
		// and moves to a, i=1 moves to b, i=2 matches, so select(1). For an unknown id, i ends at
		// size and curId holds the last key. With no templates, i stays 0 and SWT ignores the
		// out-of-range select(-1).
		Iterator<String> it = tpls.keySet().iterator();
		int i = 0;
		for (i = 0; i < tpls.size(); i++) {
			if (selectedTemplateId.equals(curId))
				break;
			curId = it.next();
		}
		templates.select(i-1);
		
		// Reached when the id is unknown or no template is installed. The placeholder is appended
		// unless it is already the last item, and it is then selected.
		if (!selectedTemplateId.equals(curId)) {
			//if template id do not exist in templates
			if (templates.getItemCount() == 0 || !templates.getItem(templates.getItemCount() - 1).equals(NOT_INSTALLED))
				templates.add(NOT_INSTALLED);
			templates.select(templates.getItemCount() - 1);
		}
		
		templates.setEnabled(!isData());
		rootReqPanel.setTreeDB(db);
		rootReqPanel.setEnabled(!isData());
		gen.setEnabled(!isData());
		textId.setText(node != null ? node.getId() : "");
		// Rebuilds the template-specific widgets for the selection that was just restored.
		updateGUIElements();
	}

	/**
	 * creates a little red decorator 
	 */
	private ControlDecoration createDecorator(Text text) {
		// Uses the platform's standard error image at the top-left of the text. Callers hide the
		// decoration until it is needed.
		ControlDecoration controlDecoration = new ControlDecoration(text, SWT.TOP | SWT.LEFT);
		FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(
				FieldDecorationRegistry.DEC_ERROR);

		controlDecoration.setImage(fieldDecoration.getImage());
		return controlDecoration;
	}

	/**
	 * main method of creating GUI
	 */
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		// Two columns: a label on the left and its field on the right. Wider rows span both
		// columns.
		parent.setLayout(new GridLayout(2, false));
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		TabbedPropertySheetWidgetFactory wf = aTabbedPropertySheetPage.getWidgetFactory();

		//Id text-box
		wf.createLabel(parent, "Id:");
		textId = wf.createText(parent, "");
		textId.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		reqIdDecorator = createDecorator(textId);
		reqIdDecorator.hide();
		// Checks the trimmed text after every key release without changing the node. isIdValidExc
		// either returns a verdict or throws one of three exceptions, and each catch branch only
		// replaces the decorator's description text.
		textId.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
				try {
					if (node == null)
						return;
					if (node.getTreeDB().getTreeLogic().isIdValidExc(node, textId.getText().trim()))
						reqIdDecorator.hide();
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

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		textId.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Does nothing while the inherited updating flag is set.
				if (updating)
					return;
				if (!textId.getText().equals(textId.getText().trim()))
					textId.setText(textId.getText().trim());
				// Trimming happens even without a node, but the id is saved only when it differs
				// from the node's current id.
				if (node == null)
					return;
				if (node.getId().equals(textId.getText()))
					return;
				String newId = textId.getText().trim();
				if (node.getTreeDB().getTreeLogic().isIdValid(node, newId))
					if (node.getTreeDB().startTransaction("Change Requirement Id", true)) {
						node.setId(newId.trim());
						// The node's attributes are committed before the tree commit closes the
						// transaction.
						node.commitAttributes();
						node.getTreeDB().commit();
					} else
						textId.setText(node.getId());
				else
					textId.setText(node.getId());
			}
		});

		//start requirement selaction panel
		wf.createLabel(parent, LBL_ROOT);
		rootReqPanel = new SelectRequirementPanel(parent, SWT.NONE, db);
		rootReqPanel.setCanSelectRoot(true);
		// Each change of requirement is saved as the hidden _root_requiremnt_qid attribute. If the
		// transaction is refused, the panel goes back to the stored start requirement, or to the
		// requirement root when none is stored.
		rootReqPanel.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Requirement req = rootReqPanel.getSelectedRequirement();
				if (report.getTreeDB().startTransaction("Update Report Data", true)) {
					report.attrs().setConstAttribute("_root_requiremnt_qid",
									req.getQualifiedId(), Flag.HIDDEN);
					report.commitAttributes();
					report.getTreeDB().commit();
				}
				else {
					if (report.getStartRequirementQId() == null)
						req = (Requirement) db.getNode(Requirement.getTypeRootQId(), Path.QID);
					else
						req = (Requirement) db.getNode(report.getStartRequirementQId(), Path.QID | Path.UV);
					rootReqPanel.setRequirement(req);
				}
			}
		});

		//Contains templates-related GUI elements
		Composite panelmid = new Composite(parent, SWT.None);
		// This row spans both columns and holds, in order, the template label, the combo panel,
		// the template-specific panel and the Generate button.
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		panelmid.setLayoutData(gd);
		GridLayout gl = new GridLayout(5, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		panelmid.setLayout(gl);
		panelmid.setBackground(parent.getBackground());

		//template select panel
		wf.createLabel(panelmid, LBL_TEMPLATE);
		// Triggered by the combo's selection listener, which forwards the selection as an
		// SWT.Modify event on the returned panel.
		createSelectTemplatePanel(panelmid).addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// An index at or beyond tpls.size() can only be the NOT_INSTALLED placeholder, so
				// it is ignored.
				if (templates.getSelectionIndex() >= tpls.size())
					return;
				// Steps the key iterator selectionIndex+1 times. For example, index 2 with keys
				// a,b,c leaves selectedTemplateId = c.
				Iterator<String> it = tpls.keySet().iterator();
				for (int i = 0; i < templates.getSelectionIndex() + 1; i++)
					selectedTemplateId = it.next();
				// A real template was picked, so the placeholder is dropped if it is the last
				// combo item.
				if (!selectedTemplateId.equals(NOT_INSTALLED)) {
					//deleting NOT_INSTALLED from list
					if (templates.getItem(templates.getItemCount() - 1).equals(NOT_INSTALLED))
						templates.remove(NOT_INSTALLED);
					//updating attribute to save template choice
					if (report.getTreeDB().startTransaction("Update Report Data", true)) {
						// Old images of the report are cleared in the same transaction that
						// records the new template id.
						GenerateReportHandler.getOne().clearOldImages(report);
						report.attrs().setConstAttribute("_template_id", 
								selectedTemplateId, Flag.HIDDEN);
						report.commitAttributes();
						report.getTreeDB().commit();
					}
					
					updateGUIElements();
				}
			}
		});
		//GUI elements of the given template
		customGUIpanel = new Composite(panelmid, SWT.None);
		// Centered row that receives the template's buttons and labels in updateGUIElements.
		RowLayout rl = new RowLayout();
		rl.center = true;
		customGUIpanel.setLayout(rl);
		customGUIpanel.setBackground(parent.getBackground());
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		customGUIpanel.setLayoutData(gridData);

		gen = new Button(panelmid, SWT.None);
		gen.setText("Generate");
		gen.addListener(SWT.MouseDown, new Listener() {
			@Override public void handleEvent(Event event) {
				// Generation runs as a WorkspaceJob, outside the UI thread, and the job name
				// combines the tree's resource name with the report's visible name.
				WorkspaceJob wj = new WorkspaceJob("Generate report (" + report.getTreeDB().getResName() + ") " + report.getUserVisibleName()) {
					@Override
					public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
						try {
							// The core handler receives the job's monitor wrapped by the
							// Eclipse-side handler's wrapMonitor.
							GenerateReportHandler.getOne().generateReport(report, com.galdafen.requality.eclipse.handlers.report.GenerateReportHandler.wrapMonitor(monitor));
						} catch (Exception e) {
							// Failures are shown in an error dialog posted to the display thread
							// with asyncExec, because the job thread must not open dialogs itself.
							Display.getDefault().asyncExec(new Runnable() {
								@Override public void run() {
									MessageDialog.openError(Display.getDefault().getActiveShell(), "Report generation error", "Cannot generate report: "+e.getMessage());
								}
							});
						}
						// OK_STATUS is returned even after a failure, so the only error report is
						// that dialog.
						return Status.OK_STATUS;
					}
				};
				// The workspace root rule keeps the build from running alongside, as for the Generate Report command.
				wj.setRule(ResourcesPlugin.getWorkspace().getRoot());
				wj.schedule();
			}
		});
		
		//standart attrs panel
		attrPanel = new AttributesPanel(parent);
		// The attributes panel spans both columns and fills the remaining space.
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		attrPanel.getControl().setLayoutData(data);
		attrPanel.getControl().setBackground(parent.getBackground());
	}

	/**
	 * Disposes the old custom widgets first, so an unknown or NOT_INSTALLED template leaves the
	 * panel empty and leaves rootReqPanel's enabled state untouched.
	 */
	public void updateGUIElements() {
		for (Control c : customGUIpanel.getChildren())
			c.dispose();
		Template t = getTemplate();
		if (t == null)
			return;

		// A global template turns off the root requirement choice.
		rootReqPanel.setEnabled(!t.getIsGlobal() && !isData());
		
		// Each entry describes one widget by its id. Its _type selects a button or a label, the
		// "settings" entry and entries without _type are skipped, and any other type creates
		// nothing.
		Map<String, Map<String, String>> mapParams = t.getGUIElements();
		for (String id : mapParams.keySet()) {
			Map<String, String> params = mapParams.get(id);
			String type = params.get("_type");
			if (id.equals("settings"))
				continue;
			if (type == null)
				continue;

			if (type.equals("button")) {
				// A button is created only when its _command resolves to at least one handler.
				IHandler[] hs = Activator.getDefault().getCommandHandlers(params.get("_command"));
				if (hs == null || hs.length <= 0)
					continue;
				Button b = new Button(customGUIpanel, SWT.None);
				b.setEnabled(!isData());
				b.setText(params.get("_text"));
				b.addMouseListener(new MouseListener() {
					@Override
					public void mouseUp(MouseEvent e) {
					}

					@Override
					public void mouseDown(MouseEvent e) {
						Map<String, Object> params = new HashMap<>();
						// The report is passed to the command under the "target" key.
						params.put("target", report);
						// try the handlers in turn until one succeeds
						for ( IHandler h : hs ) {
							try {
								Activator.executeCommand(h, params);
								return;
							} catch (ExecutionException e1) {
								// A failed handler's stack trace is printed, and the next handler
								// is then tried.
								e1.printStackTrace();
							}
						}
					}

					@Override
					public void mouseDoubleClick(MouseEvent e) {
					}
				});
			} else if (type.equals("label")) {
				Label label = new Label(customGUIpanel, SWT.None);
				label.setBackground(customGUIpanel.getBackground());
				String lab = params.get("_text");
				if (lab != null)
					label.setText(lab);
			}
		}

		// The panel and its parent are both laid out again, because the number and size of the
		// widgets changed.
		customGUIpanel.layout();
		customGUIpanel.update();
		customGUIpanel.getParent().layout();
		customGUIpanel.getParent().update();
	}

	/**
	 * Returns null when selectedTemplateId is null, NOT_INSTALLED or not an installed id.
	 */
	public Template getTemplate() {
		return tpls.get(selectedTemplateId);
	}

	/**
	 * Builds the read-only combo inside its own composite and returns that composite as the source
	 * of Modify events. It loads getReportTemplates, while setTreeNode later uses
	 * getRenewedReportTemplates. With no templates it returns before adding items or the selection
	 * listener.
	 */
	private Composite createSelectTemplatePanel(Composite parent) {
		final Composite panel = new Composite(parent, SWT.None);
		panel.setBackground(parent.getBackground());
		panel.setLayout(new GridLayout());

		templates = new Combo(panel, SWT.READ_ONLY);

		tpls = new LinkedHashMap<String, Template>(Activator.getDefault().getReportTemplates());
		if (tpls.size() == 0)
			return panel;
		if (selectedTemplateId == null)
			selectedTemplateId = tpls.keySet().iterator().next();

		for (Template tpl : tpls.values())
			templates.add(tpl.getName());
		
		//firstly place a cursor on selected template
		String curId = "";
		// Uses the same position search as setTreeNode: select(i-1) lands on the matching key, or
		// on the last item when nothing matches.
		Iterator<String> it = tpls.keySet().iterator();
		int i = 0;
		for (i = 0; i < tpls.size(); i++) {
			if (selectedTemplateId.equals(curId))
				break;
			curId = it.next();
		}
		templates.select(i-1);

		templates.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The Modify event lets the listener added in createControls save the choice, and
				// the custom widgets are then rebuilt.
				panel.notifyListeners(SWT.Modify, new Event());
				updateGUIElements();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

		});

		return panel;
	}

	@Override
	protected boolean affectedByAttribute(String attributeName) {
		return true; // reload completely
	}
	
	/**
	 * Hidden attributes whose change must refresh the section: the id, the root requirement and
	 * the template.
	 */
	private static Set<String> ids = new HashSet<>();
	
	static {
		ids.add("_id");
		ids.add("_root_requiremnt_qid");
		ids.add("_template_id");
	}

	@Override
	public boolean requireUpdate(TreeNode source, ChangesSet<Attribute> what) {
		// Returns true as soon as a changed name is in ids or has no leading underscore. A change
		// set holding only other hidden names, for example {"_x"}, returns false, and so does an
		// empty set.
		for (String s : what.getAll()) {
			if (ids.contains(s))
				return true;
			if (!s.startsWith("_"))
				return true;
		}
		return false;
	}
}
