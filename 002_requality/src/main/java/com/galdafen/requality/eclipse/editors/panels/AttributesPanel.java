/*
 * Edits a node's visible attributes in a two-column name/value table backed by a private working
 * map, innerAttr. setAttributes fills that map from a TreeNode, leaving out keys that start with
 * an underscore. It also keeps an unmodifiable copy of the map as the baseline that isChanged
 * compares against. The content provider turns the map into {key, value} Object[] rows, and the
 * label provider and the edit and remove handlers read those rows at index 0 and 1. Each
 * successful edit updates innerAttr, feeds the map back to the viewer and fires SWT.Modify on this
 * composite so containers can react.
 */
package com.galdafen.requality.eclipse.editors.panels;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.eclipse.ui.dialogs.EditAttrDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

public class AttributesPanel extends Composite {

	/**
	 * Column order fixes the row layout: index 0 is the key and index 1 is the value, and
	 * getColumnText and the handlers rely on that.
	 */
	private static final String[] columnNames = new String[] { "Name", "Value" };

	private static final String TITLE_REMOVE_ATTR = "Remove attribute";
	private static final String TITLE_ADD_ATTR = "Add attribute";

	private static final String BUT_REMOVE = "Remove...";
	private static final String BUT_ADD = "Add...";

	/**
	 * Baseline snapshot set by setAttributes; it stays null until then, so isChanged needs
	 * setAttributes to have run first.
	 */
	private Map<String, Object> attributes;
	/**
	 * Working copy that every edit changes. setAttributes replaces the instance, so views returned
	 * earlier by getAttributes keep pointing at the old map.
	 */
	private Map<String, Object> innerAttr = new HashMap<String, Object>();

	private TableViewer attribTable;
	
	private Button addAttrButton = null;
	private Button removeAttrButton = null;

