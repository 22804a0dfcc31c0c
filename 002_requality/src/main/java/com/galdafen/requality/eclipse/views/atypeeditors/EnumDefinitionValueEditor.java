/*
 * Edits the list of values of an enum definition inside a table cell: pressing the cell's button
 * opens a modal dialog whose rows wrap each enum value in a ValueItem ordered by a floating-point
 * position key. Edits to values, comments and order go through DefEditDialog, which rewrites the
 * item list held in vals for the current value type and marks the outer cell editor dirty. Renames
 * are tracked in storedName (current text to original text). Removals of values that are in use,
 * per the usages map supplied beforehand, are recorded as REMOVE or RETYPE actions. On OK the
 * dialog's result, bundling type, values, renames and removal actions, becomes the editor's value.
 */
package com.galdafen.requality.eclipse.views.atypeeditors;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.ui.dialogs.EnumRetypeDeleteDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationListener;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 * Cell editor whose value is the EnumDefinitionValue when opened and an EnumDefValueResult after
 * the dialog is confirmed; setUsages must be called before the dialog is used, since usage checks
 * read that map without a null check.
 */
public class EnumDefinitionValueEditor extends DialogCellEditor {
	
	/**
	 * What to do with values that refer to a removed enum entry: drop them or change their type.
	 */
	public enum EnumChangeAction{ REMOVE, RETYPE }
	
	/**
	 * One table row: an enum value plus its position key; the pinned row is the empty entry row
	 * kept at the bottom for typing a new value.
	 */
	protected class ValueItem implements Comparable<ValueItem>{
		private EnumValue value;
		/**
		 * Position key for ordering; moves assign fractional keys between neighbours, and the
		 * pinned row uses Double.MAX_VALUE.
		 */
		private double ind = 0;
		private boolean isPinned;
	
		public ValueItem(EnumValue val, boolean pin, double index){
			value =val;
			isPinned = pin;
			this.ind = index;
		}
		
		public double getId(){
			return ind;
		}
		
		public void setId(double id){
			this.ind=id;
		}
		
		public EnumValue getValue(){ return value; } 
		
		/**
		 * The pinned entry row shows no comment, while a real value without one shows a
		 * placeholder text.
		 */
		public String getComment(){ if(isPinned) return ""; else if (value.getComment()==null) return "<no comments>"; else return value.getComment(); }
		
		public String getRealComment(){ return value.getComment(); }
		
		/**
		 * Formats with the outer editor's lasttype, so the result depends on the type of the
		 * definition currently open.
		 */
		public String toString(){ if(value ==null) return ""; else return Attribute.valueToString(lasttype, value); }
		
		public void setValue(EnumValue newValue){ if(newValue==null) return; else value = newValue; }
		
		/**
		 * An empty comment is stored as null, so getRealComment returns null for a cleared
		 * comment.
		 */
		public void setComment(String c){ if(c.equals("")) c = null; value.setComment(c); }
		
		public boolean getPinState() { return isPinned; }
		
		/**
		 * Rows are equal only when pin state, wrapped value and position key all match, so the
		 * same value at a new position is a different item.
		 */
		public boolean equals(Object obj){
			if(!(obj instanceof ValueItem)) return false;
			if(isPinned ^ ((ValueItem)obj).isPinned ) return false; 
			if(((ValueItem)obj).getValue().equals(this.getValue()) && ((ValueItem) obj).ind == ind) return true;
			return false;
		}
		
		public void setPinState(boolean b) { isPinned = b; }

		@Override
		public int compareTo(ValueItem o) {
			// Pinned rows sort after every other row; others compare by position key, e.g. keys
			// 0.5 and 1 give -1.
			return isPinned? 1 : (o.isPinned? -1 : Double.valueOf(ind).compareTo(o.getId()));
		}

		/**
		 * Unlike the other setter this changes the wrapped EnumValue in place instead of replacing
		 * it; changeItem passes an Object and so reaches this overload.
		 */
		public void setValue(Object val) {
			value.setValue(val);
		}
		
	}
	
	/**
	 * Prompt shown before removing a value that is in use; {cnt} is replaced with the number of
	 * usages from getUsagesCount.
	 */
	private static String MES_ENUM_DEF_DEL = "Removing value is used in {cnt} ENUMs. Please choose actions to be performed:\n" +
											"\t'Remove' to remove all ENUMs\n" +
											"\t'Change type' to change ENUMs type to String\n" +
											"\t'Cancel' to cancel changes";
	
