/*
 * An Eclipse editor part that shows an HTML and JavaScript page inside an SWT Browser and lets
 * that page work on a tree database of nodes. createPartControl loads the page from a file under
 * the plugin's jstools folder. It also registers BrowserFunction callbacks through which page
 * scripts read nodes as JSON and create, rename, move, copy, paste and delete them inside database
 * transactions. Change events from the main tree and from its virtual tree reach
 * guiTreeChangeListener, which picks the nodes to redraw and passes them to refresh; refresh then
 * calls the page's onChangeNode on the UI thread. Selection passes between the page, the outline
 * page and workbench selection listeners through currentSelection. init must run before
 * createPartControl, because it sets node, db and dbs, which nearly every callback uses.
 */
package com.galdafen.requality.eclipse.ui.editors;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.ITreeLogic.IdContainsWrongChars;
import com.galdafen.requality.core.ITreeLogic.IdEmpty;
import com.galdafen.requality.core.ITreeLogic.PastingIntoLeafException;
import com.galdafen.requality.core.ITreeLogic.SameIdExistsInChildren;
import com.galdafen.requality.core.ITreeLogic.TreeLogicException;
import com.galdafen.requality.core.ITreeLogic.WrongProjectException;
import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.TreeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeChangeEvent;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.handlers.DeleteSelection;
import com.galdafen.requality.eclipse.handlers.copypaste.CopyHandler;
import com.galdafen.requality.eclipse.handlers.copypaste.EclipseCopyHandler;
import com.galdafen.requality.eclipse.handlers.copypaste.EclipsePasteHandler;
import com.galdafen.requality.eclipse.handlers.copypaste.PasteEclipseHandler;
import com.galdafen.requality.eclipse.ui.dialogs.EditElementDialog;
import com.galdafen.requality.eclipse.ui.dialogs.SelectNodeDialog;
import com.galdafen.requality.eclipse.ui.dialogs.SelectNodesFromList;
import com.galdafen.requality.eclipse.ui.dialogs.SelectTestPurposeDialog;
import com.galdafen.requality.eclipse.ui.dialogs.TemplatesSelectionDialog;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.TestPurpose;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.tests.TestDialogProvider;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.operations.UndoRedoActionGroup;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses choose the page module through the String constructor. The editor is its own
 * ISelectionProvider, so the node selected in the page becomes the workbench selection for this
 * part.
 */
public abstract class JSEditor extends EditorPart implements ISelectionProvider {

	/**
	 * Values a caller can pass to setEditMode; the page reads whatever mode is stored through its
	 * getReadOnlyMode callback.
	 */
	public static final int EDIT_MODE_REQ_RO = 1;
	public static final int EDIT_MODE_TP_RO = 2;

	/**
	 * Created in createPartControl and null before it, which is why the asynchronous runnables
	 * check for null as well as for disposal.
	 */
	private Browser browser;
	/**
	 * The page file resolved in the constructor; it stays null if resolving the plugin path threw
	 * IOException.
	 */
	protected File html;

	/**
	 * Root node of the editor, taken from the editor input. relates and refresh compare qualified
	 * ids against it to decide whether a change is visible here.
	 */
	private TreeNode node;
	/**
	 * Node last selected through the page or the outline; null until something is chosen, and
	 * getCurrentSelection then falls back to targetNode.
	 */
	private TreeNode currentSelection;
	private TreeDB db;

	/**
	 * Main tree first, then its virtual tree; getValidDB probes them in this order, so a UUID that
	 * both trees know resolves to the main tree.
	 */
	private List<TreeDB> dbs;

	/**
	 * Created on first request in getAdapter; setSelection skips it while it is null or its
	 * control is disposed.
	 */
	private UniEditorOutlinePage uniEditorOutlinePage;

	/**
	 * True while a modal Java dialog opened from a page callback is showing; setUniEditorFocus
	 * does not push focus into the page during that time.
	 */
	private boolean javaDialogOpened = false;

	/**
	 * editMode starts at 0 and is handed to the page unchanged; editVirtualMode is what
	 * getReadOnlyModeOnNode returns for virtual nodes.
	 */
	private int editMode = 0;
	private int editVirtualMode = 8;

	/**
	 * Last sorting string seen on the tree. getChanged compares it with the current one so that a
	 * sorting change on the root reloads the whole page.
	 */
	private String storedSortingString = null;

	public String getSelectionText() {
		return getSelectionText(true);
	}

	/**
	 * Asks the page script for its selected text, and a null result becomes "". The processed form
	 * splits on line feeds and spaces and joins the tokens with single spaces, so "a\n  b c"
	 * becomes "a b c". The raw form keeps line breaks for clipboard copies.
	 */
	private String getSelectionText(boolean processed) {
		String res = (String) browser.evaluate("return getSelectionText();");
		if (res == null) {
			return "";
		}
		if (!processed) {
			return res;
		}
		// Only line feed and space are delimiters, so tabs and carriage returns stay inside the
		// tokens.
		StringTokenizer st = new StringTokenizer(res, "\n ");
		res = "";
		while (st.hasMoreTokens()) {
			if (!res.isEmpty()) {
				res += " ";
			}
			res += st.nextToken();
		}
		return res;
	}

	/**
	 * Carriage returns and line feeds are escaped before the text goes into a single-quoted
	 * JavaScript literal, so the script stays on one line.
	 */
	private void setSelectionText(String text) {
		execute("setSelectionText('" + text.replace("\r", "\\r").replace("\n", "\\n") + "');");
	}
	
	/**
	 * Handles keys released inside the browser. Ctrl with the c key copies the page's raw selected
	 * text to the system clipboard as plain text, and F5 redraws the editor's root node and
	 * reloads the page.
	 */
	final class BrowserKeyListener implements KeyListener {

		@Override
		public void keyReleased(KeyEvent e) {
			if ((e.stateMask & SWT.CTRL) != 0) {
				if (e.keyCode == 'c') {
					// Raw text keeps the line breaks in the copy; an empty or whitespace-only
					// selection leaves the clipboard unchanged.
					String textData = getSelectionText(false);
					if (textData == null || textData.trim().equals("")) {
						return;
					}
					// A new Clipboard is made for each copy and disposed right after, because it
					// holds native resources.
					Clipboard clipboard = new Clipboard(getSite().getShell()
							.getDisplay());
					TextTransfer textTransfer = TextTransfer.getInstance();
					Transfer[] transfers = new Transfer[] { textTransfer };
					Object[] data = new Object[] { textData };
					clipboard.setContents(data, transfers,
							DND.CLIPBOARD);
					clipboard.dispose();
				}

				switch (e.keyCode) {
				}

			}

			if (e.keyCode == SWT.F5) {
				// refresh asks the page to redraw the root first, then the whole page is reloaded
				// from its URL.
				refresh(node);
				browser.refresh();
			}
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}
	}

