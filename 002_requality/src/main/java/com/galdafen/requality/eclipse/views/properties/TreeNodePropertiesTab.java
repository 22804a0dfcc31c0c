/*
 * A base for tabbed property sections that show one TreeNode and keep it current. setInput takes
 * the first selected element, either a node or the root node of a project's tracked tree, and
 * hands it to setTreeNodeSafe. setTreeNodeSafe moves the GUI change listener to the new node and
 * queues the subclass's setTreeNode on the display thread. Listener callbacks run setTreeNodeSafe
 * again: one fires when the shown node's attributes change, and one fires when a tree opens or
 * closes. When the shown node or one of its ancestors is deleted, the tab clears its node and
 * reselects parents. isDisposed and updating guard the queued work and the description write-back.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public abstract class TreeNodePropertiesTab extends AbstractPropertySection {

	/**
	 * Starts true and is cleared only at the end of createControls, then set again by dispose;
	 * queued updates do nothing while it is true.
	 */
	boolean isDisposed = true;
	protected TreeNode node;

	/**
	 * Registered with addGuiChangeListener on whichever node is currently shown, and removed from
	 * the previous node on every switch.
	 */
	INodeChangeListener nodeChangeListener = new PropertyTabNodeChangeListener();

	/**
	 * One adapter per tab; each call retargets it to the latest viewer and node.
	 */
	private DescriptionFocusAdapter standardDescAdapter;

	/**
	 * Returns one shared adapter after pointing it at the given viewer and node. A Location with
	 * requirements is replaced by its first requirement, so descriptions are edited on that
	 * requirement.
	 */
	protected FocusAdapter getDescriptionFocusAdapter(TextViewer adesc,
			TreeNode node) {

		if (standardDescAdapter == null) {
			standardDescAdapter = new DescriptionFocusAdapter();
		}

		standardDescAdapter.setViewer(adesc, toRequirementOrNode(node));
		return standardDescAdapter;
	}

	private class DescriptionFocusAdapter extends FocusAdapter {

		private TextViewer adesc;
		private TreeNode node;

		public void setViewer(TextViewer viewer, TreeNode newNode) {
			adesc = viewer;
			node = newNode;
		}

		/**
		 * Reads the whole document, wraps it with CoreUtils.htmlEncapsulate and compares it with
		 * the stored description. Only a difference opens a transaction named "Update " plus the
		 * type label, which sets, saves and commits the new text. If the transaction is refused,
		 * the viewer is reset to the stored description. It returns at once while updating is set,
		 * so refilling the viewer during a node switch does not write back.
		 */
		public void focusLost(org.eclipse.swt.events.FocusEvent e) {

			if (updating) {
				return;
			}

			if (node == null)
				return;

			String oldDescr = node.getDescription();
			if (oldDescr == null) {
				oldDescr = ""; // required for next if wo NPE
			}
			String newDescr = "";
			if (adesc.getDocument() == null) {
				return;
			}
			try {
				newDescr = adesc.getDocument().get(0,
						adesc.getDocument().getLength());
				newDescr = CoreUtils.htmlEncapsulate(newDescr);
			} catch (BadLocationException ex) {
				ex.printStackTrace();
			}
			if (oldDescr.equals(newDescr)) {
				return;
			}
			if (node.getTreeDB().startTransaction(
					"Update " + node.getTypeLabel(), true)) {
				node.setDescription(newDescr);
				node.saveAttributes();
				node.getTreeDB().commit();
			} else {
				adesc.setDocument(new Document(node.getDescription()));
			}
		}

		public void setTreeNode(TreeNode newNode) {
			node = newNode;
		}
	}

	private class PropertyTabNodeChangeListener implements INodeChangeListener {

		/**
		 * The runtime class name of the enclosing tab, captured when the listener is built.
		 */
		private String tabClassName;

		private PropertyTabNodeChangeListener() {
			tabClassName = TreeNodePropertiesTab.this.getClass().getName();
		}

		public String getTabClassName() {
			return tabClassName;
		}

		@Override
		public void attributeChange(TreeNode source, String what) {
			if (source == null) {
				return;
			}
			// A change to the shown node refreshes the tab; with no node shown, any changed
			// non-null node is adopted.
			if (node == null || node.equals(source)) {
				setTreeNodeSafe(source);
			}
		}

		@Override
		public void deleted(TreeNode source) {

			// The trailing "/" keeps ids apart: shown node "a/b/c" matches source "a/b" and "a/b/c"
			// but not "a/bc".
			if (node == null
					|| (node.getQualifiedId() + "/").contains(source
							.getQualifiedId() + "/")) {
				// Node and uuid are cleared before the page is touched, so later events see no
				// node even if the page control is gone.
				node = null;
				uuid = null;
				if (page.getControl().isDisposed()) {
					return;
				}
				List<TreeNode> sel = RequalityCNF.getSelectedNodes();
				List<TreeNode> selNew = new ArrayList<>();
				if (sel == null) {
					return;
				}
				// Each selected node inside the deleted subtree is replaced by the deleted node's
				// parent, and duplicates are dropped. Deleting "a/b" while "a/b/c" and "a/b/d" are
				// selected leaves the single parent of "a/b".
				for (TreeNode node : sel) {
					if ((node.getQualifiedId() + "/").contains(source
							.getQualifiedId() + "/")) {
						node = source.getParent();
					}
					if (!selNew.contains(node)) {
						selNew.add(node);
					}
				}
				// The rebuilt selection is pushed only when the page has a current tab; it goes to
				// the page and to this section's own setInput.
				if (page.getCurrentTab() != null) {
					IStructuredSelection selection = new StructuredSelection(
							selNew.toArray());
					page.selectionChanged(getPart(), selection);
					setInput(getPart(), selection);
				}
			}
		}

		@Override
		public void moved(TreeNode source, TreeNode oldParent, TreeNode newParent) {

		}

	};

	/**
	 * Opening or closing any tree re-applies the current node, so the tab is redrawn against the
	 * tree's new state.
	 */
	ITreeStateListener treeStateListener = new ITreeStateListener() {

		@Override
		public void open(TreeDB db) {
			setTreeNodeSafe(node);
		}

		@Override
		public void close(TreeDB db) {
			setTreeNodeSafe(node);
		}

		@Override
		public void delete(IProject proj) {
		}

	};

	/**
	 * Undoes both registrations: the GUI listener on the shown node and the tree listener added in
	 * the constructor.
	 */
	@Override
	public void dispose() {

		isDisposed = true;

		if (node != null) {
			node.removeGuiChangeListener(nodeChangeListener);
		}

		node = null;
		uuid = null;

		TreesTracker.getTracker().removeListener(treeStateListener);

		super.dispose();
	}

	protected boolean updating = false;
	private UUID uuid;
	private TabbedPropertySheetPage page;

	/**
	 * The listener swap happens at once, but assigning node and calling setTreeNode are deferred
	 * through asyncExec. Display.getCurrent is null off the UI thread, so the default display is
	 * used then. The queued run does nothing if the tab is disposed or newNode is disposed.
	 */
	private void setTreeNodeSafe(final TreeNode newNode) {
		if (node != null) {
			node.removeGuiChangeListener(nodeChangeListener);
		}
		Display d = Display.getCurrent();
		if (d == null) {
			d = Display.getDefault();
		}
		updating = true;
		d.asyncExec(new Runnable() {

			@Override
			public void run() {
				if (!isDisposed && (newNode == null || !newNode.isDisposed())) {
					node = newNode;
					// A null node clears the tab without calling setTreeNode.
					if (node == null){
						updating = false;
						return;
					}
					// The adapter is retargeted before the subclass refills its widgets, so a
					// later focus loss saves to the new node.
					if (standardDescAdapter != null) {
						standardDescAdapter.setTreeNode(toRequirementOrNode(newNode));
					}
					setTreeNode(newNode);
					updating = false;
				}
			}
		});
		if (newNode != null) {
			newNode.addGuiChangeListener(nodeChangeListener);
		}
	}

	/**
	 * Fills the section's widgets; it is called on the display thread with a non-null, undisposed
	 * node.
	 */
	protected abstract void setTreeNode(TreeNode newNode);

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// A selection whose first element is neither a node nor a project with a tracked tree
		// leaves the tab unchanged.
		TreeNode node = toTreeNode(selection);
		if (node != null) {
			uuid = node.getUUId();
			setTreeNodeSafe(node);
		}
	}

	protected static TreeNode toRequirementOrNode(TreeNode newNode) {
		TreeNode node = toRequirement(newNode);
		if (node != null) {
			return node;
		}
		return newNode;
	}

	/**
	 * Returns the first requirement the Location yields, or null when it has none or the node is
	 * neither type.
	 */
	protected static Requirement toRequirement(TreeNode node) {
		if (node instanceof Requirement) {
			return (Requirement) node;
		}
		if (node instanceof Location) {
			Location location = (Location) node;
			for (Requirement req : location.getRequirements()) {
				return req;
			}
		}
		return null;
	}

	/**
	 * The selection is cast to IStructuredSelection, so callers must pass one. A project maps to
	 * its tracked tree's root, or to null if no tree is tracked.
	 */
	public static TreeNode toTreeNode(ISelection sel) {
		Object o = ((IStructuredSelection) sel).getFirstElement();
		if (o instanceof TreeNode) {
			return (TreeNode) o;
		} else if (o instanceof IProject) {
			TreeDB db = TreesTracker.getTracker().getTree((IProject) o);
			if (db != null) {
				return db.getRootNode();
			}
		}
		return null;
	}

	public TreeNodePropertiesTab() {
		TreesTracker.getTracker().addListener(treeStateListener);
	}

	/**
	 * Creates the widgets for this property section.
	 */
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		// The page is stored before the superclass setup because deleted() uses it to push new
		// selections.
		this.page = tabbedPropertySheetPage;
		super.createControls(parent, tabbedPropertySheetPage);
		isDisposed = false;

	}

}
