/*
 * Shows a subtree of the requirement tree in an SWT Browser page and lets the page's script read
 * and edit it. createPartControl loads the HTML file and installs BrowserFunction callbacks, which
 * the page calls by name to fetch node JSON, check ids and create, move, rename, copy, paste or
 * delete nodes inside TreeDB transactions. Changes flow back through guiTreeChangeListener,
 * registered in init on the main DB and its virtual DBs. It turns events for nodes under rootNode
 * into JSON ops that sendEvents hands to the page's onEvents function from UIJobs sharing one
 * scheduling rule. Selection is kept in currentSelection and mirrored to the page, the outline
 * page and workbench listeners. init must run before createPartControl, and execute drops every
 * script until the page has first finished loading.
 */
package com.galdafen.requality.eclipse.ui.editors;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.DefaultTreeChangeListener;
import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.NodeNotFoundException;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.SortingSettings;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeChangeEvent;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.IContextStringProvider;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.attribute.Version;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.TemplValueProvider;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.views.properties.EditorsProps;
import com.galdafen.requality.eclipse.handlers.DeleteSelection;
import com.galdafen.requality.core.operations.CopyHandler;
import com.galdafen.requality.eclipse.handlers.copypaste.EclipseCopyHandler;
import com.galdafen.requality.eclipse.handlers.copypaste.EclipsePasteHandler;
import com.galdafen.requality.eclipse.handlers.copypaste.PasteEclipseHandler;
import com.galdafen.requality.eclipse.ui.ObjectRule;
import com.galdafen.requality.eclipse.ui.dialogs.EditElementDialog;
import com.galdafen.requality.eclipse.dialogs.SelectNodeDialog;
import com.galdafen.requality.eclipse.ui.dialogs.SelectNodesFromList;
import com.galdafen.requality.eclipse.ui.dialogs.SelectTestPurposeDialog;
import com.galdafen.requality.eclipse.ui.dialogs.TemplatesSelectionDialog;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tests.TestDialogProvider;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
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
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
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
import org.eclipse.swt.widgets.FileDialog;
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
 * Rich & Dynamic HTML/JS-based editor
 *
 *
 */
