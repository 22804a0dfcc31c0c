/*
 * An Eclipse action that attaches the text selected in a document browser to a requirement. The
 * constructor used sets the mode: with no target the user picks a requirement in a dialog; with
 * only a target that requirement is used; with a target and an id a new child requirement is
 * created under it, optionally with a name. isEnabled combines the browser's selection state with
 * the explorer selection. run opens a tree transaction, resolves the requirement through
 * createTargetRequirement, then either links the Location already under the selection or asks the
 * marker to make a new location from the selected text, committing or rolling back.
 */
package com.galdafen.requality.eclipse.editors.browser;

import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.dialogs.SelectNodeDialog;
import com.galdafen.requality.eclipse.dialogs.SelectReqDialog;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class AddSelectionToRequirement extends Action {
	/** Маркер требований документа. */
	protected ReqMarker reqMarker;
	/**
	 * Requirement that receives the selection, or the parent for a new child when nextId is set;
	 * null means a dialog chooses. The second branch of run overwrites it with the resolved
	 * requirement, so a later run of the same action reuses that requirement (or, with nextId set,
	 * creates under it).
	 */
	private Requirement target;
	/**
	 * When non-null, createTargetRequirement creates a child with this id under target instead of
	 * returning target.
	 */
	private String nextId;
	/**
	 * Optional name given to the created child; null leaves the child unnamed.
	 */
	private String newName;

	/**
	 * Добавить выделенное в требование (создать или выбрать).
	 * 
	 * @param reqMarker
	 *        маркер требований
	 */
	public AddSelectionToRequirement(ReqMarker reqMarker) {
		super("Add to Requirement...");
		this.reqMarker = reqMarker;
	}

	/**
	 * Добавить выделенное к требованию.
	 * 
	 * @param reqMarker
	 *        маркер требований
	 * @param target
	 *        требование
	 */
	public AddSelectionToRequirement(ReqMarker reqMarker, Requirement target) {
		super("Add to Requirement: " + target.getNameOrId());
		this.reqMarker = reqMarker;
		this.target = target;
	}

	/**
	 * Создать новое требование и добавить к нему выделенное.
	 * 
	 * @param reqMarker
	 *        маркер требований
	 * @param target
	 *        родительское требование
	 * @param nextId
	 *        id нового требования
	 */
	public AddSelectionToRequirement(ReqMarker reqMarker, Requirement target, String nextId) {
		// The parent's name and a slash are shown unless the parent is the requirement type root:
		// parent "R1" with id "2" gives "Create new Requirement: R1/2", while under the root it
		// gives "Create new Requirement: 2".
		super("Create new Requirement: "
		        + (!target.getQualifiedId().equals(Requirement.getTypeRootQId()) ? target.getNameOrId() + "/" : "")
		        + nextId);
		this.reqMarker = reqMarker;
		this.nextId = nextId;
		this.target = target;
	}

	/**
	 * Создать новое требование с заданным именем и добавить к нему выделенное.
	 * 
	 * @param reqMarker
	 *        маркер требований
	 * @param req
	 *        родительское требование
	 * @param id
	 *        id нового требования
	 * @param newName
	 *        имя нового требования
	 */
	public AddSelectionToRequirement(ReqMarker reqMarker, Requirement req, String id, String newName) {
		// Reuses the id-based setup, then replaces its label so the name is shown instead of the
		// id.
		this(reqMarker, req, id);
		this.newName = newName;
		String label = "Create new Requirement: "
		        + (!target.getQualifiedId().equals(Requirement.getTypeRootQId()) ? target.getNameOrId() + "/" : "")
		        + newName;
		this.setText(label);
	}

	@Override
	public boolean isEnabled() {
		boolean selectable, removable;
		try {
			selectable = reqMarker.getBrowser().isSelectable();
			removable = reqMarker.getBrowser().isRemovable();
			// An empty explorer selection is treated as the requirement root, so it counts as one
			// node; any other count than exactly one disables the action.
			List<TreeNode> selectedRequirements = SelectionManager.getOne().getSelectedNodes(EventSource.EXPLORER);
			// выделения может не быть
			if (selectedRequirements == null) {
				selectedRequirements = new LinkedList<>();
			}
			if (selectedRequirements.size() == 0) {
				// если пусто, берётся корень требований
				selectedRequirements.add(reqMarker.getDocument().getTreeDB().getNode(Requirement.getTypeRootQId()));
			}
			if (selectedRequirements.size() != 1) {
				return false;
			}
			Location loc = reqMarker.getSelectedLocation();
			if (loc != null) {
				// Only in the fixed-target mode, disable when the selected location is already
				// linked to that requirement.
				if (nextId == null && target != null) {
					if (target.getLocation(loc.getQualifiedId()) != null) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Enabled if the browser reports either new selectable text or an existing location under
		// the selection; any exception above disables the action.
		return selectable || removable;
	}

	/**
	 * Two paths: an existing Location under the selection is linked to the target; otherwise, if
	 * there is selectable text or a location UUID, a new location is created from the selection.
	 */
	@Override
	public void run() {
		TreeDB db = reqMarker.getTreeDB();
		boolean noLocation = true;
		String oid = null;
		if (reqMarker.getBrowser().isRemovable()) {
			Location loc = reqMarker.getSelectedLocation();
			// The region's UUID is kept even when no Location node exists, so the second branch
			// can pass it on to addSelectionTo.
			oid = reqMarker.getSelectedLocationId();
			if (loc != null) {
				noLocation = false;
				if (db.startTransaction("Add Selection and Create Requirement", true)) {
					// Passing the location's id makes the dialog refuse requirements that already
					// hold it.
					Requirement targetReq = createTargetRequirement(loc.getQualifiedId(), true);
					if (targetReq != null) {
						// Skipping an existing link keeps the same location from being added
						// twice.
						if (targetReq.getLocation(loc.getQualifiedId()) == null) {
							targetReq.addLocation(loc.getUUId());
							targetReq.commitAttributes();
						}
					}
					reqMarker.fireSelectionChange();
					db.commit();
				}
			}
		}
		if (noLocation && (reqMarker.getBrowser().isSelectable() || oid != null)) {
			// The browser stays disabled while the dialog or creation runs and is re-enabled once
			// the target is resolved, or in the else branch when no transaction could start.
			reqMarker.getBrowser().setEnabled(false);
			if (db.startTransaction("Add Selection and Create Requirement", true)) {
				try {
					Requirement targetReq = createTargetRequirement(null, true);
					reqMarker.getBrowser().setEnabled(true);
					if (targetReq == null) {
						// A cancelled dialog or a failed creation returns null and the transaction
						// is rolled back, so nothing is kept.
						db.rollback();
						return;
					}
					try {
						target = targetReq;
						// The marker's result carries the new Location at index 1; null means the
						// location could not be made and the transaction is rolled back. The
						// commit comes before the browser is pointed at the new location.
						Object[] jsData = this.reqMarker.addSelectionTo(targetReq, oid);
						if (jsData != null) {
							db.commit();
							this.reqMarker.setTargetLocation((Location) jsData[1], true);
							reqMarker.fireSelectionChange();
						} else {
							db.rollback();
						}
					} catch (Exception e) {
						e.printStackTrace();
						db.rollback();
					}
				} catch (Exception e) {
					db.rollback();
				}
			} else {
				reqMarker.getBrowser().setEnabled(true);
			}
		}
	}

	/**
	 * Откроет диалог выбора требования, если целевое требование не задано, или
	 * создаст новое, если задан id. Иначе вернёт заданное требование.
	 * 
	 * @return выбранное требование или null если отмена
	 */
	private Requirement createTargetRequirement(final String existingLocationId, boolean started) {
		// existingLocationId filters the dialog's choices; started tells whether the caller
		// already holds a transaction. run always passes true, so a new child joins the caller's
		// transaction.
		if (target == null) {
			SelectNodeDialog reqSelectDlg = new SelectReqDialog(
			        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
			        reqMarker.getTreeDB(), started) {
				// Only Requirement nodes can be chosen, and not ones already linked to the given
				// location.
				@Override
				public boolean canSelect() {
					if (!super.canSelect()) {
						return false;
					}
					if (this.selectedNode != null && selectedNode.getType().equals("Requirement")) {
						Requirement req = (Requirement) selectedNode;
						if (existingLocationId != null) {
							if (req.getLocation(existingLocationId) != null) {
								return false;
							}
						}
						return true;
					}
					return false;
				}
			};
			List<TreeNode> selectedRequirements = SelectionManager.getOne().getSelectedNodes(EventSource.EXPLORER);
			// выделения может не быть
			if (selectedRequirements == null) {
				selectedRequirements = new LinkedList<>();
			}
			if (selectedRequirements.size() == 0) {
				// если пусто, берётся корень требований
				selectedRequirements.add(reqMarker.getDocument().getTreeDB().getNode(Requirement.getTypeRootQId()));
			}
			// The first explorer node is preselected in the dialog only if it is a requirement.
			if (selectedRequirements.get(0).getType().equals("Requirement")) {
				reqSelectDlg.select(selectedRequirements.get(0));
			}
			reqSelectDlg.setCanSelectRoot(false);
			if (reqSelectDlg.open() != Window.OK) {
				return null;
			}
			if (reqSelectDlg.isNewNodeSelected()) {
			}
			return (Requirement) reqSelectDlg.getResult();
		} else if (nextId != null) {
			try {
				TreeLogic logic = target.getTreeDB().getTreeLogic();
				// Both the type rule and the id are checked first; a failure shows an error and
				// returns null, which run treats like a cancel.
				if (!logic.canBeChildOfExc("Requirement", target) || !logic.isChildIdValidExc(target, nextId)) {
					MessageDialog.openError(
					        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Add Element",
					        "Element of type 'Requirement' cannot be created in " + target.getUserVisibleName(true));
					return null;
				}
				// A transaction is opened and committed here only when the caller has none.
				if (!started) {
					target.getTreeDB().startTransaction("Create Requirement");
				}
				final Requirement req = (Requirement) target.createChild(nextId, "Requirement", null);
				if (newName != null) {
					req.setName(newName);
					req.commitAttributes();
				}
				if (!started) {
					target.getTreeDB().commit();
				}
				return req;
			} catch (ITreeLogic.PastingIntoLeafException e) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				        "Add Element", "Can't add Requirement to " + target.getTypeLabel()
				                + " with Test Purpose child");
				return null;
			} catch (IllegalStateException e) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				        "Add Element", "Some actions are already performing");
				return null;
			} catch (ITreeLogic.SameIdExistsInChildren e) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				        "Add Element", "Element with same id exists in " + target.getUserVisibleName(true));
				return null;
			} catch (ITreeLogic.IdEmpty e) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				        "Add Element", "Element id is empty");
				return null;
			} catch (ITreeLogic.IdContainsWrongChars e) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				        "Add Element", "Element id contains wrong character - " + e.getWrongCharacter());
				return null;
			}
		} else {
			return target;
		}
	}
}