	public AttributesPanel(Composite parent, int style) {
		super(parent, style);

		setLayout(new GridLayout(2, false));

		attribTable = new TableViewer(this);

		attribTable.setSorter(new ViewerSorter());
		attribTable.getControl().setLayoutData(
				new GridData(GridData.FILL_BOTH));

		// Create columns
		for (String colName : columnNames) {
			TableViewerColumn column = new TableViewerColumn(attribTable,
					SWT.H_SCROLL | SWT.V_SCROLL);
			column.getColumn().setText(colName);
			column.getColumn().setWidth(100);
			column.getColumn().setResizable(true);
			column.getColumn().setMoveable(true);
		}

		// Set properties
		attribTable.setColumnProperties(columnNames);

		// Set table styles
		attribTable.getTable().setHeaderVisible(true);
		attribTable.getTable().setLinesVisible(true);

		// Set cell editors
		CellEditor[] editors = new CellEditor[columnNames.length];
		editors[0] = new TextCellEditor(attribTable.getTable());
		editors[1] = new TextCellEditor(attribTable.getTable());

		attribTable.setCellEditors(editors);

		// Add listener for setting new attribute value
		attribTable.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				// The first selected element is a {key, value} row built by getElements, which is
				// why it can be cast to Object[] and indexed.
				Object[] selection = (Object[]) ((IStructuredSelection) event
						.getSelection()).getFirstElement();

				EditAttrDialog addAttrDialog = new EditAttrDialog(getShell(), AttributeType.STRING,
						(String) selection[0], (String) selection[1],
						innerAttr, false);

				// Change value
				if (addAttrDialog.open() == Dialog.OK) {
					// Removing before putting lets the dialog rename the key: the old entry
					// disappears and the new key takes its place. When the key is unchanged, the
					// value is simply replaced.
					innerAttr.remove(selection[0]); // Remove old
					innerAttr.put(addAttrDialog.getKey(),
							addAttrDialog.getValue()); // Add new
					// Passing the same map again makes the viewer rebuild its rows through
					// getElements, since the content provider keeps no state of its own.
					attribTable.setInput(innerAttr); // Refresh
					attribTable.getControl().setFocus();
					notifyListeners(SWT.Modify, new Event());
					attribTable.refresh();
				}

			}
		});

		// Create label provider
		attribTable.setLabelProvider(new ITableLabelProvider() {

			public void addListener(ILabelProviderListener listener) {
			}

			public void dispose() {
			}

			public boolean isLabelProperty(Object element, String property) {
				return true;
			}

			public void removeListener(ILabelProviderListener listener) {
			}

			public String getColumnText(Object element, int columnIndex) {
				Object[] row = (Object[]) element;
				// Values are shown through toString; setAttributes already stores them as strings.
				return row[columnIndex].toString();
			}

			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

		});

		// Set content provider
		attribTable.setContentProvider(new IStructuredContentProvider() {

			// Each call builds fresh rows from the map, so {prio=high, state=open} becomes the
			// rows [prio, high] and [state, open]. Any input that is not a Map yields null.
			public Object[] getElements(Object input) {
				if (input instanceof Map<?, ?>) {
					Map<?, ?> attrs = (Map<?, ?>) input;
					ArrayList<Object[]> data = new ArrayList<Object[]>();

					for (Object key : attrs.keySet()) {
						data.add(new Object[] { key, attrs.get(key) });
					}

					return data.toArray(new Object[0]);
				} else
					return null;
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}

		});

		attribTable.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateUI();
			}
		});

		// Button panel
		Composite attrsButtons = new Composite(this, SWT.NONE);
		attrsButtons.setLayout(new GridLayout());
		addAttrButton = new Button(attrsButtons, SWT.NONE);
		addAttrButton.setText(BUT_ADD);
		addAttrButton.setToolTipText(TITLE_ADD_ATTR);
		addAttrButton.addListener(SWT.Selection, addAttrListener);
		addAttrButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		removeAttrButton = new Button(attrsButtons, SWT.NONE);
		removeAttrButton.setText(BUT_REMOVE);
		removeAttrButton.setToolTipText(TITLE_REMOVE_ATTR);
		removeAttrButton.addListener(SWT.Selection, removeAttrLink);
		removeAttrButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Sets the initial button state; nothing is selected yet, so Remove starts out disabled.
		updateUI();
	}
	
	protected void updateUI() {
		// Remove is enabled only when exactly one row is selected, although the removal handler
		// can loop over several rows.
		if (attribTable.getTable().getSelection().length == 1)
			removeAttrButton.setEnabled(true);
		else
			removeAttrButton.setEnabled(false);
	}

	private Listener addAttrListener = new Listener() {
		public void handleEvent(Event event) {
			// Reacts to the Insert key or to a widget selection; the Add button registers it for
			// SWT.Selection.
			if (event.type == SWT.KeyDown && event.keyCode == SWT.INSERT
					|| event.type == SWT.Selection) {
				// An empty key and value open the dialog as a blank new entry; the dialog also
				// receives the current working map.
				EditAttrDialog addAttrDialog = new EditAttrDialog(getShell(), AttributeType.STRING,
						"", "", innerAttr);

				if (addAttrDialog.open() == Dialog.OK) {
					// Map.put overwrites an entry that has the same key instead of adding a second
					// row.
					innerAttr.put(addAttrDialog.getKey(),
							addAttrDialog.getValue());
					attribTable.setInput(innerAttr);
					attribTable.getControl().setFocus();
					notifyListeners(SWT.Modify, new Event());
				}
			}
		}
	};

	private Listener removeAttrLink = new Listener() {
		// Handle removal
		public void handleEvent(Event event) {
			if (event.type == SWT.KeyDown && event.keyCode == SWT.DEL
					|| event.type == SWT.Selection) {
				TableItem[] items = attribTable.getTable().getSelection();
				String mes;
				// The singular wording covers both zero and one selected items; with zero items
				// the length test below stops before any question is asked.
				if (items.length <= 1)
					mes = "Are you sure you want to remove selected attribute?";
				else
					mes = "Are you sure you want to remove selected attributes?";

				if (items.length > 0 && MessageDialog.openQuestion(getShell(),
						"Attribute Editor", mes)) {
					// Item data is the {key, value} row array; only the key is needed to
					// remove it. Keys are read before any refresh. Modify fires once per removed item.
					Object[] attrNames = new Object[items.length];
					for (int i = 0; i < items.length; i++)
						attrNames[i] = ((Object[]) items[i].getData())[0];
					for (int i = 0; i < items.length; i++) {
						Object attrName = attrNames[i];
						innerAttr.remove(attrName);
						attribTable.refresh();
						attribTable.getControl().setFocus();
						notifyListeners(SWT.Modify, new Event());
					}
				}
			}
		}
	};

	public void setAttributes(TreeNode req) {
		
		// A fresh map on each call drops the attributes of the node shown before.
		innerAttr = new HashMap<String, Object>();
		
		for (String key : req.getAttributeKeys()) {
			if (key.startsWith("_"))
				continue; // do not show reserved and hidden properties
			// Values are stored as strings so the double-click handler can cast row cells to
			// String and isChanged can compare like with like.
			innerAttr.put(key, req.getAttributeValue(key).toString());
		}
		// keep a snapshot of the original attributes for change detection
		this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(innerAttr));
		attribTable.setInput(innerAttr);
	}


	public Map<String, Object> getAttributes() {
		// Read-only view of the live working map: callers cannot modify it, but they see later
		// edits until setAttributes swaps in a new map.
		return Collections.unmodifiableMap(innerAttr);
	}
	
	public boolean isChanged() {
		// Plain map equality, so changing a value from "a" to "b" and back to "a" reports no
		// change.
		if (!attributes.equals(innerAttr)) {
			return true;
		}
		return false;
	}
}
