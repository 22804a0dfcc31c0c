/*
 * Property section that lets the user view and edit a VirtualNode's target node and its child
 * iteration method, and for REUSE_CARTESIAN iterators the list of iteration variables.
 * createComposite builds the fixed widgets: select and clear buttons, a read-only target name, the
 * iteration-method combo and an empty spec panel. setTreeNode then binds a node and has
 * updateSpecPanel and updateChildGenList build the per-variable rows. User edits run inside tree
 * DB transactions (startTransaction, mutate, commitAttributes, commit). Two change listeners, one
 * on the instancer and one on its target, keep the widgets in sync when the model changes
 * elsewhere.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.nodeiterators.RequalityChildIterator;
import com.galdafen.requality.core.nodeiterators.RequalityChildIterator.RequalityChildIteratorType;
import com.galdafen.requality.core.nodeiterators.ReuseRequalityChildIterator;
import com.galdafen.requality.eclipse.ui.dialogs.SelectNodeByTypesDialog;
import com.galdafen.requality.eclipse.dialogs.SelectNodeDialog;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class InstancerIteratorPropertySection extends TreeNodePropertiesTab {

	/**
	 * Node being edited; stays null until setTreeNode receives a VirtualNode, and most handlers
	 * dereference it without a null check.
	 */
	private VirtualNode instancer;
	private Composite parent;

	private static final String BUT_SEL = "Select...";
	private static String TITLE_SEL_BASE = "Select target node";
	private static final String BUT_CLEAR = "Clear...";
	private static String TITLE_CLEAR_BASE = "Clear target node";

	private Text target;
	private Font specFont;

	private Button selBaseButton;
	private Button clearBaseButton;

	/**
	 * Parallel to childGenVarsCombos: index j in both lists is the delete button and combo of the
	 * j-th iteration variable.
	 */
	private List<Button> childGenVarsButtons = new ArrayList<Button>();
	private List<Combo> childGenVarsCombos = new ArrayList<Combo>();
	/**
	 * Selection index is used as the ordinal of RequalityChildIteratorType, so the item order
	 * "Reuse", "Base element" must follow the enum order.
	 */
	private Combo childGenList;
	private Button addchildGen;
	/**
	 * Two-column grid of combo/delete-button pairs; created by updateSpecPanel only when the
	 * iterator is REUSE_CARTESIAN.
	 */
	private Composite childGenVars;

	/**
	 * Appends a new iteration variable in its own transaction, then rebuilds the rows; if the
	 * transaction cannot start, the rows are still refreshed from the unchanged model.
	 */
	private Listener addChildGenListener = new Listener() {

		@Override
		public void handleEvent(Event event) {
			if (instancer.getTreeDB().startTransaction("Add parameter to iterator", true)) {
				((ReuseRequalityChildIterator) instancer.getChildIterator()).addAttributeVar(instancer,
						instancer.getTreeDB());
				instancer.commitAttributes();
				instancer.getTreeDB().commit();
			}
			updateChildGenList();
			childGenVars.layout();
			childGenVars.getParent().layout();
		}

	};

	/**
	 * Rebuilds the iterator-specific part of the section from scratch, so the cached row widgets
	 * become disposed; callers that need fresh rows clear the caches first.
	 */
	private void updateSpecPanel() {
		if (isDisposed || specPanel.isDisposed())
			return;
		if (instancer == null || instancer.isDisposed())
			return;

		for (Control c : specPanel.getChildren()) {
			c.dispose();
		}

		// Stays null for non-reuse iterators; the second REUSE_CARTESIAN check below is the only
		// place it is used again.
		Composite childGenVarsBase = null;
		if (instancer.getChildIterator().getChildIteratorType() == RequalityChildIteratorType.REUSE_CARTESIAN) {
			Label l = new Label(specPanel, SWT.NONE);
			l.setText("It. vars:");
			l.setBackground(specPanel.getBackground());
			l.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
			childGenVarsBase = new Composite(specPanel, SWT.NONE);
			childGenVarsBase.setBackground(specPanel.getBackground());
			childGenVarsBase.setLayoutData(new GridData(GridData.FILL_BOTH));
			childGenVarsBase.setLayout(new GridLayout(1, true));
			childGenVars = new Composite(childGenVarsBase, SWT.NONE);
			childGenList.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			childGenVars.setLayout(new GridLayout(2, false));
			childGenVars.setBackground(specPanel.getBackground());
		}

		updateChildGenList();

		// Laying out here gives childGenList its real size before the "+" button reads it below.
		parent.layout();

		if (instancer.getChildIterator().getChildIteratorType() == RequalityChildIteratorType.REUSE_CARTESIAN) {
			addchildGen = new Button(childGenVarsBase, SWT.NONE);
			addchildGen.setText("+");
			// "+" is enabled only when the iterator reports at least one attribute name to choose
			// from.
			addchildGen.setEnabled(
					((ReuseRequalityChildIterator) instancer.getChildIterator()).getAttributeNames(instancer,
							instancer.getTreeDB()).size() > 0);
			addchildGen.setFont(specFont);
			GridData ld = new GridData();
			// Square button whose side equals the laid-out height of the iteration-method combo.
			ld.heightHint = ld.widthHint = childGenList.getSize().y;
			addchildGen.setLayoutData(ld);
			addchildGen.addListener(SWT.MouseDown, addChildGenListener);
		}
		if (childGenVars != null && !childGenVars.isDisposed())
			childGenVars.layout();
		specPanel.layout();
	}

	/**
	 * Refreshes the target text on the UI thread through a UIJob, so it can be called from
	 * workspace jobs and model callbacks. A non-null targetNode is shown in preference to the
	 * instancer's current target; with no node the placeholder text is used.
	 */
	private void updateTargetUFName(final TreeNode targetNode) {
		UIJob job = new UIJob("update requality cnf") {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (instancer == null || instancer.getTarget() == null)
					target.setText("<Target node is not selected>");
				TreeNode node = targetNode;
				if (node == null)
					node = instancer.getTarget();
				if ((node == null || node.isDisposed()) && !target.isDisposed())
					target.setText("<Target node is not selected>");
				if (!target.isDisposed() && node != null)
					target.setText(node.getUserVisibleName(true));
				return Status.CANCEL_STATUS;
			}

		};
		job.schedule();
	}

	private void updateTargetUFName() {
		updateTargetUFName(null);
	}

	/**
	 * Registered on the instancer by setTreeNode; reacts to iterator and target attribute changes.
	 */
	private INodeChangeListener iteratorChange = new INodeChangeListener() {

		@Override
		public void deleted(TreeNode source) {
		}

		@Override
		public void attributeChange(TreeNode source, String what, Attribute old) {
			final VirtualNode virtualNode = (VirtualNode) source;
			// A lone "_undefined" matches this first branch only; attributesChange below makes a
			// separate "_target" call so batched updates refresh both parts.
			if (what.equals("_childiterators") || what.equals("_undefined")) {
				// Widget work is posted to the display thread because the callback may arrive on
				// another thread.
				getPart().getSite().getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (!specPanel.isDisposed()) {
							boolean reuse = virtualNode.getChildIterator().getChildIteratorType() == RequalityChildIteratorType.REUSE_CARTESIAN;
							// Compares the current iterator type with whether a live "+" button
							// exists. Example: the type changes away from REUSE_CARTESIAN while
							// "+" is shown, so reuse is false and the button is live, and the
							// panel is rebuilt; otherwise only the selection and rows are
							// resynced.
							if (reuse != (addchildGen != null && !addchildGen.isDisposed())) {
								// Caches are emptied because updateSpecPanel disposes every widget
								// they point to.
								childGenVarsCombos.clear();
								childGenVarsButtons.clear();
								lastComboSelectionListeners.clear();
								lastDelPressListeners.clear();
								updateSpecPanel();
							} else {
								childGenList.select(virtualNode.getChildIterator().getChildIteratorType().ordinal());
								updateChildGenList();
							}
						}
					}
				});
			} else if (what.equals("_target") || what.equals("_undefined"))
				updateTargetUFName();
		}

		@Override
		public void moved(TreeNode source, TreeNode oldParent, boolean internal) {
		}

		@Override
		public void attributesChange(TreeNode source, ChangesSet<Attribute> what) {
			// Splits a batch of changes into single attributeChange calls with the matching old
			// value.
			if (what.contains("_childiterators") || what.contains("_undefined"))
				attributeChange(source, "_childiterators", what.getOld("_childiterators"));
			if (what.contains("_target") || what.contains("_undefined"))
				attributeChange(source, "_target", what.getOld("_target"));
		}

		@Override
		public void fireNodeResourceChange(TreeNode treeNode, String resName, Moment m, boolean inner) {
		}

	};

	/**
	 * Attached to the instancer's current target; on delete, move or a name/label/undefined change
	 * it refreshes the displayed name.
	 */
	private INodeChangeListener targetChange = new INodeChangeListener() {

		@Override
		public void deleted(TreeNode source) {
			if (instancer != null)
				updateTargetUFName(source);
		}

		@Override
		public void attributeChange(final TreeNode source, String what, Attribute old) {
			if (instancer == null)
				return;
			if (what.equals("_name") || what.equals("_undefined") || what.equals("_label")) {
				// The rename refresh goes through a workspace job, which in turn schedules the UI
				// job inside updateTargetUFName.
				WorkspaceJob wj = new WorkspaceJob("refresh name") {

					@Override
					public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
						updateTargetUFName(source);
						return Status.OK_STATUS;
					}
				};
				wj.schedule();
			}
		}

		@Override
		public void moved(TreeNode source, TreeNode oldParent, boolean internal) {
			updateTargetUFName(source);

		}

		@Override
		public void attributesChange(TreeNode source, ChangesSet<Attribute> what) {
			// Replays each changed attribute one by one; names other than name, label or undefined
			// are ignored by attributeChange.
			Map<String, Attribute> old = what.getOldMap();
			for (Map.Entry<String, Attribute> s : old.entrySet()) {
				attributeChange(source, s.getKey(), s.getValue());
			}
		}

		@Override
		public void fireNodeResourceChange(TreeNode treeNode, String resName, Moment m, boolean inner) {
		}
	};

	/**
	 * Opens a node picker on a selection event or the Insert key, then installs the chosen node as
	 * target in a transaction. The started flag is true only between starting and committing, so
	 * an exception in that span leaves it set and triggers the rollback at the end.
	 */
	private Listener selBaseLink = new Listener() {

		@Override
		public void handleEvent(final Event event) {
			boolean started = false;
			try {
				// && binds tighter than ||, so this reads (KeyDown with Insert) or Selection.
				if (event.type == SWT.KeyDown && event.keyCode == SWT.INSERT || event.type == SWT.Selection) {
					try {
						Set<String> types = new HashSet<String>();
						types.add("Requirement");
						types.add("TestPurpose");
						types.add("Comment");
						types.add("VirtualNode");
						SelectNodeDialog selDialog = new SelectNodeByTypesDialog(parent.getShell(),
								instancer.getTreeDB(), types);

						selDialog.setFilter(new ITreeNodeFilter() {

							@Override
							public boolean select(TreeNode node) {
								if (!types.contains(node.getType()))
									return false;
								// checkTarget returns null when the iterator accepts the node,
								// otherwise a reason text (shown by setTarget), so rejected nodes
								// are hidden from the dialog.
								return instancer.getChildIterator().checkTarget(instancer, node) == null; 
							}
						});

						if (selDialog.open() == SelectNodeByTypesDialog.OK) {
							TreeNode selected = selDialog.getResult();
							if (selected == null)
								return;
							// Returning here leaves started false, so no rollback is attempted for
							// a transaction that never began.
							if (!node.getTreeDB().startTransaction("Select target node"))
								return;
							started = true;
							setTarget(selected);
							node.commitAttributes();
							node.getTreeDB().commit();
							started = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
			}
			if (started)
				node.getTreeDB().rollback();
		}
	};

	/**
	 * Clears the target inside a transaction; nothing happens if the transaction cannot start.
	 */
	private Listener clearBaseLink = new Listener() {

		@Override
		public void handleEvent(final Event event) {
			if (node.getTreeDB().startTransaction("Clear target node")) {
				setTarget(null);

				node.commitAttributes();
				node.getTreeDB().commit();
			}
		}
	};

	/**
	 * Row index to the listener currently attached to that row's combo (and, below, its delete
	 * button), kept so it can be detached before a replacement is attached; keys are shifted down
	 * when a row is deleted.
	 */
	private Map<Integer, FocusListener> lastComboSelectionListeners = new HashMap<Integer, FocusListener>();
	private Map<Integer, Listener> lastDelPressListeners = new HashMap<Integer, Listener>();

	/**
	 * Moves the targetChange listener from the old target to the selected one and asks the
	 * iterator to validate the choice first. On a rejection it shows the reason and returns before
	 * the model or the text changes; otherwise the text ends up showing the selected node's name,
	 * or empty for null.
	 */
	private void setTarget(TreeNode selected) {
		try {
			TreeNode old = instancer.getTarget();
			if (old != null) {
				old.removeGuiChangeListener(targetChange);
			}
			instancer.hide = true;
			String val = null;
			if (selected != null && instancer.getChildIterator() != null)
				val = instancer.getChildIterator().checkTarget(instancer, selected);
			if (val != null) {
				instancer.hide = false;
				MessageDialog.openError(parent.getShell(), "Target selection", "Selected node of type "
						+ (selected != null ? selected.getTypeLabel() : "Node") + " cannot be child of "
						+ instancer.getUserVisibleName(true) + " because:\n" + val);
				return;
			}
			instancer.hide = false;

			// A RuntimeException from the model is reported in a dialog; execution continues, so
			// the listener is still attached and the text still updated below.
			try {
				instancer.setTarget(selected);
				instancer.commitAttributes();
			} catch (RuntimeException e) {
				e.printStackTrace();
				MessageDialog.openError(parent.getShell(), "Target selection", "Selected node cannot be target of "
						+ instancer.getUserVisibleName(true) + " because " + e.toString());
			}
			if (selected != null) {
				selected.addGuiChangeListener(targetChange);
			}
		} catch(Exception e) {
			// Any other exception rolls back an open transaction on the instancer's tree DB.
			if (instancer.getTreeDB().inTransaction())
				instancer.getTreeDB().rollback();
			e.printStackTrace();
		}
		if (selected != null)
			target.setText(selected.getUserVisibleName(true));
		else
			target.setText("");
	}

	/**
	 * Detaches both listeners so model events no longer reach disposed widgets, and disposes the
	 * font this section created in createControls.
	 */
	@Override
	public void dispose() {
		if (instancer != null) {
			instancer.removeGuiChangeListener(iteratorChange);
			TreeNode targetNode = instancer.getTarget();
			if (targetNode != null) {
				targetNode.removeGuiChangeListener(targetChange);
			}
		}
		if (specFont != null && !specFont.isDisposed())
			specFont.dispose();
		super.dispose();
	}

	/**
	 * Builds the fixed widgets in the order they appear; specPanel comes last and is filled by
	 * updateSpecPanel, which returns early while no instancer is bound.
	 */
	public Composite createComposite(Composite parentComposite, TabbedPropertySheetPage tabbedPropertySheetPage) {
		parent = tabbedPropertySheetPage.getWidgetFactory().createComposite(parentComposite);
		parent.setLayout(new GridLayout(1, true));
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// target node

		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(3, false));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		panel.setLayoutData(gd);

		Label l = new Label(panel, SWT.NONE);
		l.setText("Target:");
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		l.setBackground(parent.getBackground());
		panel.setBackground(parent.getBackground());
		selBaseButton = new Button(panel, SWT.PUSH);
		selBaseButton.setText(BUT_SEL);
		selBaseButton.setToolTipText(TITLE_SEL_BASE);
		selBaseButton.addListener(SWT.Selection, selBaseLink);
		clearBaseButton = new Button(panel, SWT.PUSH);
		clearBaseButton.setText(BUT_CLEAR);
		clearBaseButton.setToolTipText(TITLE_CLEAR_BASE);
		clearBaseButton.addListener(SWT.Selection, clearBaseLink);

		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		target = new Text(parent, SWT.READ_ONLY);
		target.setText("");
		target.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		target.setBackground(parent.getBackground());

		Composite c = new Composite(parent, SWT.NONE);
		c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		c.setLayout(new GridLayout(2, false));
		c.setBackground(parent.getBackground());
		l = new Label(c, SWT.NONE);
		l.setText("Iteration method:");
		l.setBackground(parent.getBackground());
		childGenList = new Combo(c, SWT.READ_ONLY);
		childGenList.add("Reuse");
		childGenList.add("Base element");
		// Ignored during a transaction and when the selection already matches the iterator type,
		// which is the case after updateChildGenList calls select, so programmatic selection does
		// not loop back into the model.
		childGenList.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				if (isDisposed)
					return;
				if (instancer.getTreeDB().inTransaction())
					return;
				RequalityChildIterator ci = instancer.getChildIterator();
				if (ci != null
						&& (childGenList.getSelectionIndex() == -1 || ci.getChildIteratorType().ordinal() == childGenList
								.getSelectionIndex()))
					return;
				// An empty selection (-1) is treated as index 0; the index is mapped straight to
				// the enum value.
				int sel = childGenList.getSelectionIndex();
				if (sel < 0)
					sel = 0;
				RequalityChildIteratorType tp = RequalityChildIteratorType.values()[sel];
				// If no transaction can start, the combo is reverted to the current iterator type.
				if (!instancer.getTreeDB().startTransaction("Change iterator type", true)) {
					childGenList.select(instancer.getChildIterator().getType().ordinal());
				} else {
					// The target is detached and committed, then reattached, before the new
					// iterator is installed, so the same target is kept across the type change.
					TreeNode targ = instancer.getTarget();
					try {
						instancer.setTarget(null);
						instancer.commitAttributes();
						instancer.setTarget(targ);
						// The attribute string is "ordinal|UUID:|index"; since tp = values()[sel],
						// both numbers match, e.g. sel 1 gives "1|UUID:|1".
						instancer.setChildIterator(RequalityChildIterator.fromAttributeString(null, instancer,
								tp.ordinal() + "|UUID:|" + Integer.toString(sel)));
						instancer.commitAttributes();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// Commit runs even when a step above threw, since the exception is only
					// printed.
					instancer.getTreeDB().commit();
				}
				updateSpecPanel();
			}
		});
		specPanel = new Composite(parent, SWT.NONE);
		specPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		specPanel.setLayout(new GridLayout(2, false));
		specPanel.setBackground(parent.getBackground());
		updateSpecPanel();

		return parent;
	}

	/**
	 * Holds the iterator-specific widgets; created in createComposite and checked for disposal
	 * before every rebuild.
	 */
	private Composite specPanel;

	/**
	 * Syncs the method combo to the iterator type, then for REUSE_CARTESIAN iterators reconciles
	 * the rows with the iterator's variable list. Extra rows are trimmed from the end, live rows
	 * are reused with old listeners detached and items cleared, missing rows are created, and each
	 * row gets fresh listeners bound to its index.
	 */
	private void updateChildGenList() {
		RequalityChildIterator rci = instancer.getChildIterator();
		if (rci != null)
			childGenList.select(rci.getChildIteratorType().ordinal());
		else {
			// With no iterator the first method is shown; rci is read again, and if it is still
			// null the rows are skipped.
			childGenList.select(0);
			rci = instancer.getChildIterator();
		}
		if (rci != null && rci.getChildIteratorType() == RequalityChildIteratorType.REUSE_CARTESIAN) {
			ReuseRequalityChildIterator ci = (ReuseRequalityChildIterator) rci;
			List<String> possibleVars = ci.getAttributeNames(instancer, instancer.getTreeDB());
			int i = 0;
			List<String> vars = ci.getAttributeVars();
			// remove vars
			while (vars.size() < childGenVarsCombos.size()) {
				int ind = childGenVarsCombos.size();
				childGenVarsCombos.get(ind - 1).dispose();
				childGenVarsCombos.remove(ind - 1);
				childGenVarsButtons.get(ind - 1).dispose();
				childGenVarsButtons.remove(ind - 1);
			}
			for (String s : vars) {
				// Captured index of this row for the listeners created below.
				final int j = i;
				Combo c2 = null;
				Button b2 = null;
				if (j < childGenVarsCombos.size() && !childGenVarsCombos.get(j).isDisposed()) {
					c2 = childGenVarsCombos.get(j);
					b2 = childGenVarsButtons.get(j);
					if (lastComboSelectionListeners.containsKey(j)) {
						c2.removeFocusListener(lastComboSelectionListeners.get(j));
						b2.removeListener(SWT.MouseDown, lastDelPressListeners.get(j));
						c2.removeAll();
					}
				} else {
					c2 = new Combo(childGenVars, SWT.READ_ONLY);
					childGenVarsCombos.add(c2);
					b2 = new Button(childGenVars, SWT.NONE);
					b2.setFont(specFont);
					childGenVarsButtons.add(b2);
					GridData ld = new GridData();
					ld.heightHint = ld.widthHint = childGenList.getSize().y;
					b2.setLayoutData(ld);
					// Label is the Unicode circled-times character, drawn with specFont.
					b2.setText("" + '\u2297');
				}
				final Combo c = c2;
				final Button b = b2;
				// Writes the chosen name into variable j when the combo loses focus and differs
				// from the stored value. The listener detaches itself for the transaction and
				// reattaches afterwards; if no transaction starts, the combo reselects the stored
				// value.
				lastComboSelectionListeners.put(j, new FocusListener() {

					@Override
					public void focusLost(FocusEvent e) {
						if (e.widget.isDisposed())
							return;
						if (instancer.getTreeDB().inTransaction())
							return;
						if (c.getText().equals(((ReuseRequalityChildIterator) instancer.getChildIterator())
								.getAttributeVar(j)))
							return;
						((Combo) e.widget).removeFocusListener(lastComboSelectionListeners.get(j));
						if (instancer.getTreeDB().startTransaction("Set parameter in iterator", true)) {
							((ReuseRequalityChildIterator) instancer.getChildIterator()).setAttributeVar(instancer,
									instancer.getTreeDB(), j, c.getText());
							instancer.commitAttributes();
							instancer.getTreeDB().commit();
						} else {
							((Combo) e.widget).select(((Combo) e.widget).indexOf(((ReuseRequalityChildIterator) instancer
									.getChildIterator()).getAttributeVar(j)));
						}
						((Combo) e.widget).addFocusListener(lastComboSelectionListeners.get(j));
					}

					@Override
					public void focusGained(FocusEvent e) {
					}
				});
				// The row index is looked up from the button's current position instead of j,
				// because deleting an earlier row shifts later rows down.
				lastDelPressListeners.put(j, new Listener() {

					@Override
					public void handleEvent(Event event) {
						if (event.widget.isDisposed())
							return;
						if (instancer.getTreeDB().inTransaction())
							return;
						if (instancer.getTreeDB().startTransaction("Remove parameter from iterator", true)) {
							int id = childGenVarsButtons.indexOf(event.widget);
							((ReuseRequalityChildIterator) instancer.getChildIterator()).removeAttributeVar(instancer,
									instancer.getTreeDB(), id);
							event.widget.dispose();
							childGenVarsCombos.get(id).dispose();
							childGenVarsCombos.remove(id);
							childGenVarsButtons.remove(id);
							// Shifts listener entries down by one. Example: rows 0 to 3, delete 1:
							// the lists shrink to 3, keys 1 and 2 take the entries of 2 and 3, and
							// key 3 is removed next.
							for (int i = id; i < childGenVarsCombos.size(); i++) {
								lastComboSelectionListeners.put(i, lastComboSelectionListeners.get(i + 1));
								lastDelPressListeners.put(i, lastDelPressListeners.get(i + 1));
							}
							lastComboSelectionListeners.remove(childGenVarsCombos.size());
							lastDelPressListeners.remove(childGenVarsCombos.size());
							instancer.getTreeDB().commit();
						}
						// Runs even when the transaction did not start, so the rows always reflect
						// the model.
						updateChildGenList();
						childGenVars.layout();
						childGenVars.getParent().layout();
					}

				});
				// Items skip names starting with "_", and tosel counts only shown items. Example:
				// ["_id","a","b"] with s = "b" adds a and b and selects 1; if s is not found, item
				// 0 is selected.
				int tosel = 0;
				int k = 0;
				for (String s2 : possibleVars) {
					if (s2.startsWith("_"))
						continue;
					c.add(s2);
					if (s2.equals(s))
						tosel = k;
					k++;
				}
				c.select(tosel);
				c.addFocusListener(lastComboSelectionListeners.get(j));
				b.addListener(SWT.MouseDown, lastDelPressListeners.get(j));
				i++;
			}
		}
		parent.layout();
		parent.redraw();
	}

	/**
	 * Builds the section, then creates a 14-point monospaced font for the "+" and delete buttons;
	 * dispose releases it.
	 */
	@Override
	public void createControls(Composite parentComposite, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		parentComposite.setLayout(new GridLayout(1, true));
		parentComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent = createComposite(parentComposite, tabbedPropertySheetPage);
		specFont = new Font(tabbedPropertySheetPage.getSite().getShell().getDisplay(), "Monospaced", 14, SWT.NONE);
	}

	/**
	 * Rebinds the section to a new VirtualNode and ignores any other node. Listeners on the
	 * previous instancer and its target are detached, the row caches are cleared because
	 * updateSpecPanel disposes their widgets, and then the listeners are attached to the new node
	 * and its target.
	 */
	@Override
	protected void setTreeNode(TreeNode node) {
		if (!(node instanceof VirtualNode) || isDisposed || target.isDisposed())
			return;
		if (instancer != null) {
			instancer.removeGuiChangeListener(iteratorChange);
			TreeNode oldTarget = instancer.getTarget();
			if (oldTarget != null)
				oldTarget.removeGuiChangeListener(targetChange);
		}
		instancer = (VirtualNode) node;
		if (isDisposed)
			return;

		if (!target.isDisposed()) {
			target.setText("");
		}

		childGenVarsCombos.clear();
		childGenVarsButtons.clear();
		lastComboSelectionListeners.clear();
		lastDelPressListeners.clear();

		updateSpecPanel();

		// A switch with only a default branch, so every iterator type takes this path.
		switch (instancer.getChildIterator().getChildIteratorType()) {
		default:
			if (instancer.getTarget() != null) {
				TreeNode targ = instancer.getTarget();
				// Removing before adding keeps the listener from being registered twice when the
				// same target is bound again.
				targ.removeGuiChangeListener(targetChange);
				target.setText(targ.getUserVisibleName(true));
				targ.addGuiChangeListener(targetChange);
			}
			node.addGuiChangeListener(iteratorChange);
			parent.layout();
			parent.redraw();
		}
	}

	@Override
	protected boolean affectedByAttribute(String attributeName) {
		return "_id".equals(attributeName) || "_name".equals(attributeName) || "_target".equals(attributeName)
				|| "_undefined".equals(attributeName) || "_childiterators".equals(attributeName);
	}

	/**
	 * The same five attribute names that affectedByAttribute accepts; used by requireUpdate.
	 */
	private static Set<String> ids = new HashSet<String>();

	static {
		ids.add("_id");
		ids.add("_name");
		ids.add("_undefined");
		ids.add("_target");
		ids.add("_childiterators");
	}

	/**
	 * Returns true if any changed name is in ids or lacks a leading underscore. Example:
	 * {"_x","name"} gives true from "name", {"_x"} gives false, and an empty set gives false.
	 */
	@Override
	public boolean requireUpdate(TreeNode source, ChangesSet<Attribute> what) {
		for (String s : what.getAll()) {
			if (ids.contains(s))
				return true;
			if (s.startsWith("_"))
				continue;
			return true;
		}
		return false;
	}
}