	/**
	 * Value rows keyed by value type; only the list under lasttype is read or written, and moves
	 * and OK replace that list with a new one.
	 */
	private Map<AttributeType,List<ValueItem>> vals = new HashMap<AttributeType, List<ValueItem>>();
	/**
	 * Value type of the definition being edited, set in openDialogBox before the dialog is built
	 * because the dialog constructor files rows under it.
	 */
	private AttributeType lasttype;
	private static final String TITLE = "Enum Definition Editor";
	private TreeNode node;
	/**
	 * Key of the attribute the definition came from, used in reference link labels as name[index];
	 * only set when the selected row is an Attribute.
	 */
	private String name;
	/**
	 * Value text to usage details: per tree node a set of strings, whose sizes are summed as the
	 * usage count.
	 */
	private Map<String, Map<TreeNode, Set<String>>> usages;

	/**
	 * Current value text to the text it had when the dialog opened, so renamed values are still
	 * found under their original key in usages and removedActions.
	 */
	private Map<String, String> storedName = new HashMap<String, String>();

	/**
	 * Chosen action per removed value, keyed by original text.
	 */
	private Map<String, EnumChangeAction> removedActions = new HashMap<String, EnumChangeAction>();

	public TextCellEditor commentEditor;

	
	/**
	 * What the dialog returns on OK: renames maps original text to current text and remact carries
	 * the removal actions.
	 */
	public static class EnumDefValueResult{
		public AttributeType type;
		public List<EnumValue> values;
		public Map<String, String> renames;
		public Map<String, EnumChangeAction> remact;
		public EnumDefValueResult(AttributeType type, List<EnumValue> list, Map<String, String> renames, Map<String, EnumChangeAction> actions){
			this.type = type;
			this.values = list;
			this.renames = renames;
			this.remact = actions;
		}
	}

	
	public  EnumDefinitionValueEditor(TreeNode node, Composite table, int style) { super(table, style); this.node = node; }
	
	/**
	 * Resolves a renamed value back to its original text before looking it up, so a value stays
	 * marked as used after being renamed.
	 */
	public boolean isUsed(String s){
		String name = s;
		if(storedName.containsKey(name)) name = storedName.get(name);
		return usages.containsKey(name);
	}
	
	/**
	 * Sums the set sizes over all nodes; e.g. two nodes with sets of 3 and 1 entries give 4.
	 * Unknown values give 0.
	 */
	public long getUsagesCount(String s){
		String name = s;
		if(storedName.containsKey(name)) name = storedName.get(name);
		Map<TreeNode, Set<String>> usageMap = usages.get(name);
		long cnt = 0;
		if(usageMap!=null){
			for(TreeNode node : usageMap.keySet()){
				cnt += usageMap.get(node).size();
			}
			return cnt;
		} else return cnt;
	}
	
	/**
	 * Drops both the rename mapping and the usage entry, so later checks treat the value as
	 * unused; returns whether a usage entry existed.
	 */
	public boolean removeUsages(String s){
		String name = s;
		if(storedName.containsKey(name)) name = storedName.remove(s);
		if(usages.remove(name)!=null) return true; else return false;
	}
	
	public void setUsages(Map<String, Map<TreeNode, Set<String>>> usg){ usages = usg; }
	
	/**
	 * Value reported by doGetValue: the definition once the dialog opens, then the dialog result
	 * if OK is pressed.
	 */
	Object ret = null;
	
