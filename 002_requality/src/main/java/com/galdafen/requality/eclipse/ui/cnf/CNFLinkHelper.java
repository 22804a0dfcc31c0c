package com.galdafen.requality.eclipse.ui.cnf;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.eclipse.ui.editors.JSEditor;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.ILinkHelper;

/**
 * Keeps the navigator selection and the open editors in sync in both directions.
 */
public class CNFLinkHelper implements ILinkHelper {

	/**
	 * Flag to ignore the next findSelection call caused by this helper
	 */
	private boolean ignoreCallForReqMarker = false;

	/**
	 * 
	 * <p>
	 * Return the element corresponding to a provided element it contains,for
	 * example, in its task list.
	 * </p>
	 * 
	 * <p>
	 * This is used for synchronization when the navigator editor area is
	 * linked.
	 * </p>
	 * 
	 * @param anInput
	 *            the input element whose matching selection should be found in
	 *            the navigator tree.
	 * 
	 * @return the IStructuredSelection to be shown or <code>null</code> if no
	 *         match is available.
	 */
	public IStructuredSelection findSelection(IEditorInput anInput) {
		// Any call that does not build a selection clears ignoreCallForReqMarker. The flag
		// therefore suppresses exactly one findSelection after activateEditor changes an editor's
		// selection.
		if (anInput instanceof NodeEditorInput) {
			if (!ignoreCallForReqMarker) {

				NodeEditorInput input = (NodeEditorInput) anInput;
				try {
					TreeNode node = input.getStorage().getNode();
					// For a requirement, the navigator follows the selection of its open JSEditor
					// when it has one. Otherwise the requirement itself is selected.
					if (node instanceof Requirement) {
						IEditorReference eref = null;
						try {
							eref = RequalityPlugin.findJSEditorForNode(
									node.getQualifiedId(), TreesTracker
											.getResourceByNode(node)
											.getProject());
						} catch (PartInitException e) {
							e.printStackTrace();
						}
						if (eref != null) {
							IEditorPart epart = eref.getEditor(true);
							if (epart instanceof JSEditor) {
								JSEditor jsEditor = (JSEditor) epart;
								if (jsEditor.getCurrentSelection() != null) {
									return new StructuredSelection(
											jsEditor.getCurrentSelection());
								}
							}
						}

					} else if (node instanceof Document) {
						Document doc = (Document) node;
						IEditorReference eref = null;
						try {
							TreeDB db = doc.getTreeDB();
							// Editors are looked up against the base tree of a virtual DB; with no
							// base tree no editor is searched.
							if (db.isVirtual()) {
								db = VirtualNode.getBaseTree(db);
							}
							if (db != null) {
								eref = RequalityPlugin.findMarkEditorForDocument(doc.getQualifiedId());
							}
						} catch (PartInitException e) {
							e.printStackTrace();
						}
						if (eref != null) {
							IEditorPart epart = eref.getEditor(true);
							if (epart instanceof ReqMarker) {
								ReqMarker reqMarker = (ReqMarker) epart;
								Location loc = reqMarker.getHighlightLocation();

								// No highlighted location leaves the navigator selection
								// unchanged.
								if (loc == null) {
									return null;
								}

								Requirement[] reqs = loc.getRequirements();
								if (loc != null && reqs.length > 0) {
									List<TreeNode> tn = RequalityCNF.getSelectedNodes();
									List<TreeNode> lreqs = new ArrayList<TreeNode>();
									lreqs.addAll(Arrays.asList(reqs));
									// removeAll returns true if any requirement of the location is
									// already selected; the current selection is then kept instead
									// of jumping to the first requirement.
									if (tn != null && lreqs.removeAll(tn)) {
										return null;
									}
									return new StructuredSelection((Object) reqs[0]);
								}
							}
						}
					}
					return new StructuredSelection((Object) node);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
		ignoreCallForReqMarker = false;
		return null;

	}

	/**
	 * 
	 * <p>
	 * Activates a specific editor based on the provided selection. The
	 * provided selection will have at least one element.
	 * </p>
	 * 
	 * <p>
	 * This is used for synchronization when the selection area is linked.
	 * </p>
	 * 
	 * @param aPage
	 *            the workbench page in which the editor api normally exists.
	 *            Must not be <code>null</code>.
	 * 
	 * @param selection
	 *            the selection to be checked against. The selection object will
	 *            know how to check itself against the corresponding editor
	 *            input.
	 */
	public void activateEditor(IWorkbenchPage aPage,
			IStructuredSelection selection) {

		if (!(selection.getFirstElement() instanceof TreeNode)) {
			return;
		}

		TreeNode node = (TreeNode) selection.getFirstElement();
		TreeNode sel = null;
		if (selection instanceof NodeEditorInput) {
			if (((NodeEditorInput) selection).getData() instanceof TreeNode)
				sel = (TreeNode) ((NodeEditorInput) selection).getData();
		}
		try {

			IEditorPart activeEditor = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.getActiveEditor();

			// Relevant editors are matched by qualified-id prefix, see findRelevantEditors.
			IEditorReference[] editorRefs = findRelevantEditors(node);
			// set selected node in corresponding editor

			IEditorPart curEditor = null;
			boolean findActiveEditor = false;
			for (IEditorReference eRef : editorRefs) {
				curEditor = eRef.getEditor(false);
				if (curEditor == null) {
					continue;
				}

				if (activeEditor.equals(curEditor)) {
					findActiveEditor = true;
				}

				/**
				 * Setting ignoreCallForReqMarker makes the next findSelection
				 * call, caused by the editor selection change, return nothing
				 **/

				if (curEditor instanceof ReqMarker) {
					ReqMarker marker = (ReqMarker) curEditor;
					// Sets the flag before moving the marker, so the resulting findSelection call
					// does not move the navigator selection back.
					if (node.getType().equals("Location")) {
						ignoreCallForReqMarker = true;
						marker.setTargetLocation((Location) node);
					}
					if (node.getType().equals("Requirement")) {
						Requirement req = (Requirement) node;
						List<String> qids = req.getLocationQIds();
						// Only the first location of the requirement that lies inside this
						// marker's document is shown.
						for (String locQId : qids) {
							if (locQId.startsWith(marker.getDocument()
									.getQualifiedId())) {
								ignoreCallForReqMarker = true;
								marker.setTargetLocation(req
										.getLocation(locQId));
								break;
							}
						}
					}
				}

				if (curEditor instanceof JSEditor) {
					ignoreCallForReqMarker = true;

					if (sel != null)
						node = sel;
					((JSEditor) curEditor).setSelection(node);
				}
			}
			// curEditor is the last editor examined. It is raised only when none of the relevant
			// editors is already active.
			if (curEditor != null && !findActiveEditor)
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage().bringToTop(curEditor);

		} catch (CoreException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Returns open editors that show the node: ReqMarkers for a requirement with a location in
	 * their document, or for a location or document under the document's qualified id; JSEditors
	 * whose node is the node or a whole-segment qualified-id prefix of it. getEditor(false) does not restore editors,
	 * so editors not yet restored are skipped.
	 */
	private IEditorReference[] findRelevantEditors(TreeNode node)
			throws CoreException {
		List<IEditorReference> result = new ArrayList<IEditorReference>();

		IEditorReference[] eRefs = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage()
				.getEditorReferences();

		for (IEditorReference eRef : eRefs) {
			IEditorPart editor = eRef.getEditor(false);

			if (editor instanceof ReqMarker) {
				ReqMarker marker = (ReqMarker) editor;
				if (node.getType().equals("Requirement")) {
					Requirement req = (Requirement) node;
					List<String> qids = req.getLocationQIds();
					for (String locQId : qids) {
						if (locQId.startsWith(marker.getDocument()
								.getQualifiedId())) {
							result.add(eRef);
							break;
						}
					}
				}
				if ((node.getType().equals("Location") || node.getType()
						.equals("Document"))
						&& node.getQualifiedId().startsWith(
								marker.getDocument().getQualifiedId())) {
					result.add(eRef);
				}
			}
			if (editor instanceof JSEditor) {
				JSEditor jsEditor = (JSEditor) editor;

				if (isIdPrefix(node.getQualifiedId(),
						((NodeEditorInput) jsEditor.getEditorInput())
								.getStorage().getNode().getQualifiedId())) {
					result.add(eRef);
				}
			}
		}
		return result.toArray(new IEditorReference[] {});
	}

	private static boolean isIdPrefix(String id, String prefix) {
		if (!id.startsWith(prefix)) {
			return false;
		}
		return id.length() == prefix.length() || prefix.endsWith("/")
				|| id.charAt(prefix.length()) == '/';
	}
}
