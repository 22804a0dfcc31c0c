/*
 * Shows and edits the attributes of one TreeNode in a JFace table inside its own SWT composite.
 * setNode binds the panel to a node, registers it as that node's change listener, rebuilds the
 * node-bound value editors and hands the node to the viewer as input. The content provider lists
 * the filtered attributes plus one blank row for adding a new attribute. Each column's
 * EditingSupport writes changes back by setting new AttributeDefinition objects on node.attrs(),
 * inside a tree-database transaction unless transactionIgnore is set, then commits the attributes
 * and refreshes. Enum definitions are read from the root node of the root tree, and renaming,
 * retyping or deleting one is carried over to every ENUM attribute in the tree that uses it. Row
 * order comes from the shared order map, which updateSorting fills and the viewer comparator
 * reads.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.IAttributeFilter;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.GeneratorValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.TemplValueProvider;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.ui.dialogs.EnumRetypeDeleteDialog;
import com.galdafen.requality.eclipse.views.atypeeditors.BoolValueEditor;
import com.galdafen.requality.eclipse.views.atypeeditors.EnumDefinitionValueEditor;
import com.galdafen.requality.eclipse.views.atypeeditors.FloatValueEditor;
import com.galdafen.requality.eclipse.views.atypeeditors.GeneratorValueEditor;
import com.galdafen.requality.eclipse.views.atypeeditors.IntValueEditor;
import com.galdafen.requality.eclipse.views.atypeeditors.ListValueEditor;
import com.galdafen.requality.eclipse.views.atypeeditors.ReferenceValueEditor;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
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
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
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
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class AttributesPanel implements INodeChangeListener {
	/**
	 * In GLOBAL mode there is no Scope column and the blank row is an ENUM_DEFINITION. New
	 * attributes get LOCAL availability if they are enum definitions and SUBTREE otherwise.
	 * getAvailableTypes offers all visible types in GLOBAL mode but drops the last one in LOCAL
	 * mode.
	 */
	public enum APanelWorkMode {
		GLOBAL, LOCAL
	}

	/**
	 * Background colours per attribute key, set through setAttributeMarkColor. getBackground
	 * checks them first, so a marked key colours every cell of its row and hides the enum warning
	 * colour.
	 */
	private Map<String, Color> attributeMarkColors = new HashMap<>();
	/**
	 * When true, the panel neither starts, commits nor rolls back transactions itself, and it no
	 * longer refuses to delete while a transaction is already open.
	 */
	private boolean transactionIgnore;
	/**
	 * Cell text captured when an editor opens on column index 1, which is the Name column because
	 * the Link column is index 0. The name validator accepts this name, so leaving a name
	 * unchanged is not reported as a duplicate. It is cleared before the editor deactivates.
	 */
	private String ignoreNameError = null;
	/**
	 * {cnt} is replaced with the usage count from getEnumDefUsages before the dialog is shown.
	 */
	private static String MES_ENUM_DEF_DEL = "Altered ENUM definition is used in {cnt} ENUMs. Please select actions to be performed for all derived ENUMs:\n"
			+ "\t'Remove' to remove all ENUMs\n" + "\t'Change type' to change from ENUM type to String\n"
			+ "\t'Cancel' to abort process";
	/**
	 * Used when an enum definition changes its key but stays an enum definition. The dialog is
	 * then opened with its extra flag set to true, which goes with the Rename choice.
	 */
	private static String MES_ENUM_DEF_ID = "Altered ENUM definition is used in {cnt} ENUMs. Please select actions to be performed for all derived ENUMs:\n"
			+ "\t'Rename' to change ENUM definition id to altered one\n" + "\t'Remove' to remove all ENUMs\n"
			+ "\t'Change type' to change from ENUM type to String\n" + "\t'Cancel' to abort process";

	/**
	 * Keys of the enum definitions offered in the type combo, rebuilt by updateTypeCombo. As a
	 * HashSet it has no stable iteration order.
	 */
	private Set<String> names;

	/**
	 * Returns null when no node is bound. The label, tooltip and editor code call attrs() on the
	 * result without a null check, so it must only run while a node is set.
	 */
	private TreeNode getEnumDefStorage() {
		if (node == null) {
			return null;
		}

		return Instantiator.getRootTree(node.getTreeDB()).getRootNode();
	}

	/**
	 * Identifies each column by its header text rather than its position. This lets the same code
	 * serve both modes, although GLOBAL mode has no Scope column.
	 */
	class TableLabelProvider implements ITableLabelProvider, ITableColorProvider {
		AttributesPanel ap;
		private Image multilinkImage;

		public TableLabelProvider(AttributesPanel ap) {
			this.ap = ap;
		}

		@Override
		public void removeListener(ILabelProviderListener arg0) {

		}

		@Override
		public void addListener(ILabelProviderListener arg0) {

		}

		@Override
		public boolean isLabelProperty(Object arg0, String arg1) {
			return false;
		}

		@Override
		public void dispose() {
			// The multilink icon is created on first use in getColumnImage and is owned here,
			// unlike the shared workbench images, which are not disposed.
			if (multilinkImage != null) {
				multilinkImage.dispose();
				multilinkImage = null;
			}
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			String title = attribTable.getTable().getColumn(columnIndex).getText();
			Attribute attr = (Attribute) element;
			// The blank "add" row shows empty text in every column.
			if (attr.getKey().equals("")) {
				return "";
			}
			if (title.equals(NAME)) {
				return attr.getKey();
			}

			if (title.equals(TYPE)) {
				// An ENUM attribute shows the key of the definition it is based on, so a value
				// applied from definition "Priority" shows "Priority" instead of ENUM.
				if (attr.getType().equals(AttributeType.ENUM)) {
					AppliedEnumValue aev = (AppliedEnumValue) attr.getGValue();
					if (aev != null) {
						return aev.getBaseKey();
					}
					return AttributeType.ENUM.toString();
				}
				return attr.getType().toString();
			}

			if (title.equals(VALUE)) {
				// In read-only mode a reference shows its raw stored value rather than the
				// resolved names.
				if (ap.readOnly && attr.getType() == AttributeType.REFERENCE) {
					return attr.getDefinition().getRawValue().getValue().toString();
				}
				if (attr.getValue() == null) {
					return "null";
				}
				Object val = attr.getValue();
				// An applied enum value is formatted with its own underlying type rather than as
				// ENUM.
				if (attr.getType() == AttributeType.ENUM) {
					AppliedEnumValue aev = (AppliedEnumValue) attr.getGValue();
					if (aev != null) {
						return Attribute.valueToString(node.attrs(), aev.getType(), aev.getValue());
					}
				}
				if (attr.getType() == AttributeType.LIST || attr.getType() == AttributeType.ENUM_DEFINITION) {
					val = attr.getValue();
				}
				// A reference attribute holds either one ReferenceValue or a ListValue of them.
				// Each reference is resolved against the node's attributes and the results are
				// joined with ", ", so two references give "A, B".
				if (attr.getType() == AttributeType.REFERENCE) {
					TypedValue tv = attr.getTValue();
					List<Object> ret = new LinkedList<>();

					if (tv.getType() == AttributeType.REFERENCE) {
						ret.add(((ReferenceValue) tv.getValue()).toString(node.attrs()));
					} else {
						ListValue lv = ((ListValue) tv.getValue());
						for (Object o : lv.getValues()) {
							ret.add(((ReferenceValue) o).toString(node.attrs()));
						}
					}
					StringBuilder sb = new StringBuilder();
					for (Object s : ret) {
						if (sb.length() > 0) {
							sb.append(", ");
						}

						sb.append(s);
					}
					return sb.toString();
				}

				return Attribute.valueToString(node.attrs(), attr.getType(), val);
			}
			if (title.equals(SCOPE)) {
				return (attr.getAvailability()).toString();
			}
			if (title.equals(GENERATOR)) {
				return (attr.getDefinition().getGenerator() == null) ? ""
						: attr.getDefinition().getGenerator().getGeneratorType().toString();
			}
			// An empty title covers the delete column and the trailing spacer column, which are
			// created without header text.
			if (title.isEmpty() || title.equals(GENERATOR) || title.equals(LINK)) {
				return "";
			}

			return "n/a";
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			String title = attribTable.getTable().getColumn(columnIndex).getText();

			Attribute a = (Attribute) element;
			if (!a.getKey().equals("")) {
				// Inherited attributes, whose origin is another node, show a back arrow. Local
				// attributes that the required-attribute rule defines for this node type show the
				// multilink icon.
				if (title.equals(LINK)) {
					if (!(a.getOrigin()).equals(node.getUUId())) {
						return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_BACK");
					} else {
						AttributeDefinition ad = node.getTreeDB().getAttributeRules().getRequiredAttrRule()
								.getDefinition(node.getType(), a.getKey());
						if (ad != null) {
							if (multilinkImage == null) {
								multilinkImage = Activator.getImageDescriptor("/icons/multilink.png").createImage();
							}
							return multilinkImage;
						}
					}
				}
				// The delete column's position depends on the mode. In GLOBAL mode the columns are
				// Link 0, Name 1, Type 2, Value 3, Generator 4 and delete 5. LOCAL mode inserts
				// Scope at 4, which moves Generator to 5 and delete to 6. The icon appears only
				// while the panel is enabled and only for attributes local to this node.
				if (columnIndex == (mode == APanelWorkMode.GLOBAL ? 5 : 6) && enabled
						&& (a.getOrigin()).equals(node.getUUId())) {
					return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_ELCL_REMOVE");
				}
			}
			return null;
		}

		@Override
		public Color getForeground(Object element, int columnIndex) {
			return null;
		}

		/**
		 * For ENUM attributes in the Type (2) and Value (3) columns the cell turns orange when the
		 * applied value is missing. In the Type column it also turns orange when no definition
		 * with the base key exists. In the Value column it turns orange when the definition is
		 * absent, is not an ENUM_DEFINITION, or does not contain the current value.
		 */
		@Override
		public Color getBackground(Object element, int columnIndex) {
			Attribute a = (Attribute) element;
			if (!a.getKey().equals("")) {

				String key = a.getKey();
				if (attributeMarkColors.containsKey(key)) {
					return attributeMarkColors.get(key);
				} else if (((columnIndex == 2 || columnIndex == 3)) && (a.getType().equals(AttributeType.ENUM))) {
					AppliedEnumValue aev = (AppliedEnumValue) a.getGValue();
					if (aev != null) {
						String name = aev.getBaseKey();
						Object nowval = aev.getValue();

						Attribute b = getEnumDefStorage().attrs().getAttribute(name);
						if (b != null && columnIndex == 2) {
							return null;
						}
						if (b != null && b.getType().equals(AttributeType.ENUM_DEFINITION)) {
							EnumDefinitionValue edv = (EnumDefinitionValue) b.getGValue();
							if (edv.containsValue(nowval)) {
								return null;
							}
						}
					}
					// highlights enum values that have no valid definition
					return new Color(attribTable.getTable().getDisplay(), new RGB(255, 160, 0));
				}
			}
			return null;
		}

	}

	/**
	 * Hides attributes whose key starts with "_" and virtual attributes, unless setAttributeFilter
	 * replaces this filter.
	 */
	private static IAttributeFilter deffilter = new IAttributeFilter() {

		@Override
		public boolean filter(Attribute a) {
			return !(a.getKey().startsWith("_") || a.isVirtual());

		}
	};

	/**
	 * cnull and cednull are the blank rows for LOCAL and GLOBAL mode. last remembers which node
	 * they were built for.
	 */
	private final class AttributeTableContentProvider implements IStructuredContentProvider {
		Attribute cnull = null;
		Attribute cednull = null;
		TreeNode last = null;

		@Override
		public Object[] getElements(Object input) {
			if (input instanceof TreeNode) {
				TreeNode node = (TreeNode) input;
				// The blank rows are rebuilt only when the input node's UUID changes. Repeated
				// refreshes of the same node therefore reuse the same placeholder instances, which
				// the viewer matches as the same element.
				if (cnull == null || !node.getUUId().equals(last.getUUId())) {
					last = node;
					// empty rows used to add new attributes
					cnull = new Attribute(new AttributeDefinition(node.getUUId(), "",
							new ConstValueProvider(AttributeType.STRING, ""), 0), node.attrs());
					cednull = new Attribute(
							new AttributeDefinition(node.getUUId(), "",
									new ConstValueProvider(AttributeType.ENUM_DEFINITION,
											AttributeType.getDefaultValue(AttributeType.ENUM_DEFINITION)),
									0),
							node.attrs());
				}
				ArrayList<Attribute> data = new ArrayList<>();
				for (String key : node.attrs().getAllAttributeKeys()) {
					Attribute a = node.attrs().getLocalAttribute(key);
					// The filter in force at refresh time decides which rows appear. A replacement
					// set through setAttributeFilter takes effect on the next refresh.
					if (a != null && filter.filter(a)) {
						data.add(a);
					}
				}
				// The blank row is always added last. Its type, STRING in LOCAL mode and
				// ENUM_DEFINITION in GLOBAL mode, becomes the type of an attribute created by
				// typing a name into it.
				if (mode == APanelWorkMode.LOCAL) {
					data.add(cnull);
				} else {
					data.add(cednull);
				}
				return data.toArray(new Object[0]);
			}
			return null;
		}

		@Override
		public void dispose() {

		}

		@Override
		public void inputChanged(Viewer arg0, Object arg1, Object arg2) {

		}
	}

	public void setAttributeFilter(IAttributeFilter f) {
		filter = f;
	}

	private IAttributeFilter filter = deffilter;
	private Composite panel;
	private APanelWorkMode mode = APanelWorkMode.LOCAL;

	private static final String NAME = "Name";
	private static final String TYPE = "Type";
	private static final String VALUE = "Value";
	private static final String SCOPE = "Scope";
	private static final String GENERATOR = "Generator";
	private static final String LINK = "L";

	/**
	 * Header titles in creation order, also passed as column properties. Scope is skipped in
	 * GLOBAL mode. Link, Generator and the delete column are created outside this list.
	 */
	private static final String[] columnNames = { NAME, TYPE, VALUE, SCOPE };
	private TreeNode node;
	private TableViewer attribTable;
	private ComboBoxCellEditor enumsel;
	private DefaultToolTip enumtip;
	private DefaultToolTip tabletip;
	private boolean enabled = true;

	/**
	 * map goes from enum value string to node to the sorted keys of that node's attributes using
	 * the value. summ is the total number of such attributes.
	 */
	public static class EnumDefUsageRes {
		public Map<String, Map<TreeNode, Set<String>>> map;
		public long summ;

		public EnumDefUsageRes(Map<String, Map<TreeNode, Set<String>>> m, long s) {
			map = m;
			summ = s;
		}
	}

	/**
	 * Collects usages of an enum definition: maps each used enum value to the nodes and their
	 * attribute keys that use it, and counts all usages.
	 * 
	 * @param node node whose tree is searched
	 * @param name enum definition name
	 * @return mapping and usage count
	 */
	public static EnumDefUsageRes getEnumDefUsages(TreeNode node, String name) {
		Map<String, Map<TreeNode, Set<String>>> mp = new HashMap<>();
		int cnt = 0;
		DeepFirstTreeWalker walker = new DeepFirstTreeWalker(node.getTreeDB().getRootNode(), true, true, true);

		for (Iterator<TreeNode> it = walker.iterator(); it.hasNext();) {
			TreeNode node2 = it.next();
			// Nodes with id "Instances" and nodes of type "Document" are not counted.
			if (node2.getId().equals("Instances") || node2.getType().equals("Document")) {
				continue;
			}

			for (Attribute b : node2.attrs()) {
				if (b.getType().equals(AttributeType.ENUM)) {
					AppliedEnumValue aev = (AppliedEnumValue) b.getGValue();
					// Each ENUM attribute based on the named definition counts once. For example,
					// two nodes n1 and n2, each with attribute "prio" set to "High" from
					// definition "Priority", give {"High": {n1: {prio}, n2: {prio}}} with summ 2.
					if (aev != null && aev.getBaseKey().equals(name)) {
						cnt++;
						String v = aev.getValue().toString();
						if (!mp.containsKey(v)) {
							mp.put(v, new HashMap<TreeNode, Set<String>>());
						}
						if (!mp.get(v).containsKey(node2)) {
							mp.get(v).put(node2, new TreeSet<>());
						}
						mp.get(v).get(node2).add(b.getKey());
					}
				}

			}
		}
		return new EnumDefUsageRes(mp, cnt);
	}

	/**
	 * Uses the old key as the new id, so a CHANGE_ID choice leaves the key as it is.
	 */
	private boolean applyEnumDefDialogResult(String enumDefKey, int res) {
		return applyEnumDefDialogResult(enumDefKey, res, enumDefKey);
	}

	/**
	 * Cancel returns false and changes nothing. Otherwise every ENUM attribute based on enumDefKey
	 * is handled across the whole tree: REMOVE deletes it, RETYPE replaces it with a constant of
	 * the enum's underlying type and value, and CHANGE_ID keeps the value, comment and type but
	 * points the applied value at newId. Only nodes that actually changed get commitAttributes.
	 */
	private boolean applyEnumDefDialogResult(String enumDefKey, int res, String newId) {
		if (res == Window.CANCEL) {
			return false;
		}
		DeepFirstTreeWalker walker = new DeepFirstTreeWalker(node.getTreeDB().getRootNode(), true, true, false);

		for (Iterator<TreeNode> it = walker.iterator(); it.hasNext();) {
			TreeNode node2 = it.next();
			boolean change = false;
			for (Attribute b : node2.attrs()) {
				if (b.getType().equals(AttributeType.ENUM)
						&& ((AppliedEnumValue) b.getValue()).getBaseKey().equals(enumDefKey)) {
					change = true;
					if (res == EnumRetypeDeleteDialog.REMOVE) {
						node2.attrs().removeAttribute(b.getKey());
					} else if (res == EnumRetypeDeleteDialog.RETYPE) {
						// The retyped definition gets the walked node's UUID as origin, while the
						// CHANGE_ID branch keeps the attribute's original origin.
						AttributeDefinition newad = new AttributeDefinition(node2.getUUId(), b.getKey(),
								b.getAvailability(),
								new ConstValueProvider(((AppliedEnumValue) b.getValue()).getType(),
										((AppliedEnumValue) b.getValue()).getValue()),
								b.getDefinition().getFlags());
						node2.attrs().setAttribute(newad);
					} else if (res == EnumRetypeDeleteDialog.CHANGE_ID) {
						AppliedEnumValue aev = (AppliedEnumValue) b.getGValue();
						AttributeDefinition ad = new AttributeDefinition(b.getOrigin(), b.getKey(),
								b.getAvailability(), new ConstValueProvider(AttributeType.ENUM,
										new AppliedEnumValue(aev.getValue(), aev.getComment(), aev.getType(), newId)),
								b.getDefinition().getFlags());
						node2.attrs().setAttribute(ad);
					}
				}
			}
			if (change) {
				node2.commitAttributes();
			}
		}
		return true;
	}

	/**
	 * Only attributes whose origin is this node can be removed, so inherited ones return false.
	 * The method starts its own transaction only when asked and when transactionIgnore is off.
	 */
	private boolean removeNode(Shell shell, String name, boolean startTransaction) {
		Attribute a = node.attrs().getAttribute(name);
		if (!a.getOrigin().equals(node.getUUId())) {
			return false;
		}
		if (startTransaction && !transactionIgnore) {
			if (!node.getTreeDB().startTransaction("Update " + node.getType(), true)) {
				return false;
			}
		}

		int res = Window.CANCEL;
		// Removing an enum definition that ENUM attributes still use first asks whether to remove
		// or retype them. The choice is applied tree-wide before the definition itself is removed,
		// and Cancel aborts the removal.
		if (a.getType().equals(AttributeType.ENUM_DEFINITION)) {
			long cnt = getEnumDefUsages(node, a.getKey()).summ;
			if (cnt > 0) {
				EnumRetypeDeleteDialog d = new EnumRetypeDeleteDialog(shell, MES_ENUM_DEF_DEL.replace("{cnt}", "" + cnt));
				res = d.open();

				if (!applyEnumDefDialogResult(a.getKey(), res)) {
					return false;
				}
			}
		}

		// After the removal, only the removed row is refreshed. Focus returns to the table, and
		// SWT.Modify is fired on the panel so that outside listeners see the change.
		Attribute old = node.attrs().removeAttribute(name);
		node.commitAttributes();
		refreshTable(old);
		attribTable.getControl().setFocus();
		panel.notifyListeners(SWT.Modify, new Event());

		if (startTransaction && !transactionIgnore) {
			node.getTreeDB().commit();
		}

		return true;
	}

	/**
	 * In LOCAL mode the last entry of AttributeType.visibleValues() is dropped. If there are 9
	 * visible types, LOCAL mode offers the first 8 and GLOBAL mode offers all 9.
	 */
	private String[] getAvailableTypes() {
		int correction = (mode == APanelWorkMode.LOCAL ? 1 : 0);
		AttributeType[] ats = AttributeType.visibleValues();
		String[] ret = new String[ats.length - correction];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = ats[i].toString();
		}
		return ret;
	}

	/**
	 * Triggered by the Delete key. It passes the keys of all selected rows and asks for no
	 * per-attribute transaction.
	 */
	private void removeAttribute() {
		TableItem[] items = attribTable.getTable().getSelection();
		String[] names = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			names[i] = ((Attribute) items[i].getData()).getKey();
		}
		removeAttribute(panel.getShell(), names, false);
	}

	/**
	 * Keeps only the table rows whose key was requested and whose origin is this node. It returns
	 * false when no named row remains, and also when a transaction is already open and the panel
	 * manages its own. After confirmation, one transaction covers the whole batch, and b is passed
	 * on as removeNode's startTransaction flag. If any attribute fails to be removed, the whole
	 * batch is rolled back.
	 */
	private boolean removeAttribute(Shell shell, String[] rawkeys, boolean b) {
		TableItem[] items = attribTable.getTable().getItems();
		List<TableItem> filtered = new ArrayList<>();
		Set<String> keys = new HashSet<>(Arrays.asList(rawkeys));
		for (TableItem ti : items) {
			if (keys.contains(((Attribute) ti.getData()).getKey())
					&& (node.getUUId()).equals(((Attribute) ti.getData()).getOrigin())) {
				filtered.add(ti);
			}
		}
		items = filtered.toArray(new TableItem[0]);
		int cnt = 0;
		for (int i = 0; i < items.length; i++) {
			Object attrName = ((Attribute) items[i].getData()).getKey();
			if (!attrName.equals("")) {
				cnt++;
			}
		}
		if (cnt == 0) {
			return false;
		}
		if (!transactionIgnore && node.getTreeDB().inTransaction()) {
			return false;
		}
		// The wording depends on how many rows were kept, including the blank row if it was
		// selected.
		String mes = items.length <= 1 ? "Are you sure you want to remove selected attribute?"
				: "Are you sure you want to remove selected attributes?";
		if (items.length > 0 && MessageDialog.openQuestion(panel.getShell(), "Attribute Editor", mes)
				&& (transactionIgnore || node.getTreeDB().startTransaction("Update " + node.getType(), true))) {
			for (int i = 0; i < items.length; i++) {
				Object attrName = ((Attribute) items[i].getData()).getKey();
				// The blank row is skipped. A removeNode result of false, for example a cancelled
				// enum dialog, ends the loop with a rollback.
				if (attrName.equals("") || removeNode(attribTable.getControl().getShell(), attrName.toString(), b)) {
					continue;

				} else {
					if (!transactionIgnore) {
						node.getTreeDB().rollback();
					}
					return false;
				}
			}
			if (!transactionIgnore) {
				node.getTreeDB().commit();
			}
			return true;
		}
		return false;
	}

	/**
	 * Display position for each key, read by the viewer comparator. The blank key gets
	 * Integer.MAX_VALUE so the add row always sorts last. It is cleared when the node or the sort
	 * column changes.
	 */
	private Map<String, Integer> order = new HashMap<>();

	private Map<AttributeType, CellEditor> valueEditors;
	private GeneratorValueEditor generatorEditor;
	private ComboBoxCellEditor scopeEditor;
	private ComboBoxCellEditor typeCombo;
	private ControlDecoration nameDecorator;

	/**
	 * Keys not yet in the map are appended at the current map size. For example, with an empty
	 * map, compare("b", "") gives b position 0 and "" MAX_VALUE, so the result is negative and b
	 * comes first.
	 */
	private int compare(Attribute a, Attribute b) {
		if (!order.containsKey(a.getKey())) {
			order.put(a.getKey(), a.getKey().equals("") ? Integer.MAX_VALUE : order.size());
		}

		if (!order.containsKey(b.getKey())) {
			order.put(b.getKey(), b.getKey().equals("") ? Integer.MAX_VALUE : order.size());
		}

		return order.get(a.getKey()).compareTo(order.get(b.getKey()));
	}

	/**
	 * Creates panel in local mode
	 * 
	 * @param parent
	 */
	public AttributesPanel(Composite parent) {
		this(parent, APanelWorkMode.LOCAL);
	}

	/**
	 * Cell editors keyed by header title: Name, Type and, in LOCAL mode only, Scope. Value editors
	 * are looked up by attribute type in valueEditors.
	 */
	final Map<String, CellEditor> editors;

	private void setEnumSelItems(String[] vals) {
		enumsel.setItems(vals);

	}

	/**
	 * Places the registry's standard error image at the top left of the given control. The caller
	 * shows and hides it.
	 */
	private ControlDecoration createDecorator(Control c) {
		final ControlDecoration controlDecoration = new ControlDecoration(c, SWT.LEFT | SWT.TOP);
		FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration("DEC_ERROR");

		controlDecoration.setImage(fieldDecoration.getImage());
		return controlDecoration;
	}

	public AttributesPanel(Composite parent, APanelWorkMode md) {
		this(parent, md, false);
	}

	/**
	 * Set once by the constructor. When true, SWT.READ_ONLY goes onto the composite, table and
	 * editors, and every canEdit returns false.
	 */
	private boolean readOnly;

	/**
	 * Creates panel in specified mode
	 * 
	 * @param parent
	 * @param md
	 * @param readOnly
	 */
	public AttributesPanel(Composite parent, APanelWorkMode md, boolean readOnly) {
		super();
		this.readOnly = readOnly;
		final GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		this.mode = md;
		panel = new Composite(parent, readOnly ? SWT.READ_ONLY : SWT.NONE);
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		panel.setLayout(layout);
		panel.setBackground(parent.getBackground());
		Label label = new Label(panel, SWT.NONE);
		label.setText("Attributes:");
		label.setBackground(panel.getBackground());

		// Table style: both scrollbars, full-row selection and a border, plus READ_ONLY in
		// read-only mode.
		int initflags = (readOnly ? SWT.READ_ONLY : SWT.NONE) | SWT.H_SCROLL | SWT.V_SCROLL
				| 0x10 | SWT.FULL_SELECTION | SWT.BORDER;

		attribTable = new TableViewer(panel, initflags);
		tabletip = new DefaultToolTip(attribTable.getControl());
		// Tooltips for hovered cells. On the Link column they name the node an attribute is
		// inherited from or explain that it is mandatory. On the Type and Value columns of an ENUM
		// attribute they report problems with its definition, or give the value's comment (Value
		// column only). lasttext keeps the tooltip text from being reset while the text stays the
		// same.
		attribTable.getControl().addMouseMoveListener(new MouseMoveListener() {
			private String lasttext = "";

			@Override
			public void mouseMove(MouseEvent e) {
				ViewerCell vc = attribTable.getCell(new Point(e.x, e.y));
				if (vc != null) {
					Attribute a = (Attribute) vc.getElement();
					if (a != null) {
						String text = null;
						String title = attribTable.getTable().getColumn(vc.getColumnIndex()).getText();
						if (!a.getKey().equals("")) {
							if (title.equals(LINK)) {
								if (!(a.getOrigin()).equals(node.getUUId())) {
									TreeNode or = node.getTreeDB().getNode(a.getOrigin());
									text = "Attribute is inherited from " + or.getUserVisibleName();
								} else {
									AttributeDefinition ad = node.getTreeDB().getAttributeRules().getRequiredAttrRule()
											.getDefinition(node.getType(), a.getKey());
									if (ad != null) {
										text = "Attribute is defined in project setting as mandatory attribute. Mandatory attributes cannot be deleted.";
									}
								}
							} else if ((title.equals(TYPE) || title.equals(VALUE))
									&& a.getType().equals(AttributeType.ENUM)) {

								AppliedEnumValue aev = (AppliedEnumValue) a.getValue();
								if (aev != null) {
									String name = aev.getBaseKey();
									Object nowval = aev.getValue();

									Attribute b = getEnumDefStorage().attrs().getAttribute(name);
									if (b == null) {
										text = "Enum definition with name '" + name + "' is not found!";
									}
									if (b != null && b.getType().equals(AttributeType.ENUM_DEFINITION)) {
										EnumDefinitionValue edv = (EnumDefinitionValue) b.getGValue();
										if (edv == null || !edv.containsValue(nowval)) {
											text = "Definition of '" + name + "' does not contain value '" + nowval
													+ "'";
										} else {
											Object comm = aev.getComment();
											if (comm != null && title.equals(VALUE)) {
												text = comm.toString();
											}
										}
									} else {
										text = "Attribute with name '" + name + "' has incorrect type";
									}
								}
							}
						}
						// Activating and then deactivating when text is null hides the tooltip
						// over cells that have nothing to explain.
						tabletip.activate();
						if (text == null) {
							tabletip.deactivate();
						} else {
							if (!lasttext.equals(text)) {
								tabletip.setText(text);
								lasttext = text;
							}
						}
					}
				}
			}

		});
		attribTable.getControl().addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				// dummy
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Delete removes the selected attributes. F2 opens the editor one slot after the
				// active one, which is the Name column when none is active.
				if (e.keyCode == SWT.DEL) {
					removeAttribute();
				}
				if (e.keyCode == SWT.F2) {
					changeEditor(1);
				}
			}
		});

		// Sorting goes through the order map, so rows follow the last updateSorting result and
		// newly added keys go to the end.
		attribTable.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof Attribute && e2 instanceof Attribute) {
					Attribute a1 = (Attribute) e1;
					Attribute a2 = (Attribute) e2;

					return AttributesPanel.this.compare(a1, a2);
				}
				return super.compare(viewer, e1, e2);
			}
		});

		GridData gridData = new GridData(GridData.FILL_BOTH);
		attribTable.getControl().setLayoutData(gridData);
		attribTable.getControl().addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				// dummy
			}

			@Override
			public void focusGained(FocusEvent e) {
				// If the table gains focus with nothing selected, the first row is selected so
				// that Delete and F2 have a target.
				ISelection s = AttributesPanel.this.attribTable.getSelection();
				if (s == null || s.isEmpty()) {
					AttributesPanel.this.attribTable.getTable().select(0);
				}
			}
		});

		ColumnViewerToolTipSupport.enableFor(attribTable, 1);
		// Creating columns
		int i = 0;

		editors = new HashMap<String, CellEditor>();
		editors.put(NAME, new TextCellEditor(attribTable.getTable(), readOnly ? SWT.READ_ONLY : SWT.FULL_SELECTION));
		// An empty name is accepted here and dropped later by setValue. Names already returned by
		// node.attrs().getAttribute are rejected, except the name being edited. Names starting
		// with "_" and names failing Attribute.checkNameIsValid are rejected too.
		editors.get(NAME).setValidator(new ICellEditorValidator() {

			@Override
			public String isValid(Object value) {
				String s = (String) value;
				if (s.equals("")) {
					return null;
				}

				if (node.attrs().getAttribute(s) != null && !s.equals(ignoreNameError)) {
					return "Attribute with the same name already exists";
				}
				if (s.startsWith("_")) {
					return "Attribute name cannot be started with '_' character";

				}
				if (!Attribute.checkNameIsValid(s, false)) {
					return "Name contains illegal characters or starts with _ or $";
				}

				return null;
			}
		});
		// The error decoration starts hidden and is shown only while the typed name fails
		// validation.
		nameDecorator = createDecorator(editors.get(NAME).getControl());
		nameDecorator.hide();

		editors.get(NAME).getControl().addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				// The Name editor is a TextCellEditor, so the key event's widget is cast to Text
				// to read what is typed so far. The validator runs on every key release.
				Object o = e.widget;
				if (o != null) {
					o = ((Text) o).getText();
				}
				if (o == null) {
					return;
				}

				String s = o.toString();
				String msg = editors.get(NAME).getValidator().isValid(s);
				nameDecorator.hide();
				if (msg != null) {
					nameDecorator.setDescriptionText(msg);
					nameDecorator.show();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}

		});

		// One read-only combo is shared by every ENUM value cell. getCellEditor refills its items
		// for each row from that row's definition.
		enumsel = new ComboBoxCellEditor(attribTable.getTable(), new String[0], SWT.READ_ONLY);
		enumsel.getControl().addMouseTrackListener(new MouseTrackListener() {
			@Override
			public void mouseHover(MouseEvent e) {

			}

			@Override
			public void mouseExit(MouseEvent e) {

			}

			int lastnum = -1;

			// Looks among the shell's child shells for the open drop-down: a shell whose only
			// child is an SWT List with as many items as the combo. A tooltip showing the hovered
			// enum value's comment is attached to that list.
			@Override
			public void mouseEnter(MouseEvent e) {
				// attaches value comment tooltips to the open drop-down list
				for (Shell s : enumsel.getControl().getShell().getShells()) {
					if (s.getChildren().length != 1 || !(s.getChildren()[0] instanceof org.eclipse.swt.widgets.List)) {
						continue;
					}
					final org.eclipse.swt.widgets.List l = (org.eclipse.swt.widgets.List) s.getChildren()[0];
					if (enumsel.getItems().length != l.getItemCount()) {
						continue;
					}
					enumtip = new DefaultToolTip(l, ToolTip.RECREATE, false);
					enumtip.activate();
					l.addMouseMoveListener(new MouseMoveListener() {
						@Override
						public void mouseMove(MouseEvent e) {
							// Works out which list item is under the mouse, taking scrolling into
							// account. For 20 items 15 px high in a 150 px list, the hidden height
							// is 150 px. With a scroll range of 10 at selection 5, span = 5*150/10
							// = 75, so y=30 maps to item (30+75)/15 = 7. With no scroll range,
							// span is 0, and an index past the end falls back to 0.
							ScrollBar sb = l.getVerticalBar();
							int realmax = (sb.getMaximum() - sb.getThumb()) - sb.getMinimum();
							int sel = sb.getSelection() - sb.getMinimum();
							int span = (realmax == 0) ? 0 : ((sel * (l.getItemCount() * l.getItemHeight() - l.getSize().y)) / realmax);

							int num = (e.y + span) / l.getItemHeight();
							if (num >= l.getItemCount()) {
								num = 0;
							}
							// Acts only when the hovered item changes. The hovered index is used
							// as an index into the definition's values, which matches because
							// getCellEditor fills the combo in definition order.
							if (num != lastnum) {
								enumtip.deactivate();
								Attribute a = (Attribute) attribTable.getTable().getSelection()[0].getData();
								AppliedEnumValue aev = (AppliedEnumValue) a.getGValue();
								if (aev != null) {
									Attribute base = getEnumDefStorage().attrs().getAttribute(aev.getBaseKey());
									if (base != null && base.getType() == AttributeType.ENUM_DEFINITION) {
										EnumDefinitionValue edf = (EnumDefinitionValue) base.getGValue();
										if (num < edf.getValues().size()) {
											String s = edf.getValues().get(num).getComment();
											if (s != null) {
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
		});

		// Ctrl+Right and Ctrl+Left move editing to the next or previous editor slot. The listener
		// is added to the active editor's control, and to that control's direct children for
		// composite editors, after activation, and removed again before deactivation.
		final KeyListener tabListener = new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.ARROW_RIGHT && e.stateMask == SWT.CTRL) {
					changeEditor(1);
				}
				if (e.keyCode == SWT.ARROW_LEFT && e.stateMask == SWT.CTRL) {
					changeEditor(-1);
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// dummy
			}
		};

		attribTable.getColumnViewerEditor().addEditorActivationListener(new ColumnViewerEditorActivationListener() {
			@Override
			public void beforeEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
				for (CellEditor o : getEditors()) {
					if (o != null) {
						o.getControl().removeKeyListener(tabListener);
						if (o.getControl() instanceof Composite) {
							for (Control c : ((Composite) o.getControl()).getChildren()) {
								c.removeKeyListener(tabListener);
							}
						}
					}
				}
				ignoreNameError = null;

			}

			@Override
			public void beforeEditorActivated(ColumnViewerEditorActivationEvent event) {
				Object o = event.getSource();
				if (o instanceof ViewerCell) {
					int ci = ((ViewerCell) o).getColumnIndex();
					// Column index 1 is the Name column. Remembering its old text lets the
					// duplicate-name check accept the unchanged name.
					if (ci == 1) {
						ignoreNameError = ((ViewerCell) o).getText();
					}
				}
			}

			@Override
			public void afterEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
				// After an ENUM_DEFINITION row is edited, the type combo is rebuilt without
				// exclusions. This undoes the self-exclusion that getCellEditor set up for the
				// Type column.
				if (((Attribute) ((ViewerCell) event.getSource()).getElement()).getType() == AttributeType.ENUM_DEFINITION) {
					updateTypeCombo(null);
				}

			}

			@Override
			public void afterEditorActivated(ColumnViewerEditorActivationEvent event) {
				// Only the first activated editor found gets the key listener.
				for (CellEditor o : getEditors()) {
					if (o == null || !o.isActivated()) {
						continue;
					}
					o.getControl().addKeyListener(tabListener);
					if (o.getControl() instanceof Composite) {
						for (Control c : ((Composite) o.getControl()).getChildren()) {
							c.addKeyListener(tabListener);
						}
					}
					break;
				}
			}
		});

		String[] types = getAvailableTypes();
		typeCombo = new ComboBoxCellEditor(attribTable.getTable(), types, SWT.READ_ONLY);
		// Accepts every selection, including -1.
		typeCombo.setValidator(new ICellEditorValidator() {

			@Override
			public String isValid(Object value) {
				if (value != null) {
					value.toString();
				}
				return null;
			}
		});
		editors.put(TYPE, typeCombo);
		AttributeAvailability[] pas1 = AttributeAvailability.values();
		String[] scopevars = new String[pas1.length];
		int pai = 0;
		for (AttributeAvailability pa : pas1) {
			scopevars[pai++] = pa.toString();
		}

		// Items are the AttributeAvailability names in declaration order, so a combo index equals
		// an availability ordinal. The SCOPE branches of getValue and setValue depend on this.
		scopeEditor = new ComboBoxCellEditor(attribTable.getTable(), types, readOnly ? SWT.READ_ONLY : SWT.FULL_SELECTION);
		scopeEditor.setItems(scopevars);

		if (mode == APanelWorkMode.LOCAL) {
			editors.put(SCOPE, scopeEditor);
		}

		// Editors for simple types are created here once. The REFERENCE, LIST and ENUM_DEFINITION
		// editors and the generator editor need the node and are recreated in setNode.
		valueEditors = new HashMap<>();

		valueEditors.put(AttributeType.STRING,
				new TextCellEditor(attribTable.getTable(), readOnly ? SWT.READ_ONLY : SWT.FULL_SELECTION));
		valueEditors.put(AttributeType.HTML,
				new TextCellEditor(attribTable.getTable(), readOnly ? SWT.READ_ONLY : SWT.FULL_SELECTION));
		valueEditors.put(AttributeType.BOOL,
				new BoolValueEditor(attribTable.getTable(), readOnly ? SWT.READ_ONLY : SWT.FULL_SELECTION));
		valueEditors.put(AttributeType.INT,
				new IntValueEditor(attribTable.getTable(), readOnly ? SWT.READ_ONLY : SWT.FULL_SELECTION));
		valueEditors.put(AttributeType.FLOAT,
				new FloatValueEditor(attribTable.getTable(), readOnly ? SWT.READ_ONLY : SWT.FULL_SELECTION));

		// Link column at index 0. Its canEdit is used as a click handler and always returns false,
		// so no editor ever opens.
		TableViewerColumn clink = new TableViewerColumn(attribTable, readOnly ? SWT.READ_ONLY : SWT.FULL_SELECTION);
		clink.getColumn().setResizable(false);
		clink.getColumn().setText(LINK);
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
				if (readOnly) {
					return false;
				}
				if (!enabled) {
					return false;
				}
				if (((Attribute) element).getKey().equals("")) {
					return false;
				}
				UUID uuid = ((Attribute) element).getOrigin();
				// selects the node the attribute is inherited from
				if (uuid != null && !uuid.equals(node.getUUId())) {
					final TreeNode nde = node.getTreeDB().getNode(uuid);
					final Map<String, List<TreeNode>> map = new HashMap<>();
					map.put(nde.getType(), new ArrayList<TreeNode>());
					map.get(nde.getType()).add(nde);
					Job j = new WorkspaceJob("Test") {
						@Override
						public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
							SelectionManager.getOne().setActiveNodes(map, map, EventSource.PROPERTIES);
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
				// Double-clicking re-applies the current sort to the order map.
				updateSorting();
				panel.update();
			}
		});

		for (String colName : columnNames) {
			if (colName.equals(SCOPE) && mode == APanelWorkMode.GLOBAL) {
				i++;
			} else {
				TableViewerColumn column = new TableViewerColumn(attribTable, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | (readOnly ? SWT.READ_ONLY : SWT.NONE));
				final TableViewerColumn tmp = column;
				column.getColumn().setText(colName);
				column.getColumn().setWidth(100);
				column.getColumn().setResizable(true);
				column.getColumn().setMoveable(true);
				column.getColumn().addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event event) {
						String name = tmp.getColumn().getText();
						// Clicking the sorted column again appends "|" for descending order. A
						// third click compares "Name|" with "Name", finds them different and goes
						// back to ascending, so the sequence is Name, Name|, Name.
						updateSorting(sortingMethod.equals(name) ? name + "|" : name);
						refreshTable(null);
					}
				});
				column.setEditingSupport(new EditingSupport(column.getViewer()) {

					@Override
					protected void setValue(Object element, Object value) {
						if (readOnly) {
							return;
						}
						String name = tmp.getColumn().getText();
						nameDecorator.hide();
						// Values rejected by the editor's validator, such as duplicate names, are
						// ignored without any message.
						if (getCellEditor(element).getValidator() != null) {
							if (getCellEditor(element).getValidator().isValid(value) != null) {
								return;
							}
						}
						if (value == null) {
							return;
						}
						Attribute a = ((Attribute) element);
						// The blank row only accepts a non-blank Name. Edits to its other columns
						// are ignored.
						if ((a.getKey()).equals("") && (!name.equals(NAME) || value.toString().trim().equals(""))) {
							return;
						}
						boolean started = false;

						// If the panel cannot start its transaction, nothing is written, but the
						// table is still refreshed below.
						if (!transactionIgnore) {
							started = node.getTreeDB().startTransaction("Update " + node.getType(), true);
						}
						if (transactionIgnore || started) {
							String key = a.getKey();
							AttributeDefinition old = null;
							AttributeType at = a.getType();

							// For generated attributes the generator's attribute type is the
							// effective type. It is used for value checks and for choosing the
							// value provider.
							if (a.getDefinition().getGenerator() != null) {
								at = a.getDefinition().getGenerator().getAttributeType();
							}

							AttributeAvailability replpar = null;
							// replpar stays null in LOCAL mode, so edits keep the attribute's
							// existing availability.
							if (mode == APanelWorkMode.GLOBAL) {
								replpar = (a.getType().equals(AttributeType.ENUM_DEFINITION)) ? AttributeAvailability.LOCAL
										: AttributeAvailability.SUBTREE;
							}

							boolean changed = false;
							// A rename removes the old definition and adds one under the trimmed
							// new key with the old provider and flags. For the blank row, the
							// provider is derived from the row's type and value, and the flags
							// from the new key. In LOCAL mode availability becomes LOCAL.
							if (name.equals(NAME)) {
								if (!(a.getKey()).equals("")) {
									old = node.attrs().removeAttribute(a.getKey()).getDefinition();
								}
								String newkey = value.toString().trim();
								AttributeDefinition b = new AttributeDefinition(node.getUUId(), newkey,
										(mode == APanelWorkMode.GLOBAL) ? replpar : AttributeAvailability.LOCAL,
										(old != null) ? old.getValueProvider()
												: AttributeDefinition.detectValueProvider(newkey, a.getType(), a.getValue()),
										(old != null) ? old.getFlags() : AttributeDefinition.detectFlags(newkey));

								node.attrs().setAttribute(b);
								key = newkey;
								changed = true;
							}
							// value is an index into typeCombo, whose items are the available type
							// names followed by "Ⓔ" plus each definition key. Nothing happens when
							// the current type, or the current enum's definition, is chosen again.
							if (name.equals(TYPE) && (int) value > -1) {
								String selType = typeCombo.getItems()[(int) value];
								if (!(selType.equals(a.getType().toString()) || (a.getType() == AttributeType.ENUM
										&& a.getValue() instanceof AppliedEnumValue && selType
												.equals("Ⓔ" + ((AppliedEnumValue) a.getGValue()).getBaseKey())))) {
									String k = a.getKey();

									int ind = (int) value;
									AttributeType newt = AttributeType.ENUM;
									// Indices past the plain type names stand for enum
									// definitions. With 8 type names, index 9 means ENUM based on
									// the definition named by item 9 without its "Ⓔ" prefix.
									if (ind < getAvailableTypes().length) {
										newt = AttributeType.valueOf(getAvailableTypes()[(int) value]);
									}
									if (mode == APanelWorkMode.GLOBAL) {
										replpar = (newt.equals(AttributeType.ENUM_DEFINITION)) ? AttributeAvailability.LOCAL
												: AttributeAvailability.SUBTREE;
									}

									String defName = typeCombo.getItems()[ind];
									if (defName.startsWith("Ⓔ")) {
										defName = defName.substring("Ⓔ".length());
									}
									Object val = a.getValue();
									try {
										AttributeType at2 = a.getType();
										// When switching from one enum definition to another, the
										// enum's underlying type and value are converted rather
										// than the applied enum object.
										if (a.getType().equals(AttributeType.ENUM)) {
											AppliedEnumValue aev = (AppliedEnumValue) a.getGValue();
											if (!aev.getBaseKey().equals(defName)) {
												at2 = aev.getType();
												val = aev.getValue();
											}
										}
										val = Attribute.convertValue(AttributesPanel.this.node, at2, newt, val,
												defName);
									} catch (final Exception e) {
										System.err.println(e.getMessage());
										val = null;
									}
									if (val == null) {
										val = AttributeType.getDefaultValue(newt);
									}

									// When an attribute named defName exists and the converted
									// value is not already an applied enum, a new ENUM takes the
									// definition's first value and its comment. An empty
									// definition gives "" with a null comment.
									Attribute a2 = getEnumDefStorage().attrs().getAttribute(defName);
									EnumDefinitionValue bval = null;
									List<EnumValue> v = null;
									if (a2 != null) {
										if (val == null || !(val instanceof AppliedEnumValue)) {
											bval = (EnumDefinitionValue) a2.getGValue();
											v = bval.getValues();
											if (newt == AttributeType.ENUM) {
												String comm = null;
												Object vl = "";
												if (v != null && v.size() > 0) {
													EnumValue ev = v.iterator().next();
													comm = ev.getComment();
													vl = ev.getValue();
												}

												val = new AppliedEnumValue(vl, comm, a2.getListType(), defName);
											}
										}
									}

									// old keeps the replaced definition so the later change check
									// and enum-definition dialog can compare against it or restore
									// it.
									AttributeDefinition ad = new AttributeDefinition(node.getUUId(), k,
											(replpar != null) ? replpar : a.getAvailability(),
											AttributeDefinition.detectValueProvider(k, newt, val),
											AttributeDefinition.detectFlags(k));

									Attribute olda = node.attrs().setAttribute(ad);
									if (olda != null) {
										old = olda.getDefinition();
									}
									changed = true;
								}
							}

							if (name.equals(VALUE)) {
								// The starting point is the editor's dirty flag. The branches
								// below can only clear it or reshape the value.
								changed = getCellEditor(element).isDirty();

								if (a.getType().equals(AttributeType.ENUM)) {

									// The enum combo returns an index, which is mapped to the
									// EnumValue at that position in the definition, keeping the
									// applied value's type and base key. An index of -1, a missing
									// or non-definition base, or an empty definition all mean no
									// change.
									if (value instanceof Integer) {
										AppliedEnumValue aev = (AppliedEnumValue) a.getGValue();
										Integer sel = (Integer) value;
										if (sel == -1) {
											changed = false;
										}
										else
										if (aev != null) {
											Attribute b = getEnumDefStorage().attrs().getAttribute(aev.getBaseKey());
											if (b != null) {
												if (b.getType() == AttributeType.ENUM_DEFINITION) {
													EnumDefinitionValue edv = (EnumDefinitionValue) b.getGValue();
													if (edv != null) {

														if (edv.getValues().isEmpty()) {
															changed = false;
														} else {
															EnumValue ev = edv.getValues().get(sel);
															value = new AppliedEnumValue(ev.getValue(), ev.getComment(), aev.getType(), aev.getBaseKey());
														}
													}
													else {
														changed = false;
													}
												}
												else {
													changed = false;
												}
											}
											else {
												changed = false;
											}
										}
										else {
											changed = false;
										}
									}
								}
								// The editor result carries the new values plus renames (old value
								// to new value) and remact (removed value to action). Usages are
								// collected before the new definition is built, so they still
								// refer to the old value strings.
								if (a.getType() == AttributeType.ENUM_DEFINITION && (value instanceof EnumDefinitionValueEditor.EnumDefValueResult)) {

									EnumDefinitionValueEditor.EnumDefValueResult res = (EnumDefinitionValueEditor.EnumDefValueResult) value;
									EnumDefUsageRes useres = getEnumDefUsages(node, a.getKey());
									value = new EnumDefinitionValue(res.type, res.values);

									for (String s : useres.map.keySet()) {
										if (res.renames.containsKey(s)) {
											for (TreeNode node : useres.map.get(s).keySet()) {
												if (node == null || node.isDisposed()) {
													continue;
												}
												for (String nm : useres.map.get(s).get(node)) {
													Attribute atr = node.attrs().getAttribute(nm);
													if (atr == null) {
														continue;
													}
													AppliedEnumValue aev = (AppliedEnumValue) atr.getValue();
													String comm = aev.getComment();
													for (EnumValue ev : res.values) {
														if (ev.getValue().toString().equals(res.renames.get(s))) {
															comm = ev.getComment();

															break;
														}
													}
													// The applied value is updated in place to the
													// renamed value and the matching comment. The
													// attribute is then set again from a new definition
													// with the same provider and committed.
													aev.updateCommentValue(res.renames.get(s), comm);
													AttributeAvailability pa = atr.getAvailability();

													AttributeDefinition ad = new AttributeDefinition(atr.getOrigin(), atr.getKey(),
															pa, atr.getDefinition().getValueProvider(),
															atr.getDefinition().getFlags());

													node.attrs().setAttribute(ad);

													node.commitAttributes();
												}
											}
										}
									}
									for (String s : res.remact.keySet()) {

										EnumDefinitionValueEditor.EnumChangeAction act = res.remact.get(s);
										// Every usage of a removed value is removed. With RETYPE
										// it is added back as a constant of the enum's underlying
										// type and value. Each node is committed separately.
										for (TreeNode node : useres.map.get(s).keySet()) {
											if (node == null || node.isDisposed()) {
												continue;
											}
											for (String nm : useres.map.get(s).get(node)) {
												Attribute atr = node.attrs().removeAttribute(nm);
												if (atr == null) {
													continue;
												}
												AppliedEnumValue aev = (AppliedEnumValue) atr.getValue();
												if (act == EnumDefinitionValueEditor.EnumChangeAction.RETYPE) {
													AttributeDefinition ad = new AttributeDefinition(atr.getOrigin(), atr.getKey(),
															atr.getAvailability(),
															new ConstValueProvider(aev.getType(), aev.getValue()),
															atr.getDefinition().getFlags());

													node.attrs().setAttribute(ad);
												}

												node.commitAttributes();
											}
										}
									}
								}

								// Plain values must pass checkValueByType for the effective type,
								// or the edit is dropped.
								if (at != AttributeType.ENUM_DEFINITION && at != AttributeType.ENUM) {
									if (!Attribute.checkValueByType(at, value)) {
										changed = false;
									}
								}

								if (changed) {
									boolean isList = at == AttributeType.LIST;
									boolean isRef = at == AttributeType.REFERENCE;

									// References are stored in raw form. A single ReferenceValue
									// becomes its raw value, and a list of references becomes a
									// new ListValue of raw values.
									if ((isRef || isList)) {
										ListValue lv = null;
										if (isList) {
											lv = (ListValue) value;
										}
										if (isRef) {
											value = ((ReferenceValue) value).getRaw();
										} else
										if (lv != null && lv.getType() == AttributeType.REFERENCE) {
											ArrayList<Object> nw = new ArrayList<>();
											for (Object o : lv.getValues()) {
												nw.add(((ReferenceValue) o).getRaw());
											}
											value = new ListValue(AttributeType.REFERENCE, nw);
										}
									}

									AttributeDefinition ad = new AttributeDefinition(node.getUUId(), a.getKey(),
											(replpar != null) ? replpar : a.getAvailability(),
											AttributeDefinition.detectValueProvider(a.getKey(), at, value),
											AttributeDefinition.detectFlags(a.getKey()));

									Attribute olda = node.attrs().setAttribute(ad);

									if (olda != null) {
										old = olda.getDefinition();
									}
								}
							}
							if (name.equals(SCOPE)) {
								// The combo index is compared with the current availability
								// ordinal, and a new definition is written only when they differ.
								if ((int) value != (a.getAvailability()).ordinal()) {
									AttributeDefinition ad = new AttributeDefinition(node.getUUId(), a.getKey(),
											AttributeAvailability.values()[(int) value], a.getDefinition().getValueProvider(),
											a.getDefinition().getFlags());

									Attribute olda = node.attrs().setAttribute(ad);
									if (olda != null) {
										old = olda.getDefinition();
									}
									changed = true;
								}
							}

							if (name.equals(GENERATOR) && a.getDefinition().isGenerated()) {
								AttributeDefinition ad = new AttributeDefinition(node.getUUId(), a.getKey(),
										(replpar != null) ? replpar : a.getAvailability(),
										new GeneratorValueProvider((AttributeGenerator) value), a.getDefinition().getFlags());

								Attribute olda = node.attrs().setAttribute(ad);
								if (olda != null) {
									old = olda.getDefinition();
								}
								changed = true;
							}

							// An edit counts only if the stored definition actually changed, or if
							// the attribute is generated. A renamed key takes over the old key's
							// row position, and a key created from the blank row is appended.
							AttributeDefinition now = node.attrs().getWorkAttributeDefinition(key);
							if (changed && ((old == null && now != null) || (now == null && old != null)
									|| (now != null && !now.equals(old))
									|| (now != null && now.isGenerated()))) {
								dirty = true;
								if (!(a.getKey()).equals("")) {
									order.put(key, order.get(a.getKey()));
								} else {
									order.put(key, order.size());
								}

								// If an enum definition's key or type was changed through the Name
								// or Type column and the definition is still in use, the user
								// chooses what happens to its usages. Retyping it to something
								// other than a definition uses the delete message, and a rename
								// uses the message with Rename. Cancel commits the node
								// attributes, rolls back the panel's own transaction and returns
								// without refreshing.
								if (old != null && !old.getKey().equals("")
										&& old.getType() == AttributeType.ENUM_DEFINITION && !name.equals(VALUE)) {
									long cnt = getEnumDefUsages(node, old.getKey()).summ;
									if (cnt != 0) {
										boolean changedType = now != null && now.getType() != AttributeType.ENUM_DEFINITION;
										String msg = changedType ? MES_ENUM_DEF_DEL : MES_ENUM_DEF_ID;

										int dres = new EnumRetypeDeleteDialog(
												attribTable.getTable().getShell(),
												msg.replace("{cnt}",
														"" + cnt),
												!changedType).open();
										if (!applyEnumDefDialogResult(old.getKey(), dres, key)) {
											node.commitAttributes();
											if (started) {
												node.getTreeDB().rollback();
											}
											return;

										}
									}
								}
								if (!changed) {// cancel
									if (old == null) {
										node.attrs().removeAttribute(a.getKey());
									} else {
										node.attrs().setAttribute(old);
									}

								}
								// Working attributes are committed. A transaction that the panel
								// started is committed, or rolled back when nothing counted as a
								// change.
								node.commitAttributes();
								if (started) {
									if (changed) {
										node.getTreeDB().commit();
									} else {
										node.getTreeDB().rollback();
									}
								}

							} else if (started) {
								node.getTreeDB().rollback();
							}
						}
						// Runs after every accepted edit attempt, whether or not anything changed.
						// It refreshes, refocuses and fires SWT.Modify.
						refreshTable(null);
						attribTable.getControl().setFocus();
						panel.notifyListeners(SWT.Modify, new Event());

					}

					@Override
					protected Object getValue(Object element) {
						String title = tmp.getColumn().getText();
						if (element == null) {
							return "";
						}
						Attribute a = (Attribute) element;
						if ((a.getKey()).equals("")) {
							return "";
						}
						if (title.equals(NAME)) {
							return a.getKey();
						}
						if (title.equals(TYPE)) {

							// Looks for the type name or "Ⓔ" plus the enum's definition key in the
							// current combo items. If neither is found it falls back to the type's
							// ordinal.
							String name = a.getType().name();
							if (a.getType() == AttributeType.ENUM) {
								AppliedEnumValue aev = (AppliedEnumValue) a.getValue();
								if (aev != null) {
									name = aev.getBaseKey();
								}
							}
							for (int i = 0; i < typeCombo.getItems().length; i++) {
								if (typeCombo.getItems()[i].equals("Ⓔ" + name) || typeCombo.getItems()[i].equals(name)) {
									return i;
								}
							}

							return a.getType().ordinal();
						}
						if (title.equals(VALUE)) {
							if (a.getType().equals(AttributeType.ENUM)) {
								// Returns the position of the current enum value in the items that
								// getCellEditor just loaded, or 0 when it is not among them.
								String[] vals = enumsel.getItems();
								AppliedEnumValue aev = (AppliedEnumValue) a.getGValue();
								Object val = aev.getValue();
								for (int i = 0; i < vals.length; i++) {
									if (vals[i].equals(val.toString())) {
										return i;
									}
								}
								setEnumSelItems(vals);
								return 0;
							} else if (a.getType().equals(AttributeType.BOOL)) {
								return a.getValue().toString().toLowerCase();
							} else if (a.getType() == AttributeType.LIST || a.getType() == AttributeType.ENUM_DEFINITION) {

								return Attribute.valueToString(node.attrs(), a.getType(), a.getValue());
							} else {
								Object o = a.getValue();
								// Template-based values are edited as the raw template rather than
								// the evaluated result.
								if (a.getDefinition().getValueProvider() instanceof TemplValueProvider) {
									o = a.getDefinition().getRawValue().getGValue();
								}
								if (o != null) {
									return Attribute.valueToString(node.attrs(), a.getType(), o);
								}
								return "null";
							}
						}
						if (title.equals(SCOPE)) {
							return (a.getAvailability()).ordinal();
						}
						return "";
					}

					@Override
					protected CellEditor getCellEditor(Object element) {
						String title = tmp.getColumn().getText();
						Attribute a = (Attribute) element;
						// The Type combo of an enum definition leaves out that definition's own
						// key.
						if (title.equals(TYPE) && a.getType() == AttributeType.ENUM_DEFINITION) {
							updateTypeCombo(a.getKey());
						}
						if (title.equals(VALUE)) {
							// Fills the shared enum combo with the definition's values in order.
							// The list is empty when the base key does not name an enum
							// definition.
							if (a.getType().equals(AttributeType.ENUM)) {
								AppliedEnumValue aev = (AppliedEnumValue) a.getGValue();
								if (aev != null) {
									Attribute b = getEnumDefStorage().attrs().getAttribute(aev.getBaseKey());
									if (b != null && b.getType() == AttributeType.ENUM_DEFINITION) {
										EnumDefinitionValue vals = (EnumDefinitionValue) b.getGValue();
										String[] vret = new String[vals.getValues().size()];
										int i = 0;
										boolean find = false;
										for (EnumValue ev : vals.getValues()) {
											vret[i++] = ev.getValue().toString();
											if (ev.equals(aev.getValue())) {
												find = true;
											}
										}
										setEnumSelItems(vret);
										return enumsel;
									} else {
										setEnumSelItems(new String[0]);
										return enumsel;
									}
								}
							}
							return valueEditors.get(a.getType());
						}
						return editors.get(title);
					}

					@Override
					protected boolean canEdit(Object element) {
						String title = tmp.getColumn().getText();
						if (readOnly) {
							return false;
						}
						if (!enabled) {
							return false;
						}
						return (!(((Attribute) element).getKey()).equals("")
								&& (title.equals(NAME) || title.equals(TYPE) || title.equals(VALUE)
										|| title.equals(GENERATOR) || title.equals(SCOPE))) || title.equals(NAME);
					}
				});

				i++;
			}
		}
		// Generator column, created after the named columns so it follows Value, or Scope in LOCAL
		// mode. It has its own sorting and editing support.
		final TableViewerColumn cgen = new TableViewerColumn(attribTable, readOnly ? SWT.READ_ONLY : SWT.FULL_SELECTION);
		cgen.getColumn().setWidth(100);
		cgen.getColumn().setText(GENERATOR);
		cgen.getColumn().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				updateSorting(sortingMethod.equals(GENERATOR) ? GENERATOR + "|" : GENERATOR);
				refreshTable(null);
			}
		});

		cgen.setEditingSupport(new EditingSupport(attribTable) {

			@Override
			protected void setValue(Object element, Object value) {
				if (readOnly) {
					return;
				}
				// Does nothing unless the generator editor reports a change.
				if (value == null || !getCellEditor(element).isDirty()) {
					return;
				}
				if (transactionIgnore || node.getTreeDB().startTransaction("Update " + node.getType(), true)) {
					Attribute a = (Attribute) element;
					// The generator is evaluated against the attributes of the origin node, using
					// the dependencies that formPredDeps derives from its formula. The returned
					// value is not used here.
					TreeNode master = node.getTreeDB().getNode(a.getOrigin());
					((AttributeGenerator) value).getValue(master.attrs(),
							AttributeStorage.formPredDeps(((AttributeGenerator) value).getFormula(), master.attrs()));
					AttributeAvailability pa = a.getAvailability();

					// A copy of the edited generator is stored, with this node as origin and the
					// attribute's availability and flags kept.
					AttributeDefinition ad = new AttributeDefinition(node.getUUId(), a.getKey(), pa,
							new GeneratorValueProvider(((AttributeGenerator) value).copy()), a.getDefinition().getFlags());

					node.attrs().setAttribute(ad);

					node.commitAttributes();
					if (!transactionIgnore) {
						node.getTreeDB().commit();

					}
					refreshTable(null);
					attribTable.getControl().setFocus();
					panel.notifyListeners(SWT.Modify, new Event());

				}
			}

			@Override
			protected Object getValue(Object element) {
				Attribute a = (Attribute) element;
				AttributeGenerator ag = a.getDefinition().getGenerator();
				// A list value is handed to the generator through setRandValues before the editor
				// opens.
				if (ag != null && a.getValue() instanceof ListValue) {
					ag.setRandValues((ListValue) a.getValue());
				}
				return ag;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return generatorEditor;
			}

			@Override
			protected boolean canEdit(Object element) {
				if (readOnly) {
					return false;
				}
				if (!enabled) {
					return false;
				}
				if ((((Attribute) element).getKey()).equals("")) {
					return false;
				}
				// Enum definitions and the blank row have no generator editor.
				if (((Attribute) element).getType() == AttributeType.ENUM_DEFINITION) {
					return false;
				}
				return true;
			}
		});

		// Delete column. Like the Link column, its canEdit acts as a click handler: clicking a
		// named row asks for confirmation and removes the attribute. On success the row is taken
		// out of the viewer and dirty is set, and no editor ever opens.
		final TableViewerColumn cdel = new TableViewerColumn(attribTable, readOnly ? SWT.READ_ONLY : SWT.FULL_SELECTION);
		cdel.getColumn().setResizable(false);
		cdel.getColumn().setWidth(25);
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
				if (readOnly) {
					return false;
				}
				if (!enabled) {
					return false;
				}
				if (!((Attribute) element).getKey().equals("") && enabled) {
					if (removeAttribute(attribTable.getTable().getShell(), new String[] { ((Attribute) element).getKey() }, false)) {
						attribTable.remove(element);
						dirty = true;
					}
					return false;
				}
				return false;
			}

		});

		// Narrow trailing column with no header and no editing support.
		final TableViewerColumn empty = new TableViewerColumn(attribTable, readOnly ? SWT.READ_ONLY : SWT.FULL_SELECTION);
		empty.getColumn().setWidth(10);

		int j = 0;
		// Name, Type and, in LOCAL mode, Scope are taken in columnNames order. Value has no entry
		// in editors, which leaves a null at the end: [Name, Type, Scope, null] in LOCAL mode and
		// [Name, Type, null] in GLOBAL mode.
		final CellEditor[] eds = new CellEditor[columnNames.length
				- (mode == APanelWorkMode.GLOBAL ? 1 : 0) + 0];
		for (i = 0; i < columnNames.length; i++) {
			final CellEditor ed = editors.get(columnNames[i]);
			if (ed != null) {
				eds[j++] = ed;
			}
		}
		attribTable.setColumnProperties(columnNames);
		attribTable.getTable().setHeaderVisible(true);
		attribTable.getTable().setLinesVisible(true);

		attribTable.setCellEditors(eds);

		attribTable.setLabelProvider(new TableLabelProvider(this));

		attribTable.setContentProvider(new AttributeTableContentProvider());
	}

	/**
	 * Maps a logical editor slot to an editor: 0 Name, 1 Type, 2 the value editor for the given
	 * type, 3 Scope in LOCAL mode or the generator in GLOBAL mode, and 4 the generator.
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
		default:
			return null;
		}

	}

	private int getEditorMax() {
		// Number of logical editor slots that changeEditor cycles through.
		return mode == APanelWorkMode.GLOBAL ? 4 : 5;
	}

	/**
	 * Reverse of getEditor. The scope editor gives 3, the cell-editor array gives its own index,
	 * any value editor or the enum combo gives 2, the generator gives 4, and any other editor
	 * gives -1.
	 */
	private int getEditorIndex(CellEditor tr) {
		if (tr.equals(scopeEditor)) {
			return 3;
		}
		for (int i = 0; i < attribTable.getCellEditors().length; i++) {
			CellEditor ce = attribTable.getCellEditors()[i];
			if (ce != null && tr.equals(ce)) {
				return i;
			}
		}
		for (CellEditor ce : valueEditors.values()) {
			if (ce != null && ce.equals(tr)) {
				return 2;
			}
		}
		if (tr.equals(enumsel)) {
			return 2;
		}
		if (tr.equals(generatorEditor)) {
			return 4;
		}
		return -1;
	}

	/**
	 * Collects every editor in a set. Null slots from the cell-editor array come along, so callers
	 * must check for null, and positions in the result carry no meaning.
	 */
	protected CellEditor[] getEditors() {
		final Set<CellEditor> editors = new HashSet<CellEditor>();
		editors.addAll(Arrays.asList(attribTable.getCellEditors()));
		for (CellEditor ce : valueEditors.values()) {
			editors.add(ce);
		}
		editors.add(generatorEditor);
		editors.add(enumsel);
		editors.add(scopeEditor);
		return editors.toArray(new CellEditor[0]);
	}

	protected void changeEditor(int shift) {
		final StructuredSelection ss = (StructuredSelection) attribTable.getSelection();
		if (ss == null || ss.isEmpty()) {
			return;
		}
		Attribute a = (Attribute) ss.getFirstElement();
		// ai[1] is the logical slot of the active editor, or -1 when none is active.
		int[] ai = getActiveEditor();
		int j = ai[1];
		// Steps cyclically through the slots. In LOCAL mode, +1 from slot 4 gives (4+1+5)%5 = 0,
		// which is Name. With no active editor, (-1+1+5)%5 = 0.
		j = (j + shift + getEditorMax()) % getEditorMax();
		// In GLOBAL mode slot 3 is the Generator column, which enum definitions cannot edit, so it
		// is stepped over. From Value (2), +1 gives 3, which is skipped to (3+1+4)%4 = 0.
		if (j == 3 && mode == APanelWorkMode.GLOBAL
				&& a.getType() == AttributeType.ENUM_DEFINITION) {
			j = (j + shift + getEditorMax()) % getEditorMax();
		}
		if (j < 0) {
			j = 0;
		}
		// Adding 1 turns a slot into a column index, skipping the Link column at 0.
		final int jsel = j + 1;
		final int sel = attribTable.getTable().getSelectionIndex();
		// Deferred on the UI thread so the current key event and editor deactivation finish first.
		// The first editElement call uses column -1, and the second opens the editor at the target
		// column of the same row.
		Display.getCurrent().asyncExec(new Runnable() {
			@Override
			public void run() {

				attribTable.editElement(attribTable.getElementAt(sel), -1);
				attribTable.editElement(attribTable.getElementAt(sel), jsel);
			}
		});

	}

	/**
	 * Returns the position of key in the iteration order of names, or names.size() when the key is
	 * absent.
	 */
	protected int getIndex(String key) {

		int i = 0;
		for (Iterator<String> it = names.iterator(); it.hasNext();) {
			String s = it.next();
			if (s.equals(key)) {
				return i;
			}
			i++;
		}
		if (i > names.size()) {
			return -1;
		} else {
			return i;
		}
	}

	public Control getControl() {
		return panel;
	}

	/**
	 * The header title of the sort column, with "|" appended for descending order.
	 */
	private String sortingMethod = NAME;

	private void updateSorting() {
		updateSorting(sortingMethod);
	}

	private Comparator<Attribute> attrSorter = new Comparator<Attribute>() {
		@Override
		public int compare(Attribute o1, Attribute o2) {
			String m = sortingMethod;
			boolean descending = false;
			if (m.endsWith("|")) {
				m = m.substring(0, m.length() - 1);
				descending = true;
			}

			// A null first argument always sorts first.
			if (o1 == null) {
				return -1;
			}

			switch (m) {
			case NAME:
				return descending ? o2.getKey().compareTo(o1.getKey()) : o1.getKey().compareTo(o2.getKey());
			case TYPE:
				return descending ? o2.getType().compareTo(o1.getType()) : o1.getType().compareTo(o2.getType());
			case VALUE:
				// Values are compared by their formatted strings, so 10 sorts before 9.
				return descending ? Attribute.valueToString(node.attrs(), o2.getType(), o2.getValue())
						.compareTo(Attribute.valueToString(node.attrs(), o1.getType(), o1.getValue()))
						: Attribute.valueToString(node.attrs(), o1.getType(), o1.getValue())
								.compareTo(Attribute.valueToString(node.attrs(), o2.getType(), o2.getValue()));
			case SCOPE:
				return descending ? o2.getAvailability().compareTo(o1.getAvailability()) : o1.getAvailability().compareTo(o2.getAvailability());
			case GENERATOR:

				AttributeGenerator a1 = o1.getDefinition().getGenerator();
				AttributeGenerator a2 = o2.getDefinition().getGenerator();
				// In ascending order, attributes without a generator come after those with one,
				// and descending order reverses this. Generators are compared by their toString
				// text.
				if (a1 == null) {
					return a2 == null ? 0 : (descending ? -1 : 1);
				}

				return (a2 == null) ? (descending ? 1 : -1) : descending ? a2.toString().compareTo(a1.toString()) : a1.toString().compareTo(a2.toString());

			}

			return 0;
		}
	};

	private void updateSorting(String sorting) {
		// Only a change of sort method clears the map. Re-applying the same method gives the keys
		// new, larger positions in sorted order.
		if (!sortingMethod.equals(sorting)) {
			order.clear();
		}
		sortingMethod = sorting;
		if (node != null) {
			// Every key of the node is appended in sorted order, so after a clear, keys b and a
			// sorted by Name give a:0 and b:1. The blank key is not among the node's attributes
			// and still gets MAX_VALUE lazily in compare.
			Attribute[] s = node.attrs().toArray();
			Arrays.sort(s, attrSorter);
			for (Attribute a : s) {
				order.put(a.getKey(), order.size());
			}
		}
	}

	/**
	 * @param node
	 *            the node to set
	 */
	public void setNode(TreeNode node) {
		// The panel stays registered with only the current node.
		if (this.node != null) {
			this.node.removeGuiChangeListener(this);
		}
		// Binding the same node again keeps the dirty flag and row order. A different node, or
		// null, resets both.
		boolean b = (node == null || !node.equals(this.node));
		this.node = node;

		if (b) {
			dirty = false;
			this.order.clear();
			updateSorting();
		}
		if (node != null) {
			node.addGuiChangeListener(this);
		}
		// Editing is cancelled before the node-bound editors are replaced. Each old editor
		// returned by put is disposed, and the new editors are built even when node is null.
		attribTable.cancelEditing();
		disposeEditor(valueEditors.put(AttributeType.REFERENCE,
				new ReferenceValueEditor(node, attribTable.getTable(), SWT.FULL_SELECTION)));
		disposeEditor(valueEditors.put(AttributeType.LIST,
				new ListValueEditor(node, attribTable.getTable(), SWT.FULL_SELECTION, true)));
		disposeEditor(valueEditors.put(AttributeType.ENUM_DEFINITION,
				new EnumDefinitionValueEditor(node, attribTable.getTable(), SWT.FULL_SELECTION)));
		disposeEditor(generatorEditor);
		generatorEditor = new GeneratorValueEditor(node, attribTable.getTable(), SWT.FULL_SELECTION);
		// Setting the input triggers the content provider. The type combo is rebuilt afterwards
		// because the available definitions depend on the new node's tree.
		attribTable.setInput(node);
		updateTypeCombo(null);
	}

	private static void disposeEditor(CellEditor ce) {
		if (ce != null) {
			ce.dispose();
		}
	}

	private void updateTypeCombo(String ignore) {

		names = new HashSet<String>();
		TreeNode es = getEnumDefStorage();
		if (es != null) {
			// A definition is offered only if it passes ProjectSettingsMainSection.filter, holds a
			// valid ENUM_DEFINITION value and has at least one value.
			for (Attribute a : es.attrs()) {
				if (a.getType().equals(AttributeType.ENUM_DEFINITION)
						&& ProjectSettingsMainSection.filter.filter(a)
						&& Attribute.checkValueByType(AttributeType.ENUM_DEFINITION, a.getValue())
						&& (!((EnumDefinitionValue) a.getValue()).getValues().isEmpty())) {
					names.add(a.getKey());
				}
			}
		}
		String[] types = getAvailableTypes();
		String[] ret = new String[types.length + names.size()];
		int i = 0;
		for (String at : types) {
			ret[i++] = at;
		}
		for (String s : names) {
			if (ignore != null && ignore.equals(s)) {
				continue;
			}
			ret[i++] = "Ⓔ" + s;
		}
		// Skipping the ignored key leaves trailing nulls, which are cut off. For example, 8 types
		// and 3 definitions with one ignored give 11 slots, the last one null, trimmed to 10.
		for (i = ret.length - 1; ret[i] == null; i--) {
			;// cut
		}
		typeCombo.setItems(Arrays.copyOf(ret, i + 1));

	}

	public void refreshTable(Object object) {
		if (object != null) {
			// A non-null argument refreshes only that element's row.
			attribTable.refresh(object);
		} else {
			attribTable.refresh();
		}
	}

	/**
	 * Returns {position in the getEditors() array, logical slot}, or {-1, -1} when no editor is
	 * active.
	 */
	private int[] getActiveEditor() {
		CellEditor[] eds = getEditors();
		for (int i = 0; i < eds.length; i++) {
			if (eds[i] != null && eds[i].isActivated()) {
				return new int[] { i, getEditorIndex(eds[i]) };
			}
		}
		return new int[] { -1, -1 };
	}

	public void setEnabled(boolean b) {
		// Refreshes only when the state actually changes, so the delete icons and editability
		// follow the new state.
		if (this.enabled != b) {
			this.enabled = b;
			refreshTable(null);
		}
	}

	@Override
	public void attributeChange(TreeNode source, String what, Attribute old) {
		attributesChange(source, new ChangesSet<>(Collections.emptySet(), AttributeStorage.formSet(what),
				Collections.emptySet(), AttributeStorage.formAttributeMap(old),
				AttributeStorage.formAttributeMap(source.attrs().getAttribute(what)), AttributeStorage.formList(what)));
	}

	@Override
	public void attributesChange(final TreeNode source, final ChangesSet<Attribute> swhat) {
		// A listener that outlived its table unregisters itself from the source node.
		if (attribTable.getControl().isDisposed()) {
			source.removeChangeListener(this);

			return;
		}

		boolean notsys = false;
		for (final String s : swhat.getAll()) {
			// Changes only to system keys, those starting with "_", are ignored, except for _name,
			// _type and _id.
			if (!s.startsWith("_") || s.equals("_name") || s.equals("_type") || s.equals("_id")) {
				notsys = true;
				break;
			}
		}

		if (notsys) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (attribTable.getControl().isDisposed()) {
						return;
					}
					// Only rows whose key changed are refreshed, each in its own UIJob with the
					// source node's current attribute. A disposed row or table unregisters the
					// panel instead.
					for (final TableItem ti : attribTable.getTable().getItems()) {

						String targ = ((Attribute) ti.getData()).getKey();
						boolean f = false;
						if (swhat.getAll().contains(targ)) {
							f = true;
						}
						if (f) {
							new UIJob("refresh attribute panel") {
								public IStatus runInUIThread(IProgressMonitor monitor) {
									if (!ti.isDisposed() && !attribTable.getControl().isDisposed()) {
										refreshTable(source.attrs().getAttribute(((Attribute) ti.getData()).getKey()));
									} else {
										source.removeChangeListener(AttributesPanel.this);
										return Status.CANCEL_STATUS;
									}
									return Status.OK_STATUS;
								}
							}.schedule();
						}
					}
				}
			});
		}
	}

	/**
	 * Set after a committed edit or a delete through the delete column. Reset by setNode when a
	 * different node is bound.
	 */
	private boolean dirty = false;

	@Override
	public void deleted(final TreeNode source) {
		// A deleted node needs no redraw here. The panel only unregisters once its table is
		// disposed.
		new UIJob("refresh attribute panel") {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (attribTable.getControl().isDisposed()) {
					source.removeChangeListener(AttributesPanel.this);
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	@Override
	public void moved(final TreeNode source, TreeNode oldParent, boolean internal) {
		// A moved node needs no redraw here. The panel only unregisters once its table is
		// disposed.
		new UIJob("refresh attribute panel") {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (attribTable.getControl().isDisposed()) {
					source.removeChangeListener(AttributesPanel.this);
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/** sets whether the panel skips starting its own transactions */
	public void setTransactionIgnore(boolean ti) {
		// Set before editing begins when a caller wraps several panel edits in its own
		// transaction.
		this.transactionIgnore = ti;

	}

	/** if panel was changed */
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void fireNodeResourceChange(final TreeNode treeNode, String resName, Moment m, boolean inner) {

	}

	/**
	 * The colour is stored as given and not disposed by the panel, and resetColors only clears the
	 * map. The caller keeps ownership of the Color objects.
	 */
	public void setAttributeMarkColor(String key, Color color) {
		attributeMarkColors.put(key, color);
		refreshTable(null);
	}

	public void resetColors() {
		attributeMarkColors.clear();
		refreshTable(null);
	}

}
