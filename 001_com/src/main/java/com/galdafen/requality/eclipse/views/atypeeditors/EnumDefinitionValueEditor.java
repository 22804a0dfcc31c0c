/*
 * Edits the allowed values of an enum definition in a modal table dialog that opens from a
 * property table cell. openDialogBox reads the selected row's definition and loads the usages of
 * its attribute. It then hands the values to DefEditDialog, which wraps each one in a ValueItem
 * with a double sort key. The dialog shows the values in key order, with a trailing pinned blank
 * row for entering new ones. Edits, renames, moves and removals update the shared maps vals,
 * storedName and removedActions and the usage map. On OK, getResult packs the final values, the
 * original-to-new renames and the chosen actions for removed values into an EnumDefValueResult,
 * which becomes the editor's value.
 */
package com.galdafen.requality.eclipse.views.atypeeditors;

import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.ui.dialogs.EnumRetypeDeleteDialog;
import com.galdafen.requality.eclipse.views.properties.AttributesPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.Dialog;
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
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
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
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * CellEditor to display and edit Enum Definition Value
 */
public class EnumDefinitionValueEditor extends DialogCellEditor {

	/**
	 * Message shown before removing a value that is still in use; {cnt} is replaced with the count
	 * from getUsagesCount, for example 3 for usages {n1:{a,b}, n2:{c}}.
	 */
	private static String MES_ENUM_DEF_DEL="Removing value is used in {cnt} ENUMs. Please choose actions to be performed:\n" +
			"\t'Remove' to remove all ENUMs\n" +
			"\t'Change type' to change ENUMs type to String\n" +
			"\t'Cancel' to cancel changes";


	/**
	 * What to do with attributes that still hold a removed value; the choice is recorded per
	 * original value name in removedActions.
	 */
	public enum EnumChangeAction {REMOVE, RETYPE}
	/**
	 * Working rows per type. Only the entry for lasttype is read or written, and the dialog
	 * constructor, moveUp, moveDown and okPressed each replace that entry's list.
	 */
	private Map<AttributeType,List<ValueItem>> vals=new HashMap<AttributeType,List<ValueItem>>();
	/**
	 * Type of the definition being edited, taken from it in openDialogBox before the dialog is
	 * built; it selects the value cell editor and the value formatting.
	 */
	private AttributeType lasttype;

	private static final String TITLE = "Enum Definition Editor";

	private TreeNode node;
	private String name;
	/**
	 * Maps a value string to the nodes that use it and, per node, a set of strings; isUsed,
	 * getUsagesCount and removeUsages look values up here by their original, pre-rename string.
	 */
	private Map<String, Map<TreeNode, Set<String>>> usages;
	/**
	 * Value handed back by the editor: the type, the values in display order, renames keyed by
	 * original name with the new name as value, and the removal action per original name.
	 */
	public static class EnumDefValueResult{
		public AttributeType type;
		public List<EnumValue> values;
		public Map<String,String> renames;
		public Map<String,EnumChangeAction> remact;
		public EnumDefValueResult(AttributeType lasttype, List<EnumValue> list, Map<String,String> revert, Map<String,EnumChangeAction> rema) {
			type=lasttype;
			values=list;
			renames=revert;
			remact=rema;
		}
	};

	/**
	 * Renames made in the dialog, keyed by current value string with the original string as value;
	 * changeItem keeps a chain of renames pointing at the first original, and the usage helpers
	 * translate names through it.
	 */
	private Map<String,String> storedName=new HashMap<String,String>();
	/**
	 * Choice made in the remove-or-retype dialog for each removed value that was in use, keyed by
	 * original value string.
	 */
	private Map<String,EnumChangeAction> removedActions=new HashMap<String,EnumChangeAction>();
	public TextCellEditor commentEditor;

	/**
	 * Create the Editor
	 *
	 * @param table
	 *
	 */
	public EnumDefinitionValueEditor(TreeNode node, Composite table,
	                                 int style) {
		super(table, style);
		this.node=node;
	}

	/**
	 * True when the value, mapped back to its original name if it was renamed, has a usage entry.
	 */
	public boolean isUsed(String s){
		if(storedName.containsKey(s)){
			s=storedName.get(s);
		}
		return usages.containsKey(s);
	}

	/**
	 * Sums the set sizes over every node using the value, after mapping a renamed value back to
	 * its original; returns 0 when there is no usage entry.
	 */
	public long getUsagesCount(String s){
		if(storedName.containsKey(s)){
			s=storedName.get(s);
		}
		Map<TreeNode, Set<String>> vl = usages.get(s);
		long cnt=0;
		if(vl!=null){
			for(TreeNode node:vl.keySet()){
				cnt+=vl.get(node).size();
			}
		}
		return cnt;
	}

