package com.galdafen.requality.eclipse.ui;

import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.ITreeNodeProvider;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.selection.IUIStateChangeListener;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.views.actions.OpenAction;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.progress.UIJob;

/**
 * Links explorer: shows the outgoing links, terms, incoming links and term referrers of the node
 * selected in the Requality explorer. Which directions are shown and which link names pass are
 * chosen from the view menu.
 */
public class RequalityLCNF extends CommonNavigator {

	/**
	 * Bit 1 shows outgoing links, terms and term referrers; bit 2 shows incoming links.
	 */
	private static int referenceDirection = 3;

	/**
	 * Link names shown per tree; a tree without an entry (or with an empty set) shows all names.
	 */
	private static Map<TreeDB, Set<String>> filters = new HashMap<TreeDB, Set<String>>();

	/**
	 * Holds the most recently created links view; dispose clears it.
	 */
	private static RequalityLCNF activeNavigator = null;

	/**
	 * The node whose links are shown (the view input).
	 */
	private TreeNode treeSelectedNode = null;

	private final IUIStateChangeListener uiListener = new IUIStateChangeListener() {
		public void newActiveNodes(final List<TreeNode> nodes) {
			// Empty notices and the node already shown are ignored, so the viewer input is not
			// reset needlessly.
			if (nodes == null || nodes.size() == 0 || nodes.get(0) == treeSelectedNode)
				return;
			UIJob uj = new UIJob("update requality links explorer") {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					// The job runs later, when the view or the node may already be gone; both are
					// checked again, and the job cancels.
					if (getCommonViewer() == null || getCommonViewer().getControl().isDisposed())
						return Status.CANCEL_STATUS;
					TreeNode node = nodes.get(0);
					if (node == null || node.isDisposed())
						return Status.CANCEL_STATUS;
					treeSelectedNode = node;
					getCommonViewer().setInput(node);
					return Status.OK_STATUS;
				}
			};
			// Jobs bound to the same viewer conflict, so input updates run one at a time.
			uj.setRule(new ObjectRule(getCommonViewer()));
			// INTERACTIVE lets the update run ahead of long background jobs.
			uj.setPriority(Job.INTERACTIVE);
			uj.schedule();
		}
	};

	public RequalityLCNF() {
		super();
		// The newest view becomes the one the static getters read.
		activeNavigator = this;
		// Registers the source that the listener is later added under.
		EventSource.registerEventSource(EventSource.LCNF);
	}

	@Override
	public void createPartControl(Composite aParent) {
		super.createPartControl(aParent);
		// Added once the viewer exists, since the listener binds its jobs to the viewer.
		SelectionManager.getOne().addChangeListener(EventSource.LCNF, uiListener);
		// the node of the selected row is what the commands (Open) act on, as the explorer's selection is
		// (GENERAL is then the last source); the other views, this one included, keep the node whose links
		// are shown (the explorer's selection would otherwise move to the row's node and cover the colour
		// Highlight Links gives it, and this view, holding the row's node, would not hear of that node
		// when another view selects it)
		getCommonViewer().addSelectionChangedListener(e -> {
			TreeNode node = getSelectedNode();
			// Rows that are no node leave the shared selection as it is.
			if (node != null)
				SelectionManager.getOne().setActiveNodes(Collections.singletonList(node),
						Collections.singletonList(treeSelectedNode), EventSource.GENERAL);
		});
		// a double-click opens it, as in the explorer
		getCommonViewer().addOpenListener(e -> new OpenAction().run());
		fillViewMenu(getViewSite().getActionBars().getMenuManager());
	}

	@Override
	public void dispose() {
		// The listener goes before super.dispose; activeNavigator is cleared only if this is still
		// the newest view, so an older view's dispose keeps the newer one reachable.
		SelectionManager.getOne().removeChangeListener(EventSource.LCNF, uiListener);
		if (activeNavigator == this)
			activeNavigator = null;
		super.dispose();
	}

	@Override
	protected Object getInitialInput() {
		// Without a live explorer selection the input is the workspace root and treeSelectedNode
		// stays null.
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes(EventSource.EXPLORER);
		if (nodes != null && nodes.size() > 0 && nodes.get(0) != null && !nodes.get(0).isDisposed()) {
			treeSelectedNode = nodes.get(0);
			return treeSelectedNode;
		}
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	private void fillViewMenu(IMenuManager menu) {
		menu.add(new DirectionAction("Outgoing Links", 1));
		menu.add(new DirectionAction("Incoming Links", 2));
		menu.add(new Action("Filter Link Names...") {
			@Override
			public void run() {
				// Filters are kept per tree, so there must be a shown node to know the tree.
				if (treeSelectedNode == null)
					return;
				// Keyed by the root tree, so all trees sharing one root share one filter;
				// getFilters maps to the same key.
				TreeDB db = Instantiator.getRootTree(treeSelectedNode.getTreeDB());
				Set<String> fl = filters.get(db);
				InputDialog d = new InputDialog(getSite().getShell(), "Filter Link Names",
						"Link names to show, separated by commas (empty shows all):",
						fl == null ? "" : String.join(", ", fl), null);
				if (d.open() != Window.OK)
					return;
				Set<String> names = new LinkedHashSet<String>();
				// Blank names and duplicates are dropped and the typed order kept: "a, , b,a"
				// gives [a, b]; an empty answer stores an empty set, which shows all names.
				for (String s : d.getValue().split(",")) {
					if (s.trim().length() > 0)
						names.add(s.trim());
				}
				filters.put(db, names);
				refreshView();
			}
		});
	}

	private void refreshView() {
		if (getCommonViewer() != null && !getCommonViewer().getControl().isDisposed()) {
			// Setting the input again makes the content provider build the link groups anew.
			getCommonViewer().setInput(getCommonViewer().getInput());
		}
	}

	/**
	 * Toggles one bit of the reference direction.
	 */
	private class DirectionAction extends Action {
		private final int bit;

		DirectionAction(String text, int bit) {
			super(text, IAction.AS_CHECK_BOX);
			this.bit = bit;
			// The check box starts from the shared bits: with 3 both boxes are checked.
			setChecked((referenceDirection & bit) == bit);
		}

		@Override
		public void run() {
			// With 3, unchecking "Outgoing Links" leaves 2 and checking it again gives 3; the bits
			// are static, so every links view sees the change, though only this one is refreshed.
			if (isChecked())
				referenceDirection |= bit;
			else
				referenceDirection &= ~bit;
			refreshView();
		}
	}

	/**
	 * Names of the links shown for the given tree; null or empty means all.
	 */
	public static Set<String> getFilters(TreeDB db) {
		// The tree is mapped to its root tree, as when the filter is stored.
		return filters.get(Instantiator.getRootTree(db));
	}

	public static int getReferenceDirection() {
		return referenceDirection;
	}

	/**
	 * The node selected in the links view, or null.
	 */
	public static TreeNode getSelectedNode() {
		// Null until a links view is created and after the newest one is disposed.
		if (activeNavigator == null || activeNavigator.getCommonViewer() == null)
			return null;
		ISelection selection = activeNavigator.getCommonViewer().getSelection();
		if (!(selection instanceof IStructuredSelection))
			return null;
		Object obj = ((IStructuredSelection) selection).getFirstElement();
		if (obj instanceof TreeNode)
			return (TreeNode) obj;
		// Wrapped rows give their node, as in the sorter.
		if (obj instanceof ITreeNodeProvider)
			return ((ITreeNodeProvider) obj).getNode();
		return null;
	}

	/**
	 * The node selected in the Requality explorer whose links the view shows, or null.
	 */
	public static TreeNode getTreeSelectedNode() {
		if (activeNavigator == null)
			return null;
		return activeNavigator.treeSelectedNode;
	}
}
