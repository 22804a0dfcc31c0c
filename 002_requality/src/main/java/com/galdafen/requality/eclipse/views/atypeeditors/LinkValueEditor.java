/*
 * Edits a link value in a table cell through a modal dialog, where the link is an xpath string.
 * openDialogBox reads the current value from the selected table row, passes it to LinkDialog, and
 * returns the edited string on OK or null otherwise. Inside the dialog, the xpath text field and a
 * tree of all nodes keep each other in sync. Selecting a node rebuilds the xpath in either uuid
 * form or path form, and typing an xpath resolves it through the tree's link resolver and selects
 * the matching nodes. The shared updating flag stops each of these updates from setting off the
 * other.
 */
package com.galdafen.requality.eclipse.views.atypeeditors;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.ui.cnf.RequalitySorter;
import com.galdafen.requality.eclipse.views.RequalityContentProvider;

import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * A dialog editor for link values.
 * 
 */
public class LinkValueEditor extends DialogCellEditor {

	/**
	 * Guards against recursive updates between the xpath field and the node tree.
	 */
	private boolean updating;
	
	/**
	 * Node whose property is being edited; its tree database supplies both the root shown in the
	 * dialog tree and the link resolver used on typed xpaths.
	 */
	private TreeNode node;

	/**
	 * Class constructor.
	 * @param node nods which property is modified
	 * @param table parent table
	 * @param style style of table
	 */
	public LinkValueEditor(TreeNode node, Composite table, int style) {
		super(table, style);
		this.node = node;
	}
	