	/**
	 * Drops both the rename mapping and the usage entry of the value, so it no longer counts as
	 * used; returns whether a usage entry existed.
	 */
	public boolean removeUsages(String s){
		if(storedName.containsKey(s)){
			s=storedName.remove(s);
		}
		return (usages.remove(s)!=null);
	}

	public void setUsages(Map<String, Map<TreeNode, Set<String>>> usg){
		usages=usg;
	}

	/**
	 * Value reported by doGetValue: the opened definition until a dialog is confirmed, then the
	 * EnumDefValueResult from getResult.
	 */
	Object ret=null;

	protected Object doGetValue() {
		return ret;
	}

	/**
	 * Reads the data of the first selected row of the table holding this editor; only an Attribute
	 * row supplies the name needed to load usages.
	 */
	protected Object openDialogBox(Control cellEditorWindow) {
		Object o = ((Table) cellEditorWindow.getParent()).getSelection()[0]
				.getData();
		EnumDefinitionValue ol;
		List<EnumValue> val = null;
		if (o instanceof Attribute) {
			Attribute a = (Attribute) o;
			name=a.getKey();
			ol = (EnumDefinitionValue) a.getValue();
		} else
			if (o instanceof EnumDefinitionValue) {
				ol = (EnumDefinitionValue) o;
			} else {
				o = ((ValueItem) o).getValue();
				ol = (EnumDefinitionValue) o;
			}

		// Set before the dialog opens, so the original definition stays the value when the dialog
		// is cancelled and this method returns null.
		ret=ol;

		lasttype = ol.getType();
		val = ol.getValues();

		// Usages are refreshed only for an Attribute row with a known node; otherwise the map from
		// an earlier call or from setUsages is reused.
		if(node!=null && name!=null){
			setUsages(AttributesPanel.getEnumDefUsages(node,name).map);
		}

		// The dialog constructor reads lasttype and replaces the vals entry for it, so lasttype
		// must be set first.
		final DefEditDialog ld = new DefEditDialog(
				cellEditorWindow.getShell(), val);

		if (ld.open() == Window.OK) {
			Object res=ld.getResult();
			ret=res;
			return ret;
		}
		return null;
	}

	/**
	 * One table row: either an EnumValue with a double sort key, or the pinned blank row that is
	 * kept last for entering a new value.
	 */
	protected class ValueItem implements Comparable<ValueItem>{

		private EnumValue value;
		/**
		 * Sort key. Rows display in ascending order, fractional keys place a moved row between its
		 * neighbours, and Double.MAX_VALUE marks the pinned row.
		 */
		private double ind=0d;
		/**
		 * True only for the blank entry row, which cannot be removed, moved or have its comment
		 * edited, and which sorts last.
		 */
		private boolean isPinned;

		public ValueItem(EnumValue val, boolean pin, double d) {
			value=val;
			isPinned=pin;
			ind=d;
		}
		public double getId() {
			return ind;
		}
		public void setId(double id) {
			ind = id;
		}
		public EnumValue getValue() {
			return value;
		}
		/**
		 * Display text for the comment column: blank for the pinned row and a placeholder when no
		 * comment is set; getRealComment returns the stored value instead.
		 */
		public String getComment(){
			if(isPinned) return "";
			if (value.getComment() == null)
				return "<no comments>";
			return value.getComment();
		}
		public String getRealComment(){
			return value.getComment();
		}
		public String toString(){
			if(value==null) return "";
			return Attribute.valueToString(node.attrs(), lasttype, value);
		}
		/**
		 * @param value2 the value to set
		 */
		public void setValue(EnumValue value2) {
			if(value2==null)return;
			value = value2;
		}
		/**
		 * @param c
		 */
		public void setComment(String c) {
			// An empty comment is stored as null, so the row shows the placeholder again.
			if(c.equals("")) c=null;
			value.setComment(c);
		}
		/**
		 * @return the isPinned
		 */
		public boolean getPinState() {
			return isPinned;
		}
		/* (non-Javadoc)
			 * @see java.lang.Object#equals(java.lang.Object)
			 */
		public boolean equals(Object obj) {
			// Rows are equal only with the same pin state, an equal EnumValue and an identical
			// sort key; List.remove in removeItem and updateComment depends on this.
			if(!(obj instanceof ValueItem))return false;
			if(isPinned^((ValueItem)obj).isPinned)return false;
			return ((ValueItem)obj).getValue().equals(getValue())&&((ValueItem)obj).ind==ind;
		}

		public void setPinState(boolean b) {
			isPinned=b;
		}

