/*
 * Builds an SWT/JFace table panel that shows and edits the attributes of one TreeNode. The table
 * also has an empty-key placeholder row; typing a name into it creates a new attribute. Edits in
 * the Name, Type, Value, Scope and Generator cells replace the node's Attribute objects with new
 * ones, then save the node, refresh the table and fire SWT.Modify on the panel. Unless
 * transactionIgnore is set, this happens inside a tree-database transaction. ENUM attributes refer
 * by base key to ENUM_DEFINITION attributes on the virtual root node, so changing or removing a
 * definition walks the whole tree to rename, retype or drop derived enums. setNode must be called
 * before use, since it sets the input and creates the node-dependent editors.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.IAttributeFilter;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.ui.dialogs.EnumRetypeDeleteDialog;
import com.galdafen.requality.eclipse.views.atypeeditors.BoolValueEditor;
import com.galdafen.requality.eclipse.views.atypeeditors.EnumDefinitionValueEditor;
import com.galdafen.requality.eclipse.views.atypeeditors.FloatValueEditor;
import com.galdafen.requality.eclipse.views.atypeeditors.GeneratorValueEditor;
import com.galdafen.requality.eclipse.views.atypeeditors.IntValueEditor;
import com.galdafen.requality.eclipse.views.atypeeditors.ListValueEditor;
import com.galdafen.requality.eclipse.views.atypeeditors.ReferenceValueEditor;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationListener;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class AttributesPanel implements INodeChangeListener {

	/**
	 * Prefix put before enum definition keys in the type combo so they can be told apart from
	 * built-in type names; setValue strips it again to recover the definition key.
	 */
	private static String enumchar = "\u24ba";
	/**
	 * When true, edits and removals neither start, commit nor roll back tree-database
	 * transactions, and the TransactionStorage guard in removeAttribute is skipped; set through
	 * setTransactionIgnore.
	 */
	private boolean transactionIgnore;
	/**
	 * Holds the current text of the Name cell while it is being edited. The name validator then
	 * does not reject the attribute's own name as a duplicate. It is cleared when any editor
	 * deactivates.
	 */
	private String ignoreNameError = null;
	
	/**
	 * Shown when a definition that derived ENUMs still use is removed or changes type; {cnt} is
	 * replaced with the usage count from getEnumDefUsages.
	 */
	private static String MES_ENUM_DEF_DEL = "Altered ENUM definition is used in {cnt} ENUMs. Please select actions to be performed for all derived ENUMs:\n"+
			"\t'Remove' to remove all ENUMs\n"+
			"\t'Change type' to change from ENUM type to String\n"+
			"\t'Cancel' to abort process";

	/**
	 * Shown when a used definition is kept as a definition but renamed, so the dialog also offers
	 * switching the derived enums to the new id.
	 */
	private static String MES_ENUM_DEF_ID = "Altered ENUM definition is used in {cnt} ENUMs. Please select actions to be performed for all derived ENUMs:\n"+
			"\t'Rename' to change ENUM definition id to altered one\n"+
			"\t'Remove' to remove all ENUMs\n"+
			"\t'Change type' to change from ENUM type to String\n"+
			"\t'Cancel' to abort process";

	/**
	 * Keys of the usable enum definitions collected by updateTypeCombo; getIndex reads its
	 * iteration order, so it stays null until setNode has run.
	 */
	private Set<String> names;

	/**
	 * Enum definitions live as attributes on the root node of the virtual root tree for the
	 * current node's database, so every base-key lookup goes through here and needs node to be
	 * set.
	 */
	private TreeNode getEnumDefStorage() {
		return VirtualNode.getRootTree(node.getTreeDB()).getRootNode();
	}

	/**
	 * Column indexes here are table columns: 0 is the narrow link column, then Name 1, Type 2 and
	 * Value 3. In LOCAL mode Scope is 4, Generator 5 and Delete 6. In GLOBAL mode Generator is 4
	 * and Delete 5. The trailing filler column comes last in both modes.
	 */
	class TableLabelProvider implements ITableLabelProvider, ITableColorProvider {			
			  
	      @Override
		public void removeListener(ILabelProviderListener listener) {
		}
		@Override
		public void addListener(ILabelProviderListener listener) {
		}
		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}	
		@Override
		public void dispose() {
		}
		
		@Override
		public String getColumnText(Object element, int columnIndex) {
			Attribute attr = (Attribute)element;
			// The placeholder row has an empty key and shows blank text in every column.
			if (attr.getKey().equals("")) return "";
			
			if (columnIndex==1) { 
				return attr.getKey();
			}
			else if (columnIndex==2) {
				// An ENUM shows the key of the definition it is based on instead of a type name;
				// without an applied value it falls back to the ENUM type name.
				if (attr.getRawType().equals(AttributeType.ENUM)) {
					AppliedEnumValue aev = (AppliedEnumValue)attr.getGRawValue();
					if (aev!=null) {
						return aev.getBaseKey();
					}
					else return AttributeType.ENUM.toString();
				}
				else return attr.getResultType().toString();
			}
			else if (columnIndex==3) { 
				if (attr!=null && attr.getValue()!=null) {
					Object val = attr.getValue();
					
					// An ENUM value is formatted by the type of its applied value, not as ENUM, so
					// it reads like a plain value of that type.
					if (attr.getRawType()==AttributeType.ENUM) {
						AppliedEnumValue aev = (AppliedEnumValue)attr.getGRawValue();
						if (aev!=null) {
							return Attribute.valueToString(aev.getType(), aev.getValue());
						}
					}
					
					// Lists and enum definitions are formatted from their raw value rather than
					// from getValue.
					if (attr.getResultType()==AttributeType.LIST || attr.getResultType()==AttributeType.ENUM_DEFINITION) {
						val = attr.getRawValue();
					}
					// References show the node's link label for this key instead of the stored
					// value.
					if (attr.getResultType()==AttributeType.REFERENCE) {
						return node.getLinkLabel(attr.getKey());
					}
					else return Attribute.valueToString(attr.getResultType(), val);
				}
				else return "null";
			}
			else if (columnIndex == 4 && mode==APanelWorkMode.LOCAL){
				return attr.getAvailability().toString(); 
			}
			else if (((columnIndex == 5) ||
					(columnIndex == 4 && mode==APanelWorkMode.GLOBAL))){
				if (attr.getGenerator()==null) return ""; 
				else return attr.getGenerator().toString();
			}
			// The link column and the trailing columns get blank text; any other index left
			// unhandled above gets "n/a".
			if (columnIndex==0 || columnIndex==6 || columnIndex==7 || columnIndex==5 && mode == APanelWorkMode.GLOBAL) return "";
			
			return "n/a";
		}
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			Attribute a = (Attribute)element;
			if (a.getKey().equals("")) {
				return null;
			}
			else
				if (columnIndex==0 && !a.getOrigin().equals(node.getUUId())) {
					return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_BACK);
				}
				else 
					if (columnIndex==(mode == APanelWorkMode.GLOBAL ? 5 : 6) && enabled) {
						return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ELCL_REMOVE);
					}
			return null;
		}
		@Override
		public Color getForeground(Object element, int columnIndex) {
			return null;
		}
		@Override
		public Color getBackground(Object element, int columnIndex) {
			Attribute a = (Attribute)element;
			if (a.getKey().equals("")) return null;
			// The orange background flags broken enums. The Type cell is flagged only when the
			// definition is missing or there is no applied value. The Value cell is flagged unless
			// the definition exists, is an ENUM_DEFINITION and contains the current value.
			if ((columnIndex==2 || columnIndex==3) && a.getRawType().equals(AttributeType.ENUM))  {
				AppliedEnumValue aev = (AppliedEnumValue)a.getGRawValue();
				if (aev!=null) {
					String name = aev.getBaseKey();
					Object nowval = aev.getValue();
					Attribute b = getEnumDefStorage().getAttribute(name);
					if (b!=null && columnIndex==2) return null;
					if (b!=null && b.getRawType().equals(AttributeType.ENUM_DEFINITION)) {
						EnumDefinitionValue edv = (EnumDefinitionValue)b.getGRawValue();
						if (edv.containsValue(nowval)) return null;
					}
				}
				
				return new Color(attribTable.getTable().getDisplay(),new RGB(255,160,0));
			}
			else return null;
		}
	}

		
	/**
	 * Default filter: keys starting with an underscore are hidden, which matches the name
	 * validator refusing such names.
	 */
	private static IAttributeFilter deffilter = new IAttributeFilter() {		
		@Override
		public boolean filter(Attribute a) {
			return !a.getKey().startsWith("_");
		}
	}; 
	
	/**
	 * Supplies the node's attributes that pass the current filter, plus one empty-key placeholder.
	 * The placeholder is STRING in LOCAL mode and ENUM_DEFINITION in GLOBAL mode, so a name typed
	 * into it creates that type. Input that is not a TreeNode gives null.
	 */
	private final class AttributeTableContentProvider implements
			IStructuredContentProvider {
		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object input) {
			if (input instanceof TreeNode) {
				TreeNode node = (TreeNode)input;
				ArrayList<Attribute> data = new ArrayList<Attribute>();
				for (String key: node.getAttributeKeys()) {
					Attribute a = node.getAttribute(key);
					if (filter.filter(a))	data.add(a); 
				}
				if (mode == APanelWorkMode.LOCAL) {
					data.add(new Attribute(node,AttributeType.STRING, "", AttributeType.getDefaultValue(AttributeType.STRING)));
				}
				else {
					data.add(new Attribute(node,AttributeType.ENUM_DEFINITION, "", AttributeType.getDefaultValue(AttributeType.ENUM_DEFINITION)));
				}
				return data.toArray();
			} 
			else return null;
		} 

	} 
	
	/**
	 * GLOBAL drops the Scope column and makes the placeholder an enum definition; LOCAL keeps
	 * Scope and uses a string placeholder.
	 */
	public enum APanelWorkMode {GLOBAL, LOCAL}
	/**
	 * Takes effect on the next refresh, because getElements reads the filter field each time.
	 */
	public void setAttributeFilter(IAttributeFilter attributeFilter) {
		this.filter = attributeFilter;
	}
	private IAttributeFilter filter = deffilter;
	private Composite panel;
	private APanelWorkMode mode = APanelWorkMode.LOCAL;
	/**
	 * Only these four columns have EditingSupport indexed by position. The link, generator, delete
	 * and filler columns are added separately in the constructor.
	 */
	private static final String[] columnNames = new String[] { "Name", "Type", "Value", "Scope"};
	private TreeNode node;
	private TableViewer attribTable;
	private ComboBoxCellEditor enumsel;
	private DefaultToolTip enumtip;
	private DefaultToolTip tabletip;
	private ToolTip ttenum;
	/**
	 * When false, every canEdit returns false and the delete icon is not drawn.
	 */
	private boolean enabled = true;
	
	
	
	/**
	 * Result of getEnumDefUsages: map goes from an enum value's text to the nodes and the sorted
	 * keys of ENUM attributes holding that value; summ is the total number of such attributes.
	 */
	private class EnumDefUsageRes {
		public EnumDefUsageRes(Map<String, Map<TreeNode, Set<String>>> usageMap, long usageSum) {
			map = usageMap;
			summ = usageSum;
		}
		public Map<String, Map<TreeNode, Set<String>>> map;
		public long summ;
	}
	
	/**
	 * Walks every node of the current node's tree depth first and records each ENUM attribute
	 * whose base key equals name. Example: node X has p="A" and q="A", node Y has r="B". The
	 * result is map {"A":{X:[p,q]}, "B":{Y:[r]}} with summ 3. An unused definition gives an empty
	 * map and 0.
	 */
	private EnumDefUsageRes getEnumDefUsages(String name) {
		Map<String, Map<TreeNode, Set<String>>> mp = new HashMap<String, Map<TreeNode, Set<String>>>();
		int cnt = 0;
		DeepFirstTreeWalker walker = new DeepFirstTreeWalker(node.getTreeDB().getRootNode());
		for (Iterator<TreeNode> it = walker.iterator(); it.hasNext();) {
			TreeNode node2 = it.next();
			for (Attribute b : node2.getAttributes().values()) {
				if (b.getRawType().equals(AttributeType.ENUM)) {
					AppliedEnumValue aev = (AppliedEnumValue)b.getGRawValue(); 
					if (aev!=null && aev.getBaseKey().equals(name)) {
						cnt++;
						String v = aev.getValue().toString();
						if (!mp.containsKey(v)) {
							mp.put(v, new HashMap<TreeNode, Set<String>>());
						}
						if (!mp.get(v).containsKey(node2)) {
							mp.get(v).put(node2, new TreeSet<String>());
						}
						mp.get(v).get(node2).add(b.getKey());
					}
				}
			}
			
		}
		return new EnumDefUsageRes(mp, cnt); 
	}
	
	/**
	 * Passes the old key as the new id, so choosing CHANGE_ID here rebinds derived enums to the
	 * same key.
	 */
	private boolean applyEnumDefDialogResult(String enumDefKey, int res) {
		return applyEnumDefDialogResult(enumDefKey, res, enumDefKey);
	}
	
	/**
	 * A dialog result of 1 is treated as cancel and returns false with nothing changed. Otherwise
	 * every ENUM based on enumDefKey is handled in the whole tree: REMOVE drops it, and RETYPE
	 * replaces it with a plain attribute of the applied value's type and value. CHANGE_ID rebinds
	 * it to newId, keeping value, comment, origin and availability. Each changed node is saved
	 * once, after its attributes are processed.
	 */
	private boolean applyEnumDefDialogResult(String enumDefKey,int res,String newId) {
		if (res==1) return false;
		DeepFirstTreeWalker walker = new DeepFirstTreeWalker(node.getTreeDB().getRootNode());
		for (Iterator<TreeNode> it = walker.iterator(); it.hasNext();) {
			TreeNode node2 = it.next();
			boolean change = false;
			for (Attribute b : node2.getAttributes().values()) {
				if (b.getRawType().equals(AttributeType.ENUM)) {
					if (((AppliedEnumValue)b.getRawValue()).getBaseKey().equals(enumDefKey)) {
						change = true;
						if (res == EnumRetypeDeleteDialog.REMOVE) {
							node2.removeAttribute(b.getKey());
						}
						else if (res == EnumRetypeDeleteDialog.RETYPE) {
							Attribute newa = new Attribute(node2,((AppliedEnumValue)b.getRawValue()).getType(),b.getKey(),
									((AppliedEnumValue)b.getRawValue()).getValue());
							newa.setAvailability(b.getAvailability());
							node2.putAttribute(newa);
						}
						else if (res == EnumRetypeDeleteDialog.CHANGE_ID) {
							AppliedEnumValue aev = (AppliedEnumValue)b.getGRawValue();
							Attribute newa = new Attribute(b.getOrigin(),b.getRawType(),b.getKey(),
									new AppliedEnumValue(aev.getValue(),aev.getComment(),aev.getType(),newId));
							newa.setAvailability(b.getAvailability());
							node2.putAttribute(newa);
						}
					}
				}
			}
			if (change) {
				node2.saveAttributes();
			}
			
		}
		return true;
	}
	
	/**
	 * Removes one attribute by name. If it is an ENUM_DEFINITION that derived enums use, the user
	 * first chooses what happens to them, and choosing cancel returns false before anything is
	 * removed. It opens and commits its own transaction only when startTransaction is true and
	 * transactions are not ignored.
	 */
	private boolean removeNode(Shell shell, String name,boolean startTransaction)
	{
		if (startTransaction && !transactionIgnore) {
			if (!node.getTreeDB().startTransaction("Update "+node.getType(),true)) return false;
		}
		Attribute a = node.getAttribute(name);
		int res = 1;
		if (a.getRawType().equals(AttributeType.ENUM_DEFINITION)) {
			long cnt = getEnumDefUsages(a.getKey()).summ;
			if (cnt > 0) {
				EnumRetypeDeleteDialog d = new EnumRetypeDeleteDialog(shell, MES_ENUM_DEF_DEL.replace("{cnt}", Long.toString(cnt)));
				res = d.open();
				if (!applyEnumDefDialogResult(a.getKey(), res)) {
					return false;
				}
			} 
		}
		// After removal the node is saved, the removed row refreshed and focus returned to the
		// table. The Modify event lets listeners on the panel control react to the change.
		Attribute old = node.removeAttribute(name);

		node.saveAttributes();
		refreshTable(old);
		attribTable.getControl().setFocus();
		panel.notifyListeners(SWT.Modify, new Event());
		if (startTransaction && !transactionIgnore) {
			node.getTreeDB().commit();
		}
		return true;
	}
	
	/**
	 * Returns the names of AttributeType.visibleValues() in that order. LOCAL mode drops the last
	 * one; for example, five visible types give four names in LOCAL mode and five in GLOBAL mode.
	 */
	private String[] getAvailableTypes() {
		int correction = (mode==APanelWorkMode.LOCAL) ? 1 : 0;
		AttributeType[] ats = AttributeType.visibleValues();
		String[] ret = new String[ats.length-correction];
		for (int i=0;i<ret.length;i++) {
			ret[i] = ats[i].toString();
		}
		return ret;
	}
	
	/**
	 * Collects the keys of the selected rows and removes them with startTransaction false, so the
	 * single transaction opened by the delegate covers every removal.
	 */
	private void removeAttribute() {
		TableItem[] items = attribTable.getTable().getSelection();
		String[] names = new String[items.length];
		for (int i=0;i<items.length;i++) {
			names[i] = ((Attribute)items[i].getData()).getKey();
		}
		removeAttribute(panel.getShell(),names,false);
	}
	
	/**
	 * Maps keys back to table rows, so keys not shown in the table are ignored. It returns false
	 * without asking when no real (non-placeholder) row matches. After confirmation it removes the
	 * rows one by one in one transaction. The first failed removal stops the loop and rolls back;
	 * otherwise the transaction is committed and true returned.
	 */
	private boolean removeAttribute(Shell shell, String[] rawkeys,boolean startTransaction)
	{
		TableItem[] items = attribTable.getTable().getItems();
		List<TableItem> filtered = new ArrayList<TableItem>();
		Set<String> keys = new HashSet<String>(Arrays.asList(rawkeys));
		for(TableItem ti: items)
			if (keys.contains(((Attribute)ti.getData()).getKey())) filtered.add(ti);
		items = filtered.toArray(new TableItem[0]);
		int cnt = 0;
		for (int i=0;i<items.length;i++) {
			Object attrName = ((Attribute)items[i].getData()).getKey();
			if (!attrName.equals("")) cnt++;
		}
		if (cnt==0) return false;
		// While transactions are honoured, nothing is removed when the node's storage is a
		// TransactionStorage.
		if (!transactionIgnore && node.getTreeDB().getStorage() instanceof TransactionStorage) return false;
		String mes = items.length<=1 ? "Are you sure you want to remove selected attribute?" : "Are you sure you want to remove selected attributes?";
		if (items.length > 0 &&
				MessageDialog.openQuestion(panel.getShell(),
						"Attribute Editor",
						mes)) {
			if (transactionIgnore || node.getTreeDB().startTransaction("Update "+node.getType(),true)) {
				boolean n = true;
				for (int i=0;i<items.length;i++) {
					Object attrName = ((Attribute)items[i].getData()).getKey();
					if (!attrName.equals("")) if (!removeNode(attribTable.getControl().getShell(),attrName.toString(),startTransaction)) {n = false;break;}
				}
				if (n) {
					if (!transactionIgnore) {
						node.getTreeDB().commit();
					}
					return true;
				}
				else {
					if (!transactionIgnore) {
						node.getTreeDB().rollback();
					}
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Removes the selected attributes on a DEL key-down or on any Selection event it receives.
	 */
	private Listener removeAttrLink = new Listener() {

		@Override
		public void handleEvent(Event event) {
			if (event.type == SWT.KeyDown && event.keyCode==SWT.DEL || event.type==SWT.Selection) {
				removeAttribute();
			}
		}
		
	};
 
	 
	
	/**
	 * Snapshot of key to value for every attribute of the node, ignoring the display filter.
	 */
	private Map<String, Object> makeAttrMap() {
		Map<String, Object> innerAttr = new HashMap<String, Object>();
		for (String key: node.getAttributeKeys()) {
			innerAttr.put(key, node.getAttributeValue(key));
		}
		return innerAttr;
	}
		
	/**
	 * Remembered row position per key, read by the table sorter through compare. updateSorting
	 * assigns positions in sorted order. setValue copies a renamed or retyped key's old position
	 * to the new key, so an edited row does not jump.
	 */
	private Map<String,Integer> order = new HashMap<String,Integer>();
	
	/**
	 * Value editors chosen by the attribute's result type; REFERENCE, LIST and ENUM_DEFINITION are
	 * added by setNode because they need the node.
	 */
	private Map<AttributeType, CellEditor> valueEditors;
	private GeneratorValueEditor generatorEditor;
	private ComboBoxCellEditor scopeEditor;
	private ComboBoxCellEditor typeCombo;
	private ControlDecoration nameDecorator;
	/**
	 * Editors handed to the viewer, indexed like columnNames: three slots in GLOBAL mode, four in
	 * LOCAL. Slot 2 stays null because the value editor is picked per row in getCellEditor, and
	 * slot 3 holds the scope editor only in LOCAL mode.
	 */
	final CellEditor[] editors;
	
	/**
	 * Compares attributes by their remembered display order;
	 * the empty placeholder attribute always goes last.
	 */
	private int compare(Attribute a, Attribute b) {
		// An unseen key gets order.size() taken before insertion; for example, with a→0 and b→1
		// recorded, a new key c gets 2.
		if (!order.containsKey(a.getKey())) 
			order.put(a.getKey(),a.getKey().equals("") ? Integer.MAX_VALUE : order.size());
		if (!order.containsKey(b.getKey())) 
			order.put(b.getKey(), b.getKey().equals("") ? Integer.MAX_VALUE : order.size());
		return order.get(a.getKey()).compareTo(order.get(b.getKey()));
	}
				
	/**
	 * Create the AttributesPanel in local mode
	 * @param parent parent composite
	 */
	public AttributesPanel(Composite parent) {
		this(parent, APanelWorkMode.LOCAL); 
	}
	
	private void setEnumSelItems(String[] vals) {
		enumsel.setItems(vals);
	}
	
	/**
	 * Creates an error-icon decoration at the top-left of the control; the name editor uses it to
	 * show validation messages while typing.
	 */
	private ControlDecoration createDecorator(Control c) {
		ControlDecoration controlDecoration = new ControlDecoration(c,
				SWT.TOP|SWT.LEFT);

		FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault()
				.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
		controlDecoration.setImage(fieldDecoration.getImage());
		return controlDecoration;
	}
	
	/**
	 * Builds the panel, the table, its listeners, the shared editors and the columns in table
	 * order: link column, then Name, Type, Value (and Scope in LOCAL mode), Generator, delete and
	 * filler. Node-dependent editors and the input are left to setNode.
	 */
	public AttributesPanel(Composite parent,APanelWorkMode workMode) {
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		
		mode = workMode;
		
		panel = new Composite(parent, SWT.NONE);
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		panel.setLayout(layout);
		panel.setBackground(parent.getBackground());
		Label label = new Label(panel, SWT.NONE);
		label.setText("Attributes:");
		label.setBackground(panel.getBackground());
        attribTable = new TableViewer(panel, 68368);
        // A single tooltip for the whole table; the mouse-move listener changes its text or
        // switches it off per cell.
        tabletip = new DefaultToolTip(attribTable.getControl());
        
        // For ENUM rows in the Type or Value column, the tooltip reports a missing definition, a
        // base key that is not a definition, or a value absent from the definition. In the Value
        // column of a valid enum it shows the applied value's comment. lasttext avoids setting the
        // same text again on every move.
        attribTable.getControl().addMouseMoveListener(new MouseMoveListener() {
			private String lasttext = "";
			private long lasttime = -1;
			@Override
			public void mouseMove(MouseEvent e) {
				ViewerCell vc = attribTable.getCell(new Point(e.x,e.y));
				if (vc!=null)
				{
					Attribute a = (Attribute)vc.getElement();
				if (a!=null) {
					String text = null;
					int columnIndex = vc.getColumnIndex();
					if (!a.getKey().equals("") && (columnIndex==2 || columnIndex==3) && a.getRawType().equals(AttributeType.ENUM))  {
						AppliedEnumValue aev = (AppliedEnumValue)a.getRawValue();
						if (aev!=null) {
							String name = aev.getBaseKey();
							Object nowval = aev.getValue();
							Attribute b = getEnumDefStorage().getAttribute(name);
							if (b==null) {
								text = "Enum definition with name '"+name+"' is not found!";
							}
							if (b!=null && b.getRawType().equals(AttributeType.ENUM_DEFINITION)) {
								EnumDefinitionValue edv = (EnumDefinitionValue)b.getGRawValue();
								if (edv==null || !edv.containsValue(nowval)) {
									text = "Definition of '"+name+"' does not contain value '"+nowval+"'";
								}
								else {
									Object comm = aev.getComment();
									if (comm!=null && columnIndex==3) {
										text = comm.toString();										
									}
								}
							}
							else if (b!=null)
							{
								text = "Attribute with name '"+name+"' has incorrect type";
							}
						}
					}
					
					// Activating and then deactivating when there is no text hides any tooltip
					// left over from the previous cell.
					tabletip.activate();
					if (text == null) tabletip.deactivate();
					else if (!lasttext.equals(text)) 
					{
						tabletip.setText(text);
						lasttext = text;
					}
				}
				}
				
				
			}
		}); 
        attribTable.getControl().addKeyListener(new KeyListener() {
		
			@Override
			public void keyReleased(KeyEvent e) {
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				// Key code 127 removes the selected attributes; F2 moves editing one position
				// forward from the current editor, which opens Name when no editor is active.
				if (e.keyCode == 127) {
					removeAttribute();
				}
				if (e.keyCode==SWT.F2) {
					changeEditor(1);
				}
			}
		});
        attribTable.setSorter(new ViewerSorter() {
        	// Parses the leading decimal digits of s; "12x" gives 1 and then 12 and stops at 'x',
        	// and a string not starting with a digit gives 0.
        	private int getVal(String s)
        	{
        		int a = 0;
        		for(int i=0;i<s.length() && s.charAt(i)>='0' && s.charAt(i)<='9';i++) {
        			a = a*10+s.charAt(i)-'0';
        		}
        		return a;
        	}
        	@Override
        	public int compare(Viewer viewer, Object e1, Object e2) {
        		if (e1 instanceof Attribute && e2 instanceof Attribute) {
					Attribute a1 = (Attribute)e1;
					Attribute a2 = (Attribute)e2;
					return AttributesPanel.this.compare(a1, a2);
				}       		
        		else return super.compare(viewer, e1, e2);
        	}
		});       

        GridData gridData = new GridData(GridData.FILL_BOTH);
        
        attribTable.getControl().setLayoutData(gridData);
        attribTable.getControl().addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				ISelection s = attribTable.getSelection();
				// With nothing selected, gaining focus selects the first row so keyboard deletion
				// and editor cycling have a target.
				if (s==null || s.isEmpty()) attribTable.getTable().select(0);
			}
		});
        ColumnViewerToolTipSupport.enableFor(attribTable,ToolTip.RECREATE);
              
        int i = 0;
        
        // Four slots in LOCAL mode, three in GLOBAL mode, because the Scope column is absent
        // there.
        editors = new CellEditor[columnNames.length-(mode==APanelWorkMode.GLOBAL ? 1 : 0)];
        editors[0] = new TextCellEditor(attribTable.getTable(),65536);
        editors[0].setValidator(new ICellEditorValidator() {
			
			@Override
			public String isValid(Object value) {
				String s = (String)value;
				if (s.equals("")) return null;
				if (node.getAttribute(s) != null && !s.equals(ignoreNameError)) return "Attribute with the same name already exists";
				if(s.startsWith("_")) return "Attribute name cannot be started with '_' character";
				if(!Attribute.checkNameIsValid(s, false)) return "Name contains illegal characters or starts with _ or $";
				
				return null;
			}
		});
        nameDecorator = createDecorator(editors[0].getControl());
        nameDecorator.hide();
        // Re-runs the name validator on each key release and shows the decorator with its message,
        // so errors appear before the edit is committed.
        editors[0].getControl().addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				Object o = e.widget;
				if (o!=null)
					o = ((Text)o).getText();
				if (o==null) return;
				String s = o.toString();
				
				String msg = editors[0].getValidator().isValid(s);
				nameDecorator.hide();
				if (msg!=null) {
					nameDecorator.setDescriptionText(msg);
					nameDecorator.show();
				}
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
        // Read-only combo for ENUM values; getCellEditor refills its items from the row's
        // definition each time an ENUM value cell is edited.
        enumsel = new ComboBoxCellEditor(attribTable.getTable(),new String[0],SWT.READ_ONLY);
        enumsel.getControl().addMouseTrackListener(new MouseTrackListener() {
			
			@Override
			public void mouseHover(MouseEvent e) {
			}
			
			@Override
			public void mouseExit(MouseEvent e) {
				
			}
			long last = new Date().getTime();
			int lastnum = -1;
			@Override
			public void mouseEnter(MouseEvent e) {
				int cnt=0;
				for (Shell s:enumsel.getControl().getShell().getShells()) {
					if (s.getChildren().length==1 && s.getChildren()[0] instanceof org.eclipse.swt.widgets.List) {
						final org.eclipse.swt.widgets.List l = (org.eclipse.swt.widgets.List)s.getChildren()[0];
						if (enumsel.getItems().length!=l.getItemCount()) continue;
					   enumtip = new DefaultToolTip(l,ToolTip.RECREATE,false);
					   enumtip.activate();
						l.addMouseMoveListener(new MouseMoveListener() {
							@Override
							public void mouseMove(MouseEvent e) {
								// map the mouse position to a list item, taking scrolling into account
								ScrollBar sb = l.getVerticalBar();
								int realmax = sb.getMaximum()-sb.getThumb()-sb.getMinimum();
								int sel = sb.getSelection()-sb.getMinimum();
								// Converts the scroll position into a pixel offset. Example: 20
								// items of height 10 in a 100-pixel list, with maximum 20, thumb
								// 10, minimum 0 and selection 5, give realmax 10. The span is then
								// 5*(200-100)/10 = 50, so a mouse at y=15 points at item
								// (15+50)/10 = 6.
								int span
								= realmax==0 ? 0 : sel*(l.getItemCount()*l.getItemHeight() - l.getSize().y)/realmax;
								int num = (e.y+span)/l.getItemHeight();
								// Positions past the last item fall back to item 0.
								if (num >= l.getItemCount()) num = 0;
								if (num!=lastnum) {
										enumtip.deactivate();
										String tip = ""; 
										// The enum attribute is taken from the first selected
										// table row. Item num maps to the num-th definition value
										// because getCellEditor filled the combo in definition
										// order.
										Attribute a = (Attribute) attribTable.getTable().getSelection()[0].getData(); 
										AppliedEnumValue aev = (AppliedEnumValue)a.getGRawValue();
										if (aev!=null) {
											Attribute base = getEnumDefStorage().getAttribute(aev.getBaseKey());
											if (base!=null && base.getRawType()==AttributeType.ENUM_DEFINITION) {
												EnumDefinitionValue edf = (EnumDefinitionValue)base.getGRawValue();
												if (num<edf.getValues().size()) {
													String s = edf.getValues().get(num).getComment();
													if (s!=null) {
														enumtip.setText(s);
														enumtip.activate();
													}
												}
											}
										}										
									
									
									lastnum = num;	
								}
							}
						});
					}
				}
			}
		});
  
        // Ctrl+Right and Ctrl+Left move editing to the next or previous editor position; it is
        // only attached while an editor is active.
        final KeyListener tabListener = new KeyListener() {		
			@Override
			public void keyReleased(KeyEvent e) {
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode==SWT.ARROW_RIGHT && e.stateMask==SWT.CTRL) {
					changeEditor(1);
				}
				if (e.keyCode==SWT.ARROW_LEFT && e.stateMask==SWT.CTRL) {
					changeEditor(-1);
				}
			}
		};

        attribTable.getColumnViewerEditor().addEditorActivationListener(new ColumnViewerEditorActivationListener() {

			@Override
			public void beforeEditorDeactivated(
					ColumnViewerEditorDeactivationEvent event) {
				// Detaches the tab listener from every editor control and its direct children, so
				// it never stays on an inactive editor.
				for (CellEditor o : getEditors()) {
					if (o!=null) {
						o.getControl().removeKeyListener(tabListener);
						if (o.getControl() instanceof Composite) {
							for (Control c:((Composite) o.getControl()).getChildren()) {
								c.removeKeyListener(tabListener);
							}
						}
						
					}
				}
				ignoreNameError = null;
			}
			
			@Override
			public void beforeEditorActivated(
					ColumnViewerEditorActivationEvent event) {
				Object o = event.getSource();
				if (o instanceof ViewerCell) {
					// The viewer cell index 1 is the Name column; its current text is remembered
					// so the validator allows the unchanged name.
					int ci = ((ViewerCell) o).getColumnIndex();
					if (ci==1) ignoreNameError = ((ViewerCell) o).getText();
				}
			}
			
			@Override
			public void afterEditorDeactivated(
					ColumnViewerEditorDeactivationEvent event) {
				// getCellEditor drops a definition's own key from the type combo while its Type is
				// edited; this restores the full list when any cell of a definition row is left.
				if (((Attribute)((ViewerCell)event.getSource()).getElement()).getRawType() == AttributeType.ENUM_DEFINITION)
					updateTypeCombo(null);
			}
			
			@Override
			public void afterEditorActivated(ColumnViewerEditorActivationEvent event) {
				// Only the first active editor gets the tab listener, on its control and, for
				// composite editors, on their direct children.
				for (CellEditor o : getEditors()) {
					if (o!=null && o.isActivated()) {
						o.getControl().addKeyListener(tabListener);
						if (o.getControl() instanceof Composite) {
							for (Control c:((Composite) o.getControl()).getChildren()) {
								c.addKeyListener(tabListener);
							}
							break;
						} 
						break;
					}
				}
			}
		});	
        
        // Built-in types only; updateTypeCombo later replaces the combo items with these names
        // followed by the prefixed enum definition keys.
        final String[] types = getAvailableTypes();
        typeCombo = new ComboBoxCellEditor(attribTable.getTable(),types, SWT.READ_ONLY);
        // Accepts every value, so any combo index reaches setValue.
        typeCombo.setValidator(new ICellEditorValidator() {
			
			@Override
			public String isValid(Object value) {
				if (value != null) {
					String s = value.toString();
				}
				return null;
			}
		});  
        editors[1] = typeCombo;
        // One entry per ParameterAvailability in declaration order, so a combo index equals the
        // ordinal that getValue returns and setValue reads.
        String[] scopevars = new String[Attribute.ParameterAvailability.values().length];
        {
	        int pai = 0;
	        for (Attribute.ParameterAvailability pa : Attribute.ParameterAvailability.values()) 
	        	scopevars[pai++] = pa.toString();
        }
        // Created with the type names, then its items are replaced with the scope names.
        scopeEditor = new ComboBoxCellEditor(attribTable.getTable(),types, 65536);
        scopeEditor.setItems(scopevars);
        if (mode==APanelWorkMode.LOCAL) editors[3] = scopeEditor;
        
        valueEditors = new HashMap<AttributeType,CellEditor>();
        valueEditors.put(AttributeType.STRING,new TextCellEditor(attribTable.getTable(),65536));
        valueEditors.put(AttributeType.BOOL,new BoolValueEditor(attribTable.getTable(),65536));
        valueEditors.put(AttributeType.INT,new IntValueEditor(attribTable.getTable(),65536));
        valueEditors.put(AttributeType.FLOAT,new FloatValueEditor(attribTable.getTable(),65536));
        // Link column: its editor never opens. canEdit is used as a click hook: for an attribute
        // whose origin is set and is not the current node's UUID, it schedules a workspace job.
        // The job makes the origin node active through the Activator.
        TableViewerColumn clink = new TableViewerColumn(attribTable, 65536);
    	clink.getColumn().setResizable(false);
    	clink.getColumn().setWidth(25);
    	clink.setEditingSupport(new EditingSupport(attribTable) {
			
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
				if (!enabled) return false;
				if (((Attribute) element).getKey().equals("")) return false;
				
				final UUID uuid = ((Attribute) element).getOrigin();
				if (uuid!=null && uuid!=node.getUUId()) {
					TreeNode nde = node.getTreeDB().getNode(uuid);
					// setActiveNodes receives the origin node in a one-element list keyed by its
					// node type.
					final Map<String, List<TreeNode>> map = new HashMap<String, List<TreeNode>>();
					map.put(nde.getType(), new ArrayList<TreeNode>());
					map.get(nde.getType()).add(nde);
					Job j = new WorkspaceJob("Test") {
						
						@Override
						public IStatus runInWorkspace(IProgressMonitor monitor)
								throws CoreException {
							Activator.getDefault().setActiveNodes(map);
							return Status.OK_STATUS;
						}
					};
					j.schedule();
					return false;
				}
				return false;
			}
		});
        i = 0;
        attribTable.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Double-clicking reapplies the current sorting method to rebuild the remembered
				// positions.
				updateSorting();
				panel.update();
			}
		});

        // i is the EditingSupport position iv: Name 0, Type 1, Value 2, Scope 3. It is one less
        // than the table column index because the link column comes first, and Scope is skipped in
        // GLOBAL mode.
        for (String colName : columnNames) {
			if (i==3 && mode==APanelWorkMode.GLOBAL) {i++;continue;}
        	
        	TableViewerColumn column = new TableViewerColumn(attribTable, 66304);
            column.getColumn().setText(colName);
            column.getColumn().setWidth(100);
            column.getColumn().setResizable(true);
            column.getColumn().setMoveable(true);
            
            final int iv = i;
            column.getColumn().addListener(SWT.Selection, new Listener() {	
				@Override
				public void handleEvent(Event event) {
					// Clicking the header that is already the sort key switches between ascending
					// iv and descending iv+10. For example, Type goes 1, then 11, then back to 1;
					// clicking another header starts at its ascending value.
					updateSorting(sortingMethod==iv ? sortingMethod+10 : iv);
					refreshTable(null);
				}
			});

            column.setEditingSupport(new EditingSupport(column.getViewer()) {
    			@Override
    			protected void setValue(Object element, Object value) {
    				// A value the editor's validator rejects, or a null value, leaves the node
    				// untouched.
    				nameDecorator.hide();
    				if (getCellEditor(element).getValidator()!=null &&
    					getCellEditor(element).getValidator().isValid(value)!=null)
    					return;
    					
    				if (value == null) return;
    				Attribute a = (Attribute) element;
    				// On the placeholder row only a non-blank name creates anything; other
    				// placeholder cells are ignored.
    				if ((a.getKey().equals("") && (iv!=0 || value.toString().trim().equals("")))) return;
    				boolean started = false;
    				// If the transaction cannot be started, nothing is changed and the table is
    				// just refreshed.
    				if (!transactionIgnore) started = node.getTreeDB().startTransaction("Update "+node.getType(),true);
    				if (transactionIgnore || started) {
	    				String key = a.getKey();
	    				Attribute old = null;
	    				
	    				AttributeType at = a.getRawType();
	    				// Generated attributes are rewritten with the generator's type instead of
	    				// their raw type.
	    				if (a.getGenerator() != null) at = a.getGenerator().getAttributeType();
	    				Attribute.ParameterAvailability replpar = null;
	    				// GLOBAL mode forces availability: LOCAL for enum definitions and SUBTREE
	    				// for everything else; in LOCAL mode replpar stays null and the old
	    				// availability is reused.
	    				if (mode==APanelWorkMode.GLOBAL) {
	    					replpar = a.getRawType().equals(AttributeType.ENUM_DEFINITION) ? Attribute.ParameterAvailability.LOCAL : Attribute.ParameterAvailability.SUBTREE;
	    				} 
	    				boolean changed=false;
	    				// Rename: the old entry is removed (none for the placeholder) and a copy
	    				// with the trimmed key, this node as origin and the same values and
	    				// generator is put. key tracks the new name for the change check below.
	    				if (iv==0) {
	    					if (!a.getKey().equals("")) old = node.removeAttribute(a.getKey());
		    				String newkey = value.toString().trim();
		    				Attribute b = new Attribute(node.getUUId(), a.getRawType(), newkey, a.getValue(),a.getRawValue(),a.getGenerator());
		    				if (mode==APanelWorkMode.GLOBAL) b.setAvailability(replpar);
		    				node.putAttribute(b);
		    				key = newkey;
		    				changed = true;							
	    				}
	    				// The value is a combo index, and -1 means nothing was chosen. Nothing
	    				// happens when the chosen entry names the current type or, for an ENUM,
	    				// the current prefixed definition.
	    				if (iv==1 && ((Integer)value)>-1) {	    					
	    					String selType = typeCombo.getItems()[((Integer)value).intValue()];
	    					if (!selType.equals(a.getRawType().toString()))
	    						if (a.getRawType()!=AttributeType.ENUM || !(a.getRawValue() instanceof AppliedEnumValue) || 
	    							!selType.equals(enumchar+((AppliedEnumValue)a.getGRawValue()).getBaseKey()))
	    					{
	    					
	    						String k = a.getKey();
		    						int ind = (Integer)value;
		    						 AttributeType newt = AttributeType.ENUM;
		    						 // Indexes past the built-in names point at appended enum
		    						 // definitions, so the type stays ENUM. For example, with four
		    						 // built-in names, index 4 is the first definition entry.
		    						 if (ind < getAvailableTypes().length) newt = AttributeType.valueOf(getAvailableTypes()[((Integer)value).intValue()]);
	 	    						if (mode==APanelWorkMode.GLOBAL) {
	 	    							replpar = newt.equals(AttributeType.ENUM_DEFINITION) ? Attribute.ParameterAvailability.LOCAL : Attribute.ParameterAvailability.SUBTREE;
	 	    						} 
				    		    	// The attribute is reset to the new type's default value; any
				    		    	// old value is dropped.
				    		    	Object val = AttributeType.getDefaultValue(newt);
				    				String defName = typeCombo.getItems()[ind];
				    				if (defName.startsWith(enumchar)) {
				    					defName = defName.substring(enumchar.length());
				    				}
				    				Attribute a2 = getEnumDefStorage().getAttribute(defName);
				    				EnumDefinitionValue bval = null;
				    				List<EnumValue> v = null;
				    				if (a2 != null) {
				    					bval = (EnumDefinitionValue) a2.getGRawValue();
				    					v = bval.getValues();
				    				}
				    				
				    				// A new ENUM starts at its definition's first value and
				    				// comment, or at an empty value with no comment when the
				    				// definition has no values. The applied value's type comes
				    				// from the definition's list type.
				    				if (newt==AttributeType.ENUM) {
			    		    			String comm = null;
				    		    		Object vl = "";
					    				if (v!=null && v.size()>0) {
				    		    			EnumValue ev = v.iterator().next();
				    		    			comm = ev.getComment();
				    		    			vl = ev.getValue();
				    		    		}
					    				val = new AppliedEnumValue(vl,comm,a2.getListType(),defName);
					    		     }
		    						
				    				// The retyped attribute keeps its key, takes this node as
				    				// origin and gets the GLOBAL-mode availability or the previous
				    				// one.
				    				Attribute b = new Attribute(node.getUUId(), newt, k, val);
				    				if (replpar==null) replpar = a.getAvailability();
				    				b.setAvailability(replpar);
				    				old = node.putAttribute(b);
				    				changed = true;
	    					}
	    					
	    				}
	    				if (iv==2) {
	    					changed=true;
	    					// For an ENUM the editor returns a combo index, which is mapped to the
	    					// definition's value at that index, keeping base key and applied type.
	    					// An index of -1, a missing or wrong-typed definition, or an empty
	    					// definition leaves the value unchanged.
	    					if (a.getRawType().equals(AttributeType.ENUM) && value instanceof Integer) {
	    						AppliedEnumValue aev = (AppliedEnumValue)a.getGRawValue();
	    						Integer sel = (Integer)value;
	    						if (sel==-1) changed=false;
	    						else {
	    							String ret = enumsel.getItems()[sel];
		    						if (aev!=null) {
		    							Attribute b = getEnumDefStorage().getAttribute(aev.getBaseKey());
										if (b!=null && b.getRawType()==AttributeType.ENUM_DEFINITION) {
											EnumDefinitionValue edv = (EnumDefinitionValue)b.getGRawValue();
											if (edv!=null) { 
												if (edv.getValues().isEmpty()) changed=false;
												else {
													EnumValue ev = edv.getValues().get(sel);
													value = new AppliedEnumValue(ev.getValue(),ev.getComment(),aev.getType(),aev.getBaseKey());
												}
											}
											else {
												changed=false;
											}
										}
										else {
											changed=false;
										}
		    						}
		    						else {
		    							changed=false;
		    						}
	    						}
	    					}
	    					// The enum definition editor returns new values plus rename and
	    					// removal actions. Usages are gathered from the tree first. Every
	    					// derived ENUM holding a renamed value is then updated, taking the
	    					// comment of the new value with that name when one exists.
	    					if (a.getRawType() == AttributeType.ENUM_DEFINITION && value instanceof EnumDefinitionValueEditor.EnumDefValueResult) {
	    						EnumDefinitionValueEditor.EnumDefValueResult res = (EnumDefinitionValueEditor.EnumDefValueResult) value;
	    						EnumDefUsageRes useres = getEnumDefUsages(a.getKey());
	    						value = new EnumDefinitionValue(res.type,res.values);
	    						for (String s:useres.map.keySet()) {
	    							if (res.renames.containsKey(s)) {
	    								// Inside this loop node is the usage node, shadowing the
	    								// panel's field.
	    								for (TreeNode node : useres.map.get(s).keySet()) {
	    									if (node!=null && !node.isDisposed()) {
	    										for (String nm:useres.map.get(s).get(node)) {
						    						Attribute atr = node.getAttribute(nm);
						    						if (atr==null) continue;
						    						AppliedEnumValue aev  = (AppliedEnumValue)atr.getRawValue();
						    						String comm = aev.getComment();
						    						for (EnumValue ev:res.values) {
						    							if (ev.getValue().toString().equals(res.renames.get(s))) {
						    								comm = ev.getComment();
						    								break;
						    							}
						    						}
						    						aev.updateCommentValue(res.renames.get(s),comm);
						    						Attribute.ParameterAvailability pa = atr.getAvailability();
						    						atr = new Attribute(atr.getOrigin(), atr.getRawType(), atr.getKey(), aev);
						    						atr.setAvailability(pa);
						    						node.putAttribute(atr);
												    node.saveAttributes();
						    					}
	    									}
					    				}
	    							}
	    						}
	    						// For each value marked for removal, every derived ENUM holding it
	    						// is removed; RETYPE puts it back as a plain attribute of the
	    						// applied value's type and value with the same availability.
	    						for (String s:res.remact.keySet()) {
	    							EnumDefinitionValueEditor.EnumChangeAction act = res.remact.get(s);
		    						for (TreeNode node:useres.map.get(s).keySet()) {
		    							if (node!=null && !node.isDisposed()) {
		    								for (String nm:useres.map.get(s).get(node)) {
					    						Attribute atr = node.removeAttribute(nm);
					    						if (atr==null) continue;
					    						AppliedEnumValue aev  = (AppliedEnumValue)atr.getRawValue();
					    						if (act==EnumDefinitionValueEditor.EnumChangeAction.RETYPE) {
					    							Attribute a2 = new Attribute(atr.getOrigin(),aev.getType(),atr.getKey(),aev.getValue());
							    					a2.setAvailability(atr.getAvailability());
							    					node.putAttribute(a2);
					    						}
							    				node.saveAttributes();
					    					}
		    							}
		    						}
		    					}
	    					}
	    					
	    					// Values of other types must pass Attribute.checkValueByType; a value
	    					// that fails is not stored.
	    					if (at!=AttributeType.ENUM_DEFINITION && at!=AttributeType.ENUM && !Attribute.checkValueByType(at, value)) {
	    						changed=false;
	    					}
	    					if (changed) {	    						
	    						// The new value is stored as a fresh attribute with this node as
	    						// origin and the chosen availability.
	    						Attribute b = new Attribute(node.getUUId(), at, a.getKey(), value);	
	    						if (replpar==null) replpar = a.getAvailability();
	    						b.setAvailability(replpar);
	    						old = node.putAttribute(b);
	    					}
	    				}
	    				
	        			if (iv==3 && mode==APanelWorkMode.LOCAL) {
	        				// The Scope combo index is the ParameterAvailability ordinal; a new
	        				// attribute is made only when it differs from the current one.
	        				if (((Integer)value)!=a.getAvailability().ordinal()){
		        				Attribute nat = new Attribute(node.getUUId(),a.getRawType(),a.getKey(),a.getValue(),a.getRawValue(),a.getGenerator());
		        				nat.setAvailability(Attribute.ParameterAvailability.values()[((Integer)value)]);
		        				old = node.putAttribute(nat);
		        				changed = true;
	        				}
	        			}
	        			
	        			if ((iv==4 || iv==3 && mode==APanelWorkMode.GLOBAL) && a.getRawType().equals(AttributeType.GENERATED)) {
	        				Attribute b = new Attribute(node.getUUId(), at, a.getKey(), a.getValue(), a.getRawValue(), (AttributeGenerator)value);
	    					if (replpar==null) replpar = a.getAvailability();
	    					b.setAvailability(replpar);
	        				old = node.putAttribute(b);
	        				changed = true;
	        			}
	    				
	    				Attribute now = node.getAttribute(key);
	    				// A change counts only when the attribute appeared, vanished or differs
	    				// from the old one; generated attributes always count, so their values get
	    				// refreshed.
	    				if (changed && 
	    						(
	    							(old==null && now != null) || 
	    							(now==null && old!=null) || 
	    							(now != null && !now.equals(old)) ||
	    							(now != null && now.isGenerated())
	    						)
	    					) {
	    					dirty = true;
	    					// A renamed or retyped row keeps the old key's position; a row created
	    					// from the placeholder is appended at order.size().
	    					if (a!=null && !a.getKey().equals(""))
	    						order.put(now.getKey(),order.get(a.getKey()));
	    					else
	    						order.put(now.getKey(),order.size());
							// When an enum definition was renamed or retyped (not merely its
							// values edited), the enums derived from it need a decision. Rename is
							// offered only when it is still a definition. Cancelling saves the
							// node, rolls back the transaction started here and returns before the
							// refresh. key is passed as the new id, so CHANGE_ID points derived
							// enums at the new name.
							if (old!=null && !old.getKey().equals("") && old.getRawType() == AttributeType.ENUM_DEFINITION && iv!=2) {
								long cnt = getEnumDefUsages(old.getKey()).summ;
								if (cnt != 0) {
									boolean changedType = now==null || now.getRawType() != AttributeType.ENUM_DEFINITION;
									String msg = changedType ? MES_ENUM_DEF_DEL : MES_ENUM_DEF_ID;
									EnumRetypeDeleteDialog d = new EnumRetypeDeleteDialog(attribTable.getTable().getShell(), 
											msg.replace("{cnt}", Long.toString(cnt)),
											!changedType);
									int dres = d.open();
									if (!applyEnumDefDialogResult(old.getKey(), dres, key)) {
										node.saveAttributes();
										if (started) node.getTreeDB().rollback();
										return;
									}							
								}
							}
	    					if (!changed) {
	    						if (old==null) node.removeAttribute(a.getKey());
	    						else node.putAttribute(old);
	    					}
	    					
	    					node.saveAttributes();
	    					if (started) {
	    						if (changed) node.getTreeDB().commit();
	    						else node.getTreeDB().rollback();
	    					}	    					
	    				}
	    				else if (started) node.getTreeDB().rollback();
    				}
		        						
	        		// Reached after every edit that passed validation, including ones that changed
	        		// nothing or could not start a transaction. The Modify event notifies panel
	        		// listeners.
	        		refreshTable(null);	 
	        		
	        		attribTable.getControl().setFocus();
	        		panel.notifyListeners(SWT.Modify, new Event());
    			}

    			protected Object getValue(Object element) {
    				if (element == null) return "";
    				Attribute a = (Attribute) element;
    				 
    				if (a.getKey().equals("")) return "";
    				// Name edits start from the key; Type edits start from a combo index.
    				if (iv==0) return a.getKey();
    				if (iv==1) {
    					String name = a.getRawType().name();
    					if (a.getRawType() == AttributeType.ENUM) {
    						AppliedEnumValue aev = (AppliedEnumValue) a.getRawValue();
    						if (aev != null)
    							name = aev.getBaseKey();
    					} 
    					// A combo item matches either the plain type name or, for an ENUM, the
    					// prefixed base key. For example, an ENUM based on "Colors" selects the
    					// item built from enumchar plus "Colors". Without a match the result
    					// type's ordinal is used.
    					for (int i = 0; i < typeCombo.getItems().length; i++) {
    						if (typeCombo.getItems()[i].equals(enumchar + name)
    								|| typeCombo.getItems()[i].equals(name)) {
    							return i;
    						}
    					}
    					return a.getResultType().ordinal();
    				}
    				if (iv==2){
    					if (a.getRawType().equals(AttributeType.ENUM)) {
    						String[] vals = enumsel.getItems();
    						AppliedEnumValue aev = (AppliedEnumValue)a.getGRawValue();
    						Object val = aev.getValue();
    						// The applied value's text is matched against the items getCellEditor
    						// loaded. When it is absent, the items are set again unchanged and
    						// index 0 is preselected.
    						for (int i=0;i<vals.length;i++) {
    							if (vals[i].equals(val.toString())) {
    								return i;
    							}
    						}
    						setEnumSelItems(vals);
    						return 0;
    					}
    					else 
    					if (a.getResultType().equals(AttributeType.BOOL)) {
    						// Booleans are handed to the editor as lower-case text.
    						return a.getRawValue().toString().toLowerCase();
    					}
    					else {
    						// The enum definition editor gets the current usages, so it can ask
    						// what to do with derived enums holding changed values.
    						if (a.getResultType() == AttributeType.ENUM_DEFINITION) {
    							((EnumDefinitionValueEditor)valueEditors.get(AttributeType.ENUM_DEFINITION)).setUsages(getEnumDefUsages(a.getKey()).map);
    						}
    						if (a.getResultType() == AttributeType.LIST || a.getResultType() == AttributeType.ENUM_DEFINITION)
    							return Attribute.valueToString(a.getResultType(), a.getRawValue());
    						else 
    							return a.getRawValue().toString();
    					}
    				}
    				if (iv==3 && mode==APanelWorkMode.LOCAL) return a.getAvailability().ordinal();
    				return "";
    			}

    			protected CellEditor getCellEditor(Object element) {
    				Attribute a = (Attribute) element;
    				// While a definition's Type is edited, its own key is left out of the type
    				// combo; afterEditorDeactivated restores it.
    				if (iv==1 && a.getRawType() == AttributeType.ENUM_DEFINITION) {
    					updateTypeCombo(a.getKey());
    				}
    				if (iv == 2) {
    					if (a.getRawType().equals(AttributeType.ENUM)) {
    						AppliedEnumValue aev = (AppliedEnumValue)a.getGRawValue();
    						if (aev!=null) {
    							Attribute b = getEnumDefStorage().getAttribute(aev.getBaseKey());
    							if (b!=null && b.getRawType()==AttributeType.ENUM_DEFINITION) {
    								EnumDefinitionValue vals = (EnumDefinitionValue) b.getGRawValue();
    								// The enum combo lists the definition's values in definition
    								// order, which keeps a combo index equal to the position
    								// setValue reads; a missing or wrong-typed definition gives an
    								// empty combo.
    								String[] vret = new String[vals.getValues().size()];
    								int i=0;
    								boolean find = false;
    								for (EnumValue ev:vals.getValues()) {
    									vret[i++] = ev.getValue().toString();
    									if (ev.equals(aev.getValue())) find = true;
    								}
    								setEnumSelItems(vret);
    								return enumsel;
    							}
    							else {
    								setEnumSelItems(new String[0]);
    								return enumsel;
    							}
    						}
    						
    					}
    					// An ENUM without an applied value and every other type use the editor
    					// registered for the result type; the result is null for a type with no
    					// entry.
    					CellEditor ce = valueEditors.get(a.getResultType());
    					return ce;
    				}
    				return editors[iv];
    			}

    			protected boolean canEdit(Object element) {
    				if (!enabled) return false;
    				// Real rows can edit every position; the placeholder only allows Name, so new
    				// attributes start from a name.
    				if (((!((Attribute) element).getKey().equals("") && iv <=3 && iv >= 0) || iv==0)) return true; 
    				return false;
    			}
    		});
            i++;
        }
        
        // The Generator column uses sort method 4 and toggles between 4 and 14 like the other
        // headers.
        TableViewerColumn cgen = new TableViewerColumn(attribTable, 65536);
        cgen.getColumn().setWidth(100);
        cgen.getColumn().setText("Generator");
        cgen.getColumn().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				updateSorting(sortingMethod==4 ? sortingMethod+10 : 4);
				refreshTable(null);
		
			}
		}); 
        cgen.setEditingSupport(new EditingSupport(attribTable) {
			
			@Override
			protected void setValue(Object element, Object value) {
				// Runs only when the generator editor reports a change. The attribute becomes
				// GENERATED, with its value computed from the generator's master node, a copy of
				// the generator, the same origin and the same availability.
				if (value!=null && getCellEditor(element).isDirty()) {
					if (transactionIgnore || node.getTreeDB().startTransaction("Update "+node.getType(),true)) {
						Attribute a = (Attribute) element;
						TreeNode master = node.getTreeDB().getNode(((AttributeGenerator) value).getMasterUUId());
						Object v = ((AttributeGenerator) value).getValue(master);
						Attribute.ParameterAvailability pa = a.getAvailability(); 
						a = new Attribute(a.getOrigin(), AttributeType.GENERATED, a.getKey(), v, v, ((AttributeGenerator) value).copy());
						a.setAvailability(pa);

						
						node.putAttribute(a);
				        node.saveAttributes();
				        if (!transactionIgnore) {
				        	node.getTreeDB().commit();
				        }
				        refreshTable(null);
				        
				        attribTable.getControl().setFocus();
				        panel.notifyListeners(SWT.Modify, new Event());
					}
			        
				}
			}
			
			@Override
			protected Object getValue(Object element) {
				Attribute a = (Attribute) element;
					AttributeGenerator ag = a.getGenerator();
					// For list values the current list is handed to the generator as its random
					// values before the editor opens.
					if (ag!=null && a.getRawValue() instanceof ListValue)
						ag.setRandValues((ListValue)a.getRawValue());
							return ag;
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				return generatorEditor;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				if (!enabled) return false;
				if (((Attribute) element).getKey().equals("")) return false;
				// Enum definitions and the placeholder cannot get a generator.
				if (((Attribute) element).getRawType()==AttributeType.ENUM_DEFINITION) return false;
				return true;
			}
		});
    	TableViewerColumn cdel = new TableViewerColumn(attribTable, 65536);
    	cdel.getColumn().setResizable(false);
    	cdel.getColumn().setWidth(25);
    	// Delete column: its editor never opens. canEdit asks to remove the row's attribute and,
    	// on success, drops the row and marks the panel dirty.
    	cdel.setEditingSupport(new EditingSupport(attribTable) {
			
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
				if (!enabled) return false;
				if (((Attribute) element).getKey().equals("") || !enabled) return false;
				if (removeAttribute(attribTable.getTable().getShell(),new String[]{((Attribute) element).getKey()},false)) {
					attribTable.remove(element);
					dirty = true;
				}
				return false;
			}
		});
        // Narrow trailing filler column with no editing support.
        TableViewerColumn empty = new TableViewerColumn(attribTable, 65536);
        empty.getColumn().setWidth(10);
        attribTable.setColumnProperties(columnNames);

        // Make lines and stripes visible
        attribTable.getTable().setHeaderVisible(true);
        attribTable.getTable().setLinesVisible(true);
        
        // Create cell editors for our list
        attribTable.setCellEditors(editors);

        // Set the label provider
        attribTable.setLabelProvider(new TableLabelProvider());

        attribTable.setContentProvider(new AttributeTableContentProvider());
	}
	
	/**
	 * Maps an editor position to its editor: Name and Type come from the viewer's editors, Value
	 * from the per-type map, and position 3 is the generator in GLOBAL mode and scope in LOCAL
	 * mode.
	 */
	private CellEditor getEditor(int ind, AttributeType at) {
		switch (ind) {
		case 0:
		case 1:
			return attribTable.getCellEditors()[ind];
		case 2:
			return valueEditors.get(at);
		case 3:
			return mode == APanelWorkMode.GLOBAL ? generatorEditor : scopeEditor;
		case 4:
			return generatorEditor;
		}
		return null;
	}
	
	private int getEditorMax() {
		// Number of positions changeEditor cycles through: Name, Type, Value, Scope and Generator
		// in LOCAL mode; four in GLOBAL mode, where Scope is absent.
		return mode == APanelWorkMode.GLOBAL ? 4 : 5;
	}
	
	/**
	 * Reverse lookup from an editor to its position. Viewer editors keep their slot, value editors
	 * and the enum combo give 2, scope gives 3, the generator gives 4, and anything else gives -1.
	 */
	private int getEditorIndex(CellEditor tr) {
		for (int i=0;i<attribTable.getCellEditors().length;i++) {
			CellEditor ce = attribTable.getCellEditors()[i];
			if (ce!=null && tr.equals(ce)) return i;
		}
		for (CellEditor ce : valueEditors.values()) {
			if (ce!=null && ce.equals(tr)) return 2;
		}
		if (tr.equals(enumsel)) return 2;
		if (tr.equals(scopeEditor)) return 3;
		if (tr.equals(generatorEditor)) return 4;
		return -1;
	}

	/**
	 * Union of all editors without duplicates. It can contain null, from the empty value slot or a
	 * generator not yet created, so callers check for null.
	 */
	protected CellEditor[] getEditors() {
		Set<CellEditor> editors = new HashSet<CellEditor>();
		editors.addAll(Arrays.asList(attribTable.getCellEditors()));
		for (CellEditor ce : valueEditors.values()) {
			editors.add(ce);
		}
		editors.add(generatorEditor);
		editors.add(enumsel);
		editors.add(scopeEditor);
		return editors.toArray(new CellEditor[0]);
	}
	
	/**
	 * Shifts the active editor's position with wrap-around and reopens editing at table column
	 * position+1, past the link column. In LOCAL mode, from Value (2) with +1 it gives (2+1+5)%5 =
	 * 3, Scope, at column 4. With no active editor, position -1 and +1 give 0, Name. In GLOBAL
	 * mode an enum definition skips position 3.
	 */
	protected void changeEditor(int shift) {
		StructuredSelection ss = (StructuredSelection)attribTable.getSelection();
		if (ss == null || ss.isEmpty()) {
			return;
		}
		else {
			final Attribute a = (Attribute) ss.getFirstElement();
	      
			int []ai = getActiveEditor();
			int j = ai[1];
			int oj = ai[1];			
								
			j = (j+shift+getEditorMax())%getEditorMax();
			if (j == 3 && mode == APanelWorkMode.GLOBAL && a.getRawType() == AttributeType.ENUM_DEFINITION) {
				j = (j+shift+getEditorMax())%getEditorMax();
			}
			
			if (j<0) j = 0;
			final int jsel = j+1;
			final int sel = attribTable.getTable().getSelectionIndex();			
			
			// Both editElement calls run on the UI thread for the row that was selected when the
			// shift was computed.
			Display.getCurrent().syncExec(new Runnable() {
				@Override
				public void run() {
					attribTable.editElement(attribTable.getElementAt(sel), -1);
					attribTable.editElement(attribTable.getElementAt(sel), jsel);
				}
			});
		}
	}
	
	/**
	 * Returns the key's position in the iteration order of names. A key not found gives
	 * names.size(), for example 3 for a three-entry set.
	 */
	protected int getIndex(String key) {
		Iterator<String> it = names.iterator();
		int i=0;
		while(it.hasNext()) {
			String s = it.next();
			if (s.equals(key)) return i;
			i++;
		}
		if (i>names.size()) return -1;
		else return i;
	}
	
	public Control getControl() {
		return panel;
	}
	
	/**
	 * The ones digit picks the key (0 name, 1 type, 2 value, 3 scope, 4 generator) and a tens
	 * digit of 1 reverses it; for example 12 sorts by value descending.
	 */
	private int sortingMethod = 0;
	
	private void updateSorting() {
		updateSorting(sortingMethod);
	}
	
	private Comparator<Attribute> attrSorter = new Comparator<Attribute>() {
		@Override
		public int compare(Attribute o1, Attribute o2) {
			
			int s = sortingMethod % 10;
			boolean s2 = sortingMethod / 10 == 1;
			switch(s) {
			case 0:
				return s2 ? o2.getKey().compareTo(o1.getKey()) : o1.getKey().compareTo(o2.getKey());
			case 1:
				return s2 ? o2.getResultType().compareTo(o1.getResultType()) : o1.getResultType().compareTo(o2.getResultType());
			case 2:
				return s2 ? o2.getValue().toString().compareTo(o1.getValue().toString()) : 
				o1.getValue().toString().compareTo(o2.getValue().toString());
			case 3:
				return s2 ? o2.getAvailability().compareTo(o1.getAvailability()) : o1.getAvailability().compareTo(o2.getAvailability());
			case 4:
				AttributeGenerator a1 = o1.getGenerator();
				AttributeGenerator a2 = o2.getGenerator();
				// Attributes without a generator go after those with one when ascending and before
				// them when descending; two without a generator compare equal.
				if (a1==null) return a2 == null ? 0 : s2 ? -1 : 1;
				if (a2==null) return s2 ? 1 : -1;
				return s2 ? a2.toString().compareTo(a1.toString()) : a1.toString().compareTo(a2.toString());
			}
			return 0;
		}
	};
	
	/**
	 * Switching to another method clears the remembered positions. All of the node's attributes,
	 * filtered ones included, are then sorted and given positions in sorted order. The placeholder
	 * is not a node attribute and gets its last position through compare.
	 */
	private void updateSorting(int sorting) {
		if (sortingMethod!=sorting) {
			order.clear();
		}
		sortingMethod = sorting;
		if (node!=null) {
			Attribute [] s = node.getAttributes().values().toArray(new Attribute[0]);
			 
		    Arrays.sort(s, attrSorter);
		    for (Attribute a : s) {
		    	order.put(a.getKey(), order.size());
		    }
		}
	}
		
	/**
	 * node must not be null. The change listener moves from the previous node to this one. Dirty
	 * state and positions reset only when the node differs. The node-dependent editors, the input
	 * and the type combo are rebuilt on every call.
	 */
	public void setNode(TreeNode node) {
		if (this.node != null) this.node.removeGuiChangeListener(this);
		boolean b = !node.equals(this.node);
		
		this.node = node;
		if (b) {
			dirty = false;
			order.clear();
			updateSorting();
		}
		node.addGuiChangeListener(this);
		valueEditors.put(AttributeType.REFERENCE, new ReferenceValueEditor(node, attribTable.getTable(),65536));
		valueEditors.put(AttributeType.LIST,new ListValueEditor(node, attribTable.getTable(),65536));
		valueEditors.put(AttributeType.ENUM_DEFINITION,new EnumDefinitionValueEditor(node,attribTable.getTable(),65536));
		generatorEditor = new GeneratorValueEditor(node, attribTable.getTable(),65536); 
		attribTable.setInput(node);
		getEnumDefStorage();
		updateTypeCombo(null);

	}
	
	/**
	 * Lists the built-in types followed by prefixed keys of root-node definitions. A definition is
	 * listed only if it passes the project-settings filter, holds a valid definition value and has
	 * at least one value. ignore leaves one key out.
	 */
	private void updateTypeCombo(String ignore) {
		names = new HashSet<String>();
		for (Attribute a:getEnumDefStorage().getAttributes().values()) {
			if (a.getRawType().equals(AttributeType.ENUM_DEFINITION) 
					&& ProjectSettingsMainSection.filter.filter(a) 
					&& Attribute.checkValueByType(AttributeType.ENUM_DEFINITION, a.getValue())
					&& !((EnumDefinitionValue)a.getValue()).getValues().isEmpty()) {
				names.add(a.getKey());
			}
		}
		String[] types = getAvailableTypes();
		String[] ret = new String[types.length + names.size()];
		int i=0;
		for (String at:types) {
			ret[i++] = at;
		}
		for (String s:names) {
			if (ignore!=null && ignore.equals(s)) continue;
			ret[i++] = enumchar+s;
		}
		// Skipping the ignored key leaves a null at the end. For example, four types and two
		// definitions with one ignored fill five of six slots, and the copy keeps five.
		for (i=ret.length-1;ret[i]==null;i--);
		typeCombo.setItems(Arrays.copyOf(ret, i+1));
	}
	
	/**
	 * Refreshes one element when given, otherwise the whole table.
	 */
	public void refreshTable(Object object) {	
		if (object!= null) {
			attribTable.refresh(object);
		}
		else			
			attribTable.refresh();
	}
	
	/**
	 * Returns {index in getEditors(), editor position}, or {-1,-1} when no editor is active;
	 * changeEditor uses only the second value.
	 */
	private int[] getActiveEditor() {
		final CellEditor[] eds = getEditors();
    	for (int i=0;i<eds.length;i++) {
			if (eds[i]!=null && eds[i].isActivated()) {
				return new int[]{i,getEditorIndex(eds[i])};
			}
		}
    	return new int[]{-1,-1};
	}

	/**
	 * Refreshes only on a real change, so the remove icons appear or vanish to match.
	 */
	public void setEnabled(boolean b) {
		if (enabled != b) {
			enabled = b;
			refreshTable(null);
		}
	}
	
	/**
	 * The refresh is scheduled as a UIJob, so the table is only touched on the UI thread. Only the
	 * row whose key matches what is refreshed; a disposed table instead unregisters the panel from
	 * the source.
	 */
	@Override
	public void attributeChange(final TreeNode source, final String what) {
		new UIJob("refresh attribute panel") { 
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (!attribTable.getControl().isDisposed()) {
					for (TableItem ti: attribTable.getTable().getItems()) {
						if (((Attribute)ti.getData()).getKey().equals(what)) {
							refreshTable(ti.getData());
							break;
						}
					}
				}
				else  {
					source.removeChangeListener(AttributesPanel.this);
				}
				
				return Status.OK_STATUS;
			}
		}.schedule();			
	}
	
	/**
	 * Set when an edit or deletion changes attributes; cleared only when setNode switches to a
	 * different node.
	 */
	private boolean dirty = false;
	
	/**
	 * Only unregisters the panel once its table is disposed; otherwise nothing happens.
	 */
	@Override
	public void deleted(final TreeNode source) {
		new UIJob("refresh attribute panel") { 
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (attribTable.getControl().isDisposed()) {
					source.removeChangeListener(AttributesPanel.this);
				}
				
				return Status.OK_STATUS;
			}
		}.schedule();	
	}

	/**
	 * Only unregisters the panel once its table is disposed; the rows are not refreshed for a
	 * move.
	 */
	@Override
	public void moved(final TreeNode source, final TreeNode oldParent, final TreeNode newParent) {
		new UIJob("refresh attribute panel") { 
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (attribTable.getControl().isDisposed()) {
					source.removeChangeListener(AttributesPanel.this);
				}
				
				return Status.OK_STATUS;
			}
		}.schedule();	
	}
	
	/**
	 * With ignore set, the caller owns the transaction; every edit and removal path then skips
	 * starting, committing and rolling back.
	 */
	public void setTransactionIgnore(boolean ignore) {
		this.transactionIgnore = ignore;
	}

	public boolean isDirty() {
		return dirty;
	}

}