	/**
	 * Opens dialog box to edit link. 
	 * @param cellEditorWindow parent window.
	 * @return result of edition
	 */
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// Requires the editor control to sit in a Table with at least one selected row; the row
		// data is either an Attribute or a list item whose value is cast to String.
		Object o = ((Table) cellEditorWindow.getParent()).getSelection()[0].getData();
		String val = null;
		if(o instanceof Attribute){ 
			val = ((Attribute)o).getValue().toString();
		}else{
			val = (String)((ListValueEditor.ValueItem)o).getValue();	
		}
		LinkDialog ld = new LinkDialog(cellEditorWindow.getShell(), val);
		// open blocks until the dialog closes, so the result is read only after the user confirms.
		if (ld.open() == ld.OK) {
			return ld.getResult();
		}
		return null;
	}
	
	/**
	 * Dialog holding the xpath text field, an error log and a node tree.
	 */
	private class LinkDialog extends Dialog {
		private Text xpath;
		
		/**
		 * Holds the initial cell value and then mirrors every change to the text field, including
		 * changes made by updateXpath.
		 */
		private String xpathvalue;
		
		private Text err;
		
		private TreeViewer nodeTree;
		
		/**
		 * When true, updateXpath emits the uuid form; otherwise it emits the id path form.
		 */
		private boolean unique;
	
		private Pattern pdirect = Pattern.compile("\\/\\/\\*\\[@uuid=\\'\\w\\w\\w\\w\\w\\w\\w\\w-\\w\\w\\w\\w-\\w\\w\\w\\w-\\w\\w\\w\\w-\\w\\w\\w\\w\\w\\w\\w\\w\\w\\w\\w\\w\\'\\]");
		private Pattern ppath = Pattern.compile("^(\\/(?:\\w)+\\[@id=\\\"(?:[^\\]]+)\\\"\\])+$");
		/**
		 * Constructor.
		 * @param shell parent shell
		 * @param value string with reference
		 */
		public LinkDialog(Shell shell, String  value) {
			super(shell);
			xpathvalue = value;
		}
	
		/**
		 * Returns result string with xpath
		 * @return result
		 */
		public Object getResult() {
			return xpathvalue;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt
		 * .widgets.Composite)
		 */
		@Override
		@SuppressWarnings({ "synthetic-access" })
		protected Control createDialogArea(Composite parent) {
			Composite container = createClientContainer(parent, 1);
			container.setLayoutData(new GridData(GridData.FILL_BOTH));
			
			Composite topPanel = new Composite(container, SWT.NONE);
			GridLayout gl = new GridLayout(1, false);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			topPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			topPanel.setLayout(gl);
			
			//Set up xpath style chooser
			Composite checkcom = new Composite(topPanel, SWT.NONE);
			checkcom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			checkcom.setLayout(new GridLayout(3, false));
			final Button byElementButton = new Button(checkcom, SWT.RADIO);
			final Button byPathButton = new Button(checkcom, SWT.RADIO);
			
			SelectionListener check = new SelectionListener() {
	
				public void widgetDefaultSelected(SelectionEvent e) {
				}
	
				// Fires for both radio buttons; unique becomes true only while "By element" is
				// selected, and the xpath is then rebuilt from the current tree selection.
				public void widgetSelected(SelectionEvent e) {
					unique = false;
					if (byElementButton.getSelection()) unique = true;
					updateXpath();
				}
			};
			
			byElementButton.setText("By element");
			byElementButton.addSelectionListener(check);
			byPathButton.setText("By path");
			byPathButton.addSelectionListener(check);
			
			
			//Set up toggle button and associated composite with  direct xpath editor
			final Button advancedButton = new Button(topPanel, SWT.CHECK);
			advancedButton.setText("Advanced settings");
			final Composite advancedPanel = new Composite(topPanel, SWT.NONE);
			advancedPanel.setVisible(false);
			// A zero-size GridData makes the hidden panel take no space, and pack in the toggle
			// listener resizes the shell after each switch.
			advancedPanel.setLayoutData(new GridData(0, 0));
			advancedPanel.setLayout(new GridLayout(1, true));
			advancedButton.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(SelectionEvent e) {}
				public void widgetSelected(SelectionEvent e) {
					if (advancedButton.getSelection()){
						advancedPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					}else{
						advancedPanel.setLayoutData(new GridData(0, 0));
					}
					advancedPanel.setVisible(advancedButton.getSelection());
					advancedPanel.getShell().pack();
				}
				
			});
			
			Label valueLabel = new Label(advancedPanel, SWT.WRAP);
			valueLabel.setText("Xpath:");
			valueLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true));
			xpath = new Text(advancedPanel, SWT.NONE);
			xpath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			valueLabel = new Label(advancedPanel, SWT.NONE);
			valueLabel.setText("Error log:");
			valueLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true));
			err = new Text(advancedPanel, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.heightHint = 100;
			err.setLayoutData(gd);
			
			//set up xtree item browser
			nodeTree = new TreeViewer(container);
			GridData ld = new GridData(GridData.FILL_BOTH);
			ld.heightHint = 400;
			ld.widthHint = 300;
			nodeTree.getControl().setLayoutData(ld);
			nodeTree.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
			nodeTree.setSorter(new RequalitySorter());
			// Shows the root and its children expanded when the tree first opens.
			nodeTree.setAutoExpandLevel(2);
			nodeTree.setComparator(new RequalitySorter());
			nodeTree.setContentProvider(new RequalityContentProvider(true));
			nodeTree.setInput(node.getTreeDB().getRootNode());
			nodeTree.addSelectionChangedListener(new  ISelectionChangedListener(){
				
				/*
				 * (non-Javadoc)
				 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
				 */
				public void selectionChanged(SelectionChangedEvent event) {
					// Without this guard, selections made by the text listener would come back
					// here and overwrite the xpath the user is typing.
					if (updating) return;
					updating = true;
					TreeSelection sel = (TreeSelection) event.getSelection();
					updateXpath();
					updating = false;
				}});
			
			xpath.addModifyListener(new  ModifyListener(){

				public void modifyText(ModifyEvent e) {
					// Stored before the guard so that text set by updateXpath also becomes the
					// dialog result.
					xpathvalue = xpath.getText();
					if (updating) return;
					err.setText("");
					updating = true;
					try{
					// A null result clears the tree selection. If resolving throws, the exception
					// text goes to the error log and the tree selection is left as it was.
					TreeNode[] nde = node.getTreeDB().getLinkResolver().resolve(node, xpath.getText());
					if (nde != null){
						nodeTree.setSelection(new StructuredSelection(nde));
					}else{
						nodeTree.setSelection(new StructuredSelection());
					}
					}catch(Exception ee){
						err.setText(ee.toString());
					}
					updating = false;
				}
				
			});
				
			// Runs after both listeners are attached, so the modify listener resolves the initial
			// xpath and selects its target in the tree.
			xpath.setText(xpathvalue);
			// The radio buttons start unset when the initial value matches neither pattern.
			if (pdirect.matcher(xpathvalue).matches()){
				byElementButton.setSelection(true);
				unique = true;
			}
			if (ppath.matcher(xpathvalue).matches()){
				byPathButton.setSelection(true);
			}	
			getShell().setText("Link editor");
			getShell().setImage(
	                PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT));
			return container;
		}
		
		protected void updateXpath(){
			// With nothing selected, the text field keeps its current value.
			if (nodeTree.getSelection().isEmpty()) return;
			TreeNode node = (TreeNode)((StructuredSelection)nodeTree.getSelection()).getFirstElement();
			if (unique){
				xpath.setText("//*[@uuid='"+node.getUUId().toString()+"']");
			}else{
				String path = "";
				// Walks up through getParent(true), stopping at null or at the first node whose
				// type is "TreeNode", and prepends one step per node. For example, Requirement
				// "R1" under Section "S1" under that root gives
				// Section[@id="S1"]/Requirement[@id="R1"]/.
				for(TreeNode nde =  node; nde != null && !"TreeNode".equals(nde.getType()); nde = nde.getParent(true) ){
					 path = nde.getType() + "[@id=\"" + nde.getId()+"\"]" + "/"+path;
				}
				// Drops the trailing slash and adds a leading one, so the example becomes
				// /Section[@id="S1"]/Requirement[@id="R1"]. This needs at least one step, because
				// an empty path makes substring(0, -1) throw.
				xpath.setText("/"+path.substring(0, path.length()-1));
			}
			
		}
		
		/**
		 * Creates client container
		 * @param parent parent composite
		 * @param span number of columns
		 * @return composite
		 */
		private Composite createClientContainer(Composite parent, int span) {
			// One column with 10-pixel margins in the dialog area, holding the top panel above the
			// node tree.
			Composite container = new Composite(parent, SWT.NONE);
			container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			GridLayout layout = new GridLayout();
			layout.marginHeight = 10;
			layout.marginWidth = 10;
			layout.verticalSpacing = 2;
			layout.numColumns = span;
			
			container.setLayout(layout);
			return container;
		}
		
	}

}