	@Override
	protected Object doGetValue() { return ret; }

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// The selected row of the cell's parent table decides where the definition comes from: an
		// attribute's raw value, a definition itself, or a ValueItem's wrapped value cast to a
		// definition.
		Object selected = ((Table)cellEditorWindow.getParent()).getSelection()[0].getData();
		EnumDefinitionValue definition;
		List<EnumValue> values=null;
		if(selected instanceof Attribute){
			Attribute a = (Attribute)selected;
			name =a.getKey();
			definition = (EnumDefinitionValue) (a.getRawValue());
		} else if(selected instanceof EnumDefinitionValue){
			definition = (EnumDefinitionValue) selected;
		} else {
			selected = ((ValueItem) selected).getValue();
			definition = (EnumDefinitionValue) selected;
		}
		ret = definition;
		// lasttype must be set before the dialog is built, since its constructor and label
		// provider read it.
		lasttype = definition.getType();
		values = (List<EnumValue>) definition.getValues();
		DefEditDialog dialog = new DefEditDialog(cellEditorWindow.getShell(), values);
		// A null return on cancel leaves the cell value unchanged, as DialogCellEditor applies
		// only non-null results.
		if(dialog.open()== IDialogConstants.OK_ID) {
			Object res = (Object) dialog.getResult();
			ret = res;
			return ret;
		} else {
			return null;
		}
	}
	
	/**
	 * The editing dialog keeps its edits in the outer editor's fields (vals, storedName,
	 * removedActions, dirty flag), which is why getResult still works after the dialog has closed
	 * and its table is gone.
	 */
	private class DefEditDialog extends Dialog {
		
	    @Override
		public boolean close() {
			// isDirty and markDirty here are the outer cell editor's; confirmation is asked only
			// when there are changes and OK was not pressed, and a declined confirmation keeps the
			// dialog open.
			if(!sure && isDirty()){
				if(!MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Cancel request", "Are you sure want to cancel all changes?")) return false; else return super.close(); 
			} else return super.close();
		}

		private Map<AttributeType, CellEditor> cellEditors = null;
	    
	    /**
	     * Built lazily on first use, once the table exists, with one editor per attribute type
	     * created on the table; getEditor returns null for types it does not handle.
	     */
	    private Map<AttributeType, CellEditor> getCellEditors(){
	    	if(cellEditors==null){
	    		cellEditors =new HashMap<AttributeType, CellEditor>();
	    		for(AttributeType at: AttributeType.values()){
	    			CellEditor ce = getEditor(node, at, table.getTable(), SWT.FULL_SELECTION);
	    			cellEditors.put(at, ce);
	    		}
	    	} return cellEditors;
	    }
	    
	    private class EnumDefLabelProvider implements ITableLabelProvider, ITableColorProvider{

			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return true;
			}

			@Override
			public void removeListener(ILabelProviderListener listener) {
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				// Column 4 shows the delete icon and columns 2 and 3 the move arrows; the pinned
				// row, with key Double.MAX_VALUE, gets neither.
				if(columnIndex==4 && !((ValueItem) element).getPinState()) return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_ELCL_REMOVE");
				if(columnIndex==2 && ((ValueItem)element).getId() != Double.MAX_VALUE) return Activator.getDefault().getImageRegistry().get("arrowup");
				if(columnIndex==3 && ((ValueItem)element).getId() != Double.MAX_VALUE) return Activator.getDefault().getImageRegistry().get("arrowdown");
				else return null;
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				if(columnIndex==0) {
					// Reference values render as a link labelled with the attribute key and the
					// row's display index, e.g. name[2] for the third row.
					if(lasttype== AttributeType.REFERENCE && !((ValueItem)element).getPinState() ){
						return TreeNode.getLinkLabel(node, ((ValueItem)element).getValue().getValue().toString(), name +"["+getIndex((ValueItem)element)+"]");
					} else
						return Attribute.valueToString(lasttype, ((ValueItem) element).getValue().getValue());
				}
				else if(columnIndex==1) return ((ValueItem)element).getComment();
				else return null;
			}

			@Override
			public Color getForeground(Object element, int columnIndex) {
				return null;
			}

			@Override
			public Color getBackground(Object element, int columnIndex) {
				ValueItem vi = ((ValueItem)element);
				// Rows whose value, or its original text before a rename, has usages get a light
				// green background.
				if(!vi.getPinState() && isUsed(vi.getValue().getValue().toString()))
					return new Color(table.getTable().getDisplay(), new RGB(200,255,200));
				else return null;
			}
	    }
	    
	    public IBaseLabelProvider labelProvider = new EnumDefLabelProvider();
	    
	    public TableViewer table;

		
		/**
		 * Gives the initial values keys 0, 1, 2 and so on in list order; none is pinned.
		 */
		public DefEditDialog(Shell shell, List items) {
			super(shell);
			vals.put(lasttype, new ArrayList<ValueItem>());
			int i=0;
			for(Object ev: items){
				vals.get(lasttype).add(new ValueItem((EnumValue) ev, false, i++));
			}
			setShellStyle(this.getShellStyle() | SWT.RESIZE);
		}
		
		/**
		 * Returns false only when the user cancels; RETYPE or REMOVE is stored under the value's
		 * original text. Pinned rows pass without a prompt.
		 */
		private boolean dialogEffectOk(ValueItem vi){
			if(vi.getPinState()==true) return true; 
			EnumRetypeDeleteDialog erdd = new EnumRetypeDeleteDialog(table.getTable().getShell(), MES_ENUM_DEF_DEL.replace("{cnt}", Long.toString(getUsagesCount(vi.getValue().getValue().toString()))));
			String name = vi.getValue().getValue().toString();
			if(storedName.containsKey(name)) name = storedName.get(name);
			int res = erdd.open();
			if(res == EnumRetypeDeleteDialog.RETYPE){
				removedActions.put(name, EnumChangeAction.RETYPE);
			} else if(res == EnumRetypeDeleteDialog.REMOVE){
				removedActions.put(name, EnumChangeAction.REMOVE);
			}
			if(res==IDialogConstants.CANCEL_ID) return false; else return true;
		}
		
		private void removeItem(ValueItem vi){
			removeItem(vi, true);
		}
		
		/**
		 * The pinned entry row cannot be removed; with ask set, an in-use value needs
		 * dialogEffectOk to agree first.
		 */
		private void removeItem(ValueItem vi, boolean ask){
			if(vi.isPinned) return;
			if(ask && isUsed(vi.getValue().getValue().toString())){
				if(!dialogEffectOk(vi)) return;
			}
			// Clears the usage entry so the same value does not prompt again if it is re-added.
			removeUsages(vi.getValue().getValue().toString());
			vals.get(lasttype).remove(vi);
			table.refresh();
		}
		
		/**
		 * Does nothing if the new value already exists among the rows, which keeps values unique.
		 * The item is taken out of the list and re-added with its new value.
		 */
		private void changeItem(ValueItem vi, Object value){
			if(find(value)) return;

			vals.get(lasttype).remove(vi);
			double ind = vi.getId();
			
			// A value typed into the pinned row gets a key above every existing key: e.g. keys 0,
			// 1, 2 give 3, and an empty list gives 1.
			if(vi.isPinned){
				ind = 1;
				if(vals.get(lasttype).size()>0){
					for(ValueItem vi2: vals.get(lasttype))
						if(vi2.getId()>=ind) ind = vi2.getId()+1;
				}
			}
			
			Object old = vi.getValue().getValue();
			
			String rename=null;
			// Carries the original text forward across repeated renames: renaming a to b and then
			// b to c leaves c mapped to a.
			if(storedName.containsKey(vi.getValue().getValue().toString())) rename = storedName.remove(vi.getValue().getValue().toString());
			vi.setValue(value);
			vi.setId(ind);
			if(rename != null) storedName.put(vi.getValue().getValue().toString(), rename); else storedName.put(vi.getValue().getValue().toString(), old.toString());
			if(vi.getPinState()) vi.setPinState(false);
			addItem(vi);
			table.refresh();
		}
		
		/**
		 * Compares the given object against each row's wrapped raw value with equals.
		 */
		private boolean find(Object ev){
			for(ValueItem vi2: vals.get(lasttype)){
				if(ev.equals(vi2.getValue().getValue())) return true;			
			}
			return false;
		}
		
		private boolean addItem(ValueItem vi){
			if(find(vi.getValue())) return false;
			vals.get(lasttype).add(vi);
			table.refresh();
			return true;
		}

		/**
		 * Inverts storedName so renames map original text to current text, e.g. {b=a} becomes
		 * {a=b}; values follow the list order set by okPressed.
		 */
		public EnumDefValueResult getResult(){
			Map<String, String> revert = new HashMap<String, String> ();
			for(String s: storedName.keySet()) revert.put(storedName.get(s), s);

			List<EnumValue> evlist = new ArrayList<EnumValue>();
			for(ValueItem vi: vals.get(lasttype)) evlist.add(vi.getValue());
			return new EnumDefValueResult(lasttype, evlist, revert, removedActions);
		}
		
		@Override
		protected Control createDialogArea(Composite parent) {
			Composite container = createClientContainer(parent, 1);
			container.setLayoutData(new GridData(GridData.FILL_BOTH));
			Composite topPanel = new Composite(container, SWT.NONE);
			GridLayout layout = new GridLayout(1, false);
			layout.marginWidth=0;
			layout.marginHeight=0;
			topPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			topPanel.setLayout(layout);

			
			// Single selection, which the keyboard handlers rely on when reading the first
			// selected element and the selection index.
			Table basetable = new Table(container, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.heightHint = 250;
			basetable.setLayoutData(data);
			
			table = new TableViewer(basetable);

			
			TableViewerColumn column = new TableViewerColumn(table, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
			column.getColumn().setText("Value");
			column.getColumn().setWidth(300);
			column.getColumn().setResizable(true);
		    column.getColumn().setMoveable(true);

		    // Editing support for the value column; the cell editor is the one made for lasttype.
		    EditingSupport editor = new EditingSupport(column.getViewer()){

				@Override
				protected boolean canEdit(Object element) {
					return true;
				}

				@Override
				protected CellEditor getCellEditor(Object element) {
					return getCellEditors().get(lasttype);
				}

				@Override
				protected Object getValue(Object element) {
					return (Object) ((ValueItem)element).getValue().getValue();
				}

				@Override
				protected void setValue(Object element, Object value) {
					ValueItem it = (ValueItem) element;
					if(value ==null || it ==null ) return;
					// The boolean editor's result is turned into text: Integer 1 becomes "true",
					// anything else "false".
					if(lasttype.equals(AttributeType.BOOL)){
						value = value.equals(Integer.valueOf(1))?"true":"false";						
					}
					changeItem(it, value);

					// After the change, counts unpinned rows equal to the edited item; more than
					// two causes it to be removed.
					int cnt = 0;
					TableItem[] arr = table.getTable().getItems();
					TableItem found = null;
					for(int i=0; i < arr.length; i++){
						if(arr[i].getData().equals(it) && ((ValueItem)arr[i].getData()).getPinState()==false) {
							found =arr[i];
							cnt++;
						}
					}
					if(cnt>2) removeItem(it);
					markDirty();
					// Appends a fresh pinned row when the last row is no longer pinned, which
					// happens once the entry row has received a value.
					if(((ValueItem) table.getTable().getItems()[table.getTable().getItemCount()-1].getData()).getPinState()==false){
						table.add(new ValueItem(new EnumValue("", null), true, Double.MAX_VALUE));							
					}
				}
		    	
		    };

		    // Arrow keys released inside an open value or comment editor move editing to the other
		    // column of the selected row.
		    table.getColumnViewerEditor().addEditorActivationListener(new ColumnViewerEditorActivationListener() {  
      
		            KeyListener tabListener = new KeyListener() {
						@Override
						public void keyPressed(KeyEvent e) {}
		            	
						@Override
						public void keyReleased(KeyEvent e) {
							// From the comment editor editing goes to column 0, from the value
							// editor to column 1.
							boolean next = true;
							if(activated ==commentEditor) next = false;
							if(e.keyCode==SWT.ARROW_RIGHT || e.keyCode==SWT.ARROW_LEFT){
								StructuredSelection ss = (StructuredSelection) table.getSelection();
								if(ss==null || ss.isEmpty()) return;
								Object o = ss.getFirstElement();
								if(o != null){
									table.editElement(o, next?1:0);
								}
							}
							
						}
		            };
		            
		            CellEditor activated =null;
  
	                @Override  
	                public void afterEditorActivated(ColumnViewerEditorActivationEvent event) { 
		                CellEditor o;
		                // Works out which editor opened, attaches the key listener to its control
		                // and, for composite editors, to each child, and remembers it so
		                // beforeEditorDeactivated can detach the same listeners.
		                if(getCellEditors().get(lasttype).isActivated()) o = getCellEditors().get(lasttype); else o=commentEditor; 
		                if(o!=null && o.isActivated()){
		                	o.getControl().addKeyListener(tabListener);
		                	if(o.getControl() instanceof Composite){
		                		for(Control c: ((Composite) o.getControl()).getChildren()){
		                			c.addKeyListener(tabListener);
		                		}
		                	}
		                	activated = o;
		                }
	                }  
  
	                @Override  
	                public void afterEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {  
	                  
	                }  
  
	                @Override  
	                public void beforeEditorActivated(ColumnViewerEditorActivationEvent event) {  
	                  
	                }  
  
	                @Override  
	                public void beforeEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
	                	CellEditor o = activated;
	                	if(o!=null){
	                		o.getControl().removeKeyListener(tabListener);
	                		if(o.getControl() instanceof Composite){
	                			for(Control c: ((Composite) o.getControl()).getChildren()){
	                				c.removeKeyListener(tabListener);
	                			}
	                		}
	                	}
	                }  
	            });  
		    
		    column.setEditingSupport(editor);
		    
		    // Shared comment editor; the activation listener compares against it to decide which
		    // column the arrow keys move to.
		    commentEditor = new TextCellEditor(table.getTable());

			column = new TableViewerColumn(table, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
			column.getColumn().setText("Comment");
			column.getColumn().setWidth(300);
			column.getColumn().setResizable(true);
		    column.getColumn().setMoveable(true);

		    // Left or right arrow pressed in the comment editor reopens editing on column 1 of the
		    // selected row.
		    commentEditor.getControl().addListener(SWT.KeyDown, new Listener() {
				public void handleEvent(Event e) {
					if(e.keyCode==SWT.ARROW_RIGHT || e.keyCode==SWT.ARROW_LEFT){
						StructuredSelection ss = (StructuredSelection) table.getSelection();
						if(ss==null || ss.isEmpty()) return;
						Object o = ss.getFirstElement();
						table.editElement(o, 1);
					}
				}
		    });
		    
		    // Comment column; the pinned entry row is not editable here.
		    editor = new EditingSupport(column.getViewer()){

				@Override
				protected boolean canEdit(Object element) {
					return !((ValueItem)element).getPinState();
				}

				@Override
				protected CellEditor getCellEditor(Object element) {
					return commentEditor;
				}

				@Override
				protected Object getValue(Object element) {
					String o = ((ValueItem)element).getRealComment();
					if(o==null) o="";
					return o;
				}

				@Override
				protected void setValue(Object element, Object value) {
					ValueItem it = (ValueItem) element;
					if(it==null ) return;
					markDirty();
					// Marks dirty before the update even when the comment text did not change.
					updateComment(it, value==null?null:value.toString());
				}
		    	
		    };
		    
		    column.setEditingSupport(editor);
		    
		    TableViewerColumn cup = new TableViewerColumn(table, SWT.FULL_SELECTION);
		    cup.getColumn().setResizable(false);
		    cup.getColumn().setWidth(25);
		    editor = new EditingSupport(cup.getViewer()){

				// The up-arrow column acts as a button: deciding editability performs the move,
				// and returning false keeps any cell editor from opening.
				@Override
				protected boolean canEdit(Object element) {
					if(((ValueItem)element).isPinned) return false;
					moveUp(element);
					return false;
				}

				@Override
				protected CellEditor getCellEditor(Object element) {
					return new TextCellEditor();
				}

				@Override
				protected Object getValue(Object element) {
					return "";
				}

				@Override
				protected void setValue(Object element, Object value) {
				}
		    	
		    };
		    
		    cup.setEditingSupport(editor);
		    
		    TableViewerColumn cdown = new TableViewerColumn(table, SWT.FULL_SELECTION);
		    cdown.getColumn().setResizable(false);
		    cdown.getColumn().setWidth(25);
		    // Same button behaviour as the up column; it is bound to the same viewer as cup.
		    editor = new EditingSupport(cup.getViewer()){

				@Override
				protected boolean canEdit(Object element) {
					if(((ValueItem)element).isPinned) return false;
					moveDown(element);
					return false;
				}

				@Override
				protected CellEditor getCellEditor(Object element) {
					return new TextCellEditor();
				}

				@Override
				protected Object getValue(Object element) {
					return "";
				}

				@Override
				protected void setValue(Object element, Object value) {
				}
		    	
		    };
		    
		    cdown.setEditingSupport(editor);
		    
		    
		    TableViewerColumn cdel = new TableViewerColumn(table, SWT.FULL_SELECTION);
		    cdel.getColumn().setResizable(false);
		    cdel.getColumn().setWidth(25);
		    editor = new EditingSupport(table){

				@Override
				protected boolean canEdit(Object element) {
					// Removal needs more than one row, that is at least one row besides the entry
					// row; removeItem ignores the pinned row itself.
					if(table.getTable().getItems().length>1){
						removeItem((ValueItem)element);
						markDirty();
					}
					return false;
				}

				@Override
				protected CellEditor getCellEditor(Object element) {
					return new TextCellEditor();
				}

				@Override
				protected Object getValue(Object element) {
					return "";
				}

				@Override
				protected void setValue(Object element, Object value) {
				}
		    	
		    };
		    
		    cdel.setEditingSupport(editor);
		    
		    table.setLabelProvider(labelProvider);
		    
			table.getTable().setHeaderVisible(true);
			
			// Pinned rows go last and others follow their position key, so table order matches key
			// order, which getPreviousId and getNextId rely on.
			table.setSorter(new ViewerSorter(){
				@Override
				public int compare(Viewer viewer, Object e1, Object e2) {
					return ((ValueItem)e1).getPinState()? 1 : (((ValueItem)e2).getPinState()? -1 : ((ValueItem) e1).compareTo((ValueItem) e2));
				}
			});
			
			// Builds the rows from the item list by an insertion sort on position key, placing
			// each item before the first item with a larger key so equal keys keep list order.
			// Null and pinned entries are skipped.
			table.setContentProvider(new IStructuredContentProvider(){
	
	            public Object[] getElements(Object inputElement) {
	            	List<ValueItem> list = (List<ValueItem>) inputElement;
	            	List<ValueItem> srt = new ArrayList<ValueItem>();

	            	int cnt = list.size();
	            	for(ValueItem ev : list){
		                	if(ev != null && !ev.isPinned){
		                		int j=-2;
		                		for(int i=0; i< srt.size() && j==-2; i++){
		                			if(srt.get(i).getId()>ev.getId()) j=i;
		                		}
		                		if(j<0)j = srt.size();
		                		srt.add(j, ev);
		                	} else {
		                		System.out.println("Something wrong!!!");
		                		cnt--;
		                	}
		                }
	                                
	                // Sized to the sorted real items plus one slot for the entry row.
	                Object[] vals = new Object[cnt+1];
	                int i=0;
	                for(ValueItem ev : srt){
	                	vals[i++]=ev;
	                }
	                // trailing pinned empty row used for entering a new value
	                vals[vals.length-1]=new ValueItem(new EnumValue("", null), true, Double.MAX_VALUE);
	                return vals;
	            }
	
	            public void dispose() {
	                
	            }
	
	            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	                
	            }
	            
	        });
			
			table.setLabelProvider(labelProvider);
					
			// Table input is the list object under lasttype; moves replace that list and call
			// setInput again.
			table.setInput(vals.get(lasttype));
			
			// The two numeric key codes confirm the dialog and remove the selected row, F2 edits
			// the value, and Ctrl with up or down moves the selected row and keeps it selected.
			basetable.addKeyListener(new KeyListener(){
				@Override
				public void keyPressed(KeyEvent e) {
					if(e.keyCode==13){
						okPressed();
					}
					if(e.keyCode==127){
						removeSelected();
					}
					if(e.keyCode==SWT.F2){
						StructuredSelection ss = (StructuredSelection) table.getSelection();
						if(ss==null || ss.isEmpty()) return;
						Object o = ss.getFirstElement();
						table.editElement(o, 0);
					}
					if((e.stateMask & SWT.CTRL) != 0) {
						if(e.keyCode == SWT.ARROW_UP){
							StructuredSelection ss = (StructuredSelection) table.getSelection();
							if(ss==null || ss.isEmpty()) return;
							Object o = ss.getFirstElement();
							int ind = table.getTable().getSelectionIndex();
							moveUp(o);
							// Selects the row above the old index, clamped at 0, since the move
							// renumbers and rebuilds the rows.
							table.setSelection(new StructuredSelection(table.getTable().getItem(ind>0?ind-1:0).getData()));
						}
						if(e.keyCode == SWT.ARROW_DOWN){
							StructuredSelection ss = (StructuredSelection) table.getSelection();
							if(ss==null || ss.isEmpty()) return;
							Object o = ss.getFirstElement();
							int ind = table.getTable().getSelectionIndex();
							moveDown(o);
							
							// Clears the selection first, then selects the row below the old
							// index, clamped to the last row.
							table.setSelection(new StructuredSelection());
							int limit = table.getTable().getItemCount()-1;
							table.setSelection(new StructuredSelection(table.getTable().getItem(ind<limit?ind+1:limit).getData()));
						}
					}
				}
				@Override
				public void keyReleased(KeyEvent e) {
				}
			});
						
			
			getShell().setText(TITLE);
			getShell().setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_ELEMENTS"));

			return container;
		}
				
		/**
		 * Gives the item a key after its next neighbour, then rebuilds the list from all table
		 * rows sorted by key, dropping the entry row, as fresh unpinned items keyed 0 to n-1 that
		 * wrap the same EnumValues. Keys must be distinct, since the sorted map keeps one value
		 * per key.
		 */
		protected void moveDown(Object element) {
			ValueItem vi = (ValueItem) element;
			vi.setId(getNextId(vi));
			table.refresh(vi);
			SortedMap<Double, Object> v = new TreeMap<Double, Object>();
			for(TableItem ti :table.getTable().getItems()){
				ValueItem vi2 = ((ValueItem)ti.getData());
				v.put(vi2.getId(), vi2.getValue());
			}
			v.remove(Double.MAX_VALUE);
			vals.put(lasttype,new ArrayList<ValueItem>());
			int i=0;
			for(Object ev: v.values()){
				vals.get(lasttype).add(new ValueItem((EnumValue) ev, false, i++));
			}
			markDirty();
			table.setInput(vals.get(lasttype));		
			table.refresh();
		}

		/**
		 * Same rebuild as moveDown, with the key taken from getPreviousId.
		 */
		protected void moveUp(Object element) {
			ValueItem vi = (ValueItem) element;
			vi.setId(getPreviousId(vi));
			table.refresh(vi);
			SortedMap<Double, Object> v = new TreeMap<Double, Object>();
			for(TableItem ti :table.getTable().getItems()){
				ValueItem vi2 = ((ValueItem)ti.getData());
				v.put(vi2.getId(), vi2.getValue());
			}
			v.remove(Double.MAX_VALUE);
			vals.put(lasttype,new ArrayList<ValueItem>());
			int i=0;
			for(Object ev: v.values()){
				vals.get(lasttype).add(new ValueItem((EnumValue) ev, false, i++));
			}
			markDirty();
			table.setInput(vals.get(lasttype));
			table.refresh();
		}
		
		/**
		 * Picks a key that sorts just before the row above: the first row keeps its key, the
		 * second gets the first row's key minus 1, and the row at index i gets the midpoint of
		 * rows i-2 and i-1, e.g. with keys 0, 1, 2 moving the third row gives 0.5.
		 */
		public double getPreviousId(ValueItem vi) {
			TableItem[] tis = table.getTable().getItems();
			if(tis.length>0){
				if(tis[0].getData().equals(vi)) return vi.getId();
				if(tis.length>1 && tis[1].getData().equals(vi)) return ((ValueItem) tis[0].getData()).getId()-1;
				for(int i=2; i<tis.length; i++){
					if(tis[i].getData().equals(vi)) return (((ValueItem) tis[i-2].getData()).getId()+((ValueItem) tis[i-1].getData()).getId())/2;
				}
			}
			return vi.getId();
		}
		
		/**
		 * Counterpart of getPreviousId, where the last table row is the entry row. With keys 0, 1,
		 * 2 plus the entry row, the first row gets (1+2)/2 = 1.5, the second gets 2+1 = 3, and the
		 * third keeps its key.
		 */
		public double getNextId(ValueItem vi) {
			TableItem[] tis = table.getTable().getItems();
			for(int i=0; i<tis.length; i++){
				if(tis[i].getData().equals(vi)) {
					if(i+2>=tis.length)	return vi.getId();
					else if(i+3>=tis.length) return ((ValueItem)tis[i+1].getData()).getId()+1;
					else return (((ValueItem)tis[i+1].getData()).getId()+((ValueItem)tis[i+2].getData()).getId())/2;
				}
			}
			return vi.getId();
		}

		/**
		 * Removing and re-adding changes only the list position; display order comes from the
		 * keys.
		 */
		protected void updateComment(ValueItem it, String comment) {
			vals.get(lasttype).remove(it);
			it.setComment(comment);
			vals.get(lasttype).add(it);
			table.refresh();
		}

		/**
		 * Display index of the item in the viewer, or -1 if absent; used in reference link labels.
		 */
		protected int getIndex(ValueItem element) {
			for(int i=0;i<table.getTable().getItemCount(); i++){
				if(table.getElementAt(i).equals(element)) return i;
			}
			return -1;
		}

		/**
		 * Chooses the cell editor per value type; any other type gets null.
		 */
		protected CellEditor getEditor(TreeNode node, AttributeType lasttype, Composite t, int style) {
			if(lasttype == AttributeType.STRING) return new TextCellEditor(t, style);
			if(lasttype == AttributeType.LIST) 	return new ListValueEditor(node, t, style);
			if(lasttype == AttributeType.INT) 	return new IntValueEditor(t, style);
			if(lasttype == AttributeType.BOOL)	return new BoolValueEditor(t, style);
			if(lasttype == AttributeType.FLOAT) return new FloatValueEditor(t, style);
			if(lasttype == AttributeType.REFERENCE) return new ReferenceValueEditor(node, t, style);
			if(lasttype == AttributeType.RESOURCE) return new ResourceValueEditor(t, style);
			if(lasttype == AttributeType.GENERATED) return new GeneratorValueEditor(node, t, style);
			return null;
		}
		
		/**
		 * After removal selects the same index, or the previous one if the removed row was the
		 * last.
		 */
		private void removeSelected(){
			Table t = table.getTable();
			int sel = t.getSelectionIndex();
			if(sel>-1 &&sel<t.getItemCount()){
				if(((ValueItem)t.getItem(sel).getData()).getPinState()) return; 
				removeItem((ValueItem) table.getElementAt(sel));
				t.setFocus();
				if(sel>=t.getItemCount()){
					t.select(sel-1);
					t.setFocus();
				} else {
					t.select(sel);
					t.setFocus();
				}
			}
		}
		
		private Composite createClientContainer(Composite parent, int span) {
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
		
		/**
		 * Set by okPressed so that close skips the confirmation.
		 */
		boolean sure = false;
		
		@Override
		protected void okPressed() {
			sure = true;
			List<ValueItem> list = new ArrayList<ValueItem>();
			TableItem[] vls = table.getTable().getItems();
			int cnt = vls.length;
			// Stops before the last row, which is the entry row; rows are taken in display order,
			// and this list is what getResult returns.
			for(int i=0; i<cnt-1; i++){
				TableItem s = vls[i];
				Object val = s.getData();
				if(val != null) {
					if(val instanceof ValueItem) list.add((ValueItem)val);
					else list.add(new ValueItem(new EnumValue(val, null), false, i));
				}
			}
			vals.put(lasttype, list);
			super.okPressed();
		}

	    
	}
	
}