		/**
		 * Pinned rows sort after everything, including another pinned row; other rows compare by
		 * key.
		 */
		public int compareTo(ValueItem o) {
			return (isPinned)?1:((o.isPinned)?-1:Double.valueOf(ind).compareTo(o.getId()));
		}
		/**
		 * @param object 
		 */
		public void setValue(Object object) {
			value.setValue(object);
		}

	}

	/**
	 * Modal dialog listing the values in five columns: value, comment, move up, move down and
	 * delete. The last three columns act on click instead of opening an editor.
	 */
	private class DefEditDialog extends Dialog {

		/**
		 * Asks before discarding changes when the enclosing cell editor is dirty (CellEditor's
		 * isDirty); okPressed sets sure first, so confirming skips the question.
		 */
		@Override
		public boolean close() {
			if(!sure){
				if (isDirty()) {
					if(!MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),"Cancel request","Are you sure want to cancel all changes?")){
						return false;
					}
				}
			}
			return super.close();
		}

		private Map<AttributeType, CellEditor> cellEditors=null;

		/**
		 * Builds one editor per AttributeType on first use, all parented to the dialog table, so
		 * it must not run before createDialogArea creates table; types that getEditor does not
		 * handle map to null.
		 */
		private Map<AttributeType, CellEditor> getCellEditors(){
			if(cellEditors==null){
				cellEditors=new HashMap<AttributeType, CellEditor>();
				for(AttributeType at:AttributeType.values()){
					CellEditor ce = getEditor(node,at,table.getTable(),SWT.FULL_SELECTION);
					cellEditors.put(at, ce);
				}
			}
			return cellEditors;
		}

		/**
		 * Supplies labels and colours for rows; the colour for used values is created once, on
		 * first need, and released in dispose.
		 */
		private class EnumDefLabelProvider implements ITableLabelProvider,ITableColorProvider{

			public void removeListener(ILabelProviderListener listener) {}

			public boolean isLabelProperty(Object element, String property) {
				return true;
			}

			private Color usedColor;

			public void dispose() {
				if(usedColor!=null)usedColor.dispose();
			}

			public void addListener(ILabelProviderListener listener) {}

			public String getColumnText(Object element, int columnIndex) {

				if (columnIndex == 0) {
					return Attribute.valueToString(node.attrs(), lasttype, ((ValueItem) element).getValue().getValue());
				}

				if (columnIndex == 1) {
					return ((ValueItem) element).getComment();
				}

				return null;
			}

			/**
			 * Column 4 shows the delete icon on real rows; columns 2 and 3 show arrows on every
			 * row whose key is not Double.MAX_VALUE, which leaves out the pinned row.
			 */
			public Image getColumnImage(Object element, int columnIndex) {
				if(columnIndex==4&&!((ValueItem) element).getPinState()){
					return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ELCL_REMOVE);
				}else if (columnIndex == 2&&((ValueItem) element).getId()!=Double.MAX_VALUE){
					return Activator.getDefault().getImageRegistry().get("arrowup");
				}else if (columnIndex == 3&&((ValueItem) element).getId()!=Double.MAX_VALUE){
					return Activator.getDefault().getImageRegistry().get("arrowdown");
				}
				return null;
			}

			public Color getForeground(Object element, int columnIndex) {
				return null;
			}

			/**
			 * Real rows whose value is still in use get a light green background.
			 */
			public Color getBackground(Object element, int columnIndex) {
				ValueItem vi=(ValueItem)element;
				if(!vi.getPinState()&&isUsed(vi.getValue().getValue().toString())){
					if(usedColor==null)usedColor=new Color(table.getTable().getDisplay(), new RGB(200, 255, 200));
					return usedColor;
				}
				return null;
			}

		}
		public IBaseLabelProvider labelProvider=new EnumDefLabelProvider();
		public TableViewer table;

		/**
		 * Copies the incoming values into a fresh list for lasttype with keys 0, 1, 2 and so on in
		 * list order, replacing any list left by an earlier dialog.
		 */
		public DefEditDialog(Shell shell, List<EnumValue> arrayList) {
			super(shell);
			int i=0;
			vals.put(lasttype, new ArrayList<ValueItem>());
			for(Object ev:arrayList){
				vals.get(lasttype).add(new ValueItem((EnumValue)ev,false,i++));
			}
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}


		/**
		 * For a real row, shows the remove-or-retype dialog with the usage count and records the
		 * choice under the original name; returns false only when the user cancels. The pinned row
		 * passes without a prompt.
		 */
		private boolean dialogEffectOk(ValueItem vi) {
			if(!vi.getPinState()){
				EnumRetypeDeleteDialog erdd=new EnumRetypeDeleteDialog(table.getTable().getShell(), MES_ENUM_DEF_DEL.replace("{cnt}",Long.toString(getUsagesCount(vi.getValue().getValue().toString()))));
				String name=vi.getValue().getValue().toString();
				if(storedName.containsKey(name))name=storedName.get(name);
				int res;
				if((res=erdd.open())==EnumRetypeDeleteDialog.RETYPE)removedActions.put(name, EnumChangeAction.RETYPE); else
					if(res==EnumRetypeDeleteDialog.REMOVE)removedActions.put(name, EnumChangeAction.REMOVE);

				return (res!=Dialog.CANCEL);
			}
			return true;
		}

		private void removeItem(ValueItem vi){
			removeItem(vi,true);
		}

		/**
		 * Removes a row. Pinned rows are ignored, and with ask true a used value first needs a
		 * non-cancelled choice in the usage dialog.
		 */
		private void removeItem(ValueItem vi, boolean ask){
			if(vi.isPinned)return;
			// With ask false, as in changeItem, the usage dialog is skipped and the usages are kept.
			if(ask&&isUsed(vi.getValue().getValue().toString())){
				if(!dialogEffectOk(vi)){
					return;
				}
			}
			// Forgetting the usage also drops the rename entry, so the value is no longer treated
			// as used.
			if(ask)removeUsages(vi.getValue().getValue().toString());
			vals.get(lasttype).remove(vi);
			table.refresh();
		}

		/**
		 * Replaces a row's value. It rejects a value already in the list, removes the row, gives a
		 * former pinned row a key above all others, carries the rename history over to the new
		 * string and re-adds the row.
		 */
		private void changeItem(ValueItem vi, Object value){
			if(find(value))return;
			removeItem(vi,false);
			double ind=vi.getId();
			// Example: keys 0, 1 and 2 give 3, because each key at or above the running value
			// pushes it to one past that key; an empty list gives 1.
			if(vi.isPinned){
				ind=1d;
				if(vals.get(lasttype).size()>0){
					for(ValueItem vi2:vals.get(lasttype))
						if(vi2.getId()>=ind)ind=vi2.getId()+1;
				}
			}
			Object old=vi.getValue().getValue();
			String rename=null;
			// If the old string was itself a rename, its original name moves to the new string;
			// otherwise the old string becomes the original. For a former pinned row, the old
			// string is that of its empty value.
			if(storedName.containsKey(vi.getValue().getValue().toString())){
				rename=storedName.remove(vi.getValue().getValue().toString());
			}
			vi.setValue(value);
			vi.setId(ind);
			if(rename!=null)storedName.put(vi.getValue().getValue().toString(), rename);
			else storedName.put(vi.getValue().getValue().toString(), old.toString());
			if(vi.getPinState())vi.setPinState(false);
			addItem(vi);

			table.refresh();
		}

		/**
		 * Compares the given object with each row's raw value, not with its EnumValue.
		 */
		private boolean find(Object ev){
			for(ValueItem vi2:vals.get(lasttype)){
				if(ev.equals(vi2.getValue().getValue())){
					return true;
				}
			}
			return false;
		}

		private boolean addItem(ValueItem vi){
			if(find(vi.getValue()))return false;
			vals.get(lasttype).add(vi);
			table.refresh();
			return true;
		}

		/**
		 * Inverts storedName so renames are keyed by original name, for example {"B": "A"} becomes
		 * {"A": "B"}. Values are listed in the order of the lasttype list, which okPressed sets to
		 * display order.
		 */
		public EnumDefValueResult getResult(){
			Map<String,String> revert=new HashMap<String,String>();
			for(String s:storedName.keySet()){
				revert.put(storedName.get(s), s);
			}
			List<EnumValue> evlist=new ArrayList<EnumValue>();
			for(ValueItem vi:vals.get(lasttype)){
				evlist.add(vi.getValue());
			}
			return new EnumDefValueResult(lasttype, evlist,revert,removedActions);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			final Composite container = createClientContainer(parent, 1);

			container.setLayoutData(new GridData(GridData.FILL_BOTH));
			final Composite topPanel = new Composite(container, SWT.NONE);
			GridLayout gl = new GridLayout(1, false);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			topPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			topPanel.setLayout(gl);

			// Single selection: the keyboard handlers and removeSelected act on one selected
			// index.
			final Table basetable = new Table(container, SWT.V_SCROLL
					| SWT.SINGLE | SWT.BORDER
					| SWT.FULL_SELECTION);

			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.heightHint = 250;

			basetable.setLayoutData(gd);

			table = new TableViewer(basetable);

			TableViewerColumn column = new TableViewerColumn(table, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
			column.getColumn().setText("Value");
			column.getColumn().setWidth(300);
			column.getColumn().setResizable(true);
			column.getColumn().setMoveable(true);


			// Records which cell editor is active, so a key listener can be attached on activation
			// and detached on deactivation, including on the child controls of composite editors.
			table.getColumnViewerEditor().addEditorActivationListener(new ColumnViewerEditorActivationListener() {
				// arrow keys move editing between the value and comment columns
				KeyListener tabListener=new KeyListener(){

					/* (non-Javadoc)
							 * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
							 */
					public void keyReleased(KeyEvent e) {
						// When Left or Right is released, editing switches columns: from the
						// comment editor to the value column, and from any other editor to the
						// comment column.
						int next=1;
						if(activated==commentEditor)next=0;
						if(e.keyCode==SWT.ARROW_RIGHT||e.keyCode==SWT.ARROW_LEFT){
							StructuredSelection ss=(StructuredSelection)table.getSelection();
							if(ss==null||ss.isEmpty())return;
							Object o=ss.getFirstElement();
							if(o==null)return;
							table.editElement(o, next);
						}
					}

					/* (non-Javadoc)
							 * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
							 */
					public void keyPressed(KeyEvent e) {
					}

				};

				// Detaches from the editor recorded at activation, since that is the one that
				// received the listener.
				@Override
				public void beforeEditorDeactivated(
						ColumnViewerEditorDeactivationEvent event) {
					CellEditor o=activated;
					if(o!=null){
						o.getControl().removeKeyListener(tabListener);
						if(o.getControl() instanceof Composite)for (Control c : ((Composite) o.getControl()).getChildren()) {
							c.removeKeyListener(tabListener);
						}
					}
				}

				@Override
				public void beforeEditorActivated(
						ColumnViewerEditorActivationEvent event) {

				}

				@Override
				public void afterEditorDeactivated(
						ColumnViewerEditorDeactivationEvent event) {

				}


				CellEditor activated=null;
				@Override
				public void afterEditorActivated(
						ColumnViewerEditorActivationEvent event) {

					CellEditor o;
					// The type's value editor is checked first; if it is not active, the comment
					// editor is taken.
					if(getCellEditors().get(lasttype).isActivated())
						o=getCellEditors().get(lasttype);
					else 
						o=commentEditor;
					if(o!=null&&o.isActivated()){
						o.getControl().addKeyListener(tabListener);
						if(o.getControl() instanceof Composite)for (Control c : ((Composite) o.getControl()).getChildren()) {
							c.addKeyListener(tabListener);
						}
						activated=o;
					}

				}

			});

			// Value column: every row can be edited, including the pinned one, which is how a new
			// value is entered.
			column.setEditingSupport(new EditingSupport(column.getViewer()) {

				@Override
				protected void setValue(Object element, Object value) {
					ValueItem it = (ValueItem) element;
					if (value == null||it==null) {
						return;
					}
					// For boolean definitions, the editor value 1 becomes "true" and anything else
					// becomes "false".
					if(lasttype.equals(AttributeType.BOOL)){
						value=(value.equals(Integer.valueOf(1)))?"true":"false";
					}
					changeItem(it,value);
					// After the change, if more than two real table rows equal the edited one, it
					// is removed again, with the usage prompt.
					int cnt=0;
					TableItem[] arr = table.getTable().getItems();
					for(int i=0;i<arr.length;i++){
						if(arr[i].getData().equals(it)&&!((ValueItem)arr[i].getData()).getPinState())cnt++;
					}
					if(cnt>2)removeItem(it);
					markDirty();
					// Appends a fresh pinned row if the last table row is no longer pinned, so a
					// blank entry row stays at the bottom.
					if(!((ValueItem)table.getTable().getItems()[table.getTable().getItemCount()-1].getData()).getPinState())table.add(new ValueItem(new EnumValue("", null), true, Double.MAX_VALUE));
				}

				@Override
				protected Object getValue(Object element) {
					return ((ValueItem) element).getValue().getValue();
				}

				@Override
				protected CellEditor getCellEditor(Object element) {
					return getCellEditors().get(lasttype);
				}

				@Override
				protected boolean canEdit(Object element) {
					return true;
				}
			});

			commentEditor=new TextCellEditor(table.getTable());

			column = new TableViewerColumn(table, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
			column.getColumn().setText("Comment");
			column.getColumn().setWidth(300);
			column.getColumn().setResizable(true);
			column.getColumn().setMoveable(true);
			// Left or Right in the comment editor reopens editing on the comment column of the
			// selected row.
			commentEditor.getControl().addListener(SWT.KeyDown, new Listener(){

				/* (non-Javadoc)
						 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
						 */
				@Override
				public void handleEvent(Event e) {
					if(e.keyCode==SWT.ARROW_RIGHT||e.keyCode==SWT.ARROW_LEFT){
						StructuredSelection ss=(StructuredSelection)table.getSelection();
						if(ss==null||ss.isEmpty())return;
						Object o=ss.getFirstElement();
						table.editElement(o, 1);
					}
				}});

			// Comment column: each edit marks the enclosing editor dirty and rewrites the row's
			// comment; the pinned row cannot be edited.
			column.setEditingSupport(new EditingSupport(column.getViewer()) {

				@Override
				protected void setValue(Object element, Object value) {
					ValueItem it = (ValueItem) element;
					if(it==null)return;
					markDirty();
					updateComment(it, (value==null)?null:value.toString());
				}

				@Override
				protected Object getValue(Object element) {
					// A missing comment is given to the text editor as an empty string.
					String o=((ValueItem) element).getRealComment();
					if(o==null)o="";
					return o;
				}

				@Override
				protected CellEditor getCellEditor(Object element) {
					return commentEditor;
				}

				@Override
				protected boolean canEdit(Object element) {
					return !(((ValueItem) element).getPinState());
				}
			});


			final TableViewerColumn cup = new TableViewerColumn(table,
					SWT.FULL_SELECTION);
			cup.getColumn().setResizable(false);
			cup.getColumn().setWidth(25);
			// canEdit serves as the click handler: it moves real rows up and always returns false,
			// so no editor opens.
			cup.setEditingSupport(new EditingSupport(cup.getViewer()) {

				@Override
				protected void setValue(Object element, Object value) {
				}

				@Override
				protected Object getValue(Object element) {
					return "";
				}

				@Override
				protected CellEditor getCellEditor(Object element) {
					return new TextCellEditor();
				}

				@Override
				protected boolean canEdit(Object element) {
					if(((ValueItem)element).isPinned)return false;
					moveUp(element);
					return false;
				}
			});

			final TableViewerColumn cdown = new TableViewerColumn(table,
					SWT.FULL_SELECTION);
			cdown.getColumn().setResizable(false);
			cdown.getColumn().setWidth(25);
			cdown.setEditingSupport(new EditingSupport(cup.getViewer()) {

				@Override
				protected void setValue(Object element, Object value) {

				}

				@Override
				protected Object getValue(Object element) {
					return "";
				}

				@Override
				protected CellEditor getCellEditor(Object element) {
					return new TextCellEditor();
				}

				// Same pattern as the up column, moving real rows down.
				@Override
				protected boolean canEdit(Object element) {
					if(((ValueItem)element).isPinned)return false;
					moveDown(element);
					return false;
				}
			});

			TableViewerColumn cdel = new TableViewerColumn(table, SWT.FULL_SELECTION);
			cdel.getColumn().setResizable(false);
			cdel.getColumn().setWidth(25);
			cdel.setEditingSupport(new EditingSupport(table) {

				@Override
				protected void setValue(Object element, Object value) {

				}

				@Override
				protected Object getValue(Object element) {
					return "";
				}

				@Override
				protected CellEditor getCellEditor(Object element) {
					return new TextCellEditor();
				}

				@Override
				protected boolean canEdit(Object element) {
					// Removes only when the table has more than one row, the pinned row included;
					// removeItem itself ignores the pinned row.
					if (table.getTable().getItems().length > 1) {
						removeItem((ValueItem)element);
						markDirty();
					}
					return false;
				}
			});
			table.setLabelProvider(labelProvider);

			table.getTable().setHeaderVisible(true);

			// Pinned rows go last; other rows are ordered by key.
			table.setComparator(new ViewerComparator(){
				public int compare(Viewer viewer, Object e1, Object e2) {
					return ((ValueItem)e1).getPinState()?1:(((ValueItem)e2).getPinState()?-1:((ValueItem)e1).compareTo((ValueItem)e2)); 
				};

			});

			table.setContentProvider(new IStructuredContentProvider() {

				public void inputChanged(Viewer viewer, Object oldInput,
						Object newInput) {
				}

				public void dispose() {
				}

				// Returns the input rows sorted by key, followed by a new pinned row. Null or
				// pinned entries in the input are logged and left out, and cnt shrinks to match.
				public Object[] getElements(Object inputElement) {
					List<ValueItem> l = (List)inputElement;
					List<ValueItem> srt=new ArrayList<ValueItem>();
					int cnt=l.size();
					for(ValueItem ev:l){
						if(ev==null||ev.isPinned){
							RLogger.logInfo("Something wrong!!!");
							cnt--;
							continue;
						}
						// Insertion sort: each row goes before the first placed row with a larger
						// key, or at the end, so equal keys keep input order. Example: keys 2, 0,
						// 1 yield 0, 1, 2.
						int j=-2;
						for(int i=0; i<srt.size()&&j==-2; i++){
							if(srt.get(i).getId()>ev.getId())j=i;
						}
						if(j<0)j=srt.size();
						srt.add(j, ev);
					}
					// One slot more than the real rows, for the pinned row, which is created anew
					// on every call.
					Object[] vals=new Object[cnt+1];
					int i=0;
					for(ValueItem ev:srt){
						vals[i++]=ev;
					}
					vals[vals.length-1]=new ValueItem(new EnumValue("",null),true,Double.MAX_VALUE);
					return vals;
				}
			});


			table.setLabelProvider(labelProvider);
			table.setInput(vals.get(lasttype));

			// Keyboard: Enter confirms, Delete removes the selection, F2 edits the value, and
			// Ctrl+Up or Ctrl+Down moves the selected row and keeps it selected.
			basetable.addKeyListener(new KeyListener(){

				/* (non-Javadoc)
						 * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
						 */
				public void keyReleased(KeyEvent e) {
				}

				/* (non-Javadoc)
						 * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
						 */
				public void keyPressed(KeyEvent e) {
					if(e.keyCode==SWT.CR)okPressed();

					if(e.keyCode==SWT.DEL)removeSelected();
					if(e.keyCode==SWT.F2){
						StructuredSelection ss=(StructuredSelection)table.getSelection();
						if(ss==null||ss.isEmpty())return;
						Object o=ss.getFirstElement();
						table.editElement(o, 0);
					}
					if((e.stateMask & SWT.CTRL) != 0){
						if(e.keyCode==SWT.ARROW_UP){
							StructuredSelection ss=(StructuredSelection)table.getSelection();
							if(ss==null||ss.isEmpty())return;
							Object o=ss.getFirstElement();
							if(((ValueItem)o).getPinState())return;
							// The index is read before the move, so the selection can follow the
							// row to the index above, or stay at 0.
							int ind=table.getTable().getSelectionIndex();
							moveUp(o);
							table.setSelection(new StructuredSelection(table.getTable().getItem(ind>0?ind-1:0).getData()));
						}
						if(e.keyCode==SWT.ARROW_DOWN){
							StructuredSelection ss=(StructuredSelection)table.getSelection();
							if(ss==null||ss.isEmpty())return;
							Object o=ss.getFirstElement();
							int ind=table.getTable().getSelectionIndex();
							moveDown(o);
							table.setSelection(new StructuredSelection());
							// limit is the last row, which is the pinned row, so the selection is
							// capped there.
							int limit=table.getTable().getItemCount()-1;
							table.setSelection(new StructuredSelection(table.getTable().getItem(ind<limit?ind+1:limit).getData()));
						}
					}
				}
			});

			getShell().setText(TITLE);
			getShell().setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT));
			return container;
		}

		/**
		 * Gives the row a key just past its next neighbour, then rebuilds the lasttype list from
		 * all table rows sorted by key and resets the viewer input.
		 */
		protected void moveDown(Object element) {
			ValueItem vi=(ValueItem)element;
			vi.setId(getNextId(vi));
			table.refresh(vi);
			// Keyed by sort key, so iteration yields the values in the new display order; the
			// pinned row's Double.MAX_VALUE key is then dropped.
			SortedMap<Double, Object> v=new TreeMap<Double, Object>();

			for(TableItem ti:table.getTable().getItems()){
				ValueItem vi2=((ValueItem)ti.getData());
				v.put(vi2.getId(), vi2.getValue());
			}

			v.remove(Double.MAX_VALUE);

			// The fresh ValueItems renumber keys from 0, so fractional keys from moves never build
			// up; the EnumValue objects, with their comments, are reused.
			vals.put(lasttype, new ArrayList<ValueItem>());
			int i=0;
			for(Object ev:v.values()){
				vals.get(lasttype).add(new ValueItem((EnumValue)ev,false,i++));
			}
			markDirty();
			table.setInput(vals.get(lasttype));
			table.refresh();
		}

		/**
		 * Mirrors moveDown, using getPreviousId for the new key.
		 */
		protected void moveUp(Object element) {
			ValueItem vi=(ValueItem)element;
			vi.setId(getPreviousId(vi));
			table.refresh(vi);
			SortedMap<Double, Object> v=new TreeMap<Double, Object>();

			for(TableItem ti:table.getTable().getItems()){
				ValueItem vi2=((ValueItem)ti.getData());
				v.put(vi2.getId(), vi2.getValue());
			}

			v.remove(Double.MAX_VALUE);

			vals.put(lasttype, new ArrayList<ValueItem>());
			int i=0;
			for(Object ev:v.values()){
				vals.get(lasttype).add(new ValueItem((EnumValue)ev,false,i++));
			}
			markDirty();
			table.setInput(vals.get(lasttype));
			table.refresh();
		}

		/**
		 * New key for moving a row up one place: unchanged for the first row, one below the first
		 * key for the second row, otherwise the midpoint of the two rows above. Example: with keys
		 * 0, 1 and 2, moving the third row gives 0.5.
		 */
		public double getPreviousId(ValueItem vi){
			TableItem[] tis=table.getTable().getItems();
			if(tis.length>0){
				if(tis[0].getData().equals(vi))return vi.getId();
				if(tis.length>1&&tis[1].getData().equals(vi))return ((ValueItem)tis[0].getData()).getId()-1d;
				for(int i=2;i<tis.length;i++){
					if(tis[i].getData().equals(vi)){
						return (((ValueItem)tis[i-2].getData()).getId()+((ValueItem)tis[i-1].getData()).getId())/2;
					}
				}
			}
			return vi.getId();
		}
		/**
		 * New key for moving a row down one place: unchanged when the next row is the pinned one
		 * or there is none, one above the next key when that row is the last real row, otherwise
		 * the midpoint of the next two. Example: with keys 0, 1, 2 and the pinned row, moving the
		 * first gives 1.5 and moving the second gives 3.
		 */
		public double getNextId(ValueItem vi){
			TableItem[] tis=table.getTable().getItems();
			for(int i=0;i<tis.length;i++){
				if(tis[i].getData().equals(vi)){
					if(i+2>=tis.length)return vi.getId();
					if(i+3>=tis.length)return ((ValueItem)tis[i+1].getData()).getId()+1d;
					return (((ValueItem)tis[i+1].getData()).getId()+((ValueItem)tis[i+2].getData()).getId())/2;
				}
			}
			return vi.getId();
		}

		/**
		 * @param it
		 * @param string
		 */
		protected void updateComment(ValueItem it, String string) {
			// Removing and re-adding puts the row at the end of the list, but the display order
			// still follows the keys.
			vals.get(lasttype).remove(it);
			it.setComment(string);
			vals.get(lasttype).add(it);
			table.refresh();
		}

		protected int getIndex(ValueItem element) {
			for (int i = 0; i < table.getTable().getItemCount(); i++) {
				if(((TableItem)table.getElementAt(i)).getData().equals(element)) return i;
			}
			return -1;

		}

		/**
		 * Picks the cell editor for a value type; types not listed get null.
		 */
		protected CellEditor getEditor(TreeNode node, AttributeType lasttype,
		                               Composite t, int style) {
			if (lasttype == AttributeType.STRING) {
				return new TextCellEditor(t, style);
			} else if (lasttype == AttributeType.LIST) {
				return new ListValueEditor(node, t, style, false);
			} else if (lasttype == AttributeType.INT) {
				return new IntValueEditor(t, style);
			} else if (lasttype == AttributeType.BOOL) {
				return new BoolValueEditor(t, style);
			} else if (lasttype == AttributeType.FLOAT) {
				return new FloatValueEditor(t, style);
			} else if (lasttype == AttributeType.REFERENCE) {
				return new ReferenceValueEditor(node, t, style);
			} else if (lasttype == AttributeType.RESOURCE) {
				return new ResourceValueEditor(t, style);
			}
			return null;
		}

		/**
		 * Deletes the selected real row and keeps a row selected: the same index, or the one above
		 * when the removed row was the last.
		 */
		private void removeSelected() {
			final Table t = table.getTable();
			int sel = t.getSelectionIndex();
			if (sel > -1 && sel < t.getItemCount()) {
				if(((ValueItem)t.getItem(sel).getData()).getPinState())return;
				removeItem((ValueItem) table.getElementAt(sel));
				t.setFocus();
				if (sel >= t.getItemCount()) {
					t.select(sel - 1);
					t.setFocus();
				} else {
					t.select(sel);
					t.setFocus();
				}
			}
		}

		/**
		 * Composite with a grid of span columns and 10-pixel margins.
		 */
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
		boolean sure=false;
		/**
		 * Collects every table row except the last, which is the pinned one, into the lasttype
		 * list in display order, wrapping any non-ValueItem data with its index as key, then
		 * closes with OK.
		 */
		protected void okPressed(){
			// Set first so that close skips the discard-changes question.
			sure=true;
			List<ValueItem> list = new ArrayList<ValueItem>();
			TableItem[] vls = table.getTable().getItems();
			int cnt = vls.length;
			for (int i = 0; i < cnt - 1; i++) {
				TableItem s = vls[i];
				Object val = s.getData();
				if (val != null) {
					if (val instanceof ValueItem) {
						list.add((ValueItem) val);  
					} else {
						list.add(new ValueItem(new EnumValue(val, null), false, i));
					}
				}
			}
			vals.put(lasttype,list);
			super.okPressed();
		}
	}
}
