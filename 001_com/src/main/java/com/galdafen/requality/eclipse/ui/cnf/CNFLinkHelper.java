package com.galdafen.requality.eclipse.ui.cnf;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.eclipse.ui.editors.JSEditor;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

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
 * CNF Link Helper for the Working Links Choose Feature
 */
public class CNFLinkHelper implements ILinkHelper {

	/**
	 * Boolean flag showing if it was ignored
	 * <code>findSelection(final IEditorInput anInput)</code> call because of
	 * calls inside <code>activateEditor</code>
	 */
	private boolean ignoreCallForReqMarker = false;

	/**
	 * Finds a selection in the viewer that corresponds to the input provided.
	 * Returns <code>null</code> or an empty selection if no corresponding
	 * selection can be found.
	 * 
	 * @param anInput
	 *            The editor input to find a corresponding selection for; this
	 *            value must not be <code>null</code>.
	 * @return a structured selection handle or <code>null</code>.
	 */
	@Override
	public IStructuredSelection findSelection(final IEditorInput anInput) {
		// The flag set in activateEditor makes the next call return null without looking at the
		// input. The flag is cleared only at the end of this method, so one skipped call uses it
		// up.
		if (anInput instanceof NodeEditorInput && !ignoreCallForReqMarker) {
			NodeEditorInput input = (NodeEditorInput) anInput;
			try {
				TreeNode node = (input.getStorage()).getNode();

				if (node instanceof Requirement) {
					IEditorReference eref = null;
					try {
						// A Requirement is matched to the JS editor opened for it within its
						// project. When that editor has a current selection, that selection wins
						// over the node itself.
						eref = RequalityPlugin.findJSEditorForNode(node
								.getQualifiedId(), EclipseTracker.getTracker()
								.getProject(node.getTreeDB()));
					} catch (PartInitException e) {
						e.printStackTrace();
					}
					if (eref != null) {
						// Passing true restores an editor that is listed but not yet created.
						IEditorPart epart = eref.getEditor(true);
						if (epart instanceof JSEditor) {
							JSEditor jsEditor = (JSEditor) epart;
							if (jsEditor.getCurrentSelection() != null) {
								return new StructuredSelection(jsEditor
										.getCurrentSelection());
							}
						}
					}
				} else {
					if (node instanceof Document) {
						Document doc = (Document) node;
						IEditorReference eref = null;
						try {
							TreeDB db = doc.getTreeDB();
							// A virtual tree is resolved to its root tree. If there is no root, no
							// editor is looked up and the Document itself is selected below.
							if (db.isVirtual()) {
								db = Instantiator.getRootTree(db);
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
								// With no highlighted location in the marker editor, nothing is
								// selected.
								if (loc == null) {
									return null;
								}
								Requirement[] reqs = loc.getRequirements();

								if (reqs.length > 0) {
									List<TreeNode> tn = RequalityCNF.getSelectedNodes();
									List<TreeNode> lreqs = new ArrayList<TreeNode>();
									lreqs.addAll(Arrays.asList((TreeNode[])reqs));
									// removeAll returns true when any requirement at the
									// highlighted location is already selected in the explorer.
									// The explorer selection is then kept instead of jumping to
									// the first requirement.
									if (tn != null && lreqs.removeAll(tn)) {										
										return null;
									}
									return new StructuredSelection(reqs[0]);
								} else {
									// A location with no requirements gives an empty selection,
									// not the document.
									return new StructuredSelection();
								}
							}
						}
					}
				}
				// Fallback for every node type and for editors that cannot supply a selection:
				// select the node itself.
				return new StructuredSelection(node);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		// Reached when the call was skipped, the input was not a NodeEditorInput, or a
		// CoreException occurred.
		ignoreCallForReqMarker = false;
		return null;
	}

	/**
	 * Activates the editor for the selected set. Does nothing if the first
	 * element of the selection is not a <code>TreeNode</code>.
	 * 
	 * @param aPage
	 *            The page for which to activate the editor
	 * @param selection
	 *            The selection for which to find an editor for.
	 */
	@Override
	public void activateEditor(final IWorkbenchPage aPage,
			final IStructuredSelection selection) {
		if (!(selection.getFirstElement() instanceof TreeNode)) {
			return;
		}
		TreeNode node = (TreeNode) selection.getFirstElement();
		TreeNode sel = null;
		// When the selection object is also a NodeEditorInput holding a TreeNode, that node is
		// what JS editors are told to select.
		if (selection instanceof NodeEditorInput) {
			if (((NodeEditorInput) selection).getData() instanceof TreeNode) {
				sel = (TreeNode) ((NodeEditorInput) selection).getData();
			}
		}
		try {
			final IEditorPart activeEditor = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.getActiveEditor();
			IEditorReference[] editorRefs = findRelevantEditors(node);
			IEditorPart curEditor = null;
			boolean findActiveEditor = false;
			// With no relevant editor open, the active editor's own target is cleared so it no
			// longer points at a node from another tree.
			if (editorRefs.length == 0 && activeEditor != null) {
				// if  document is closed - we can clean marker
				// if  requirement is closed - we can clean marker and select Document in JS... 
				if (activeEditor instanceof ReqMarker) {
					ReqMarker marker = (ReqMarker)activeEditor;					
					marker.setTargetLocation(null, false);
				} else {
					if (activeEditor instanceof JSEditor) {
						JSEditor jse = (JSEditor)activeEditor;
						jse.setSelectedNode(null);	
					} 
				}
			} else {
				for (IEditorReference eRef : editorRefs) {
					// Passing false leaves unrestored editors as null; those are skipped.
					// curEditor keeps the value from the last reference, which may be null.
					curEditor = eRef.getEditor(false);
					if (curEditor != null) {
						
						if (activeEditor != null) {
							if (activeEditor.equals(curEditor)) {
								findActiveEditor = true;
							}
						}
						if (curEditor instanceof ReqMarker) {
							ReqMarker marker = (ReqMarker) curEditor;
							if (node.getType().equals("Location")) {
								// The flag is set before moving the target, so the findSelection
								// call caused by that move does not push a selection back to the
								// explorer.
								ignoreCallForReqMarker = true;
								marker.setTargetLocation((Location)node, false);
							}
							if (node.getType().equals("Requirement")) {
								Requirement req = (Requirement) node;
								List<Location> qids = req.getLocations();
								Location b = marker.getLocationOnSelection();
								// If the marker already sits on one of this requirement's
								// locations, the method returns at once. This avoids
								// editor-to-explorer ping-pong, and it also skips the remaining
								// editors and bringToTop.
								if (qids.contains(b)) {
									// not go for double selection(editor <->
									// requirement in editor)
									return;
								}
								for (Location locQId : qids) {
									// Only the first location whose work parent is this marker's
									// document is targeted.
									if (locQId.getWorkParentUUID().equals(marker.getDocument().getUUId() )  ) {
										//  selection Editor or Explorer
										ignoreCallForReqMarker = true;
										marker.setTargetLocation(locQId, false);
										break;
									}
								}
							}
						}
						if (curEditor instanceof JSEditor) {
							ignoreCallForReqMarker = true;
							if (sel != null) {
								// Reassigning node here also affects the ReqMarker checks for any
								// later editors in the loop.
								node = sel;
							}
							((JSEditor) curEditor).setSelectedNode(node);
						}
					}
				}
			}
			// Bring an editor forward only when none of the relevant editors is already the active
			// one.
			if (curEditor != null && !findActiveEditor) {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage().bringToTop(curEditor);
			}
		} catch (CoreException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Finds the editor references that are relevant to <code>node</code>.
	 * An editor is found relevant if an input that it has is related to the
	 * selected object.
	 * 
	 * @param node
	 *            The TreeNode that an editor is associated with. Must not be
	 *            <code>null</code>.
	 * @return An array of <code>IEditorReference</code>s that are relevant to
	 *         <code>node</code>.
	 * @throws CoreException
	 */
	private IEditorReference[] findRelevantEditors(final TreeNode node)
			throws CoreException {
		IEditorReference[] eRefs = null;
		List<IEditorReference> result = new ArrayList<IEditorReference>();
		// We must check all editors; otherwise, we will get results only for
		// the first editor.
		eRefs = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().getEditorReferences();
		for (IEditorReference eRef : eRefs) {
			// Editors not yet restored return null and can never count as relevant.
			IEditorPart editor = eRef.getEditor(false);
			if (editor instanceof ReqMarker) {
				ReqMarker marker = (ReqMarker) editor;
				// A requirement is relevant to a marker editor when any of its locations has that
				// editor's document as its work parent. One match is enough.
				if (node.getType().equals("Requirement")) {
					Requirement req = (Requirement) node;
					List<Location> qids = req.getLocations();
					for (Location loc : qids) {
						if (loc != null) {
							if (loc.getWorkParentUUID() != null) {
								if ( marker.getDocument() != null) {
									if (loc.getWorkParentUUID().equals(marker.getDocument().getUUId())) {
										result.add(eRef);
										break;
									}
								}
							}
						}
					}
				}
				// show link for any Location
				if (node.getType().equals("Location") || node.getType().equals("Document")) {
					// if strings starts from one Document 
					if (node.getQualifiedId().startsWith(marker.getDocument().getQualifiedId()) ) {
						result.add(eRef);
					}
					
				}
			}
			if (editor instanceof JSEditor) {
				JSEditor jsEditor = (JSEditor) editor;
				// A JS editor is relevant when the node's qualified id starts with the qualified
				// id of the editor's root node.
				if (node.getQualifiedId().startsWith(((NodeEditorInput)jsEditor.getEditorInput()).getStorage().getNode().getQualifiedId())) {
					result.add(eRef);
				}
			}
		}
		return result.toArray(new IEditorReference[0]);
	}

}