public abstract class JSEditor extends EditorPart implements
	ISelectionProvider, ISearchProvider {

	/**
	 * Static and mutable, so every editor built with the no-argument constructor shares this one
	 * set; its keys are copied into systemAttrs, which decides which attributes are sent to the
	 * page.
	 */
	public static Set<String> defaultAttrs = new HashSet<String>();
	/**
	 * Values handed to setEditMode; the page reads whatever mode is current through the
	 * getReadOnlyMode callback.
	 */
	public static final int EDIT_MODE_REQ_RO = 1;
	public static final int EDIT_MODE_TP_RO = 2;

	/**
	 * Is editor dialog opened
	 */
	private boolean javaDialogOpened = false;

	/**
	 * browser
	 */
	private Browser browser;


	/**
	 * Returns the page's selected text with whitespace runs collapsed to single spaces, using the
	 * page-side getSelectionText function.
	 */
	public String getSelectionText() {
		return getSelectionText(true);
	}

	/**
	 * The cast assumes the page function returns a string or nothing; nothing becomes the empty
	 * string. With process set, the text is split on newlines and spaces and the tokens are joined
	 * with single spaces, so "a\n  b " becomes "a b"; other whitespace such as tabs stays inside
	 * tokens.
	 */
	private String getSelectionText(boolean process) {
		String res = (String) browser.evaluate("return getSelectionText();");
		if (res == null) return "";
		if (!process) return res;

		StringTokenizer st = new StringTokenizer(res,
				"\n ");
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
	 * Handles key releases in the browser widget; keyPressed does nothing, so every shortcut acts
	 * on release.
	 */
	final class BrowserKeyListener implements KeyListener {
		public void keyReleased(KeyEvent e) {
			// With Ctrl held and key code 99, the raw, unprocessed page selection is put on the
			// system clipboard as text. A blank selection returns early, so the clipboard keeps
			// its old contents. The SWT Clipboard holds an OS resource and is disposed right after
			// the copy.
			if ((e.stateMask & SWT.CTRL) != 0) {
				if (e.keyCode == 99) {
					String txt = getSelectionText(false);
					if (txt == null || txt.trim().equals(""))
						return;
					Clipboard clipboard = new Clipboard(getSite().getShell()
							.getDisplay());
					TextTransfer textTransfer = TextTransfer.getInstance();
					Transfer[] transfers = new Transfer[] { textTransfer };
					Object[] data = new Object[] { txt };
					clipboard.setContents(data, transfers, DND.CLIPBOARD);
					clipboard.dispose();
				}

				if (e.keyCode == 118) {
				}
			}
			// Ctrl+Shift with key code 100 sets the global CoreUtils.DEBUG_LEVEL to 1. That turns
			// on printToConsole logging and changes what debug_level reports to the page, for
			// every editor.
			if ((e.stateMask & SWT.CTRL) != 0
					&& (e.stateMask & SWT.SHIFT) != 0) {
				if (e.keyCode == 100) {
					CoreUtils.DEBUG_LEVEL = 1;
				}
			}
			// F5 first asks the page to refresh the root node through oldRefresh and then reloads
			// the page itself. pageLoaded is already true by then, so the load listener does not
			// push the selection again after this reload.
			if (e.keyCode == SWT.F5) {
				oldRefresh(rootNode);
				browser.refresh();
			}
		}

		public void keyPressed(KeyEvent e) {
		}
	}

	/**
	 * Sorting settings last seen for the DB, seeded in init; getChanged compares the current
	 * settings with these to decide whether the whole root must be refreshed.
	 */
	private SortingSettings storedSortingSettings = null;

	/**
	 * Attribute keys named by the profiles of this editor, filled in init. Together with
	 * systemAttrs they decide which attributes go into node JSON and changeAttributes events, and
	 * the page reads them through getExtraAttrsNames.
	 */
	private Set<String> additionalAttrs = new HashSet<String>();

	/**
	 * Page file, resolved by the constructor under jstools/; createPartControl loads its file URL
	 * into the browser.
	 */
	protected File html;

	/**
	 * Node the editor was opened on; relates() decides membership by comparing qualified ids
	 * against this node's.
	 */
	private TreeNode rootNode;
	/**
	 * Node selected in the page or outline; null until something selects, in which case
	 * getCurrentSelection falls back to targetNode.
	 */
	private TreeNode currentSelection;

	/**
	 * TreeDB of rootNode. Some callbacks use it directly, while others pick the DB that holds a
	 * UUID through getValidDB.
	 */
	private TreeDB db;

	/**
	 * TreeDB instance including virtual DBs, if exist
	 */
	private List<TreeDB> dbs;

	/**
	 * Outline page
	 */
	private UniEditorOutlinePage uniEditorOutlinePage;

	/**
	 * Lazily adopts targetNode, the selection given by the editor input, and keeps it as the
	 * current selection from then on.
	 */
	public TreeNode getCurrentSelection() {
		if (currentSelection == null) {
			currentSelection = targetNode;
		}
		return currentSelection;
	}

	/**
	 * Order matters: setUniEditorFocus compares against the old currentSelection before it is
	 * overwritten, so the page is told to move focus only when the selection really changes. The
	 * UUID goes into sendtooutline so the outline's echoing selection event is dropped once
	 * instead of being sent back to the page.
	 */
	public void setSelectedNode(final TreeNode node) {
		UUID nuid = null;
		if (node != null)
			nuid = node.getUUId();
		setUniEditorFocus(nuid);
		currentSelection = node;
		if (nuid != null) {
			sendtooutline.add(nuid);
		}
		// The outline is touched only if getAdapter has created it and its control is still alive;
		// a null node clears the outline selection.
		if (uniEditorOutlinePage != null && !uniEditorOutlinePage.getControl().isDisposed()) {
			StructuredSelection ss = StructuredSelection.EMPTY;
			if (nuid != null) {
				ss = new StructuredSelection(node);
			}
			uniEditorOutlinePage.setSelection(ss);
		}
	}

	/**
	 * Runs the page's findText and unboxes its result, so the page must return a boolean.
	 */
	public boolean findText(String aString, boolean aCaseSensitive,
			boolean aBackwards, boolean aWrapAround) {
		// the search text goes into a single-quoted JS string literal
		String quoted = aString.replace("\\", "\\\\").replace("'", "\\'");
		// Backslashes are escaped before quotes; in the other order the backslash added for a
		// quote would be doubled again. For example it's becomes it\'s and a\b becomes a\\b, which
		// the page reads back as it's and a\b.
		return (boolean) (Boolean) browser.evaluate("return findText('"
				+ quoted + "'," + aCaseSensitive + "," + aBackwards + ","
				+ aWrapAround + ");");
	}

	/**
	 * Prepares text to be placed inside a double-quoted JS string literal. Every backslash is
	 * doubled before the quotes are escaped, so the page receives the text unchanged after the
	 * literal is parsed.
	 */
	private static String escape(String text) {
		String result;
		result = text.replace("\\", "\\\\");
		// Example: the event array ["a"] becomes [\"a\"], so the script onEvents("[\"a\"]") hands
		// the page the string ["a"] to parse.
		result = result.replace("\"", "\\\"");
		return result;
	}

	/**
	 * Turns tree change events into JSON ops for the page. Single-event methods send through
	 * sendEvents(AttributeStorage, Object), while the batch changed(List) builds one JSON text for
	 * the whole batch. Nodes outside the editor's subtree, as judged by relates, yield no op. The
	 * listener is added to every DB in dbs by init and removed in dispose or when a DB closes.
	 */
	ITreeChangeListener guiTreeChangeListener = new DefaultTreeChangeListener() {
		// Builds a "moved" op only when the node, its new shown parent and its old parent all
		// relate to this editor; otherwise it returns null, which the batch handler skips.
		// "oldparent" is added only when the old parent's UUID differs from the new one's, so a
		// reorder under the same parent carries just "parent".
		private Object getMoved(TreeNode node, TreeNode oldParent) {
			// "op", "moved" - ^
			// "node", <nodeuuid> - ^
			// "parent", <parentuuid> - ^
			// "oldparent", <oldparentuuid>
			TreeNode[] nodes = new TreeNode[2];
			if (relates(node) && relates(node.getShownParent())
					&& relates(oldParent)) {
				if (relates(node.getShownParent())) {
					nodes[0] = node.getShownParent();
				}
				if (!node.getShownParent().getUUId()
						.equals(oldParent.getUUId())) {
					if (relates(oldParent)) {
						nodes[1] = oldParent;
					}
				}
				// Resulting shape:
				// {"op":"moved","node":"<uuid>","parent":<uuid>,"oldparent":<uuid>}, with the last
				// two present only as described above.
				JSONObject jo = new JSONObject();
				try {
					jo.put("op", "moved");
					jo.put("node", node.getUUId().toString());
					UUID old = nodes[0] == null ? null : nodes[0].getUUId();
					if (old != null) {
						jo.put("parent", old);
					}

					UUID opar = nodes[1] == null ? null : nodes[1].getUUId();
					if (opar != null) {
						jo.put("oldparent", opar);
					}
					return jo;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		// Tells the page that a node's children were reordered; the order itself is not included,
		// since the getChildrenOrder callback supplies it. Returns null for nodes outside the
		// editor's subtree.
		public JSONObject getChildrenOrderChanged(TreeNode node) {
			// var obj = {"op":"updateChildrenOrder", "node":uuid};
			if (!relates(node)) {
				return null;
			}
			JSONObject jo1 = new JSONObject();
			try {
				jo1.put("op", "updateChildrenOrder");
				jo1.put("node", node.getUUId().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jo1;
		}

		@Override
		public void childrenOrderChanged(TreeNode node) {
			if (!relates(node)) {
				return;
			}
			JSONObject jo = getChildrenOrderChanged(node);
			if (jo != null) {
				sendEvents(node.attrs(), jo);
			}
		}

		// Single-event variant of getMoved: only the node itself must relate, and both parent
		// UUIDs are always written, so the node must have a shown parent and oldParent must not be
		// null. Any failure is printed and nothing is sent.
		public void moved(TreeNode node, TreeNode oldParent, TreeNode newParent) {
			// "op", "moved" - ^
			// "node", <nodeuuid> - ^
			// "parent", <parentuuid> - ^
			// "oldparent", <oldparentuuid>
			if (relates(node)) {
				JSONObject jo = new JSONObject();
				try {
					jo.put("op", "moved");
					jo.put("node", node.getUUId().toString());
					jo.put("parent", node.getShownParentUUID().toString());
					jo.put("oldparent", oldParent.getUUId().toString());
					sendEvents(node.attrs(), jo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// If the editor's root itself was disposed, the editor closes and no op is produced.
		private Object getDeleted(TreeNode nodeDesc) {
			if (rootNode.isDisposed()) {
				closeEditor();
				return null;
			}
			// a deleted node has no qualified id any more: it is judged by its parent; one whose
			// parent went in the same deletion has none, and the parent's own event stands for it
			TreeNode judged = nodeDesc.isDisposed() ? nodeDesc.getShownParent() : nodeDesc;
			if (judged == null || !relates(judged))
				return null;
			if (nodeDesc == null) {
				RLogger.logInfo("null desc");
			}
			// The op carries the deleted node's UUID and, when one can still be found, its shown
			// parent's UUID.
			if (nodeDesc != null) {
				JSONObject jo = new JSONObject();
				try {
					jo.put("op", "deleted");
					jo.put("node", nodeDesc.getUUId().toString());
					// The throwing lookup runs inside its own try, so a parent that no longer
					// resolves just leaves "parent" out instead of dropping the whole op.
					try {
						if (nodeDesc.getShownParentUUIDExc() != null) {
							jo.put("parent", nodeDesc.getShownParentUUID()
									.toString());
						}
					} catch (Exception e) {
					}
					return jo;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		// Same op built from a NodeDesc, without the relates test, because a description has no
		// place in the live tree to check.
		private Object getDeleted(NodeDesc nodeDesc) {
			if (rootNode.isDisposed()) {
				closeEditor();
				return null;
			}

			if (nodeDesc != null) {
				JSONObject jo = new JSONObject();
				try {
					jo.put("op", "deleted");
					jo.put("node", nodeDesc.getUUId().toString());
					if (nodeDesc.getShownParentUUID() != null) {
						jo.put("parent", nodeDesc.getShownParentUUID()
								.toString());
					}
					return jo;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		// When getDeleted returns null, sendEvents still runs; dataToString turns null into an
		// empty string, so the page receives [""].
		public void deleted(TreeNode node) {
			sendEvents(node.attrs(), getDeleted(node));
		}

		// Returns one of four things: null when there is nothing to send; the node itself, when
		// the root's sorting settings changed and a full refresh is needed; one JSONObject; or an
		// array of two JSONObjects. Callers tell them apart with instanceof.
		private Object getChanged(TreeNode nde, ChangesSet<Attribute> what) {
			// "op", "changeAttributes" - ^
			// "node", <nodeuuid> - ^
			// "values", [
			// {"key",<attributekey>,"value", <attributevalue"> }
			// ]
			if (!relates(nde)) {
				return null;
			}
			// the tab shows the root's name or id
			if (nde.getUUId().equals(rootNode.getUUId()))
				updateTabLabel();
			// Only the tree root is checked for sorting changes. The new settings are stored so
			// the next change of the root does not trigger another full refresh, and the node is
			// returned as the refresh signal.
			if (nde.isRoot()
					&& !db.getSortingSettings().equals(storedSortingSettings)) {
				storedSortingSettings = db.getSortingSettings();
				return nde;
			}
			TreeNode n = nde;
			boolean changeIt = false;
			boolean changeParent = false;
			Set<String> requiredchange = new HashSet<String>();
			Set<String> changesA = what.getAll();
			// Changed keys not named by systemAttrs or additionalAttrs are ignored, since the page
			// never received them; changeIt records that at least one shown attribute changed.
			for (String w : changesA) {
				if (!additionalAttrs.contains(w)
						&& !systemAttrs.contains(w)) {
					continue;
				}
				requiredchange.add(w);
				changeIt = true;
			}
			// A change to any of _index, _label or _locations makes the parent's child order be
			// re-sent, whether or not the page shows that attribute.
			changeParent = changesA.contains("_index")
					|| changesA.contains("_label")
					|| changesA.contains("_locations");

			// The editor's root has no parent inside the view, so it never asks for a parent
			// reorder.
			if (n.getQualifiedId(true).equals(rootNode.getQualifiedId(true))) {
				changeParent = false;
			}
			JSONArray changes = new JSONArray();
			if (changeIt) {
				// Each entry is {"key":k,"value":<definition raw value>,"newvalue":<current
				// value>}. "value" is rendered with the resource path for that key, and "newvalue"
				// with the URL-encoded node resource path. A removed attribute yields just the
				// key. When a key fails, it is printed and that key's entry is left out.
				for (String s : requiredchange) {
					try {
						Attribute a = n.attrs().getAttribute(s);
						JSONObject ach = new JSONObject();
						ach.put("key", s);
						if (a != null) {
							TypedValue rw = a.getDefinition().getRawValue();
							if (rw != null) {
								ach.put(
										"value",
										Attribute
												.rawValueToJSON(
														rw.getType(),
														rw.getValue(),
														n.getNodeResourcesPath(
																s)
																.toString()));
							}
							ach.put("newvalue", Attribute.rawValueToJSON(a
									.getType(), a.getValue(), CoreUtils
									.URLEncode(n.getNodeResourcesPath()
											.toString())));
						}
						changes.put(ach);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Four cases. Both flags set gives [updateChildrenOrder on the parent,
			// changeAttributes on the node]. Only changeParent, with a shown parent, gives
			// updateChildrenOrder alone. Only changeIt gives changeAttributes alone. Neither gives
			// null. Example: a change of _index alone, with _index not among the shown keys, sends
			// only the parent's reorder.
			try {
				if (changeParent && changeIt) {
					JSONObject jo1 = new JSONObject();
					jo1.put("op", "updateChildrenOrder");
					jo1.put("node", n.getShownParent().getUUId().toString());
					JSONObject jo2 = new JSONObject();
					jo2.put("op", "changeAttributes");
					jo2.put("node", n.getUUId().toString());
					jo2.put("values", changes);
					return (new JSONObject[] { jo1, jo2 });
				} else if (changeParent && n.getShownParent() != null) {
					JSONObject jo1 = new JSONObject();
					jo1.put("op", "updateChildrenOrder");
					jo1.put("node", n.getShownParent().getUUId().toString());
					return jo1;

				} else if (changeIt && !changeParent) {
					JSONObject jo2 = new JSONObject();
					jo2.put("op", "changeAttributes");
					jo2.put("node", n.getUUId().toString());
					jo2.put("values", changes);
					return jo2;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return null;
		}

		@Override
		public void changed(TreeNode nde, ChangesSet<Attribute> what) {
			Object o = getChanged(nde, what);
			if (o != null) {
				if (o instanceof TreeNode) {
					oldRefresh(rootNode);
				} else {
					JSEditor.this.sendEvents(nde.attrs(), o);
				}
			}

		}

		// Builds a "created" op, with the shown parent's UUID when there is one. Exceptions are
		// swallowed, so a partly filled object can still be sent.
		private Object getCreated(TreeNode nde) {
			// "op", "created" - ^
			// "node", <nodeuuid> - ^
			// "parent", <parentuuid>
			if (!relates(nde)) {
				return null;
			}
			JSONObject jo = new JSONObject();
			try {
				jo.put("op", "created");
				jo.put("node", nde.getUUId().toString());
				if (nde.getShownParentUUID() != null) {
					jo.put("parent", nde.getShownParentUUID().toString());
				}
			} catch (Exception e) {
			}
			return jo;
		}

		@Override
		public void created(TreeNode nde) {
			Object o = getCreated(nde);
			if (o != null) {
				JSEditor.this.sendEvents(nde.attrs(), o);
			}
		}

		@Override
		public void changed(List<TreeNodeChangeEvent> changes) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (TreeNodeChangeEvent event : changes) {
				switch (event.getType()) {
				case CHANGE: {
					// The change set is read from the event's second argument. A TreeNode result,
					// the sorting refresh signal, is dropped on this batch path.
					Object o = getChanged(event.getTreeNodeTarget(), (ChangesSet<Attribute>) event.getArguments()[1]);
					if (o != null && !(o instanceof TreeNode)) {
						if (sb.length() > 1) {
							sb.append(", ");
						}
						sb.append(JSEditor.toString(event.getTreeNodeTarget(), o));
					}
					break;
				}
				case CREATE: {
					Object o = getCreated(event.getTreeNodeTarget());
					if (o != null) {
						if (sb.length() > 1) {
							sb.append(", ");
						}
						sb.append(JSEditor.toString(event.getTreeNodeTarget(), o));
					}
					break;
				}
				case MOVE: {
					Object o = getMoved(event.getTreeNodeTarget(), (TreeNode) event.getArguments()[1]);
					if (o != null) {
						if (sb.length() > 1) {
							sb.append(", ");
						}
						sb.append(JSEditor.toString(event.getTreeNodeTarget(), o));
					}
					break;
				}
				case CHILDREN_ORDER_CHANGE: {
					TreeNode node = event.getTreeNodeTarget();
					Object o = getChildrenOrderChanged(node);
					if (o != null) {
						if (sb.length() > 1) {
							sb.append(", ");
						}
						sb.append(JSEditor.toString(node, o));
					}
					break;
				}
				case DELETE: {
					// Deletions are reported from the event whose third argument is not
					// Moment.BEFORE, so each deletion reaches the page once, after it happened;
					// continue moves on to the next event of the loop.
					if (event.getArguments()[2] == Moment.BEFORE) {
						continue;
					}
					TreeNode nd = event.getTreeNodeTarget();
					Object o = null;
					// Both branches pass the same target to getDeleted(TreeNode).
					if (nd != null) {
						o = getDeleted(nd);
					} else {
						o = getDeleted(event.getTreeNodeTarget());
					}
					if (o != null) {
						if (sb.length() > 1) {
							sb.append(", ");
						}

						sb.append(JSEditor.toString(event.getTreeNodeTarget(), o));
					}
					break;
				}
				// Event types not listed above produce nothing for the page.
				default: {
					continue;
				}
				}
			}
			if (sb.length() > 1) {
				sb.append("]");
				sendEvents(sb.toString());
			}
		}

		// Builds a "versionChanged" op for a node inside the editor's subtree; the internal flag
		// does not affect the result.
		private JSONObject getVChanges(TreeNode nde, boolean internal) {
			if (!relates(nde))
				return null;
			JSONObject jo = new JSONObject();
			try {
				jo.put("op", "versionChanged");
				jo.put("node", nde.getUUId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jo;
		}
	};

	/**
	 * Follows tree DB and project life cycle events from EclipseTracker; init registers it and
	 * dispose removes it.
	 */
	private ITreeStateListener treeStateListener = new ITreeStateListener() {
		// When the editor's main DB is opened again, the GUI listener is added back unless it is
		// already there, which prevents duplicate events. Virtual DBs are not re-registered here.
		public void open(TreeDB db) {
			if (JSEditor.this.db.equals(db)) {
				if (!db.getGUIListeners().contains(guiTreeChangeListener)) {
					db.addGUIListener(guiTreeChangeListener);
				}
			}
		}

		// The GUI listener is first removed from whatever DB closes; the editor closes only if
		// that DB is its own main DB.
		public void close(TreeDB db) {
			db.removeGUIListener(guiTreeChangeListener);
			if (!JSEditor.this.db.equals(db))
				return;
			closeEditor();
		}

		// Closes the editor when the deleted project is the one that owns its main DB.
		public void delete(IProject proj) {
			IProject project = EclipseTracker.getTracker().getProject(db);
			if (!project.equals(proj))
				return;
			closeEditor();
		}
	};

	/**
	 * Takes the tree logic from req or, when req is null, from parent, and returns false when both
	 * are null. The id test itself can throw the duplicate, empty or wrong-character exceptions.
	 */
	private static boolean reqIdValidExc(TreeNode req, TreeNode parent,
			String text) throws ITreeLogic.SameIdExistsInChildren,
			ITreeLogic.IdEmpty, ITreeLogic.IdContainsWrongChars {
		if (req == null && parent == null)
			return false;
		TreeLogic tlogic = null;
		if (req == null) {
			tlogic = parent.getTreeDB().getTreeLogic();
		} else {
			tlogic = req.getTreeDB().getTreeLogic();
		}
		return tlogic.isChildIdValidExc(parent, req, text);
	}

	/**
	 * Flattens a value into ja. A JSONObject is added as is; Object[] and ListValue become nested
	 * arrays; EnumValue adds its value; anything else adds its text, using attrs as context for
	 * IContextStringProvider; null adds "". Example: {"changeAttributes", id,
	 * {{"_nameOrId","A","A"}}} adds ["changeAttributes","<id>",[["_nameOrId","A","A"]]] as one
	 * element.
	 */
	private static void dataToString(AttributeStorage attrs, Object obj,
			JSONArray ja) throws JSONException {
		if (obj instanceof JSONObject) {
			ja.put(obj);
		} else if (obj instanceof Object[]) {
			JSONArray jar = new JSONArray();
			for (Object o : (Object[]) obj) {
				dataToString(attrs, o, jar);
			}
			ja.put(jar);
		} else if (obj instanceof EnumValue) {
			ja.put(((EnumValue) obj).getValue());
		} else if (obj instanceof ListValue) {
			ListValue lv = (ListValue) obj;
			JSONArray jar = new JSONArray();
			for (Object o : lv.getValues()) {
				dataToString(attrs, o, jar);
			}
			ja.put(jar);
		} else {
			String rt = "";
			if (obj != null) {
				if (obj instanceof IContextStringProvider) {
					rt = ((IContextStringProvider) obj).toString(attrs);
				} else {
					rt = obj.toString();
				}
			}
			ja.put(rt);
		}

	}


	/**
	 * Scheduling rule built from this editor in the constructor and set on every UIJob that
	 * sendEvents schedules.
	 */
	private ObjectRule or = null;

	/**
	 * The value is converted inside the UI job, not at the call, so attribute texts are read when
	 * the job runs. The block synchronizes on the editor, like changeNodeAttr and oldRefresh.
	 * Nothing is sent if the browser is missing or disposed, and execute also drops the call while
	 * the page has not loaded.
	 */
	protected void sendEvents(final AttributeStorage as, final Object deleted) {
		UIJob uj = new UIJob("Update jseditor") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (browser != null && !browser.isDisposed()) {
					synchronized (JSEditor.this) {
						JSONArray jar = new JSONArray();
						try {
							dataToString(as, deleted, jar);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						execute("onEvents(\""
								+ escape(jar.toString())
								+ "\");");
					}
				}
				return Status.OK_STATUS;
			}
		};
		uj.setRule(or);
		uj.schedule(0);
	}

	/**
	 * Synchronous form of the same conversion, returning the JSON array text; the batch listener
	 * uses it to assemble one string.
	 */
	protected static String toString(TreeNode node, Object o) {
		JSONArray jar = new JSONArray();
		try {
			dataToString(node.attrs(), o, jar);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jar.toString();
	}

	/**
	 * Sends text that is already JSON. Script failures are logged instead of propagated, and no
	 * lock is taken here.
	 */
	protected void sendEvents(final String val) {
		UIJob uj = new UIJob("Update jseditor") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (browser != null && !browser.isDisposed()) {
					try {
						execute("onEvents(\""
								+ escape(val)
								+ "\");");
					} catch (Exception e) {
						RLogger.logInfo(CoreUtils.getTrace(e));
					}
				}
				return Status.OK_STATUS;
			}
		};
		uj.setRule(or);
		uj.schedule(0);
	}

	/**
	 * Turns any tree logic exception into false so callers get a plain yes or no.
	 */
	private static boolean reqIdValid(TreeNode req, TreeNode parent, String text) {
		try {
			return reqIdValidExc(req, parent, text);
		} catch (ITreeLogic.TreeLogicException exc) {
			return false;
		}
	}

	/**
	 * A null req gives false. A null or empty name skips the id check, but both type checks,
	 * canBeParentOf and canBeChildOfExc, must still pass. parent must not be null when req is set,
	 * because its type is read.
	 */
	private static boolean reqChildValidExc(TreeNode req, TreeNode parent,
			String name) throws ITreeLogic.SameIdExistsInChildren,
			ITreeLogic.IdEmpty, ITreeLogic.IdContainsWrongChars,
			ITreeLogic.WrongProjectException,
			ITreeLogic.PastingIntoLeafException {
		if (req == null && parent == null)
			return false;
		if (req == null)
			return false;
		TreeLogic tlogic = req.getTreeDB().getTreeLogic();
		return (name == null || name.equals("")
				|| tlogic.isChildIdValidExc(parent, req, name))
				&& (tlogic.canBeParentOf(parent.getType(), req))
				&& (tlogic.canBeChildOfExc(req.getType(), parent));
	}

	/**
	 * Same check with tree logic exceptions turned into false.
	 */
	private static boolean reqChildValid(TreeNode req, TreeNode parent,
			String name) {
		try {
			return reqChildValidExc(req, parent, name);
		} catch (ITreeLogic.TreeLogicException exc) {
			return false;
		}
	}

	/**
	 * Both save methods do nothing and isDirty is always false, because every callback commits its
	 * own transaction to the DB.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Prefix for the tab title. init also matches it against profile names, so a subclass must set
	 * it before init runs, for example in its constructor.
	 */
	private String tabLabel = "";

	protected void setTabLabel(String value) {
		tabLabel = value;
	}

	/**
	 * Runs in a UIJob because callers such as getChanged may be on other threads. Example:
	 * tabLabel "UniEditor" with a Requirement named "Login" gives "UniEditor - Login
	 * (Requirement)"; with an empty tabLabel it gives "Login (Requirement)".
	 */
	protected void updateTabLabel() {
		UIJob job = new UIJob("update label") { //$NON-NLS-1$
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				String partName;
				if (rootNode instanceof Requirement) {
					partName = ((Requirement) rootNode).getNameOrId();
				} else {
					partName = rootNode.toString();
				}
				partName += " ("
						+ rootNode.getType() + ")";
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
	/**
	 * Node to select from the editor input, used until the page or outline selects something.
	 */
	private TreeNode targetNode;

	/**
	 * Records attribute edits made by the page through changeNodeAttr, keyed by node UUID: a
	 * description of the node after its edits, and how many edits are pending. oldRefresh reads
	 * these to avoid sending the page's own edits back to it.
	 */
	private Map<UUID, NodeDesc> changedNodes;

	private Map<UUID, Integer> changedNodesCount;

	/**
	 * Reads the root and selection nodes from the NodeEditorInput, collects the main DB and its
	 * virtual DBs into dbs, and loads the profile attributes for this editor. Then it sets site
	 * and input and registers the listeners. A CoreException is only printed, and the remaining
	 * steps still run.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		changedNodes = new HashMap<>();
		changedNodesCount = new HashMap<>();
		TreeNode sel = null;
		try {
			rootNode = ((NodeEditorInput) input).getStorage().getNode();
			db = rootNode.getTreeDB();
			dbs = new ArrayList<TreeDB>();
			dbs.add(db);
			for (TreeDB db2 : Instantiator.getVirtualTreeDBs(db)) {
				dbs.add(db2);
			}
			// the attributes the profiles of this editor name (project properties, Editors Profiles)
			Map<String, Map<String, Map<String, String>>> withDefault = new HashMap<>();
			Map<String, Map<String, Set<String>>> noDefault = new HashMap<>();
			// Profiles come from the root node of the tree returned by Instantiator.getRootTree,
			// so an editor over a virtual DB uses the same profiles as one over the main tree.
			EditorsProps.loadProfilesDescription(Instantiator.getRootTree(db).getRootNode(), withDefault, noDefault);
			// Names are compared with spaces removed and case ignored, so "Module editor" matches
			// tabLabel "ModuleEditor". From withDefault only the keys are taken, from noDefault
			// the whole sets. The matching name must also be present in noDefault.
			for (String ed : withDefault.keySet())
				// "Unieditor", "Module editor", "Review" name UniEditor, ModuleEditor, ReviewEditor
				if (ed.replace(" ", "").equalsIgnoreCase(tabLabel)) {
					withDefault.get(ed).values().forEach(p -> additionalAttrs.addAll(p.keySet()));
					noDefault.get(ed).values().forEach(additionalAttrs::addAll);
				}
			// Set now so the tab shows the root's name before the page loads.
			updateTabLabel();
			sel = ((NodeEditorInput) input).getSelectionStorage().getNode();
		} catch (CoreException e) {
			e.printStackTrace();
		}

		setSite(site);
		setInput(input);
		this.targetNode = sel;
		// Seeds the comparison getChanged uses to detect sort changes on the root.
		this.storedSortingSettings = db.getSortingSettings();

		EclipseTracker.getTracker().addListener(treeStateListener);

		// The editor becomes the site's selection provider, and the copy and paste commands are
		// bound to the copy-paste handlers while it is active.
		getSite().setSelectionProvider(this);
		IHandlerService handlerService = site
				.getService(IHandlerService.class);
		handlerService.activateHandler(
				"org.eclipse.ui.edit.copy",
				new EclipseCopyHandler());
		handlerService.activateHandler(
				"org.eclipse.ui.edit.paste",
				new EclipsePasteHandler());
		// Every DB in dbs gets the listener, so changes made in virtual DBs reach the page too.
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
	 * Running total of milliseconds spent in node2jsonString over the editor's life.
	 */
	long cnt = 0;

	/**
	 * Builds the JSON of one node: its filtered local attributes through NodeMapper.toJSJSON, plus
	 * "id" and "children", the UUIDs of its sorted shown children. The counters "2json" (calls)
	 * and "2jsonT" (time) are kept in cnter and logged on dispose. The result is indented by 4
	 * spaces.
	 */
	protected String node2jsonString(TreeNode n) throws JSONException {
		if (!cnter.containsKey("2json")) {
			cnter.put("2json", 0L);
		}
		cnter.put("2json", cnter.get("2json") + 1);
		long t = System.currentTimeMillis();
		LinkedList<Attribute> list = new LinkedList<Attribute>();
		// Only local attributes whose key is in systemAttrs or additionalAttrs are sent.
		for (Map.Entry<String, Attribute> en : n.attrs().getLocalAttributes().entrySet()) {
			Attribute a = en.getValue();
			if (a != null && (systemAttrs.contains(en.getKey())
					|| additionalAttrs.contains(en.getKey()))) {
				list.add(a);
			}
		}
		JSONObject json = NodeMapper.toJSJSON(n.getUUId(), list, n);
		json.put("id", n.getId());
		JSONArray jsonChildren = new JSONArray();
		TreeNode[] children = n.getSortedShownChildren();
		for (int i = 0; i < children.length; i++) {
			jsonChildren.put(children[i].getUUId().toString());
		}
		json.put("children", jsonChildren);
		JSONObject attr = json.getJSONObject("attributes");
		String type = n.getType();
		// Requirement, TextNode and Location nodes get an extra entry under "_lhidden" whose key
		// is "_hidden". Its value and newvalue both hold isHidden(), and its version is
		// Version.getZero().
		if (type.equals("Requirement") || type.equals("TextNode")
				|| type.equals("Location")) {
			JSONObject attrObj = new JSONObject();
			attrObj.put("key", "_hidden");
			attrObj.put("type", AttributeType.STRING);
			Object origin = n.getUUId();
			if (origin == null) {
				origin = "";
			}
			attrObj.put("origin", origin);
			attrObj.put("version", Version.getZero());
			attrObj.put("value", n.isHidden());
			attrObj.put("newvalue", n.isHidden());
			attrObj.put("availability", AttributeAvailability.LOCAL);
			attr.put("_lhidden", attrObj);
		}
		// getJSONObject throws JSONException for any attribute entry that is not an object; the
		// exception reaches the callback, which then returns null.
		for (Iterator keys = attr.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			attr.getJSONObject(key);
		}

		String result = json.toString(4);
		cnt += (System.currentTimeMillis() - t);
		if (!cnter.containsKey("2jsonT")) {
			cnter.put("2jsonT", 0L);
		}
		cnter.put("2jsonT", cnter.get("2jsonT") + cnt);
		return result;
	}

	/**
	 * Same per-node JSON for every node the depth-first walker yields from nr, collected into one
	 * array, without touching the counters.
	 */
	protected String nodeTree2jsonString(TreeNode nr) throws JSONException {
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(nr);
		Iterator<TreeNode> it = dftw.iterator();
		JSONArray ar = new JSONArray();
		while (it.hasNext()) {
			TreeNode n = it.next();
			LinkedList<Attribute> list = new LinkedList<Attribute>();
			for (Map.Entry<String, Attribute> en : n.attrs().getLocalAttributes().entrySet()) {
				Attribute a = en.getValue();
				if (a != null && (systemAttrs.contains(en.getKey())
						|| additionalAttrs.contains(en.getKey()))) {
					list.add(a);
				}
			}
			JSONObject json = NodeMapper.toJSJSON(n.getUUId(), list, n);
			json.put("id", n.getId());
			JSONArray jsonChildren = new JSONArray();
			TreeNode[] children = n.getSortedShownChildren();
			for (int i = 0; i < children.length; i++) {
				jsonChildren.put(children[i].getUUId().toString());
			}
			json.put("children", jsonChildren);
			JSONObject attr = json.getJSONObject("attributes");
			String type = n.getType();
			if (type.equals("Requirement") || type.equals("TextNode")
					|| type.equals("Location")) {
				JSONObject attrObj = new JSONObject();
				attrObj.put("key", "_hidden");
				attrObj.put("type", AttributeType.STRING);
				Object origin = n.getUUId();
				if (origin == null) {
					origin = "";
				}
				attrObj.put("origin", origin);
				attrObj.put("version", Version.getZero());
				attrObj.put("value", n.isHidden());
				attrObj.put("newvalue", n.isHidden());
				attrObj.put("availability", AttributeAvailability.LOCAL);
				attr.put("_lhidden", attrObj);
			}
			for (Iterator keys = attr.keys(); keys.hasNext();) {
				String key = (String) keys.next();
				attr.getJSONObject(key);
			}

			ar.put(json);
		}
		return ar.toString(4);
	}

	/**
	 * Tries each DB in dbs in order for the UUID. A real node returns the DB it was found in. A
	 * virtual node returns the virtual DB of its VRoot, or the root tree when it has none. Lookup
	 * failures, such as a null or malformed UUID string, are logged and the next DB is tried; null
	 * means no DB holds it.
	 */
	private TreeDB getValidDB(String string) {
		for (TreeDB db : dbs) {
			try {
				TreeNode node = db.getNodeExc(UUID.fromString(string));
				if (node == null)
					continue;
				if (!node.isVirtual()) {
					return db;
				}
				UUID uid = node.getVRoot();
				if (uid != null) {
					return Instantiator.getExistVirtualTreeDB(db, uid);
				} else {
					return Instantiator.getRootTree(db);
				}
			} catch (Exception e) {
				RLogger.logError("JSEditor tree: " + CoreUtils.getTrace(e));
			}
		}
		return null;
	}

	/**
	 * Only partActivated acts; registered in createPartControl and removed in dispose.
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
			if (part != JSEditor.this)
				execute("saveEditor();");
		}
	};
	/**
	 * Gate for execute, set on the first load completion.
	 */
	private boolean pageLoaded;

	/**
	 * Set on the first load only when debugging is on.
	 */
	private boolean fbloaded;
	/**
	 * Call counts per callback name, plus node2json timing; dispose logs them at debug level 2 and
	 * clears them.
	 */
	private Map<String, Long> cnter = new HashMap<String, Long>();

	/**
	 * Creates the browser, adds the key, load, part and location listeners, loads the page, then
	 * installs the BrowserFunction callbacks. Each callback takes its arguments as an Object[]
	 * from the page, mostly with a node UUID string first.
	 */
	@Override
	public void createPartControl(Composite parent) {
		int style = RequalityPlugin.getBrowserType();
		browser = RequalityPlugin.newBrowser(parent, style);

		browser.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});

		browser.addKeyListener(new BrowserKeyListener());

		pageLoaded = false;
		fbloaded = false;
		// The first completion pushes the current selection before pageLoaded is set. If
		// currentSelection is null, setUniEditorFocus queues onChangeFocus() with no argument,
		// which runs after pageLoaded is true. If a node is already selected, its UUID equals
		// currentSelection, so only the outline is updated.
		browser.addProgressListener(new ProgressListener() {
			@Override
			public void completed(ProgressEvent event) {
				if (!pageLoaded) {
					setSelectedNode(currentSelection);
					pageLoaded = true;
					if (!fbloaded) {
						if (CoreUtils.DEBUG_LEVEL > 0) {
							fbloaded = true;
						}
					}
				}
			}

			@Override
			public void changed(ProgressEvent event) {
			}
		});
		// asks the page to save its edits when another part gets activated
		getSite().getPage().addPartListener(plistener);
		// MalformedURLException is an IOException, so a bad page URL is caught at the end and
		// skips installing every callback.
		try {
			browser.addLocationListener(new LocationListener() {
				@Override
				public void changing(LocationEvent event) {
					String loc = event.location;
					if (loc.startsWith("requality://")) {
						event.doit = false;
						String path = loc.substring(12);
						TreeNode node = rootNode.getTreeDB().getNode(path);
						if (node != null) {
							Map<String, List<TreeNode>> sel = new HashMap<String, List<TreeNode>>();
							sel.put(node.getType(), new LinkedList<TreeNode>());
							sel.get(node.getType()).add(node);
							SelectionManager.getOne().setActiveNodes(sel, sel,
									EventSource.GENERAL);
							setSelectedNode(node);

						}
					}

				}

				@Override
				public void changed(LocationEvent event) {
					// Vetoes the same links on the changed notification as well.
					String loc = event.location;
					if (loc.startsWith("requality://")) {
						event.doit = false;
					}
				}
			});
			browser.setUrl(html.toURI().toURL().toString());
			// False when no DB holds the UUID or the node is missing; otherwise CoreUtils.isHeader
			// decides.
			new BrowserFunction(browser, "isNodeHeader") {
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					if (db == null) {
						return false;
					}
					TreeNode n1 = db.getNode(UUID.fromString((String) arguments[0]));
					if (n1 != null) {
						return CoreUtils.isHeader(n1);
					}
					return false;
				}
			};
			// UUIDs of the sorted shown children. Any failure, including an unknown UUID, is
			// logged and returns an empty array.
			new BrowserFunction(browser, "getChildrenOrder") {
				public Object function(Object[] arguments) {
					try {
						TreeDB db = getValidDB((String) arguments[0]);
						TreeNode n1 = db.getNode(UUID.fromString((String) arguments[0]));
						TreeNode[] chi = n1.getSortedShownChildren();
						Object[] retchi = new Object[chi.length];
						for (int i = 0; i < chi.length; i++) {
							retchi[i] = chi[i].getUUId().toString();
						}
						return retchi;
					} catch (Exception e) {
						RLogger.logError("JSEditor: " + CoreUtils.getTrace(e));
						return new Object[0];
					}
				}
			};
			new BrowserFunction(browser, "debug_level") {
				public Object function(Object[] arguments) {
					return CoreUtils.DEBUG_LEVEL;
				}
			};
			new BrowserFunction(browser, "getExtraAttrsNames") {
				public Object function(Object[] arguments) {
					return additionalAttrs.toArray(new String[0]);
				}
			};

			// Every callback below first counts its call in cnter under its own function name.
			// Here a null node argument makes getValidDB fail and fall back to the root's DB, and
			// leaves the type as "Requirement". Returns true when the template dialog ends with
			// OK.
			new BrowserFunction(browser, "callOpenTemplates") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					if (db == null) {
						db = rootNode.getTreeDB();
					}
					String type = "Requirement";
					if (arguments[0] != null) {
						UUID nodeUUID = UUID.fromString((String) arguments[0]);
						type = db.getNodeType(nodeUUID);
					}
					TemplatesSelectionDialog tsd =
							new TemplatesSelectionDialog(browser.getShell(), db, type);
					return tsd.open() == TemplatesSelectionDialog.OK;
				}
			};
			// Same lookup as callOpenTemplates, returning the node type as text or "Requirement"
			// for a null argument.
			new BrowserFunction(browser, "getNodeTypeByUUID") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					if (db == null) {
						db = rootNode.getTreeDB();
					}
					String type = "Requirement";
					if (arguments[0] != null) {
						UUID nodeUUID = UUID.fromString((String) arguments[0]);
						type = db.getNodeType(nodeUUID);
					}
					return type.toString();
				}
			};
			// Logs the page's message with a millisecond timestamp, only when debugging is on.
			new BrowserFunction(browser, "printToConsole") {
				public Object function(Object[] arguments) {
					if (CoreUtils.DEBUG_LEVEL > 0) {
						RLogger.logInfo(System.currentTimeMillis() + " :" + arguments[0].toString());
					}
					return null;
				}
			};
			// The argument lists extensions separated by "|", so "*.png|*.jpg" gives two filters.
			// Returns the chosen file as a URL string from Activator.getUrl, or null on cancel or
			// failure.
			new BrowserFunction(browser, "selectFileDialog") {
				public Object function(Object[] arguments) {
					if (CoreUtils.DEBUG_LEVEL > 0) {
						RLogger.logInfo(System.currentTimeMillis() + " :" + arguments[0].toString());
					}
					String exts = arguments[0].toString();
					FileDialog dialog = new FileDialog(browser.getShell(), SWT.OPEN);
					dialog.setFilterExtensions(exts.split("\\|"));
					String ret = dialog.open();
					if (ret == null) {
						return ret;
					}
					try {
						return Activator.getUrl(ret).toString();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			// Counts header nodes among the sorted shown siblings, up to and including the node.
			// For siblings A (header), B, C (header): C gives 2 and B gives 1. A node not found
			// among its siblings gives 1.
			new BrowserFunction(browser, "getChildNumber") {
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					UUID nodeUUID = UUID.fromString((String) arguments[0]);
					TreeNode node = db.getNode(nodeUUID);
					TreeNode[] nds = node.getShownParent().getSortedShownChildren();
					int j = 0;
					for (int i = 0; i < nds.length; i++) {
						TreeNode chi = nds[i];
						if (CoreUtils.isHeader(chi)) {
							j++;
						}
						if (chi == node) {
							return j;
						}
					}
					return 1;
				}
			};
			// Names of the node's resources, as listed by listResources.
			new BrowserFunction(browser, "listImages") {
				public Object function(Object[] arguments) {
					TreeDB db = getValidDB((String) arguments[0]);
					UUID nodeUUID = UUID.fromString((String) arguments[0]);
					TreeNode node = db.getNode(nodeUUID);
					String[] ress = node.listResources().toArray(new String[0]);
					return ress;
				}
			};
			// Returns the node JSON text. A missing DB or a JSON failure gives null, and any other
			// exception gives the empty string.
			new BrowserFunction(browser, "loadNodeByUUID") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					UUID nodeUUID = UUID.fromString((String) arguments[0]);
					String result = "";
					if (nodeUUID == null || db == null) {
						return null;
					}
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
			};
			// Same contract as loadNodeByUUID for the whole subtree under the node.
			new BrowserFunction(browser, "loadNodeTreeByUUID") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					UUID nodeUUID = UUID.fromString((String) arguments[0]);
					String result = "";
					if (nodeUUID == null || db == null) {
						return null;
					}
					try {
						TreeNode n = db.getNode(nodeUUID);
						try {
							result = nodeTree2jsonString(n);
						} catch (JSONException e) {
							e.printStackTrace();
							return null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}

			};
			// Looks up in the editor's main DB only; a miss or a failure, which is logged, gives
			// null.
			new BrowserFunction(browser, "getNodeUUIDByQID") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					try {
						// The page may send non-breaking spaces, as &nbsp; or as char 160, the
						// same character. Both become plain spaces before the lookup, which
						// accepts either a qualified id or a UUID.
						TreeNode n = db.getNode(((String) arguments[0]).replace("&nbsp;", " ").replace((char) 160, ' '), Path.QID | Path.UUID);
						if (n == null) {
							return null;
						}
						return n.getUUId().toString();
					} catch (Exception e) {
						RLogger.logError(CoreUtils.getTrace(e));
					}
					return null;
				}
			};
			// UUID of the node the editor was opened on.
			new BrowserFunction(browser, "getStartNode") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					return rootNode.getUUId().toString();
				}
			};
			// With one argument, counts all shown children. With a second, counts shown children
			// of that type with the flag set to true. The count comes back as text, such as "3";
			// null when no DB holds the node or on failure.
			new BrowserFunction(browser, "countChildrenOfType") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					try {
						TreeDB db = getValidDB((String) arguments[0]);
						UUID nodeUUID = UUID.fromString((String) arguments[0]);
						if (db == null) {
							return null;
						}
						TreeNode nde = db.getNode(nodeUUID);
						if (arguments.length == 1) {
							return Integer.toString(nde.getShownChildren().length);
						} else {
							int cntl = nde.getShownChildren(arguments[1].toString(), true).length;
							return Integer.toString(cntl);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			// Falls back to the root, not to targetNode, when nothing is selected yet.
			new BrowserFunction(browser, "getSelectedNode") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					if (currentSelection != null) {
						return currentSelection.getUUId().toString();
					}
					return rootNode.getUUId().toString();
				}
			};
			// A non-empty id is normalized (non-breaking spaces to spaces, trimmed), checked by
			// isIdValidExc and set in its own transaction. An IllegalStateException from the
			// transaction start is reported as work already running. An empty id changes nothing:
			// the page gets a changeAttributes op with the current _nameOrId as both values, so it
			// restores the shown text.
			new BrowserFunction(browser, "changeNodeId") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = db.getNode(UUID.fromString((String) arguments[0]));
					String newId = (String) arguments[1];

					if (newId.equals("") == false) {
						try {
							newId = newId.replace((char) 160, ' ').replace(
								"&nbsp;", " ").trim();
							if (!db.getTreeLogic().isIdValidExc(n, newId)) {
								MessageDialog.openError(PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
										"Update " + n.getTypeLabel() + " Id",
										"Id of element cannot be changed to "
												+ newId);
								return false;
							}
							db.startTransaction("Update " + n.getTypeLabel()
									+ " Id");
							n.setId(newId);
							n.commitAttributes();
							db.commit();
						} catch (IllegalStateException ise) {
							MessageDialog
							.openError(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow()
									.getShell(),
									"Update " + n.getTypeLabel()
									+ " Id",
									"Some actions are already performing.");
							return false;
						} catch (ITreeLogic.SameIdExistsInChildren e) {
							MessageDialog.openError(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"Update " + n.getTypeLabel() + " Id",
									"Element with same id exists in "
											+ n.getWorkParent()
											.getUserVisibleName(false));
							return false;
						} catch (ITreeLogic.IdEmpty e) {
							MessageDialog.openError(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"Update " + n.getTypeLabel() + " Id",
									"Element id cannot be empty");
							return false;
						} catch (ITreeLogic.IdContainsWrongChars e) {
							MessageDialog.openError(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"Update " + n.getTypeLabel() + " Id",
									"Element id cannot contains wrong character - "
											+ e.getWrongCharacter());
							return false;
						}
					} else {
						sendEvents(n.attrs(), new Object[] { "changeAttributes", arguments[0], new Object[] { new Object[] { "_nameOrId", n.getNameOrId(), n.getNameOrId() } } });
					}
					return true;
				}
			};
			// The transaction starts before the dialog, and the dialog is told to ignore
			// transactions, so its edits join this one. Cancel rolls all of them back and OK
			// commits them; a refused transaction start returns false.
			new BrowserFunction(browser, "callEditNode") {

				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode par = db.getNode(UUID.fromString((String) arguments[0]));
					String title = "Edit '" + par.getUserVisibleName(false)
							+ "'";
					if (!db.startTransaction("Update '"
							+ par.getUserVisibleName(false) + "' element")) {
						return false;
					}

					EditElementDialog edd = new EditElementDialog(getBrowser()
							.getShell(), par, title, true);
					edd.setTransactionIgnore(true);
					if (edd.open() == EditElementDialog.CANCEL) {
						db.rollback();
						return false;
					}
					db.commit();
					return true;
				}
			};
			// Id of the active template for the given type in that DB, or null when there is none.
			new BrowserFunction(browser, "getActiveTemplateLabel") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					String tp = (String) arguments[1];
					TreeNode node = db.getActiveTemplate(tp);
					if (node == null) {
						return null;
					}
					return node.getId();
				}
			};
			// Arguments: parent UUID, type, id, then an optional title, an optional sibling UUID
			// to place after, and optional key/value pairs. In the title, "[template]" becomes " -
			// <template id>" or is removed when no template is active.
			new BrowserFunction(browser, "createNode") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode par = db.getNode(UUID.fromString((String) arguments[0]));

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
					title = title.replace("[template]", nd == null ? "" : (" - " + nd.getId()));
					// An empty id is generated. Auto-renamable types use the prefix "<type> ". A
					// TestPurpose uses its parent's name or id plus "_T", so under a Requirement
					// named Login the prefix is "Login_T". Other types use getNextId without a
					// prefix.
					if (id == null || id.length() == 0) {
						if (db.getTreeLogic().isAutoRenamable(type)) {
							id = RequalityCLI.getNextId(par, type, type + " ");
						} else if (type.equals("TestPurpose")) {
							String parid = par.getId();
							if(par instanceof Requirement) {
								parid = ((Requirement) par).getNameOrId();
							}
							id = RequalityCLI.getNextId(par, type, parid
									+ "_T");
						} else {
							id = RequalityCLI.getNextId(par, type, null);
						}
					}

					id = id.replace((char) 160, ' ').replace("&nbsp;", " ")
							.trim();

					TreeLogic tl = db.getTreeLogic();
					try {
						// Everything is checked before a transaction starts. While each error
						// dialog is open, javaDialogOpened is true, so setUniEditorFocus does not
						// move the page's focus; every failure returns null.
						if (!tl.canBeCreatedInExc(type, id, par)) {
							javaDialogOpened = true;
							MessageDialog.openError(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell(),
									"Add Element",
									"Element of type '" + type
											+ "' cannot be created in "
											+ par.getUserVisibleName(true));
							javaDialogOpened = false;
							return null;
						}
					} catch (ITreeLogic.PastingIntoLeafException e) {
						javaDialogOpened = true;
						MessageDialog
								.openError(PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
										"Add Element",
										"Can't add "
												+ type
												+ " to element with "
												+ (type
														.equals("TestPurpose") ? "non-"
														: "")
												+ "TestPurpose child");
						javaDialogOpened = false;
						return null;
					} catch (ITreeLogic.SameIdExistsInChildren e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Add Node",
								"Element with same id exists in "
										+ par.getUserVisibleName(true));
						javaDialogOpened = false;
						return null;
					} catch (ITreeLogic.IdEmpty e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Add Node", "Element id is empty");
						javaDialogOpened = false;
						return null;
					} catch (ITreeLogic.IdContainsWrongChars e) {
						javaDialogOpened = true;
						MessageDialog
								.openError(PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
										"Add Node",
										"Element id contains wrong character - "
												+ e.getWrongCharacter());
						javaDialogOpened = false;
						return null;
					}
					if (type == null)
						type = par.getType();
					// Inside one transaction: the child is created, auto-renamable types get an
					// index after the given sibling or at the end, and TestPurpose and Comment
					// nodes get hidden defaults (author from the user.name property).
					// Page-supplied pairs become string attributes with detected provider and
					// flags. Attributes are committed once if any were set, then the edit dialog
					// runs in the same transaction.
					if (db.startTransaction("Create "
							+ CoreUtils.splitWords(type))) {
						try {
							TreeNode node = par.createChild(id, type);
							boolean save = false;
							if (db.getTreeLogic().isAutoRenamable(type)) {
								Index ind = Index.createOne();
								if (addid == null) {
									ind = Index.getNextIndex(type, par, null,
											false);
								} else {
									ind = Index.getNextIndex(
											type,
											par,
											db.getNode(UUID.fromString(addid)),
											false);
								}
								node.setIndex(ind);
								save = true;
							}
							if (type.equals("TestPurpose")) {
								node.attrs().setConstAttribute("_author",
										System.getProperty("user.name", ""),
										Flag.HIDDEN);
								node.attrs().setConstAttribute("_status",
										"in process", Flag.HIDDEN);
								save = true;
							}
							if(type.equals("Comment")) {
								node.attrs().setConstAttribute("_author",
										System.getProperty("user.name", ""),
										Flag.HIDDEN);
								save = true;
							}
							if (!attrs.isEmpty()) {
								for (String s : attrs.keySet()) {
									node.attrs().setAttribute(
											new AttributeDefinition(node
													.getUUId(), s,
													AttributeDefinition
															.detectValueProvider(
																	s,
																	AttributeType.STRING,
																	AttributeDefinition
																			.detectFlags(s),
																	attrs.get(s))));
								}
								save = true;
							}
							if (save)
								node.commitAttributes();
							EditElementDialog edd = new EditElementDialog(
									getBrowser().getShell(), node, title, true);
							edd.setTransactionIgnore(true);
							javaDialogOpened = true;
							// Cancelling the dialog rolls back the whole creation, and any
							// exception also rolls back and yields null; success returns the new
							// node's UUID.
							if (edd.open() == EditElementDialog.CANCEL) {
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

			// Starts test creation for the node's qualified id, only for Requirement and
			// TestPurpose nodes; it always returns null.
			new BrowserFunction(browser, "addTest") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode node = db.getNode(UUID.fromString((String) arguments[0]));
					if (node.getType().equals("Requirement")
							|| node.getType().equals("TestPurpose")) {
					TestDialogProvider.fireTestCreation(
								node.getTreeDB(),
								node.getQualifiedId(),
								browser.getShell());
					}
					return null;
				}
			};

			// Arguments: node UUID, title, message, initial value and an optional flag for the id
			// check, which defaults to true. The validator rejects empty text and, with the flag,
			// text the tree logic refuses as a child id of the node. Returns the entered text, or
			// null on cancel; focus goes back to the browser.
			new BrowserFunction(browser, "openIdChange") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					final TreeNode nde = db.getNode(UUID.fromString((String) arguments[0]));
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
									if (newText.length() == 0) {
										return "id cannot be empty";
									}
									if (checkId
											&& !(nde.getTreeDB()
													.getTreeLogic()
													.isChildIdValid(nde,
															newText))) {
										return newText
												+ " is not valid id for the child of "
												+ nde.getUserVisibleName(true)
												+ "(" + nde.getType() + ")";
									}
									return null;
								}

							});
					id.open();
					browser.forceFocus();
					javaDialogOpened = false;
					if (id.getReturnCode() == InputDialog.CANCEL) {
						return null;
					}
					return id.getValue();
				}
			};
			// Next generated id for a child of the node's own type, without a prefix.
			new BrowserFunction(browser, "getNextAvalibleId") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode nde = db.getNode(UUID.fromString((String) arguments[0]));
					return RequalityCLI.getNextId(nde, nde.getType(), null);
				};
			};
			// Only Requirement nodes can be renamed; any other type returns false. The name is
			// normalized like ids and set in its own transaction, and false also means the
			// transaction was refused.
			new BrowserFunction(browser, "changeNodeName") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = db.getNode(UUID.fromString((String) arguments[0]));
					if (n.getType().equals("Requirement") == false) {
						return false;
					}
					String newName = (String) arguments[1];
					if (newName != null) {
						newName = newName.replace((char) 160, ' ').replace(
								"&nbsp;", " ").trim();
					}
					if (db.startTransaction("Change " + n.getTypeLabel()
							+ " Name", true)) {
						((Requirement) n).setName(newName);
						n.commitAttributes();
						db.commit();
						return true;
					}
					return false;
				};
			};
			// Double spaces become two &nbsp; so HTML does not collapse them: "A  B" becomes
			// "A&nbsp;&nbsp;B". Runtime failures give null.
			new BrowserFunction(browser, "getUFName") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					try {
						TreeDB db = getValidDB((String) arguments[0]);
						TreeNode n = db.getNode(UUID.fromString((String) arguments[0]));
						return n.getUserVisibleName(false).replace("  ", "&nbsp;&nbsp;");
					} catch (RuntimeException re) {
						return null;
					}
				};
			};

			// Asks the tree logic of the node's DB whether the node may be deleted.
			new BrowserFunction(browser, "canDeleteNode") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = db.getNode(UUID.fromString((String) arguments[0]));
					return db.getTreeLogic().canBeDeleted(n);
				};
			};
			// Arguments: node UUID or "", the proposed name, and an optional parent UUID. A
			// Requirement with a non-empty _name passes at once, and an empty name falls back to
			// the node's id. The parent is the node's work parent unless a third argument names
			// one. Auto-renamable types always pass, and the rest go through reqIdValid.
			new BrowserFunction(browser, "checkName") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = null;
					String newName = (String) arguments[1];
					if (newName != "") {
						newName = newName.replace((char) 160, ' ').replace(
								"&nbsp;", " ").trim();
					}
					if (!((String) arguments[0]).equals("")) {
						n = db.getNode(UUID.fromString((String) arguments[0]));
						if (n.getType().equals("Requirement")) {
							Attribute a = n.attrs().getAttribute("_name");
							if (a != null && a.getValue() != null
									&& a.getValue() != "") {
								return true;
							}
						}

						if (newName.equals("")) {
							newName = n.getId();
						}
					}
					TreeNode parent = null;
					if (n != null) {
						parent = n.getWorkParent();
					}
					if (arguments.length > 2) {
						parent = db.getNode(UUID.fromString((String) arguments[2]));
					}

					if ((n == null && parent == null) || newName.equals("")) {
						return false;
					}
					if (n != null
							&& db.getTreeLogic().isAutoRenamable(n.getType())) {
						return true;
					}
					return JSEditor.reqIdValid(n, parent, newName);
				};
			};
			// Like checkName, but the name is only normalized. reqChildValid also checks the type
			// pairing, and returns false when no node is given even if a parent is.
			new BrowserFunction(browser, "checkChild") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = null;
					String newName = ((String) arguments[1]).replace("&nbsp;",
							" ").replace((char) 160, ' ').trim();
					if (((String) arguments[0]).equals("") == false) {
						n = db.getNode(UUID.fromString((String) arguments[0]));

					}
					TreeNode parent = null;

					if (arguments.length > 2) {
						parent = db.getNode(UUID.fromString((String) arguments[2]));

					}
					if (n == null && parent == null) {
						return false;
					}
					if (n != null
							&& db.getTreeLogic().isAutoRenamable(n.getType())) {
						return true;
					}
					return reqChildValid(n, parent, newName);
				};
			};
			// Arguments: node UUID, attribute key and new value. inTransaction remembers whether a
			// transaction was already open on the root tree, so the catch below rolls back only
			// one this call started. The body synchronizes on the editor, like sendEvents and
			// oldRefresh.
			new BrowserFunction(browser, "changeNodeAttr") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = null;
					boolean inTransaction = false;
					try {
						db = getValidDB((String) arguments[0]);
						inTransaction = Instantiator.getRootTree(db).inTransaction();
						UUID uuid = UUID.fromString((String) arguments[0]);
						TreeNode n = db.getNode(uuid);
						String key = (String) arguments[1];
						String value = (String) arguments[2];
						synchronized (JSEditor.this) {


							// For _name on a node that has a name, the trimmed value is stored as
							// the name in its own transaction, unless it starts with char 255; the
							// stored value is returned.
							if (key.equals("_name")) {
								if (n.getName() != null) {
									if (value != null) {
										value = value.replace((char) 160, ' ').trim();
									}
									if (value == null || value.length() <= 0 || value.charAt(0) != 255) {
										if (db.startTransaction("Change Requirement Name", true)) {
											n.setName(value);
											n.commitAttributes();
											db.commit();
											return value;
										}
									}
								} else {
									// For _name on a node without a name, the value is treated as
									// a new id. A value starting with char 255 only re-sends the
									// current _nameOrId; any other value is checked and set like
									// in changeNodeId.
									if (n.getName() == null && value != null) {

										value = value.replace((char) 160, ' ').replace(
												"&nbsp;", " ").trim();
										if (value.length() > 0 && value.charAt(0) == 255) {
											sendEvents(n.attrs(), new Object[]{"changeAttributes", arguments[0],
														new Object[] { new Object[] { "_nameOrId", n.getNameOrId(), n.getNameOrId() }}});
										} else {
											try {
											if (!db.getTreeLogic().isIdValidExc(n,
													value)) {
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
												n.setId(value);
												n.commitAttributes();
												db.commit();
											}
											} catch (ITreeLogic.SameIdExistsInChildren e) {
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
																		+ n.getWorkParent()
																				.getUserVisibleName(
																						false));
												return false;
											} catch (ITreeLogic.IdEmpty e) {
												MessageDialog
														.openError(
																PlatformUI
																		.getWorkbench()
																		.getActiveWorkbenchWindow()
																		.getShell(),
																"Update "
																		+ n.getTypeLabel()
																		+ " Id",
																"Element id cannot be empty");
												return false;
											} catch (ITreeLogic.IdContainsWrongChars e) {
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
										}
									}
								}
							} else {
								// Any other key: an empty value removes the attribute, otherwise
								// it is stored as a string with a detected value provider and
								// flags.
								if (db.startTransaction("Update "
										+ n.getTypeLabel(), true)) {
									if (key.equals("_description")) {
									} else if (key.equals("_expectedResults")) {
									} else if (key.equals("_initcond")) {
									}
									Attribute attr = null;
									if (!value.equals("")) {
										n.attrs().setAttribute(
												new AttributeDefinition(n.getUUId(), key,
														AttributeDefinition.detectValueProvider(key,
																AttributeType.STRING,
																value),
														AttributeDefinition
																.detectFlags(key)));
										attr = n.attrs().getAttribute(key);
									} else {
										n.attrs().removeAttribute(key);
									}

									// The first edit of a node stores its description and a count
									// of 1. Later edits update the stored description with the new
									// or removed attribute and add 1. oldRefresh then uses these
									// to skip refreshes caused by the page's own edits.
									if (!changedNodes.containsKey(uuid)) {
										changedNodes.put(uuid, n.toNodeDesc());
										changedNodesCount.put(uuid, 1);
									} else {
										NodeDesc nodeDesc = changedNodes
												.get(uuid);
										if (attr != null) {
											nodeDesc.setAttribute(attr
													.getDefinition());
										} else {
											nodeDesc.removeAttribute(key);
										}
										changedNodesCount.put(uuid,
												changedNodesCount.get(uuid) + 1);
									}

									n.commitAttributes();
									db.commit();
									return value;
								}
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
						if (db != null && !inTransaction
								&& Instantiator.getRootTree(db).inTransaction()) {
							db.rollback();
						}
						return false;
					}
					// Reached when no transaction could be started.
					// Callers then get true rather than the stored value.
					return true;
				};
			};
			// UUIDs of the shown children in the order getShownChildrenUUIDs returns;
			// getChildrenOrder gives the sorted order.
			new BrowserFunction(browser, "getChildrenUUIDs") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = db.getNode(UUID.fromString((String) arguments[0]));
					String[] chi = new String[n.getShownChildrenUUIDs().size()];
					int i = 0;
					for (UUID uid : n.getShownChildrenUUIDs()) {
						chi[i++] = uid.toString();
					}
					return chi;
				};
			};

			// Arguments: node UUID, drop target UUID and whether Alt is held. When the node cannot
			// be a child of the target but can be a child of the target's parent, or when Alt is
			// held, the target becomes lastNode and its parent the new parent. Example: dropping R
			// onto a sibling S that cannot hold R places R under S's parent, after S.
			new BrowserFunction(browser, "changeNodeParent") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}

					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = db.getNode(UUID.fromString((String) arguments[0]));
					TreeNode parent = db.getNode(UUID.fromString((String) arguments[1]));
					boolean altPressed = (boolean) (Boolean) arguments[2];
					Index i = null;
					TreeNode lastNode = null;
					TreeLogic l = parent.getTreeDB().getTreeLogic();
					if ((l.canBeChildOf(n.getType(), parent) == false && l
							.canBeChildOf(n.getType(), parent.getShownParent()))
							|| altPressed) {
						lastNode = parent;
						parent = parent.getShownParent();
					}
					String torename = null;
					// Nodes with an _index get a next index up front; the move goes ahead when the
					// parent changes or such an index exists.
					if (n.attrs().getAttribute("_index") != null) {
						i = Index.getNextIndex(n.getType(), parent, lastNode);
					}
					try {
						if (n.getShownParent().equals(parent) == false
								|| i != null) {
							if (!l.canBeCopiedToExc(n, parent, true)) {
								javaDialogOpened = true;
								MessageDialog.openError(PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
										"Change Element parent",
										"Element " + n.getUserVisibleName(true)
												+ " parent cannot be changed to "
												+ parent.getUserVisibleName(true));
								javaDialogOpened = false;
								return false;
							}
							if (parent == null) {
								return false;
							}
							// Reads as autoRenamable || (same id present && that child is another
							// node). Auto-renamable nodes always get a new id; others only on a
							// real clash.
							if (l.isAutoRenamable(n.getType())
									|| parent
											.findWorkChild(n.getId()) != null
									&& !parent.findWorkChild(
											n.getId()).getUUId()
											.equals(n.getUUId())) {
								String addt = "";
								if (n.getType().equals("Comment")) {
									addt = "Comment ";
								}
								if (db.getTreeLogic().isAutoRenamable(n.getType())) {
									torename = RequalityCLI.getNextId(parent, n.getType(),
											addt+"");
								} else {
									torename = RequalityCLI.getNextId(parent, n.getType(), null);
								}

							}
							// A clash for a non-auto-renamable node needs the user's confirmation,
							// and cancelling stops before any transaction starts.
							if (torename != null
									&& !torename.equals("")
									&& !l.isAutoRenamable(n.getType())) {
								if (!MessageDialog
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
														+ parent.getUserVisibleName(true)
														+ ".\n\n"
														+ "Conflicting element will be renamed. If you still want to proceed click OK, otherwise click Cancel.")) {
									return false;
								}
							}

							if (db.startTransaction("Move Element", true)) {
								try {
									// The parent's sorted shown children are renumbered with
									// consecutive indices before the moved node's index is taken
									// after lastNode; three children become 1, 2 and 3.
									if (lastNode != parent) {
										TreeNode[] sorted = parent
												.getSortedShownChildren();
										for (int j = 0; j < sorted.length; j++) {
											Index lastInd;
											if (j > 0) {
												lastInd = Index.create(Integer.toString(j + 1));
											} else {
												lastInd = Index.createOne();
											}
											sorted[j].setIndex(lastInd);
											sorted[j].commitAttributes();
										}
										i = Index.getNextIndex(n.getType(), parent, lastNode);
									} else {
										if (n.attrs().getAttribute("_index") != null) {
											i = Index.getNextIndex(n.getType(), parent, lastNode);
										}
									}
									if(i != null) {
										n.setIndex(i);
										n.commitAttributes();
									}
									// The parent is changed only when the work parent differs and
									// the type is allowed. A clashing or auto-renamable id is
									// regenerated first, and then torename, if computed, is
									// applied after setParent.
									if ((n.getWorkParent().equals(parent) == false)
											&& l.canBeChildOf(n.getType(), parent)) {
										if (l.isAutoRenamable(n.getType())
												|| parent.findWorkChild(n.getId()) != null) {
											n.setId(RequalityCLI.getNextId(Arrays.asList(
													n.getWorkChildren()), parent,
													n.getType(), null));
											n.commitAttributes();
										}
										n.setParent(parent);
										if (torename != null) {
											n.setId(torename);
											n.commitAttributes();
										}
									}
									// After the commit the moved node becomes the selection. A
									// failure inside the transaction rolls back and is rethrown,
									// so tree logic exceptions reach the dialogs below.
									db.commit();
									setSelectedNode(n);
									return true;
								} catch (Exception e) {
									if (db.inTransaction()) {
										db.rollback();
									}
									throw e;
								}
							}
						}
					} catch (ITreeLogic.PastingIntoLeafException e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Change Element parent", "Can't change parent of "
										+ n.getType() + " to " + parent.getType()
										+ " with " + (n.getType().equals("TestPurpose") ? "non-" : "")
										+ "TestPurpose child");
						javaDialogOpened = false;
						return false;
					} catch (ITreeLogic.WrongProjectException e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Change Element parent",
								"Moving elements between projects is prohibited");
						javaDialogOpened = false;
						return false;
					} catch (ITreeLogic.SameIdExistsInChildren e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Change Element parent",
								"Element with same id exists in "
										+ parent.getUserVisibleName(true));
						javaDialogOpened = false;
						return false;
					} catch (ITreeLogic.IdEmpty e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Change Element parent", "Element id is empty");
						javaDialogOpened = false;
						return false;
					} catch (ITreeLogic.IdContainsWrongChars e) {
						javaDialogOpened = true;
						MessageDialog
								.openError(PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
										"Change Element parent",
										"Element id contains wrong character - "
												+ e.getWrongCharacter());
						javaDialogOpened = false;
						return false;
					}
					return false;
				};
			};

			// Arguments: parent UUID, id, type and an optional sibling UUID. Ids are generated and
			// checked as in createNode, but no dialog opens. An index is computed for
			// auto-renamable types and applied in the Comment branch; TestPurpose gets hidden
			// author and status. Returns the new UUID, or null when refused.
			new BrowserFunction(browser, "addNode") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode parent = db.getNode(UUID.fromString((String) arguments[0]));
					String id = (String) arguments[1];
					String type = (String) arguments[2];
					TreeLogic l = db.getTreeLogic();
					if (id == null || id.length() == 0) {
						if (db.getTreeLogic().isAutoRenamable(type)) {
							id = RequalityCLI.getNextId(parent, type, type + " ");
						} else if (type.equals("TestPurpose")) {
							String parid = parent.getId();
							if(parent instanceof Requirement) {
								parid = ((Requirement) parent).getNameOrId();
							}
							id = RequalityCLI.getNextId(parent, type, parid
									+ "_T");
						} else {
							id = RequalityCLI.getNextId(parent, type, null);
						}
					}
					id = id.replace((char) 160, ' ').replace("&nbsp;", " ")
							.trim();
					try {
						if (!l.canBeCreatedInExc(type, id, parent)) {
							javaDialogOpened = true;
							MessageDialog		.openError(PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
										"Add Element",
										"Element of type '" + type
												+ "' cannot be created in "
												+ parent.getUserVisibleName(true));
							javaDialogOpened = false;
							return null;
						}
					} catch (ITreeLogic.PastingIntoLeafException e) {
						javaDialogOpened = true;
						MessageDialog
								.openError(PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
										"Add Element",
										"Can't add "
												+ type
												+ " to element with "
												+ (type
														.equals("TestPurpose") ? "non-"
														: "")
												+ "TestPurpose child");
						javaDialogOpened = false;
						return null;
					} catch (ITreeLogic.SameIdExistsInChildren e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Add Node",
								"Element with same id exists in "
										+ parent.getUserVisibleName(true));
						javaDialogOpened = false;
						return null;
					} catch (ITreeLogic.IdEmpty e) {
						javaDialogOpened = true;
						MessageDialog.openError(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
								"Add Node", "Element id is empty");
						javaDialogOpened = false;
						return null;
					} catch (ITreeLogic.IdContainsWrongChars e) {
						javaDialogOpened = true	;
						MessageDialog
								.openError(PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
										"Add Node",
										"Element id contains wrong character - "
												+ e.getWrongCharacter());
						javaDialogOpened = false;
						return null;
					}
					if (db.startTransaction("Add Element", true)) {
						Index ind = null;
						if (db.getTreeLogic().isAutoRenamable(type)) {
							if (arguments.length >= 4
									&& arguments[3] != null
									&& ((String) arguments[3]).length() != 0) {
								ind = Index.getNextIndex(type, parent, db
										.getNode(UUID
												.fromString((String) arguments[3])),
										false);
							} else {
								ind = Index.getNextIndex(type, parent, null, false);
							}
						}
						TreeNode newNode = parent.createChild(id, type);
						if (type.equals("TestPurpose")) {
							newNode.attrs()
									.setAttribute(
											new AttributeDefinition(newNode
													.getUUId(),
													"_author",
													new ConstValueProvider(
															AttributeType.STRING,
															System.getProperty(
																	"user.name",
																	"")),
													Flag.HIDDEN));
							newNode.attrs()
									.setAttribute(
											new AttributeDefinition(
													newNode.getUUId(),
													"_status",
													new ConstValueProvider(
															AttributeType.STRING,
															"in process"),
													Flag.HIDDEN));
							newNode.commitAttributes();
						}
						if(type.equals("Comment")) {
							newNode.attrs()
							.setAttribute(
									new AttributeDefinition(newNode
											.getUUId(),
											"_author",
											new ConstValueProvider(
													AttributeType.STRING,
													System.getProperty(
															"user.name",
															"")),
											Flag.HIDDEN));
							newNode.setIndex(ind);
							newNode.commitAttributes();
						}
						db.commit();
						return newNode.getUUId().toString();
					}
					return null;
				}
			};
			// Same checks as addNode without changing anything. It returns false while the DB is
			// in a transaction and for any validation failure.
			new BrowserFunction(browser, "canAddNode") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					if (db.inTransaction()) {
						return false;
					}
					TreeNode parent = db.getNode(UUID.fromString((String) arguments[0]));
					String id = (String) arguments[1];
					String type = (String) arguments[2];
					TreeLogic l = db.getTreeLogic();
					if (id == null || id.length() == 0) {
						if (db.getTreeLogic().isAutoRenamable(type)) {
							id = RequalityCLI.getNextId(parent, type, type + " ");
						} else if (type.equals("TestPurpose")) {
							String parid = parent.getId();
							if(parent instanceof Requirement) {
								parid = ((Requirement) parent).getNameOrId();
							}
							id = RequalityCLI.getNextId(parent, type, parid
									+ "_T");
						} else {
							id = RequalityCLI.getNextId(parent, type, null);
						}
					}
					id = id.replace((char) 160, ' ').replace("&nbsp;", " ")
							.trim();
					try {
						if (!l.canBeCreatedInExc(type, id, parent)) {
							return false;
						}
					} catch (ITreeLogic.PastingIntoLeafException e) {
						return false;
					} catch (ITreeLogic.SameIdExistsInChildren e) {
						return false;
					} catch (ITreeLogic.IdEmpty e) {
						return false;
					} catch (ITreeLogic.IdContainsWrongChars e) {
						return false;
					}
					return true;
				}
			};
			// Deletes through DeleteSelection, then selects the node's shown parent, or the DB
			// root when that parent is gone or disposed. An ExecutionException returns false.
			new BrowserFunction(browser, "removeNode") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode n = db.getNode(UUID.fromString((String) arguments[0]));

					List<TreeNode> nds = new ArrayList<TreeNode>();
					nds.add(n);
					try {
						DeleteSelection.deleteNodes(nds);
						TreeNode par = n.getShownParent();
						if(par == null || par.isDisposed())
							par = n.getTreeDB().getRootNode();
						setSelectedNode(par);
						return true;
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
					return false;
				};
			};
			// The first call prefers targetNode over the page's node; later calls take the node
			// from the argument. The outline follows, the explorer's linking is set again when it
			// is on, and workbench listeners get the new selection. An unknown UUID returns true
			// without changes.
			new BrowserFunction(browser, "setRequalityFocus") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					if (db == null)
						return true;
					if (currentSelection == null) {
						currentSelection = targetNode != null ? targetNode
								: db.getNode(UUID.fromString((String) arguments[0]));
					} else {
						currentSelection = db.getNode(UUID.fromString((String) arguments[0]));
					}

					if (uniEditorOutlinePage != null) {
						uniEditorOutlinePage
								.setSelection(new StructuredSelection(
										currentSelection));
					}
					IViewPart view = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage()
							.findView("com.galdafen.requality.views.RequalityExplorer");
					if (view instanceof CommonNavigator) {
						CommonNavigator navigator = (CommonNavigator) view;
						if (navigator.isLinkingEnabled())
							navigator.setLinkingEnabled(true);
					}
					JSEditor.this.fireSelectionChange();
					return true;
				};
			};
			// Location of the project that owns the main DB, as a file URL; null when the URL
			// cannot be formed.
			new BrowserFunction(browser, "getBaseUrl") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					try {
						return RequalityPlugin.getTreesTracker().getProject(db)
								.getLocation().toFile().toURI().toURL()
								.toString();
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					}
				};
			};
			// Returns the mode last given to setEditMode, 0 by default.
			new BrowserFunction(browser, "getReadOnlyMode") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					return editMode;
				};
			};
			// Virtual nodes report editVirtualMode; any other node reports 0.
			new BrowserFunction(browser, "getReadOnlyModeOnNode") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode node = db.getNode(UUID.fromString((String) arguments[0]));
					if(node.isVirtual()) {
						return editVirtualMode;
					}
					return 0;
				};
			};
			// True from each oldRefresh call until 300 ms after the last one has reset the timer.
			new BrowserFunction(browser, "getUpdatingState") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					return isUpdating;
				};
			};
			// The optional second argument asks for a cut instead of a copy. Nodes the tree logic
			// marks as not copyable, and any exception, return false.
			new BrowserFunction(browser, "copyNode") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					try {
						TreeDB db = getValidDB((String) arguments[0]);
						TreeNode node = db.getNode(UUID.fromString((String) arguments[0]));
						if(!node.getTreeDB().getTreeLogic().isCopyable(node)) {
							return false;
						}
						boolean cutNode = false;
						if (arguments.length > 1)
							cutNode = (Boolean) arguments[1];
						new CopyHandler().copyNodes(new TreeNode[]{node}, cutNode);
					} catch (Exception e) {
						return false;
					}
					return true;
				};
			};
			// Pastes into a node of the main DB, optionally after a given sibling, inside one
			// transaction. A single pasted node gets an edit dialog in that transaction, and
			// cancelling rolls back the paste. A refused transaction start still returns true.
			new BrowserFunction(browser, "pasteNode") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					try {
						TreeNode parent = db.getNode(UUID.fromString((String) arguments[0]));
						TreeNode lastnode = null;
						boolean pasteTree = false;
						if (arguments.length > 1)
							pasteTree = (Boolean) arguments[1];
						if (arguments.length > 2)
							lastnode = db.getNode(UUID.fromString((String) arguments[2]));
						if (db.startTransaction("Paste element")) {
							TreeNode[] nodes = (TreeNode[]) new PasteEclipseHandler()
									.execute(parent, lastnode, pasteTree, true,
											false, true);
							if (nodes.length == 1) {
								EditElementDialog edd = null;
								for (TreeNode node : nodes) {
									edd = new EditElementDialog(getBrowser().getShell(),
												node, "Paste element '"
														+ node.getNameOrId() + "'", true);
									edd.setTransactionIgnore(true);
									if (edd.open() == EditElementDialog.CANCEL) {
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
			// arguments[0] is both passed to getValidDB and used as the search text; when it is
			// not a UUID, getValidDB logs and returns null, and the main DB is searched. A third
			// argument replaces the link filter: "Requirement,,TestPurpose" gives [Requirement,
			// TestPurpose].
			new BrowserFunction(browser, "getNodesByUFName") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					if (db == null) {
						db = JSEditor.this.db;
					}
					List<String> filter = db.getLinkToTypeFilter();
					if (arguments.length > 2) {
						filter = new ArrayList<String>();
						String[] tp = ((String) arguments[2]).split(",");
						for (String s : tp) {
							if (!s.equals(""))
								filter.add(s);
						}
					}
					String[] nd = db.getNodesByUFName(((String) arguments[0])
							.replace((char) 160, ' ').replace("&nbsp;", " ")
							.trim(), filter);
					if (nd == null) {
						return null;
					}
					Object[] nodes = new Object[nd.length];
					for (int i = 0; i < nd.length; i++) {
						nodes[i] = nd[i];
					}
					return nodes;
				}
			};

			// UUIDs from the page are looked up in the main DB, and unknown ones are skipped. An
			// empty result returns null without a dialog; otherwise the chosen node's UUID is
			// returned, or null on cancel.
			new BrowserFunction(browser,
					"fireNodeSelectionFromList") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					List<TreeNode> nodes = new ArrayList<TreeNode>();
					Object[] o = (Object[]) arguments[0];
					for (int i = 0; i < o.length; i++) {
						TreeNode node = db.getNode(UUID
								.fromString((String) o[i]));
						if(node != null) {
							nodes.add(node);
						}
					}
					String caption = "";
					if (arguments.length > 1)
						caption = (String) arguments[1];
					if (nodes.size() == 0)
						return null;
					javaDialogOpened = true;
					SelectNodeDialog selDialog = new SelectNodesFromList(nodes,
							JSEditor.this.getSite().getShell(), db, caption);
					int okcanc = selDialog.open();
					javaDialogOpened = false;
					if (okcanc == SelectNodeDialog.OK) {
						TreeNode res = selDialog.getResult();
						return res.getUUId().toString();
					}
					return null;
				}
			};

			// UUID of the last sorted shown child, or null when there are none.
			new BrowserFunction(browser, "getLastChildUUID") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}

					TreeDB db = getValidDB((String) arguments[0]);

					TreeNode parent = db.getNode(UUID.fromString((String) arguments[0]));
					TreeNode[] children = parent.getSortedShownChildren();
					if (children == null || children.length == 0)
						return null;
					return children[children.length - 1].getUUId().toString();
				}
			};
			// Shown parent's UUID, or null at the top.
			new BrowserFunction(browser, "getParentUUID") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}

					TreeDB db = getValidDB((String) arguments[0]);

					TreeNode parent = db.getNode(UUID.fromString((String) arguments[0]));
					if (parent.getShownParentUUID() == null) {
						return null;
					}
					return parent.getShownParentUUID().toString();
				}
			};
			// The type is checked with canBeCreatedInExc before the step is made. With a sibling
			// UUID, the step is indexed after that sibling and its UUID is returned. Otherwise it
			// gets index one and null is returned.
			new BrowserFunction(browser, "createTestStep") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);

					TreeNode parent = db.getNode(UUID.fromString((String) arguments[0]));
					try {
						if (!db.getTreeLogic().canBeCreatedInExc("TestStep",
								parent)) {
							javaDialogOpened = true;
							MessageDialog
									.openError(PlatformUI.getWorkbench()
											.getActiveWorkbenchWindow()
											.getShell(), "Add Element",
											"Element of type Test Step cannot be created in "
													+ parent.getUserVisibleName(true));
							javaDialogOpened = false;
							return null;
						}
					} catch (ITreeLogic.PastingIntoLeafException e) {
						javaDialogOpened = true;

						MessageDialog
								.openError(
										PlatformUI.getWorkbench()
												.getActiveWorkbenchWindow()
												.getShell(),
										"Add Element",
										"Can't add Test Step to "
												+ parent.getType()
												+ " with "
												+ (rootNode.getType().equals("TestPurpose") ? "non-"
														: "")
												+ "Test Purpose child");
						javaDialogOpened = false;
						return null;
					}

					if (arguments.length >= 2 && arguments[1] != null
							&& ((String) arguments[1]).length() != 0) {
						TreeNode node = db.getNode(UUID
								.fromString((String) arguments[1]));
						TreeNode ts = createTestStep(parent, Index
								.getNextIndex("TestStep", parent, node));
						return ts.getUUId().toString();

					} else {
						createTestStep(parent, Index.createOne());
						return null;
					}
				};
			};

			// _links entries are strings of the form "<prefix>_<rest>". The first entry whose part
			// before the first '_' starts with the argument is removed, and the list is stored
			// back as a hidden constant. Example: entry "*abc_Login" with argument "*abc" is
			// removed. Returns true on removal, null otherwise.
			new BrowserFunction(browser, "removeLink") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode node = db.getNode(UUID.fromString((String) arguments[0]));
					if (node == null)
						return null;
					Attribute a = node.attrs().getAttribute("_links");
					if (a == null)
						return null;
					List<Object> l = ((ListValue) a.getValue()).getValues();
					if (arguments[1] == null
							|| ((String) arguments[1]).length() < 1)
						return null;

					for (Object o : l) {
						String s = o.toString();
						if (s.substring(0, s.indexOf('_')).startsWith(
								(String) arguments[1])) {
							if (node.getTreeDB().startTransaction(
									"remove single Link", true)) {
								l.remove(o);

								node.attrs()
										.setAttribute(
												new AttributeDefinition(
														node.getUUId(),
														"_links",
														new ConstValueProvider(
																AttributeType.LIST,
																new ListValue(
																		AttributeType.STRING,
																		l)),
														Flag.HIDDEN));

								node.commitAttributes();
								node.getTreeDB().commit();
								return true;
							} else {
								return null;
							}
						}

					}
					return null;
				}
			};

			// Only picks a test purpose in a dialog and returns its UUID, or null on cancel; the
			// tree is not changed.
			new BrowserFunction(browser, "addNewTestPurposeToEditor") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					javaDialogOpened = true;
					SelectNodeDialog selDialog = new SelectTestPurposeDialog(
							JSEditor.this.getSite().getShell(), db);
					int okcanc = selDialog.open();
					javaDialogOpened = false;
					if (okcanc == SelectNodeDialog.OK) {
						TreeNode res = selDialog.getResult();
						return res.getUUId().toString();
					}
					return null;
				}
			};
			// Whether a child of the given type may be placed under the node.
			new BrowserFunction(browser, "canContainType") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}

					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode node = db.getNode(UUID.fromString((String) arguments[0]));
					return node.getTreeDB().getTreeLogic()
							.canBeChildOf((String) arguments[1], node);
				}
			};
			// Type-only check in the main DB's tree logic: may the first type be a child of the
			// second.
			new BrowserFunction(browser, "canBeChildTypeOf") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}

					TreeDB db = JSEditor.this.db;
					return db.getTreeLogic().canBeChildOf((String) arguments[0],
							(String) arguments[1]);
				}
			};
			// Entries starting with "*" are dropped, then "*<uuid>_<visible name>" is added. After
			// a successful call the node has one starred link, such as "*<uuid>_Login", which
			// removeLink can match by its prefix. The list is stored locally with a template value
			// provider.
			new BrowserFunction(browser, "addSingleTestPurposeToTestStep") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode node = db.getNode(UUID.fromString((String) arguments[0]));
					javaDialogOpened = true;

					SelectNodeDialog selDialog = new SelectTestPurposeDialog(
							JSEditor.this.getSite().getShell(), db);
					int okcanc = selDialog.open();
					javaDialogOpened = false;
					if (okcanc == SelectNodeDialog.OK) {
						TreeNode res = selDialog.getResult();
						List<Object> al = node.attrs().getListAttributeValue(
								"_links");
						if (al == null) {
							al = new ArrayList<Object>();
						}
						Iterator<Object> i = al.iterator();
						while (i.hasNext()) {
							String str = i.next().toString();
							if (str.startsWith("*")) {
								i.remove();
							}
						}
						al.add("*" + res.getUUId().toString() + "_"
								+ res.getUserVisibleName(true));
						if (node.getTreeDB().startTransaction(
								"Add Single Test Purpose", true)) {
							node.attrs().setAttribute(
									new AttributeDefinition(node.getUUId(),
											"_links", AttributeAvailability.LOCAL, 
											new TemplValueProvider(
													new ListValue(
															AttributeType.STRING,
															al)), Flag.HIDDEN));
							node.commitAttributes();
							node.getTreeDB().commit();
							return res.getUUId().toString();
						}
					}
					return null;
				}
			};

			// The editor opens without being activated, as the false argument to openEditor asks.
			new BrowserFunction(browser, "openEditorForNode") {
				public Object function(Object[] arguments) {
					if (!cnter.containsKey(getName())) {
						cnter.put(getName(), 1L);
					} else {
						cnter.put(getName(), cnter.get(getName()) + 1);
					}
					TreeDB db = getValidDB((String) arguments[0]);
					TreeNode nde = db.getNode(UUID.fromString((String) arguments[0]));
					TreeNode node = nde;
					TreeNode sel = nde;
					String tp = node.getType();
					// Only the type root opens on itself. Any other node opens its shown parent,
					// with the node itself as the selection. Documents open on themselves in the
					// marker editor.
					if (!node.getQualifiedId().equals(
							Requirement.getTypeRootQId())) {
						node = node.getShownParent();
					}
					NodeEditorInput input = new NodeEditorInput(node, sel);
					String editorid = "com.galdafen.requality.editors.UniEditor";
					try {
						if (tp.equals("Document")) {
							editorid = "com.galdafen.requality.editors.browser.ReqMarker";
							input = new NodeEditorInput(nde);
						}
						IDE.openEditor(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getActivePage(),
								input, editorid, false);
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

	/**
	 * Each focus builds an UndoRedoActionGroup on the workbench undo context, so undo and redo act
	 * while this editor is active. Focus then goes to the browser and workbench listeners get the
	 * selection.
	 */
	@Override
	public void setFocus() {
		UndoRedoActionGroup group = new UndoRedoActionGroup(this.getSite(),
				PlatformUI.getWorkbench().getOperationSupport()
						.getUndoContext(), true);
		group.fillActionBars(this.getEditorSite().getActionBars());
		browser.setFocus();
		fireSelectionChange();
	}

	/**
	 * Removes everything init and createPartControl registered, then logs the call counters at
	 * debug level 2 and clears them.
	 */
	@Override
	public void dispose() {
		getSite().getPage().removePartListener(plistener);
		for (TreeDB d : dbs) {
			d.removeGUIListener(guiTreeChangeListener);
		}

		EclipseTracker.getTracker().removeListener(treeStateListener);

		for (String s : cnter.keySet()) {
			RLogger.logDebug(s + ": " + cnter.get(s), 2);
		}
		cnter.clear();
		super.dispose();
	}


	/**
	 * Default page is unieditor.html with the shared defaultAttrs as its system attributes.
	 */
	public JSEditor() {
		this("unieditor.html", defaultAttrs);
	}

	/**
	 * Field initializers run before this body, so systemAttrs already exists even though it is
	 * declared further down. An IOException while resolving the page leaves html null.
	 */
	public JSEditor(String module, Set<String> rats) {
		try {
			this.html = new File(Activator.getPath("jstools/" + module));

			this.systemAttrs.addAll(rats);

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Built last; every UIJob from sendEvents uses this rule.
		or = new ObjectRule(this);
	}

	/**
	 * Every script runs inside try/catch, so a page error shows an alert instead of aborting the
	 * script silently. Nothing runs before the page has loaded: the page reads its state when it
	 * starts, and a script sent to the browser while it loads hangs the page.
	 */
	private boolean execute(String text) {
		if (!pageLoaded)
			return false;
		// Example: execute("saveEditor();") runs try{saveEditor();}catch(ed){alert(ed);}; false
		// also comes back when the page has not loaded yet.
		return browser.execute("try{" + text + "}catch(ed){alert(ed);}");
	}

	/**
	 * Replaced on each oldRefresh; cancelling the old timer keeps isUpdating true until 300 ms
	 * after the latest refresh.
	 */
	Timer updateFreeTimer = new Timer();

	/**
	 * Attribute keys always sent to the page, filled from the constructor's set.
	 */
	private Set<String> systemAttrs = new HashSet<String>();

	/**
	 * A node with a virtual root belongs unless that root's id starts with
	 * "com.galdafen.requality.report"; a failed lookup means it does not belong. Other nodes are
	 * compared by qualified id with "/" appended. For root "Reqs/A", both "Reqs/A/B" and "Reqs/A"
	 * belong, but "Reqs/AB" does not, because "Reqs/AB/" does not start with "Reqs/A/".
	 */
	private boolean relates(TreeNode nde) {
		UUID vroot = nde.getVRoot();

		if(vroot != null) {
			TreeNode root = null;
			try {
				root = nde.getTreeDB().getNodeExc(vroot);
				if(root != null) {
					return !root.getId().startsWith("com.galdafen.requality.report");
				}
			} catch (Exception e) {
				return false;
			}
		}
		try {
			String qid = nde.getQualifiedId(true);
			String rootqid = rootNode.getQualifiedId(true);
			return (qid + "/").startsWith(rootqid + "/");
		} catch (NodeNotFoundException nnfe) {
			return false;
		}
	}

	/**
	 * Reported to the page by getUpdatingState and reset by updateFreeTimer.
	 */
	private boolean isUpdating = false;

	/**
	 * Asks the page to reload one node with onChangeNode, unless the change came from the page's
	 * own edit. The check runs on the UI thread under the editor lock, and the root node also
	 * refreshes the tab title.
	 */
	protected void oldRefresh(final TreeNode node) {
		updateFreeTimer.cancel();
		isUpdating = true;
		if (!relates(node)) {
			return;
		}

		String rootQID = rootNode.getQualifiedId();
		String nodeQID = node.getQualifiedId(true);

		if (!nodeQID.startsWith(rootQID + "/") && !nodeQID.equals(rootQID)) {
			//a testpurpose has been edited in a testprocedure editor, so we
			//need to update the steps' information
			if (node.getType().equals("TestPurpose")
					&& rootNode.getType().equals("TestProcedure")) {
				execute("testStepUpdate('" + node.getUUId() + "');");
			}
			return;
		}
		if (rootQID.equals(nodeQID)) {
			updateTabLabel();
		}
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (browser != null && !browser.isDisposed()) {
					synchronized (JSEditor.this) {
						// Example: two page edits leave a count of 2. The next two refreshes that
						// find the node still equal to the stored description only decrement it.
						// The third sends onChangeNode and clears both entries. A node that no
						// longer matches the stored description is always sent and cleared.
						boolean torem = false;
						if (changedNodes.containsKey(node.getUUId())) {
							NodeDesc nd = changedNodes.get(node.getUUId());
							if (nd.equals(node.toNodeDesc())) {
								Integer count = changedNodesCount.get(node.getUUId());
								if (count > 0) {
									changedNodesCount.put(node.getUUId(), changedNodesCount.get(node.getUUId()) - 1);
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
			}
		});
		updateFreeTimer = new Timer();
		// 300 ms after the last refresh, the page is told through getUpdatingState that updating
		// is over.
		updateFreeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				isUpdating = false;
			}
		}, 300);
	}

	/**
	 * Only acts when the UUID differs from the current selection. The script runs later on the UI
	 * thread and is skipped while a callback's dialog is open. A null UUID sends onChangeFocus()
	 * without an argument.
	 */
	protected void setUniEditorFocus(final UUID uuId) {
		if (currentSelection == null
				|| !currentSelection.getUUId().equals(uuId)) {
			getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (javaDialogOpened) {
						return;
					}
					if (browser != null && !browser.isDisposed()) {
						if (uuId != null) {
							execute("onChangeFocus('" + uuId + "');");
						} else {
							execute("onChangeFocus();");
						}
					}
				}
			});
		}
	}

	/**
	 * UUIDs that setSelectedNode pushed to the outline. Each entry suppresses one echoing
	 * selection event and is removed by it; the list can hold duplicates.
	 */
	private List<UUID> sendtooutline = new ArrayList<UUID>();

	/**
	 * Internal outline to outline connection listener
	 */
	private ISelectionChangedListener outlineSelectionChangeListener = new ISelectionChangedListener() {
		// Ignores empty selections, nodes outside the subtree, the node already selected and
		// echoes listed in sendtooutline. Otherwise it moves the page's focus and sets
		// currentSelection, without notifying workbench selection listeners.
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection selection = (IStructuredSelection) event
					.getSelection();
			if (selection.isEmpty()) {
				return;
			}
			TreeNode sel = (TreeNode) selection.getFirstElement();
			if (!relates(sel)) {
				return;
			}
			if (currentSelection != null
					&& sel.getUUId().equals(currentSelection.getUUId())) {
				return;
			}
			if (selection instanceof NodeEditorInput) {
				TreeNode dat = (TreeNode) ((NodeEditorInput) selection).getData();
				if (dat != null) {
					sel = dat;
				}
			}
			if (sendtooutline.contains(sel.getUUId())) {
				sendtooutline.remove(sel.getUUId());
				return;
			}
			setUniEditorFocus(sel.getUUId());
			currentSelection = sel;
			IViewPart view = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.findView("com.galdafen.requality.views.RequalityExplorer");
			if (view instanceof CommonNavigator) {
				CommonNavigator navigator = (CommonNavigator) view;
				if (navigator.isLinkingEnabled())
					navigator.setLinkingEnabled(true);
			}
		}
	};

	/**
	 * Closes editor
	 */
	private void closeEditor() {
		// Runs later on the UI thread because tree listeners may call it from another thread, and
		// it closes the editor without a save prompt.
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				getEditorSite().getPage().closeEditor(JSEditor.this,
						false);
			}
		});
	}

	/**
	 * The outline page is created once, on first request, wired to the selection listener and
	 * given the root as input. Each property sheet request builds a new tabbed page with the
	 * plugin's contributor id. IContributedContentsView points at the explorer view.
	 */
	@Override
	public Object getAdapter(@SuppressWarnings("rawtypes") Class required) {
		if (IContentOutlinePage.class.equals(required)) {
			if (uniEditorOutlinePage == null) {
				uniEditorOutlinePage = new UniEditorOutlinePage();
				uniEditorOutlinePage
						.addSelectionChangedListener(outlineSelectionChangeListener);
				uniEditorOutlinePage
						.setInput(rootNode);
			}
			return uniEditorOutlinePage;
		} else if (required == IPropertySheetPage.class) {
			return new TabbedPropertySheetPage(
					new ITabbedPropertySheetPageContributor() {
						public String getContributorId() {
							return "com.galdafen.requality.views.RequalityPropertyContributor";
						};
					});
		} else if (required.equals(IContributedContentsView.class)) {
			return new IContributedContentsView() {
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

	/**
	 * Read-only mode reported to the page, 0 until setEditMode changes it; virtual nodes report
	 * editVirtualMode instead.
	 */
	private int editMode = 0;
	private int editVirtualMode = 8;

	public void setEditMode(int editMode) {
		this.editMode = editMode;
	}

	/**
	 * Workbench selection listeners, notified by fireSelectionChange.
	 */
	private List<ISelectionChangedListener> selectionChangeListeners = new ArrayList<ISelectionChangedListener>();

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangeListeners.add(listener);
	}

	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		selectionChangeListeners.remove(listener);
	}

	/**
	 * Single-element selection of currentSelection, or the empty selection.
	 */
	public ISelection getSelection() {
		if (currentSelection == null) {
			return StructuredSelection.EMPTY;
		}
		return new StructuredSelection(currentSelection);
	}

	/**
	 * Selection set from outside is ignored; the editor's selection changes only through the page,
	 * the outline or setSelectedNode.
	 */
	public void setSelection(ISelection selection) {
		return;
	}

	/**
	 * Notifies the listeners synchronously on the calling thread, in the order they were added.
	 */
	private void fireSelectionChange() {
		ISelection sel = getSelection();
		SelectionChangedEvent event = new SelectionChangedEvent(this, sel);
		for (ISelectionChangedListener listener : selectionChangeListeners) {
			listener.selectionChanged(event);
		}
	}

	/**
	 * Uses the next generated id and goes on only if no work child already has it. After the same
	 * checks as createNode, it creates the step with the given index in its own transaction.
	 * Returns null on any refusal, a taken id or a refused transaction.
	 */
	private TreeNode createTestStep(TreeNode parent, Index index) {
		String type = "TestStep";
		String id = RequalityCLI.getNextId(parent, type, null);
		if (parent.findWorkChild(id) == null) {
			try {
				if (!db.getTreeLogic().canBeCreatedInExc(type, id, parent)) {
					javaDialogOpened = true;
					MessageDialog.openError(PlatformUI
							.getWorkbench().getActiveWorkbenchWindow()
							.getShell(), "Add Element",
							"Element of type 'TestStep' cannot be created in "
									+ parent.getUserVisibleName(true));
					javaDialogOpened = false;
					return null;
				}
			} catch (ITreeLogic.PastingIntoLeafException e) {
				javaDialogOpened = true;

				MessageDialog
						.openError(
								PlatformUI
										.getWorkbench()
										.getActiveWorkbenchWindow()
										.getShell(),
								"Add Element",
								"Can't add "
										+ rootNode
												.getTypeLabel()
										+ " to "
										+ parent
												.getTypeLabel()
										+ " with "
										+ (rootNode
												.getType()
												.equals("TestPurpose") ? "non-"
												: "") + "Test Purpose child");
				javaDialogOpened = false;
				return null;
			} catch (ITreeLogic.SameIdExistsInChildren e) {
				javaDialogOpened = true;

				MessageDialog.openError(PlatformUI
						.getWorkbench().getActiveWorkbenchWindow()
						.getShell(), "Add Element",
						"Element with same id exists in "
								+ parent.getUserVisibleName(true));
				javaDialogOpened = false;
				return null;
			} catch (ITreeLogic.IdEmpty e) {
				javaDialogOpened = true;

				MessageDialog.openError(PlatformUI
						.getWorkbench().getActiveWorkbenchWindow()
						.getShell(), "Add Element",
						"Element id is empty");
				javaDialogOpened = false;
				return null;
			} catch (ITreeLogic.IdContainsWrongChars e) {
				javaDialogOpened = true;

				MessageDialog
						.openError(PlatformUI
								.getWorkbench()
								.getActiveWorkbenchWindow()
								.getShell(),
								"Add Element",
								"Element id contains wrong character - "
										+ e.getWrongCharacter());
				javaDialogOpened = false;
				return null;
			}
			if (db.startTransaction("Add Test Step", true)) {
				TreeNode newNode = parent.createChild(id, type);
				newNode.setIndex(index);
				newNode.commitAttributes();
				db.commit();
				return newNode;
			}
		}
		return null;
	}

	/**
	 * Node the editor was opened on; it does not change after init.
	 */
	public TreeNode getRootNode() {
		return rootNode;
	}

}