	/**
	 * Follows trees opened, closed and projects deleted, as reported by TreesTracker, and keeps
	 * the GUI listener registration and the editor's lifetime in step with the editor's own tree.
	 */
	private ITreeStateListener treeStateListener = new ITreeStateListener() {

		@Override
		public void open(TreeDB TDB) {
			// When this editor's tree is reopened the listener is attached again; the containment
			// check prevents a second registration, which would make every change refresh twice.
			if (db.equals(TDB)) {
				if (!TDB.getGUIListeners().contains(guiTreeChangeListener)) {
					TDB.addGUIListener(guiTreeChangeListener);
				}
			}
		}

		@Override
		public void close(TreeDB TDB) {
			// The listener is detached from any tree that closes, but the editor closes only when
			// the closed tree is its own.
			TDB.removeGUIListener(guiTreeChangeListener);
			if (!db.equals(TDB)) {
				return;
			}
			closeEditor();
		}

		@Override
		public void delete(IProject proj) {
			// Closes the editor when the deleted project is the one that owns this editor's main
			// tree.
			IProject project = TreesTracker.getTracker().getProject(db);
			if (!project.equals(proj)) {
				return;
			}
			closeEditor();
		}
	};
	/**
	 * Reacts when the user picks a node in the outline page: the page gets the focus,
	 * currentSelection follows, and the explorer view's linking is touched only when it is already
	 * on.
	 */
	private ISelectionChangedListener outlineSelectionChangeListener = new ISelectionChangedListener() {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection selection = (IStructuredSelection) event
					.getSelection();
			if (selection.isEmpty()) {
				return;
			}
			TreeNode sel = (TreeNode) selection.getFirstElement();
			// If the selection object is also a NodeEditorInput with a data node, that node
			// replaces the first element.
			if (selection instanceof NodeEditorInput) {
				TreeNode dat = (TreeNode) ((NodeEditorInput) selection)
						.getData();
				if (dat != null) {
					sel = dat;
				}
			}
			// setSelection records each UUID it pushes into the outline. When the outline reports
			// that same node back, the entry is consumed and the event ignored, so a selection
			// made in the page does not bounce back into it.
			if (sendtooutline.contains(sel.getUUId())) {
				sendtooutline.remove(sel.getUUId());
				return;
			}

			setUniEditorFocus(sel.getUUId());
			currentSelection = sel;
			// Finds the explorer view by its id; anything that is not a CommonNavigator is left
			// alone.
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().findView("com.galdafen.requality.views.RequalityExplorer");

			if (view instanceof CommonNavigator) {
				CommonNavigator navigator = (CommonNavigator) view;
				if (navigator.isLinkingEnabled())
					navigator.setLinkingEnabled(true);
			}
		}
	};

	/**
	 * A list, not a set: a UUID pushed twice needs two echoes before outline events for it take
	 * effect again, because each remove drops one occurrence.
	 */
	private List<UUID> sendtooutline = new ArrayList<UUID>();
	
	/**
	 * On the first call with nothing selected, the selection node from the editor input is cached
	 * as the current selection.
	 */
	public TreeNode getCurrentSelection() {
		if (currentSelection == null) {
			currentSelection = targetNode;
		}
		return currentSelection;
	}

	/**
	 * A null node only clears the selection, touching neither the page nor the outline. Otherwise
	 * the page focus is scheduled, the node is recorded, its UUID is marked as an expected outline
	 * echo, and the outline is updated if it is alive. If there is no outline, the mark stays in
	 * sendtooutline until a matching outline event consumes it.
	 */
	public void setSelection(TreeNode node) {
		if (node == null) {
			currentSelection = node;
			return;
		}
		setUniEditorFocus(node.getUUId());
		currentSelection = node;
		sendtooutline.add(node.getUUId());
		if (uniEditorOutlinePage != null
				&& !uniEditorOutlinePage.getControl().isDisposed()) {
			uniEditorOutlinePage.setSelection(new StructuredSelection(node));
		}
	}

	public boolean findText(String aString, boolean aCaseSensitive,
			boolean aBackwards, boolean aWrapAround) {
		// escape the text so it stays inside the JavaScript string literal
		String escaped = aString.replace("\\", "\\\\").replace("'", "\\'");
		// The three flags are put into the script as the literals true and false, and the Object
		// result of the script is unboxed to boolean.
		return (boolean) browser
				.evaluate("return findText('" + escaped + "',"
						+ aCaseSensitive + "," + aBackwards + "," + aWrapAround
						+ ");");
	}

	/**
	 * Turns tree events into calls to refresh. Each get helper returns the node the page must
	 * redraw, or null when the change is not visible here. The batch variant collects the results
	 * into a set, so a node touched several times in one batch is redrawn once.
	 */
	ITreeChangeListener guiTreeChangeListener = new TreeChangeListener() {

		// Nodes to refresh after a move: new parent, old parent, the node itself
		private TreeNode[] getMoved(TreeNode nde, TreeNode oldParent) {
			// Slots that are not needed stay null, and all three stay null when none of the nodes
			// relates. Example: a node moved from one related parent to another fills slot 0 with
			// the new parent and slot 1 with the old one. Slot 2 stays empty, because redrawing
			// the new parent already covers the node.
			TreeNode[] nodes = new TreeNode[3];
			if (!relates(nde) && !relates(nde.getParent())
					&& !relates(oldParent)) {
				return nodes;
			}
			boolean upparent = false;
			if (relates(nde.getParent())) {
				nodes[0] = nde.getParent();
				upparent = true;
			}
			// The old parent is added only when it differs by UUID from the new one; a reorder
			// inside the same parent needs one redraw.
			if (!nde.getParent().getUUId().equals(oldParent.getUUId())
					&& relates(oldParent)) {
				nodes[1] = oldParent;
			}
			if (relates(nde) && !upparent) {
				nodes[2] = nde;
			}
			return nodes;
		}

		@Override
		public void moved(TreeNode nde, TreeNode oldParent) {
			for (TreeNode n : getMoved(nde, oldParent)) {
				if (n != null) {
					JSEditor.this.refresh(n);
				}
			}
		}

		// If the editor's own root can no longer be loaded, the root itself was deleted, so the
		// editor closes and nothing is redrawn. Otherwise the deleted node's parent is redrawn
		// when it still loads and relates to this editor.
		private TreeNode getDeleted(NodeDesc nodeDesc) {
			if (!JSEditor.this.db.getStorage().canLoad(
					JSEditor.this.node.getUUId())) {
				JSEditor.this.closeEditor();
				return null;
			}
			if (JSEditor.this.db.getStorage().canLoad(
					nodeDesc.getParentUUId())) {
				TreeNode parentNode = JSEditor.this.db.getNode(nodeDesc
						.getParentUUId());
				if (relates(parentNode)) {
					return parentNode;
				}
			}
			return null;
		}

		@Override
		public void deleted(NodeDesc nodeDesc) {
			TreeNode del = getDeleted(nodeDesc);
			if (del != null) {
				JSEditor.this.refresh(del);
			}
		}

		// Returns the node to redraw for an attribute change, or null. A root whose sorting string
		// changed returns the root, and the caller then reloads the whole page.
		private TreeNode getChanged(TreeNode nde, Set<String> what) {
			if (!relates(nde)) {
				return null;
			}
			if (nde.isRoot()
					&& !JSEditor.this.db.getSortingString().equals(
							JSEditor.this.storedSortingString)) {
				// The stored value is updated here so the same sorting change does not trigger
				// another reload on the next event.
				JSEditor.this.storedSortingString = JSEditor.this.db
						.getSortingString();
				return nde;
			}
			TreeNode n = nde;
			// A virtual node is swapped for its copy in the main tree when the main storage can
			// load that UUID, so the redraw targets the node the page shows.
			if (n.isVirtual()
					&& JSEditor.this.db.getStorage().canLoad(n.getUUId())) {
				n = JSEditor.this.db.getNode(n.getUUId());
			}
			boolean changeIt = false;
			boolean changeParent = false;
			// Status, description and id attributes mark the node itself; position attributes mark
			// its parent. The loop stops at the first attribute that marks anything. Example: what
			// = {"_index"} on a child gives changeParent, and the parent is returned.
			for (String w : what) {
				if (Attribute.affectsStatus(nde, w)) {
					changeIt = true;
				}
				if (Attribute.affectsDescription(nde, w)
						|| Attribute.affectsId(nde, w)) {
					changeIt = true;
				}
				if (Attribute.affectsPosition(nde, w)) {
					changeParent = true;
				}
				if (changeParent || changeIt) {
					break;
				}
			}
			// A position change of the editor's root is not passed on to its parent, because that
			// parent is outside this page; when no other flag is set, nothing is redrawn.
			if (n.getQualifiedId().equals(
					JSEditor.this.node.getQualifiedId())) {
				changeParent = false;
			}
			if (changeParent) {
				return n.getParent();
			}
			if (changeIt && !changeParent) {
				return n;
			}
			return null;
		}

		@Override
		public void changed(TreeNode nde, Set<String> what) {
			TreeNode changedNode = getChanged(nde, what);
			if (changedNode != null) {
				if (changedNode.isRoot()) {
					JSEditor.this.refresh(JSEditor.this.node);
					if (!JSEditor.this.browser.isDisposed()) {
						JSEditor.this.browser.refresh();
					}
				} else {
					JSEditor.this.refresh(changedNode);
				}
			}
		}

		// Whether the node is shown in this editor (or is the tree root)
		private boolean relates(TreeNode nde) {
			String qid = nde.getQualifiedId();
			String rootqid = JSEditor.this.node.getQualifiedId();
			// A substring test, not a prefix test: with root "A/B", the node "A/B/C" relates. A
			// node whose qualified id lacks the root's id relates only if it is the tree root.
			if (!qid.contains(rootqid)) {
				return nde.isRoot();
			}
			return true;
		}

		// A created node is shown by redrawing its parent. The node itself is used when it has no
		// parent or when it is the editor's root, and virtual nodes are swapped for their
		// main-tree copy.
		private TreeNode getCreated(TreeNode nde) {
			if (!relates(nde)) {
				return null;
			}
			TreeNode n = nde.getParent();
			if (n == null
					|| nde.getUUId().equals(JSEditor.this.node.getUUId())) {
				n = nde;
			}
			if (n.isVirtual()
					&& JSEditor.this.db.getStorage().canLoad(n.getUUId())) {
				n = JSEditor.this.db.getNode(n.getUUId());
			}
			return n;
		}

		@Override
		public void created(TreeNode nde) {
			TreeNode createdNode = getCreated(nde);
			if (createdNode != null) {
				JSEditor.this.refresh(createdNode);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void changed(List<TreeNodeChangeEvent> changes) {
			Set<TreeNode> affNodes = new HashSet<TreeNode>();
			for (TreeNodeChangeEvent event : changes) {
				switch (event.getType()) {
				case CREATE: {
					TreeNode rt = getCreated(event.getTreeNodeTarget());
					if (rt != null) {
						affNodes.add(rt);
					}
					break;
				}
				case CHANGE: {
					TreeNode rt = getChanged(event.getTreeNodeTarget(),
							(Set<String>) event.getArguments()[1]);
					if (rt != null) {
						affNodes.add(rt);
					}
					break;
				}
				case DELETE: {
					TreeNode rt = getDeleted(event.getNodeDescTarget());
					if (rt != null) {
						affNodes.add(rt);
					}
					break;
				}
				case MOVE: {
					for (TreeNode r : getMoved(event.getTreeNodeTarget(),
							(TreeNode) event.getArguments()[1])) {
						if (r != null) {
							affNodes.add(r);
						}
					}
					break;
				}
				default:
					break;
				}
			}
			// Each affected node is redrawn once after the whole batch has been examined.
			for (TreeNode nd : affNodes) {
				JSEditor.this.refresh(nd);
			}
		}
	};

	/**
	 * Takes the TreeLogic from req's tree, or from the parent's when req is null, and returns
	 * false when both are null. The id rules are applied by isChildIdValidExc, which may throw the
	 * declared exceptions.
	 */
	private static boolean reqIdValidExc(TreeNode req, TreeNode parent,
			String text) throws SameIdExistsInChildren, IdEmpty,
			IdContainsWrongChars {
		if (req == null && parent == null) {
			return false;
		}
		TreeLogic tlogic;
		if (req == null) {
			tlogic = parent.getTreeDB().getTreeLogic();
		} else {
			tlogic = req.getTreeDB().getTreeLogic();
		}
		return tlogic.isChildIdValidExc(parent, req, text);

	}

	/**
	 * Boolean form used by checkName; any TreeLogicException counts as an invalid id.
	 */
	private static boolean reqIdValid(TreeNode req, TreeNode parent, String text) {
		try {
			return reqIdValidExc(req, parent, text);
		} catch (TreeLogicException exc) {
			return false;
		}
	}

	/**
	 * A null or empty name skips the id check, but the parent's type must still accept req and
	 * req's type must accept the parent. Any exception thrown by the logic calls propagates.
	 */
	private static boolean reqChildValidExc(TreeNode req, TreeNode parent,
			String name) throws SameIdExistsInChildren, IdEmpty,
			IdContainsWrongChars, WrongProjectException,
			PastingIntoLeafException {
		if (req == null && parent == null) {
			return false;
		}
		TreeLogic tlogic;
		if (req == null) {
			tlogic = parent.getTreeDB().getTreeLogic();
		} else {
			tlogic = req.getTreeDB().getTreeLogic();
		}
		if ((name == null || name.equals("")
				|| tlogic.isChildIdValidExc(parent, req, name))
				&& tlogic.canBeParentOf(parent.getType(), req)
				&& tlogic.canBeChildOfExc(req.getType(), parent)) {
			return true;
		}
		return false;
	}

	/**
	 * Boolean form used by checkChild; every TreeLogicException becomes false.
	 */
	private static boolean reqChildValid(TreeNode req, TreeNode parent,
			String name) {
		try {
			return reqChildValidExc(req, parent, name);
		} catch (TreeLogicException exc) {
			return false;
		}

	}

	/**
	 * Saving does nothing, and isDirty always returns false, so the workbench never prompts to
	 * save; each action commits its own transaction.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Optional prefix for the tab title; an empty string means no prefix.
	 */
	private String tabLabel = "";

	protected void setTabLabel(String value) {
		tabLabel = value;
	}

	protected void updateTabLabel() {
		// The part name is set inside a UIJob, which runs on the UI thread. Example: tabLabel
		// "Trace" and a requirement named "Login" give "Trace - Login (Requirement)".
		UIJob job = new UIJob("update label") {
			public IStatus runInUIThread(final IProgressMonitor monitor) {
				String partName;
				if (node instanceof Requirement) {
					partName = ((Requirement) node).getNameOrId();
				} else {
					partName = node.toString();
				}
				partName += " (" + node.getType() + ")";
				if (tabLabel.equals("")) {
					setPartName(partName);
				} else {
					setPartName(tabLabel + " - " + partName);
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		// The change-tracking maps are created before anything else, because changeNodeAttr and
		// refresh use them without null checks.
		changedNodes = new HashMap<UUID, NodeDesc>();
		changedNodesCount = new HashMap<UUID, Integer>();
		TreeNode sel = null;
		try {
			// Root node and initial selection both come from the NodeEditorInput storages; a
			// CoreException is only printed.
			node = ((NodeEditorInput) input).getStorage().getNode();
			this.db = node.getTreeDB();
			dbs = new ArrayList<TreeDB>();
			dbs.add(this.db);
			// The virtual tree belonging to the main tree is added too, so events on virtual nodes
			// reach the same listener and getValidDB can resolve their UUIDs.
			dbs.add(VirtualNode.getVirtualTreeDB(this.db));
			updateTabLabel();
			sel = ((NodeEditorInput) input).getSelectionStorage().getNode();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		setSite(site);
		setInput(input);
		// Kept as the fallback for the first selection in getCurrentSelection and
		// setRequalityFocus.
		targetNode = sel;
		// Baseline for the sorting-change check in getChanged.
		storedSortingString = db.getSortingString();
		TreesTracker.getTracker().addListener(treeStateListener);
		getSite().setSelectionProvider(this);
		// The standard copy and paste commands are bound to this editor's handlers while it is the
		// active part.
		IHandlerService handlerService = (IHandlerService) site
				.getService(IHandlerService.class);
		handlerService.activateHandler("org.eclipse.ui.edit.copy",
				new EclipseCopyHandler());
		handlerService.activateHandler("org.eclipse.ui.edit.paste",
				new EclipsePasteHandler());
		// Both trees get the GUI listener; dispose removes it from the same list.
		for (TreeDB db : dbs) {
			db.addGUIListener(guiTreeChangeListener);
		}
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Builds the JSON the page renders for one node: the NodeMapper output plus the node's id and
	 * the UUIDs of its children in sorted order. Some attribute values are then rewritten for
	 * display, and the result is indented by four spaces.
	 */
	protected String node2jsonString(TreeNode n) throws JSONException {
		JSONObject json = NodeMapper.toJSON(n);
		json.put("id", n.getId());
		JSONArray jsonChildren = new JSONArray();
		TreeNode[] children = n.getSortedChildren();
		for (int i = 0; i < children.length; i++) {
			jsonChildren.put(children[i].getUUId().toString());
		}
		json.put("children", jsonChildren);
		JSONObject attr = json.getJSONObject("attributes");
		Iterator<?> keys = attr.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			JSONObject attrObj = attr.getJSONObject(key);
			// On the type root only the _type value is cleared; no other attribute is rewritten
			// for it.
			if (n.getQualifiedId().equals(Requirement.getTypeRootQId())) {
				if (attrObj.getString("key").equals("_type")) {
					attrObj.putOpt("value", null);
				}
			} else {
				// The description is resolved with relative image paths turned into usable ones,
				// and _initcond has its resource paths processed; a missing _initcond is left
				// unchanged.
				if (attrObj.getString("key").equals("_description")) {
					String descr = n.getDescription(true);
					descr = RequalityCLI.resolveRelativeImagesPath(descr, n);
					attrObj.putOpt("value", descr);
				} else if (attrObj.getString("key").equals("_initcond")) {
					String descr = n.getStringAttributeValue("_initcond");
					if (descr != null) {
						descr = n.processResourcesPath(descr);
						attrObj.putOpt("value", descr);
					}
				} else {
					// Expected results of a TestPurpose are replaced by the value returned from
					// getExpectedResults(true).
					if (n.getType().equals("TestPurpose")
							&& attrObj.getString("key").equals("_expectedResults")) {
						attrObj.putOpt("value", ((TestPurpose) n)
								.getExpectedResults(true));
					}
				}
			}
		}
		String result = json.toString(4);
		return result;
	}

	/**
	 * Probes each tree with getNode and returns the first one that does not throw. It returns null
	 * when no tree knows the UUID or when the string is not a UUID, because UUID.fromString throws
	 * inside the try.
	 */
	private TreeDB getValidDB(String uuidString) {
		for (TreeDB db : dbs) {
			try {
				db.getNode(UUID.fromString(uuidString));
				return db;
			} catch (Exception ex) {
			}
		}
		return null;
	}

	/**
	 * When any other part becomes active, the page is told to run its saveEditor() function;
	 * activations of this editor itself are ignored.
	 */
	private IPartListener plistener = new IPartListener() {
		@Override
		public void partOpened(IWorkbenchPart part) {
		}

		@Override
		public void partDeactivated(IWorkbenchPart part) {
		}

		@Override
		public void partClosed(IWorkbenchPart part) {
		}

		@Override
		public void partBroughtToTop(IWorkbenchPart part) {

		}

		@Override
		public void partActivated(IWorkbenchPart part) {
			if (part != JSEditor.this) {
				execute("saveEditor();");
			}
		}
	};

	/**
	 * Static, so a single flag is shared by every instance; createPartControl resets it before
	 * each page load.
	 */
	private static boolean pageLoaded;

	public void createPartControl(Composite parent) {

		// Browser style and widget come from the plugin, so every editor of this kind uses the
		// same browser engine.
		int style = RequalityPlugin.getBrowserType();

		browser = RequalityPlugin.newBrowser(parent, style);

		browser.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
				// A click in the page calls setFocus, which installs undo and redo actions and
				// publishes the current selection.
				setFocus();
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}

		});
		browser.addKeyListener(new BrowserKeyListener());
		pageLoaded = false;
		browser.addProgressListener(new ProgressListener() {
			@Override
			public void completed(ProgressEvent event) {
				// Only the first completed load pushes the stored selection into the page; later
				// completions, such as an F5 reload, do not.
				if (!pageLoaded) {
					setSelection(currentSelection);
					pageLoaded = true;
				}
			}

			@Override
			public void changed(ProgressEvent event) {
			}
		});
		// Removed again in dispose.
		getSite().getPage().addPartListener(plistener);
		try {
			browser.setUrl(html.toURI().toURL().toString());

			// Argument 0 is a node UUID or null. An unknown tree falls back to the editor's tree,
			// and a null argument keeps the type "Requirement". The page gets true when the
			// templates dialog closes with return code 0.
			new BrowserFunction(browser, "callOpenTemplates") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					if (db == null) {
						db = node.getTreeDB();
					}
					String type = "Requirement";
					if (arguments[0] != null) {
						UUID nodeUUID = UUID.fromString((String) arguments[0]);
						type = db.getTreeNodeType(nodeUUID);
					}
					TemplatesSelectionDialog tsd = new TemplatesSelectionDialog(
							browser.getShell(), db, type);
					if (tsd.open() == 0) {
						return true;
					}
					return false;
				}
			};

			// execute wraps each script so that exception stacks thrown in the page arrive here
			// and are printed.
			new BrowserFunction(browser, "printToConsole") {

				@Override
				public Object function(Object[] arguments) {
					System.out.println((String) arguments[0]);
					return null;
				}

			};

			// Returns the node's JSON, "" when getNode fails in a tree that passed the probe, and
			// null on a JSON error or when no tree knows the UUID.
			new BrowserFunction(browser, "getNodeByUUID") {

				@Override
				public Object function(Object[] arguments) {

					TreeDB db = getValidDB((String) arguments[0]);

					UUID nodeUUID = UUID.fromString((String) arguments[0]);
					String result = "";
					if (nodeUUID != null && db != null) {
						try {
							TreeNode n = db.getNode(nodeUUID);
							try {
								result = node2jsonString(n);
							} catch (JSONException e) {
								e.printStackTrace();
								return null;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return result;
					}
					return null;
				}

			};

			new BrowserFunction(browser, "getNodeByQID") {

				@Override
				public Object function(Object[] arguments) {
					// Looks the node up in the main tree only. Both the "&nbsp;" entity and U+00A0
					// are first turned into plain spaces, because the page may send either.
					TreeNode n = db.getNode(((String) arguments[0]).replace(
							"&nbsp;", " ").replace((char) 160, ' '));

					try {
						String result = node2jsonString(n);
						return result;
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				}

			};

			// UUID of the editor's root node, so the page knows where to start drawing.
			new BrowserFunction(browser, "getStartNode") {

				@Override
				public Object function(Object[] arguments) {
					return node.getUUId().toString();
				}

			};

			// With one argument, the sorted child array itself is returned. With a second
			// argument, it returns the number of children of that type as a string, for example
			// "3" for three children of that type.
			new BrowserFunction(browser, "countChildrenOfType") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					UUID nodeUUID = UUID.fromString((String) arguments[0]);
					TreeNode nde = db.getNode(nodeUUID);
					if (arguments.length == 1) {
						return nde.getSortedChildren();
					} else {
						return Integer.toString(nde
								.getSortedChildren(arguments[1].toString()).length);
					}
				}

			};

			// Falls back to the root's UUID when nothing is selected yet.
			new BrowserFunction(browser, "getSelectedNode") {

				@Override
				public Object function(Object[] arguments) {
					if (currentSelection != null) {
						return currentSelection.getUUId().toString();
					}
					return node.getUUId().toString();
				}

			};
			// An empty id only redraws the node, so the page shows the old id again. Otherwise the
			// id is normalized, validated and set inside its own transaction. Each failure shows
			// an error dialog and returns false; an IllegalStateException thrown while starting
			// the transaction is reported as actions already in progress.
			new BrowserFunction(browser, "changeNodeId") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = db
							.getNode(UUID.fromString((String) arguments[0]));
					String newId = (String) arguments[1];
					if (!newId.equals("")) {
						try {
							newId = newId.replace((char) 160, ' ')
									.replace("&nbsp;", " ").trim();
							if (!db.getTreeLogic().isIdValidExc(n, newId)) {
								MessageDialog.openError(PlatformUI
										.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
										"Update " + n.getTypeLabel() + " Id",
										"Id of element cannot be changed to "
												+ newId);
								return false;
							}
							db.startTransaction("Update " + n.getTypeLabel()
									+ " Id");
							n.setId(newId);
							db.commit();
						} catch (IllegalStateException ise) {
							MessageDialog.openError(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"Update " + n.getTypeLabel() + " Id",
									"Some actions are already performing.");
							return false;
						} catch (SameIdExistsInChildren e) {
							MessageDialog.openError(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"Update " + n.getTypeLabel() + " Id",
									"Element with same id exists in "
											+ n.getParent()
													.getUserFriendlyName(true));
							return false;
						} catch (IdEmpty e) {
							MessageDialog.openError(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"Update " + n.getTypeLabel() + " Id",
									"Element id cannot be empty");
							return false;
						} catch (IdContainsWrongChars e) {
							MessageDialog.openError(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"Update " + n.getTypeLabel() + " Id",
									"Element id cannot contains wrong character - "
											+ e.getWrongCharacter());
							return false;
						}
					} else {
						refresh(n);
					}
					return true;
				}

			};

			// The transaction is opened before the dialog, and the page gets false if it is
			// refused. The dialog is told to ignore transactions so its edits join this one, and
			// Cancel rolls all of them back.
			new BrowserFunction(browser, "callEditNode") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode par = db
							.getNode(UUID.fromString((String) arguments[0]));
					String title = "Edit '" + par.getUserFriendlyName() + "'";
					if (!db.startTransaction("Update '"
							+ par.getUserFriendlyName() + "' element"))
						return false;
					EditElementDialog edd = new EditElementDialog(
							getBrowser().getShell(), par, title, true);
					edd.setTransactionIgnore(true);
					if (edd.open() == Dialog.CANCEL) {
						db.rollback();
						return false;
					}
					db.commit();
					return true;
				}
			};

			// Returns the id of the active template for the given type in the node's tree, or null
			// when there is none.
			new BrowserFunction(browser, "getActiveTemplateLabel") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					String tp = (String) arguments[1];
					TreeNode node = db.getActiveTemplate(tp);
					if (node == null)
						return null;
					return node.getId();
				}
			};

			// Arguments: parent UUID, type, id, then optionally a dialog title, the UUID of a
			// sibling to place the new node after, and an array of key and value pairs to store as
			// string attributes. It returns the new node's UUID, or null on refusal, cancel or
			// error.
			new BrowserFunction(browser, "createNode") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode par = db
							.getNode(UUID.fromString((String) arguments[0]));
					String type = arguments[1].toString();
					String id = arguments[2].toString();
					String title = "Edit " + CoreUtils.splitWords(type);
					String addid = null;
					Map<String, Object> attrs = new HashMap<String, Object>();
					if (arguments.length > 3) {
						title = arguments[3].toString();
						if (arguments.length > 4) {
							addid = arguments[4].toString();
						}
						if (arguments.length > 5) {
							Object[] attributes = (Object[]) arguments[5];
							for (Object o : attributes) {
								Object[] pair = (Object[]) o;
								attrs.put(pair[0].toString(), pair[1]);
							}
						}
					}
					TreeNode nd = par.getTreeDB().getActiveTemplate(type);
					// A "[template]" marker in the title becomes " - " plus the active template's
					// id, or disappears when there is no active template.
					title = title.replace("[template]",
							nd == null ? "" : " - " + nd.getId());
					// An empty id is generated. Auto-renamable types use the type and a space as
					// prefix; a TestPurpose uses the parent's name or id plus "_T", so a parent
					// requirement named REQ1 gives the prefix "REQ1_T". Other types use the
					// default id scheme.
					if (id == null || id.length() == 0) {
						if (db.getTreeLogic().isAutoRenamable(type)) {
							id = RequalityCLI.getNextId(par, type, type + " ");
						} else {
							if (type.equals("TestPurpose")) {
								String parid = par.getId();
								if (par instanceof Requirement)
									parid = ((Requirement) par).getNameOrId();
								id = RequalityCLI.getNextId(par, type, parid
										+ "_T");
							} else {
								id = RequalityCLI.getNextId(par, type, null);
							}
						}
					}
					// Non-breaking spaces, whether raw or written as the entity, become plain
					// spaces before the id is validated.
					id = id.replace((char) 160, ' ').replace("&nbsp;", " ")
							.trim();
					TreeLogic tl = db.getTreeLogic();
					try {
						// Validation happens before any transaction. Each error dialog is
						// bracketed by javaDialogOpened, so focus pushes into the page wait until
						// it closes.
						if (!tl.canBeCreatedInExc(type, id, par)) {
							javaDialogOpened = true;
							MessageDialog
									.openError(
											PlatformUI.getWorkbench()
													.getActiveWorkbenchWindow()
													.getShell(),
											"Add Element",
											"Element of type '"
													+ type
													+ "' cannot be created in "
													+ par.getUserFriendlyName(true));
							javaDialogOpened = false;
							return null;
						}
					} catch (PastingIntoLeafException e) {
						javaDialogOpened = true;
						MessageDialog.openError(
								PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
								"Add Element",
								"Can't add "
										+ type
										+ " to element with "
										+ (type.equals("TestPurpose") ? "non-"
												: "") + "TestPurpose child");
						javaDialogOpened = false;
						return null;
					} catch (SameIdExistsInChildren e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Add Node", "Element with same id exists in "
										+ par.getUserFriendlyName(true));
						javaDialogOpened = false;
						return null;
					} catch (IdEmpty e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Add Node", "Element id is empty");
						javaDialogOpened = false;
						return null;
					} catch (IdContainsWrongChars e) {
						javaDialogOpened = true;
						MessageDialog
								.openError(
										PlatformUI.getWorkbench()
												.getActiveWorkbenchWindow()
												.getShell(),
										"Add Node",
										"Element id contains wrong character - "
												+ e.getWrongCharacter());
						javaDialogOpened = false;
						return null;
					}
					if (type == null)
						type = par.getType();
					// Inside the transaction the child is created, and auto-renamable types get an
					// index, placed after the given sibling when one was passed. Authors come from
					// the user.name system property, or "" if it is unset; a TestPurpose also
					// starts with status "in process". Attributes are saved once, after all of
					// them have been put.
					if (db.startTransaction("Create "
							+ CoreUtils.splitWords(type))) {
						try {
							TreeNode node = par.createChild(id, type);
							boolean save = false;
							if (db.getTreeLogic().isAutoRenamable(type)) {
								Index ind = Index.createOne();
								if (addid == null) {
									ind = Index.getNextIndex(type, par, null, false);
								} else {
									ind = Index.getNextIndex(type, par,
											db.getNode(UUID.fromString(addid)), false);
								}
								node.setIndex(ind);
								save = true;
							}
							if (type.equals("TestPurpose")) {
								node.putAttribute(new Attribute(node,
										AttributeType.STRING, "_author",
										System.getProperty("user.name", "")));
								node.putAttribute(new Attribute(node,
										AttributeType.STRING, "_status",
										"in process"));
								save = true;
							}
							if (type.equals("Comment")) {
								node.putAttribute(new Attribute(node,
										AttributeType.STRING, "_author",
										System.getProperty("user.name", "")));
								save = true;
							}
							if (!attrs.isEmpty()) {
								for (String s : attrs.keySet()) {
									node.putAttribute(new Attribute(node,
											AttributeType.STRING, s, attrs
													.get(s)));
								}
								save = true;
							}
							if (save) {
								node.saveAttributes();
							}
							EditElementDialog edd = new EditElementDialog(
									getBrowser().getShell(), node, title, true);
							edd.setTransactionIgnore(true);
							javaDialogOpened = true;
							// Cancel in the edit dialog rolls back the whole creation, so the node
							// never appears; OK commits and returns its UUID.
							if (edd.open() == Dialog.CANCEL) {
								javaDialogOpened = false;
								db.rollback();
								return null;
							}
							javaDialogOpened = false;
							db.commit();
							return node.getUUId().toString();
						} catch (Exception e) {
							e.printStackTrace();
							db.rollback();
						}
					}
					return null;
				}
			};

			new BrowserFunction(browser, "addTest") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode node = db.getNode(UUID
							.fromString((String) arguments[0]));
					// Test creation is delegated only for requirements and test purposes, by
					// qualified id; the page always gets null.
					if (node.getType().equals("Requirement")
							|| node.getType().equals("TestPurpose")) {
						TestDialogProvider.fireTestCreation(node.getTreeDB(),
								node.getQualifiedId(), browser.getShell());
					}
					return null;
				}
			};

			// Arguments: node UUID, title, message, initial value and an optional flag to check
			// the id. The page gets the entered text, or null on Cancel; the browser takes the
			// keyboard focus back after the dialog.
			new BrowserFunction(browser, "openIdChange") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					final TreeNode nde = db.getNode(UUID
							.fromString((String) arguments[0]));
					String title = (String) arguments[1];
					String message = (String) arguments[2];
					String lastValue = (String) arguments[3];
					boolean idcheck = true;
					if (arguments.length > 4) {
						idcheck = (Boolean) arguments[4];
					}
					final boolean checkId = idcheck;
					javaDialogOpened = true;
					InputDialog id = new InputDialog(getBrowser().getShell(),
							title, message, lastValue, new IInputValidator() {

								@Override
								public String isValid(String newText) {
									// Empty input is always refused. With checking on, the text
									// must also be a valid id for a child of nde; the returned
									// message is shown in the dialog.
									if (newText.length() == 0) {
										return "id cannot be empty";
									}
									if (checkId) {
										if (!nde.getTreeDB().getTreeLogic()
												.isChildIdValid(nde, newText)) {
											return newText
													+ " is not valid id for the child of "
													+ nde.getUserFriendlyName(true)
													+ "("
													+ nde.getType()
													+ ")";
										}
									}
									return null;
								}
							});
					id.open();
					browser.forceFocus();
					javaDialogOpened = false;
					if (id.getReturnCode() == Dialog.CANCEL) {
						return null;
					}
					return id.getValue();
				}
			};

			new BrowserFunction(browser, "getNextAvalibleId") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode nde = db.getNode(UUID
							.fromString((String) arguments[0]));
					// The next free id is computed under the node itself, using the node's own
					// type.
					return RequalityCLI.getNextId(nde, nde.getType(), null);
				}
			};

			new BrowserFunction(browser, "changeNodeName") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = db
							.getNode(UUID.fromString((String) arguments[0]));
					// Only requirements have names; other types and a refused transaction give
					// false.
					if (!n.getType().equals("Requirement"))
						return false;
					String newName = (String) arguments[1];
					if (newName != null)
						newName = newName.replace((char) 160, ' ')
								.replace("&nbsp;", " ").trim();
					if (db.startTransaction("Change " + n.getTypeLabel()
							+ " Name", true)) {
						((Requirement) n).setName(newName);
						n.saveAttributes();
						db.commit();
						return true;
					}
					return false;
				}

			};

			new BrowserFunction(browser, "getUFName") {

				@Override
				public Object function(Object[] arguments) {
					try {
						TreeDB db = getValidDB((String) arguments[0]);
						TreeNode n = db.getNode(UUID
								.fromString((String) arguments[0]));
						// Double spaces become "&nbsp;&nbsp;" so the page keeps them when it
						// renders HTML. Any runtime failure, such as an unknown UUID, returns
						// null.
						return n.getUserFriendlyName().replace("  ", "&nbsp;&nbsp;");
					} catch (RuntimeException re) {
						return null;
					}
				}

			};

			// Returns the tree logic's verdict without deleting anything.
			new BrowserFunction(browser, "canDeleteNode") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = db.getNode(UUID
							.fromString((String) arguments[0]));
					return db.getTreeLogic().canBeDeleted(n);
				}
			};

			// Arguments: node UUID, or "" for a node not yet created, the proposed name, and an
			// optional parent UUID. A requirement that already has a non-empty _name is accepted
			// at once, and an empty name falls back to the node's id.
			new BrowserFunction(browser, "checkName") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = null;
					String newName = (String) arguments[1];
					if (newName != "") {
						newName = newName.replace((char) 160, ' ')
								.replace("&nbsp;", " ").trim();
					}
					if (!((String) arguments[0]).equals("")) {
						n = db.getNode(UUID.fromString((String) arguments[0]));
						if (n.getType().equals("Requirement")) {
							Attribute nameAttr = n.getAttribute("_name");
							if (nameAttr != null && nameAttr.getValue() != null
									&& nameAttr.getValue() != "") {
								return true;
							}
						}
						if (newName.equals("")) {
							newName = n.getId();
						}
					}
					// The parent defaults to the node's parent and is replaced by argument 2 when
					// it is given; with neither a node nor a parent there is nothing to check
					// against.
					TreeNode parent = null;
					if (n != null) {
						parent = n.getParent();
					}
					if (arguments.length > 2) {
						parent = db.getNode(UUID.fromString((String) arguments[2]));
					}
					if (n == null && parent == null) {
						return false;
					}
					if (newName.equals("")) {
						return false;
					}
					// Auto-renamable types always pass, because their ids are generated; anything
					// else goes through the child-id rules.
					if (n != null && db.getTreeLogic().isAutoRenamable(n.getType())) {
						return true;
					}
					return JSEditor.reqIdValid(n, parent, newName);
				}

			};

			// Like checkName but without a default parent and with no requirement name shortcut;
			// reqChildValid also checks that the two types may be parent and child.
			new BrowserFunction(browser, "checkChild") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = null;
					String newName = (String) arguments[1];

					newName = newName.replace("&nbsp;", " ").replace(
							(char) 160, ' ').trim();
					if (!((String) arguments[0]).equals("")) {
						n = db.getNode(UUID.fromString((String) arguments[0]));
					}
					TreeNode parent = null;
					if (arguments.length > 2) {
						parent = db.getNode(UUID.fromString((String) arguments[2]));
					}
					if (n == null && parent == null) {
						return false;
					}
					if (n != null && db.getTreeLogic().isAutoRenamable(n.getType())) {
						return true;
					}
					return JSEditor.reqChildValid(n, parent, newName);
				}

			};

			// Arguments: node UUID, attribute key and new value; returns true unless an exception
			// occurred or an id check failed. inTransaction records whether a transaction was
			// already open on entry, so the catch rolls back only one this call started.
			new BrowserFunction(browser, "changeNodeAttr") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = null;
					boolean inTransaction = false;
					try {
						db = getValidDB((String) arguments[0]);
						inTransaction = db.getStorage() instanceof TransactionStorage;
						UUID uuid = UUID.fromString((String) arguments[0]);
						TreeNode n = db.getNode(uuid);
						String key = (String) arguments[1];
						String value = (String) arguments[2];
						// Holds the editor's monitor, the same one refresh's UI runnable takes, so
						// the changedNodes bookkeeping and redraw checks never interleave.
						synchronized (JSEditor.this) {
							// For a requirement, a _name edit sets the name when a name exists;
							// when there is none, the value is validated and set as the
							// requirement's id. A value whose first character is 255 changes
							// nothing and only redraws the node.
							if (n.getType().equals("Requirement")
									&& key.equals("_name")) {
								if (((Requirement) n).getName() != null) {
									if (value != null) {
										value = value.replace((char) 160, ' ')
												.trim();
									}
									if (value.charAt(0) == 255) {
										refresh(n);
									} else {
										if (db.startTransaction(
												"Change Requirement Name", true)) {
											((Requirement) n).setName(value);
											n.saveAttributes();
											db.commit();
										}
									}

								} else if (((Requirement) n).getName() == null) {
									if (value != null) {
										value = value
												.replace((char) 160, ' ')
												.replace("&nbsp;", " ").trim();
									}
									if (value.charAt(0) != 255) {
										try {
											if (!db.getTreeLogic()
													.isIdValidExc(n, value)) {
												MessageDialog
														.openError(
																PlatformUI
																		.getWorkbench()
																		.getActiveWorkbenchWindow()
																		.getShell(),
																"Update "
																		+ n.getTypeLabel()
																		+ " Id",
																"Id of element cannot be changed to "
																		+ value);
												return false;
											}
											if (db.startTransaction("Update "
													+ n.getTypeLabel() + " Id",
													true)) {
												((Requirement) n).setId(value);
												db.commit();
											}
										} catch (SameIdExistsInChildren e) {
											MessageDialog
													.openError(
															PlatformUI
																	.getWorkbench()
																	.getActiveWorkbenchWindow()
																	.getShell(),
															"Update "
																	+ n.getTypeLabel()
																	+ " Id",
															"Element with same id exists in "
																	+ n.getParent()
																			.getUserFriendlyName(
																					true));
											return false;
										} catch (IdEmpty e) {
											MessageDialog.openError(
													PlatformUI.getWorkbench()
															.getActiveWorkbenchWindow()
															.getShell(),
													"Update " + n.getTypeLabel()
															+ " Id",
													"Element id cannot be empty");
											return false;
										} catch (IdContainsWrongChars e) {
											MessageDialog
													.openError(
															PlatformUI
																	.getWorkbench()
																	.getActiveWorkbenchWindow()
																	.getShell(),
															"Update "
																	+ n.getTypeLabel()
																	+ " Id",
															"Element id cannot contains wrong character - "
																	+ e.getWrongCharacter());
											return false;
										}
									} else {
										refresh(n);
									}

								}
							} else {
								if (db.startTransaction(
										"Update " + n.getTypeLabel(), true)) {
									// For rich-text attributes, images no longer used are deleted
									// and new ones copied. A quote followed by the node's resource
									// path becomes a quote followed by ${node.resURL}, so stored
									// text does not hold the absolute path.
									if (key.equals("_description")
											|| key.equals("_expectedResults")
											|| key.equals("_initcond")) {
										RequalityCLI.deleteOldImages(
												n.getAttribute(key), value, n);
										value = RequalityCLI.copyImages(value, n)
												.replace((char) 160, ' ');
										value = value.replace("\""
												+ n.getResourcesPath(), "\"${node.resURL}");
									}
									Attribute attr = null;
									// An empty value removes the attribute instead of storing an
									// empty string.
									if (!value.equals("")) {
										attr = new Attribute(n.getUUId(),
												AttributeType.STRING, key, value);
										n.putAttribute(attr);
									} else {
										n.removeAttribute(key);
									}

									// Remembers how the node looks after this edit and how many
									// edits were made. refresh skips that many redraws while the
									// node still matches, so the page is not redrawn over text
									// just typed. Example: two quick edits give count 2; the next
									// two matching refreshes are skipped, and the third redraws
									// and clears the entry.
									if (!changedNodes.containsKey(uuid)) {
										changedNodes.put(uuid, n.toNodeDesc());
										changedNodesCount.put(uuid, 1);
									} else {
										NodeDesc nodeDesc = changedNodes
												.get(uuid);
										if (attr != null)
											nodeDesc.setAttribute(attr);
										else
											nodeDesc.removeAttribute(key);
										changedNodesCount.put(uuid,
												changedNodesCount.get(uuid) + 1);
									}

									n.saveAttributes();
									db.commit();
								}
							}
						}
					} catch (Throwable e) {
						// Any throwable is printed and the page gets false; a rollback happens
						// only when this call opened the transaction.
						e.printStackTrace();
						if (db != null && !inTransaction
								&& db.getStorage() instanceof TransactionStorage) {
							db.rollback();
						}
						return false;
					}
					return true;
				}

			};

			new BrowserFunction(browser, "getChildrenUUIDs") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = db.getNode(UUID
							.fromString((String) arguments[0]));
					// Children are returned in the order getChildrenUUIds yields them, not in
					// sorted order.
					String[] chi = new String[n.getChildrenUUIds().size()];
					int i = 0;
					for (UUID uid : n.getChildrenUUIds()) {
						chi[i++] = uid.toString();
					}
					return chi;
				}

			};

			// Arguments: node UUID, target UUID and whether Alt was held. The node becomes a
			// sibling placed after the target when Alt is held, or when its type cannot be a child
			// of the target but can be a child of the target's parent.
			new BrowserFunction(browser, "changeNodeParent") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = db
							.getNode(UUID.fromString((String) arguments[0]));
					TreeNode parent = db.getNode(UUID
							.fromString((String) arguments[1]));
					boolean altPressed = (((Boolean) arguments[2]).booleanValue());
					Index index = null;
					TreeNode lastNode = null;
					TreeLogic logic = parent.getTreeDB().getTreeLogic();
					if ((!logic.canBeChildOf(n.getType(), parent) && logic
							.canBeChildOf(n.getType(), parent.getParent(true)))
							|| altPressed) {
						lastNode = parent;
						parent = parent.getParent(true);
					}
					String torename = null;
					// Only nodes that already carry an index get a new one; without an index and
					// without a parent change the move does nothing.
					if (n.getAttribute("_index") != null) {
						index = Index.getNextIndex(n.getType(), parent,
								lastNode);
					}
					try {
						if (!n.getParent().equals(parent) || index != null) {
							if (!logic.canBeCopiedToExc(n, parent, true)) {
								javaDialogOpened = true;
								MessageDialog
										.openError(
												PlatformUI
														.getWorkbench()
														.getActiveWorkbenchWindow()
														.getShell(),
												"Change Element parent",
												"Element "
														+ n.getUserFriendlyName(true)
														+ " parent cannot be changed to "
														+ parent.getUserFriendlyName(true));
								javaDialogOpened = false;
								return false;
							}
							if (n == null || parent == null) {
								return false;
							}
							// Auto-renamable types always get a fresh id with the "Comment "
							// prefix. Others get a fresh id only when a different child of the new
							// parent already uses the same id, and then only after the user
							// confirms.
							if (logic.isAutoRenamable(n.getType())
									|| (parent.findChild(n.getId()) != null && !parent
											.findChild(n.getId()).getUUId()
											.equals(n.getUUId()))) {
								if (db.getTreeLogic().isAutoRenamable(
										n.getType())) {
									torename = RequalityCLI.getNextId(parent,
											n.getType(), "Comment ");
								} else {
									torename = RequalityCLI.getNextId(parent,
											n.getType(), null);
								}
							}
							if (torename != null
									&& !torename.equals("")
									&& !logic.isAutoRenamable(n.getType())
									&& !MessageDialog
											.openConfirm(
													Activator
															.getDefault()
															.getWorkbench()
															.getActiveWorkbenchWindow()
															.getShell(),
													"Move Element",
													"Moved element has id conflict:\n\n"
															+ "- Element with id "
															+ n.getId()
															+ " already exists in "
															+ parent.getUserFriendlyName(true)
															+ ".\n"
															+ "\n"
															+ "Conflicting element will be renamed. If you still want to proceed click OK, otherwise click Cancel.")) {
								return false;
							}
							if (db.startTransaction("Move Element", true)) {
								// Every sorted child of the new parent is renumbered from one
								// upward, so three children get 1, 2 and 3. The node's index is
								// then taken as the next one after lastNode.
								if (lastNode != parent) {
									TreeNode[] sorted = parent
											.getSortedChildren();
									Index lastInd;
									for (int j = 0; j < sorted.length; j++) {
										if (j > 0) {
											lastInd = Index
													.create(Integer
															.toString(j + 1));
										} else {
											lastInd = Index.createOne();
										}
										sorted[j].setIndex(lastInd);
										sorted[j].saveAttributes();
									}
									index = Index.getNextIndex(n.getType(),
											parent, lastNode);
								} else {
									if (n.getAttribute("_index") != null) {
										index = Index.getNextIndex(n.getType(),
												parent, lastNode);
									}
								}
								if (index != null) {
									n.setIndex(index);
									n.saveAttributes();
								}
								// Reparenting happens only when the parent really changes and the
								// type is allowed there. A clashing or auto-renamable id is
								// regenerated first, and a confirmed torename overrides it.
								if (!n.getParent().equals(parent)
										&& logic.canBeChildOf(n.getType(),
												parent)) {
									if (logic.isAutoRenamable(n.getType())
											|| parent.findChild(n.getId()) != null) {
										n.setId(RequalityCLI.getNextId(
												n.getParent(true), parent,
												n.getType(), null));
									}
									n.setParent(parent);
									if (torename != null) {
										n.setId(torename);
									}
								}
								db.commit();
								// After the commit the moved node is selected, so the page and the
								// outline follow it.
								setSelection(n);
								new WorkspaceJob("update sel") {

									@Override
									public IStatus runInWorkspace(
											IProgressMonitor monitor)
											throws CoreException {
										Activator.getDefault().setActiveNode(
												n, n.getType());
										return null;
									}
								};

								return true;
							} else {
								return false;
							}

						}
					} catch (PastingIntoLeafException e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Change Element parent", "Can't change parent of " +
										n.getType()+" to "+
										parent.getType()+" with "
										+(n.getType().equals("TestPurpose") ? "non-"
												: "") + "TestPurpose child");
						javaDialogOpened = false;
						return false;
					} catch (WrongProjectException e) {
						javaDialogOpened = true;
						MessageDialog
								.openError(
										PlatformUI.getWorkbench()
												.getActiveWorkbenchWindow()
												.getShell(),
										"Change Element parent",
										"Moving elements between projects is prohibited");
						javaDialogOpened = false;
						return false;
					} catch (SameIdExistsInChildren e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Change Element parent",
								"Element with same id exists in "
										+ parent.getUserFriendlyName(true));
						javaDialogOpened = false;
						return false;
					} catch (IdEmpty e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Change Element parent", "Element id is empty");
						javaDialogOpened = false;
						return false;
					} catch (IdContainsWrongChars e) {
						javaDialogOpened = true;
						MessageDialog
								.openError(
										PlatformUI.getWorkbench()
												.getActiveWorkbenchWindow()
												.getShell(),
										"Change Element parent",
										"Element id contains wrong character - "
												+ e.getWrongCharacter());
						javaDialogOpened = false;
						return false;
					}
					// Reached when neither the parent nor the index changes; an open transaction
					// storage is rolled back and the page gets false.
					if (db.getStorage() instanceof TransactionStorage) {
						db.rollback();
					}
					return false;
				}

			};

			// Arguments: parent UUID, id, type and an optional sibling UUID. Ids are generated and
			// validated as in createNode, but no edit dialog opens; the new node is committed at
			// once and its UUID returned.
			new BrowserFunction(browser, "addNode") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode parent = db.getNode(UUID
							.fromString((String) arguments[0]));
					String id = (String) arguments[1];
					String type = (String) arguments[2];
					TreeLogic logic = db.getTreeLogic();
					if (id == null || id.length() == 0) {
						if (db.getTreeLogic().isAutoRenamable(type)) {
							id = RequalityCLI.getNextId(parent, type, type
									+ " ");
						} else {
							if (type.equals("TestPurpose")) {
								String parid = parent.getId();
								if (parent instanceof Requirement)
									parid = ((Requirement) parent).getNameOrId();
								id = RequalityCLI.getNextId(parent, type, parid
										+ "_T");
							} else {
								id = RequalityCLI.getNextId(parent, type, null);
							}
						}
					}
					id = id.replace((char) 160, ' ').replace("&nbsp;", " ")
							.trim();
					try {
						if (!logic.canBeCreatedInExc(type, id, parent)) {
							javaDialogOpened = true;
							MessageDialog
									.openError(
											PlatformUI.getWorkbench()
													.getActiveWorkbenchWindow()
													.getShell(),
											"Add Element",
											"Element of type '"
													+ type
													+ "' cannot be created in "
													+ parent.getUserFriendlyName(true));
							javaDialogOpened = false;
							return null;
						}
					} catch (PastingIntoLeafException e) {
						javaDialogOpened = true;
						MessageDialog.openError(
								PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
								"Add Element", "Can't add " + type + " to "
										+ "element with "
										+ (type.equals("TestPurpose") ? "non-"
												: "") + "TestPurpose child");
						javaDialogOpened = false;
						return null;
					} catch (SameIdExistsInChildren e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Add Node", "Element with same id exists in "
										+ parent.getUserFriendlyName(true));
						javaDialogOpened = false;
						return null;
					} catch (IdEmpty e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Add Node", "Element id is empty");
						javaDialogOpened = false;
						return null;
					} catch (IdContainsWrongChars e) {
						javaDialogOpened = true;
						MessageDialog
								.openError(
										PlatformUI.getWorkbench()
												.getActiveWorkbenchWindow()
												.getShell(),
										"Add Node",
										"Element id contains wrong character - "
												+ e.getWrongCharacter());
						javaDialogOpened = false;
						return null;
					}
					if (db.startTransaction("Add Element", true)) {
						Index ind = null;
						// An index is computed only for auto-renamable types, after the given
						// sibling or by default, and only Comment nodes store it.
						if (db.getTreeLogic().isAutoRenamable(type)) {
							if (arguments.length >= 4 && arguments[3] != null
									&& ((String) arguments[3]).length() != 0) {
								ind = Index
										.getNextIndex(type, parent, db
												.getNode(UUID
														.fromString((String) arguments[3])), false);
							} else {
								ind = Index.getNextIndex(type, parent, null, false);
							}
						}
						TreeNode newNode = parent.createChild(id, type);
						if (type.equals("TestPurpose")) {
							newNode.putAttribute(new Attribute(newNode,
									AttributeType.STRING, "_author",
									System.getProperty("user.name", "")));
							newNode.putAttribute(new Attribute(newNode,
									AttributeType.STRING, "_status",
									"in process"));
							newNode.saveAttributes();
						}
						if (type.equals("Comment")) {
							newNode.putAttribute(new Attribute(newNode,
									AttributeType.STRING, "_author",
									System.getProperty("user.name", "")));
							newNode.setIndex(ind);
							newNode.saveAttributes();
						}
						db.commit();
						return newNode.getUUId().toString();
					}
					return null;
				}

			};

			// Returns false while the tree storage is a TransactionStorage, meaning a transaction
			// is open. Otherwise the id is generated and validated as addNode would do it, without
			// dialogs and without creating anything.
			new BrowserFunction(browser, "canAddNode") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					if (db.getStorage() instanceof TransactionStorage) {
						return false;
					}
					TreeNode parent = db.getNode(UUID
							.fromString((String) arguments[0]));
					String id = (String) arguments[1];
					String type = (String) arguments[2];
					TreeLogic logic = db.getTreeLogic();
					if (id == null || id.length() == 0) {
						if (db.getTreeLogic().isAutoRenamable(type)) {
							id = RequalityCLI.getNextId(parent, type, type
									+ " ");
						} else {
							if (type.equals("TestPurpose")) {
								String parid = parent.getId();
								if (parent instanceof Requirement)
									parid = ((Requirement) parent).getNameOrId();
								id = RequalityCLI.getNextId(parent, type, parid
										+ "_T");
							} else {
								id = RequalityCLI.getNextId(parent, type, null);
							}
						}
					}
					id = id.replace((char) 160, ' ').replace("&nbsp;", " ")
							.trim();
					try {
						if (!logic.canBeCreatedInExc(type, id, parent)) {
							return false;
						}
					} catch (PastingIntoLeafException e) {
						return false;
					} catch (SameIdExistsInChildren e) {
						return false;
					} catch (IdEmpty e) {
						return false;
					} catch (IdContainsWrongChars e) {
						return false;
					}
					return true;
				}

			};

			// Deletion goes through DeleteSelection. Selection then moves to the parent, or to the
			// tree root when the parent is gone or disposed; the page gets false if the delete
			// command fails.
			new BrowserFunction(browser, "removeNode") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = db.getNode(UUID
							.fromString((String) arguments[0]));
					List<TreeNode> nds = new ArrayList<TreeNode>();
					nds.add(n);
					try {
						DeleteSelection.deleteNodes(nds);
						TreeNode par = n.getParent();
						if (par == null || par.isDisposed()) {
							par = n.getTreeDB().getRootNode();
						}
						setSelection(par);
						return true;
					} catch (ExecutionException e) {
						e.printStackTrace();
						return false;
					}
				}

			};

			new BrowserFunction(browser, "setRequalityFocus") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					// On the first call the editor input's selection node wins over the page's
					// UUID; later calls always take the page's node.
					if (currentSelection == null) {
						currentSelection = (targetNode != null ? targetNode
								: db.getNode(UUID
										.fromString((String) arguments[0])));
					} else {
						currentSelection = db.getNode(UUID
								.fromString((String) arguments[0]));
					}
					// The outline update is not marked as an echo, so the outline listener also
					// runs and sends the focus back into the page.
					if (uniEditorOutlinePage != null) {
						uniEditorOutlinePage
								.setSelection(new StructuredSelection(
										currentSelection));
					}
					IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().findView("com.galdafen.requality.views.RequalityExplorer");
					if (view instanceof CommonNavigator) {
						CommonNavigator navigator = (CommonNavigator) view;
						if (navigator.isLinkingEnabled())
							navigator.setLinkingEnabled(true);
					}
					// Workbench selection listeners, such as property views, hear of the new node.
					fireSelectionChange();
					return true;
				}

			};

			new BrowserFunction(browser, "getBaseUrl") {

				@Override
				public Object function(Object[] arguments) {
					try {
						// The base URL is the file URL of the project location that owns the
						// editor's main tree.
						return RequalityPlugin.getTreesTracker().getProject(db)
								.getLocation().toFile().toURI().toURL()
								.toString();
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					}
				}
			};

			new BrowserFunction(browser, "getReadOnlyMode") {

				@Override
				public Object function(Object[] arguments) {
					return editMode;
				}
			};
			new BrowserFunction(browser, "getReadOnlyModeOnNode") {

				@Override
				public Object function(Object[] arguments) {
					// Virtual nodes report editVirtualMode; every other node reports 0.
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode node = db.getNode(UUID
							.fromString((String) arguments[0]));
					if (node.isVirtual())
						return editVirtualMode;
					return 0;
				}
			};
			new BrowserFunction(browser, "getUpdatingState") {

				@Override
				public Object function(Object[] arguments) {
					// True from a refresh until 300 ms after the last refresh that reached the
					// redraw step.
					return isUpdating;
				}
			};

			// Arguments: node UUID and an optional cut flag. A node that cannot be copied, or any
			// exception, gives false.
			new BrowserFunction(browser, "copyNode") {

				@Override
				public Object function(Object[] arguments) {
					try {
						TreeDB db = getValidDB((String) arguments[0]);
						TreeNode node = db.getNode(UUID
								.fromString((String) arguments[0]));
						if (!node.getTreeDB().getTreeLogic().isCopyable(node))
							return false;
						boolean cutNode = false;
						if (arguments.length > 1) {
							cutNode = ((Boolean) arguments[1]).booleanValue();
						}

						new CopyHandler().copyNodes(new TreeNode[] { node },
								cutNode);
					} catch (Exception e) {
						return false;
					}
					return true;
				}
			};

			// Works on the editor's main tree only. Arguments: parent UUID, an optional flag to
			// paste the whole copied subtree, and an optional sibling UUID to paste after.
			new BrowserFunction(browser, "pasteNode") {

				@Override
				public Object function(Object[] arguments) {
					try {
						TreeNode parent = db.getNode(UUID
								.fromString((String) arguments[0]));
						TreeNode lastnode = null;
						boolean pasteTree = false;
						if (arguments.length > 1) {
							pasteTree = ((Boolean) arguments[1])
									.booleanValue();
						}
						if (arguments.length > 2) {
							lastnode = db.getNode(UUID
									.fromString((String) arguments[2]));
						}
						if (db.startTransaction("Paste element")) {
							TreeNode[] nodes = (TreeNode[]) new PasteEclipseHandler()
									.execute(parent, lastnode, pasteTree, true,
											false, true);
							// A single pasted node opens an edit dialog inside the same
							// transaction, and Cancel undoes the paste. Several pasted nodes are
							// committed without a dialog.
							if (nodes.length == 1) {
								for (TreeNode node : nodes) {
									EditElementDialog edd = new EditElementDialog(
											getBrowser().getShell(), node,
											"Paste element '"
													+ node.getNameOrId() + "'",
											true);
									edd.setTransactionIgnore(true);
									if (edd.open() == Dialog.CANCEL) {
										db.rollback();
										return false;
									}
								}
							}
							db.commit();
						}
					} catch (RuntimeException e) {
						db.rollback();
						return false;
					}
					return true;
				}

			};
			
			// Argument 0 is the name text, so the UUID probe usually fails and the editor's main
			// tree is used. An optional argument 2 replaces the type filter with a comma list
			// whose empty entries are dropped; "Requirement,,TestPurpose" gives two types.
			new BrowserFunction(browser, "getNodesByUFName") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					if (db == null) {
						db = JSEditor.this.db;
					}
					List<String> filter = db.getLinkToTypeFilter();
					if (arguments.length>2) {
						filter = new ArrayList<>();
						for (String s:((String)arguments[2]).split(",")){
							if (!s.equals(""))
							filter.add(s);
						}
					}
					String[] nd = db.getNodesByUFName(((String) arguments[0]).replace((char) 160, ' ')
							.replace("&nbsp;", " ").trim(),filter);
					if (nd==null) return null;
					// The String array is copied into an Object array before it is returned to the
					// page.
					Object[] nodes = new Object[nd.length];
					for (int i = 0;i<nd.length;i++) {
						nodes[i] = nd[i];
					}
					return nodes;
				}

			};
			
			// Argument 0 is an array of UUIDs from the main tree and argument 1 an optional
			// caption. Nodes that are not found are skipped, an empty list gives null, and the
			// chosen node's UUID is returned on OK.
			new BrowserFunction(browser, "fireNodeSelectionFromList") {

				@Override
				public Object function(Object[] arguments) {
					List<TreeNode> nodes = new ArrayList<TreeNode>();
					Object[] o = ((Object[])arguments[0]);
					for (int i = 0;i<o.length;i++) {
						TreeNode node = db.getNode(UUID.fromString((String)o[i]));
						if (node!=null)
							nodes.add(node);
					}
					String caption = "";
					if (arguments.length>1)
						caption = (String) arguments[1];
					if (nodes.size() == 0) {
						return null;
					}
					javaDialogOpened = true;
					SelectNodeDialog selDialog = 
							new SelectNodesFromList(nodes, getSite().getShell(), db,caption);
					int okcanc =  selDialog.open();
					javaDialogOpened = false;
					if (okcanc==0) {
						TreeNode res = selDialog.getResult();
						return res.getUUId().toString();
					}
					return null;
				}

			};

			new BrowserFunction(browser, "getLastChildUUID") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode parent = db.getNode(UUID
							.fromString((String) arguments[0]));
					// Last child in sorted order, or null for a node without children.
					TreeNode[] children = parent.getSortedChildren();
					if (children == null || children.length == 0)
						return null;
					return children[children.length - 1].getUUId().toString();
				}

			};

			new BrowserFunction(browser, "getParentUUID") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode parent = db.getNode(UUID
							.fromString((String) arguments[0]));
					// A root node has no parent UUID, so the page gets null.
					if (parent.getParentUUId() == null)
						return null;
					return parent.getParentUUId().toString();
				}

			};

			new BrowserFunction(browser, "getType") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode parent = db.getNode(UUID
							.fromString((String) arguments[0]));
					return parent.getType();
				}

			};

			// Checks that a TestStep may be created in the parent. Without a sibling UUID the step
			// is created at index one and the page gets null; with one, it goes after that sibling
			// and its UUID is returned.
			new BrowserFunction(browser, "createTestStep") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode parent = db.getNode(UUID
							.fromString((String) arguments[0]));
					try {
						if (!db.getTreeLogic().canBeCreatedInExc(
								"TestStep", parent)) {
							javaDialogOpened = true;
							MessageDialog
									.openError(
											PlatformUI.getWorkbench()
													.getActiveWorkbenchWindow()
													.getShell(),
											"Add Element",
											"Element of type Test Step cannot be created in "
													+ parent.getUserFriendlyName(true));
							javaDialogOpened = false;
							return null;
						}
					} catch (PastingIntoLeafException e) {
						javaDialogOpened = true;
						MessageDialog.openError(
								PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
								"Add Element", "Can't add Test Step to "
										+ parent.getType() + " with "
										+ (node.getType().equals("TestPurpose") ? "non-"
												: "") + "Test Purpose child");
						javaDialogOpened = false;
						return null;
					}
					if (arguments.length < 2 || arguments[1] == null
							|| ((String) arguments[1]).length() == 0) {
						createTestStep(parent, Index.createOne());
						return null;
					} else {
						TreeNode node = db.getNode(UUID
								.fromString((String) arguments[1]));
						TreeNode ts = createTestStep(
								parent,
								Index.getNextIndex("TestStep",
										parent, node));
						return ts.getUUId().toString();
					}
				}
			};

			// Arguments: node UUID and a prefix. It removes the first _links entry whose text
			// before the first underscore starts with the prefix, and returns true. Example: the
			// entry "abc123_Name" matches the prefix "abc". null is returned when nothing matches
			// or the transaction is refused.
			new BrowserFunction(browser, "removeLink") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode node = db.getNode(UUID
							.fromString((String) arguments[0]));
					if (node == null) {
						return null;
					}
					Attribute linksAttr = node
							.getAttribute("_links");
					if (linksAttr == null)
						return null;
					@SuppressWarnings("unchecked")
					List<Object> links = (List<Object>) linksAttr.getValue();

					if (arguments[1] == null
							|| ((String) arguments[1]).length() < 1)
						return null;
					for (Object o : links) {
						String s = o.toString();
						if (s.substring(0, s.indexOf('_'))
								.startsWith((String) arguments[1])) {
							if (node.getTreeDB().startTransaction(
									"remove single Link", true)) {
								links.remove(o);
								node.putAttribute(new Attribute(node,
										AttributeType.LIST, "_links",
										new ListValue(AttributeType.STRING,
												links)));
								node.saveAttributes();
								node.getTreeDB().commit();
								return true;
							}

							return null;
						}
					}

					return null;
				}
			};

			// Only asks the user to pick a test purpose and returns its UUID; the tree is not
			// changed.
			new BrowserFunction(browser, "addNewTestPurposeToEditor") {

				@Override
				public Object function(Object[] arguments) {
					javaDialogOpened = true;
					SelectNodeDialog selDialog = 
							new SelectTestPurposeDialog(getSite().getShell(), db);
					int okcanc =  selDialog.open();
					javaDialogOpened = false;
					if (okcanc==0) {
						TreeNode res = selDialog.getResult();
						return res.getUUId().toString();
					}
					return null;
				}

			};


			new BrowserFunction(browser, "canContainType") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode node = db.getNode(UUID
							.fromString((String) arguments[0]));
					// Tells the page whether a node of the type in argument 1 may be placed under
					// this node.
					return node
							.getTreeDB()
							.getTreeLogic()
							.canBeChildOf((String) arguments[1], node);
				}
			};
			
			new BrowserFunction(browser, "canBeChildTypeOf") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = JSEditor.this.db;
					// Compares two type names with the main tree's logic; no node is involved.
					return db
							.getTreeLogic()
							.canBeChildOf((String) arguments[0],
									(String) arguments[1]);
				}
			};

			
			// Keeps at most one link marked with a leading "*" on the node. Old starred entries
			// are removed and "*" plus UUID, underscore and user-friendly name is appended, for
			// example "*<uuid>_TP 1". The list is stored only if the transaction starts.
			new BrowserFunction(browser, "addSingleTestPurposeToTestStep") {

				@Override
				public Object function(Object[] arguments) {

					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode node = db.getNode(UUID
							.fromString((String) arguments[0]));

					javaDialogOpened = true;
					SelectNodeDialog selDialog = 
							new SelectTestPurposeDialog(getSite().getShell(), db);
					int okcanc = selDialog.open();
					javaDialogOpened = false;
					if (okcanc==0)
					{
						TreeNode res = selDialog.getResult();
						@SuppressWarnings("unchecked")
						ArrayList<Object> al = (ArrayList<Object>) node
								.getAttributeValue("_links");
						if (al == null) {
							al = new ArrayList<Object>();
						}
						// Remove old single test purpose links
						for (Iterator<Object> i = al.iterator(); i.hasNext();) {
							String str = i.next().toString();
							if (str.startsWith("*")) {
								i.remove();
							}
						}

						// Add the selected test purpose as the single link
						al.add("*" + res.getUUId().toString()
								+ "_"  
								+ res.getUserFriendlyName());
						if (node.getTreeDB().startTransaction(
								"Add Single Test Purpose", true)) {
							node.putAttribute(new Attribute(node.getUUId(),
									AttributeType.LIST, "_links",
									new ListValue(AttributeType.STRING, al)));
							node.saveAttributes();
							node.getTreeDB().commit();
							return res.getUUId().toString();
						}
						return null;
					}
					return null;
				}

			};

			// Opens an editor without activating it, because the last argument of IDE.openEditor
			// is false; the page always gets null.
			new BrowserFunction(browser, "openEditorForNode") {

				@Override
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode nde = db.getNode(UUID
							.fromString((String) arguments[0]));
					TreeNode node = nde;
					TreeNode sel = nde;
					String tp = node.getType();
					// Any node other than the type root opens in an editor for its parent, with
					// the node itself selected. Document nodes open on themselves in a different
					// editor.
					if (!node.getQualifiedId().equals(Requirement.getTypeRootQId())) {
						node = node.getParent();
					}
					NodeEditorInput input = new NodeEditorInput(node, sel);
					String editorid = "com.galdafen.requality.editors.UniEditor";
					try {

						if (tp.equals("Document")) {
							editorid = "com.galdafen.requality.editors.browser.ReqMarker";
							input = new NodeEditorInput(nde);
						}

						IDE.openEditor(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getActivePage(), input,
										editorid, false);
					} catch (PartInitException e) {
						e.printStackTrace();
					}
					return null;
				}

			};

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setFocus() {
		// The undo and redo action group is rebuilt on each focus so the global undo and redo
		// actions work on the workbench undo context while this editor is active.
		new UndoRedoActionGroup(getSite(), PlatformUI.getWorkbench()
				.getOperationSupport().getUndoContext(), true)
				.fillActionBars(getEditorSite().getActionBars());
		this.browser.setFocus();
		// Publishing the selection on focus keeps views that listen to selection in step with this
		// editor.
		fireSelectionChange();
	}

	@Override
	public void dispose() {

		getSite().getPage().removePartListener(plistener);
		// The listener is removed from both trees registered in init.
		for (TreeDB d : dbs) {
			d.removeGUIListener(guiTreeChangeListener);
		}
		TreesTracker.getTracker().removeListener(treeStateListener);
		super.dispose();

	}

	public JSEditor() {
		// Default page module for subclasses that do not name their own.
		this("unieditor.html");
	}

	public JSEditor(String module) {
		try {
			// The module is looked up under the plugin's jstools folder; on IOException html stays
			// null.
			html = new File(Activator.getPath("jstools/" + module));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each script runs inside try and catch, so a page error is printed through printToConsole
	 * instead of being raised in the page. Browser.execute's success flag is returned.
	 */
	private boolean execute(String s) {
		return browser
				.execute("try{" + s + "}catch(e){printToConsole(e.stack);}");
	}

	/**
	 * Replaced on every refresh that reaches the redraw step, so isUpdating turns false only 300
	 * ms after the last one. The timer thread writes isUpdating.
	 */
	Timer updateFreeTimer = new Timer();
	/**
	 * Per-node bookkeeping from changeNodeAttr: the node description after the user's edits and
	 * the number of redraws still to skip.
	 */
	private Map<UUID, NodeDesc> changedNodes;
	private Map<UUID, Integer> changedNodesCount;
	private boolean isUpdating = false;
	private TreeNode targetNode;

	/**
	 * Redraws one node in the page. Nodes outside the editor's subtree are dropped: the prefix
	 * test with "/" makes "A/B/C" and "A/B" pass for root "A/B", while "A/BC" fails. The one
	 * exception is a test purpose while the editor shows a TestProcedure, which triggers
	 * testStepUpdate.
	 */
	protected void refresh(final TreeNode node) {
		updateFreeTimer.cancel();
		isUpdating = true;
		String rootQID = this.node.getQualifiedId();
		String nodeQID = node.getQualifiedId();
		if (!nodeQID.startsWith(rootQID + "/") && !nodeQID.equals(rootQID)) {
			if (node.getType().equals("TestPurpose")
					&& this.node.getType().equals("TestProcedure")) {
				execute("testStepUpdate('" + node.getUUId() + "');");
			}
			return;
		}
		if (rootQID.equals(nodeQID)) {
			// A change on the editor's root may change its name, so the tab title is rebuilt.
			updateTabLabel();
		}
		// The redraw runs later on the UI thread, because tree events and timers may arrive on
		// other threads.
		getSite().getShell().getDisplay().asyncExec(new Runnable() {

			public void run() {
				if (browser == null || browser.isDisposed())
					return;
				synchronized (JSEditor.this) {
					boolean torem = false;
					// If the node still matches the description saved by changeNodeAttr and skips
					// remain, one skip is used and no redraw happens. Otherwise the page redraws
					// and the entry is cleared, including when the node has changed since the
					// edit.
					if (changedNodes.containsKey(node.getUUId())) {
						NodeDesc nd = changedNodes.get(node.getUUId());
						if (nd.equals(node.toNodeDesc())) {
							Integer count = changedNodesCount.get(node
									.getUUId());
							if (count > 0) {
								changedNodesCount.put(node.getUUId(),
										changedNodesCount.get(node.getUUId()) - 1);
								return;
							}
						}
						torem = true;
					}
					execute("onChangeNode('" + node.getUUId() + "');");
					if (torem) {
						changedNodes.remove(node.getUUId());
						changedNodesCount.remove(node.getUUId());
					}
				}
			}
		});
		updateFreeTimer = new Timer();
		updateFreeTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				isUpdating = false;
			}
		}, 300);
	}

	/**
	 * Focus is pushed asynchronously on the UI thread and dropped while a Java dialog is open or
	 * the browser is gone.
	 */
	protected void setUniEditorFocus(final UUID uuId) {
		getSite().getShell().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				if (javaDialogOpened) {
					return;
				}
				if (browser == null || browser.isDisposed())
					return;
				execute("onChangeFocus('" + uuId + "');");
			}
		});
	}

	public Object getAdapter(Class required) {
		// The outline page is created once, given the editor's root as input and the selection
		// listener, and then reused.
		if (IContentOutlinePage.class.equals(required)) {
			if (uniEditorOutlinePage == null) {
				uniEditorOutlinePage = new UniEditorOutlinePage();
				uniEditorOutlinePage
						.addSelectionChangedListener(outlineSelectionChangeListener);
				uniEditorOutlinePage.setInput(node);
			}
			return uniEditorOutlinePage;
		}
		// A new tabbed property page is made on each request, tied to the property contributor id.
		if (required == IPropertySheetPage.class) {
			return new TabbedPropertySheetPage(
					new ITabbedPropertySheetPageContributor() {

						public String getContributorId() {
							return "com.galdafen.requality.views.RequalityPropertyContributor";
						}
					});
		}
		if (required.equals(IContributedContentsView.class)) {
			// Names the explorer view as the contributing part, so views that ask this editor for
			// its contents are pointed at the explorer.
			return new IContributedContentsView() {

				@Override
				public IWorkbenchPart getContributingPart() {
					return PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage()
							.findView("com.galdafen.requality.views.RequalityExplorer");
				}

			};
		}
		return super.getAdapter(required);
	}

	public Browser getBrowser() {
		return browser;
	}

	public void setEditMode(int editMode) {
		this.editMode = editMode;
	}

	/**
	 * Closing is posted to the UI thread because tree listeners may call it from elsewhere; the
	 * false argument closes without asking to save.
	 */
	private void closeEditor() {
		getSite().getShell().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				getEditorSite().getPage().closeEditor(JSEditor.this, false);
			}
		});
	}
	/**
	 * Listeners registered by the workbench through ISelectionProvider; fireSelectionChange calls
	 * them in registration order.
	 */
	private List<ISelectionChangedListener> selectionChangeListeners = new ArrayList<ISelectionChangedListener>();

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangeListeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		selectionChangeListeners.remove(listener);
	}

	@Override
	public ISelection getSelection() {
		// An empty selection is returned while no node is selected.
		if (currentSelection == null)
			return StructuredSelection.EMPTY;
		return new StructuredSelection(currentSelection);
	}

	/**
	 * Requests from the workbench are ignored; the selection changes only through the page, the
	 * outline and setSelection(TreeNode).
	 */
	@Override
	public void setSelection(ISelection selection) {

	}

	/**
	 * Listeners are called synchronously, on the calling thread.
	 */
	private void fireSelectionChange() {
		ISelection sel = getSelection();
		SelectionChangedEvent event = new SelectionChangedEvent(this, sel);
		for (ISelectionChangedListener listener : selectionChangeListeners) {
			listener.selectionChanged(event);
		}
	}

	/**
	 * Creates a TestStep with the next free id under the parent at the given index. If a child
	 * with that id already exists, nothing is created. Validation errors show a dialog, and they
	 * and a refused transaction all return null.
	 */
	private TreeNode createTestStep(TreeNode parent, Index index) {
		String type = "TestStep";
		String id = RequalityCLI.getNextId(parent, type, null);
		if (parent.findChild(id) == null) {
			try {
				if (!db.getTreeLogic().canBeCreatedInExc(type, id, parent)) {
					javaDialogOpened = true;
					MessageDialog
							.openError(
									PlatformUI.getWorkbench()
											.getActiveWorkbenchWindow()
											.getShell(),
									"Add Element",
									"Element of type 'TestStep' cannot be created in "
											+ parent.getUserFriendlyName(true));
					javaDialogOpened = false;
					return null;
				}
			} catch (PastingIntoLeafException e) {
				javaDialogOpened = true;
				MessageDialog.openError(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow()
								.getShell(),
						"Add Element",
						"Can't add " + node.getTypeLabel() + " to "
								+ parent.getTypeLabel() + " with "
								+ (node.getType().equals("TestPurpose") ? "non-"
										: "") + "Test Purpose child");
				javaDialogOpened = false;
				return null;
			} catch (SameIdExistsInChildren e) {
				javaDialogOpened = true;
				MessageDialog.openError(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(),
						"Add Element",
						"Element with same id exists in "
								+ parent.getUserFriendlyName(true));
				javaDialogOpened = false;
				return null;
			} catch (IdEmpty e) {
				javaDialogOpened = true;
				MessageDialog.openError(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(), "Add Element",
						"Element id is empty");
				javaDialogOpened = false;
				return null;
			} catch (IdContainsWrongChars e) {
				javaDialogOpened = true;
				MessageDialog.openError(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell(),
						"Add Element",
						"Element id contains wrong character - "
								+ e.getWrongCharacter());
				javaDialogOpened = false;
				return null;
			}
			if (db.startTransaction("Add Test Step", true)) {
				TreeNode newNode = parent.createChild(id, type);
				newNode.setIndex(index);
				newNode.saveAttributes();
				db.commit();
				return newNode;
			}
		}
		return null;
	}
}
