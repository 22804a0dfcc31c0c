/*
 * An action that deletes the location selected in the document browser and then offers to delete
 * requirements left without locations. It reads the requirements linked to the Location before
 * deleting it, asks for confirmation, deletes inside a transaction, and afterwards asks whether to
 * delete every linked requirement that now has no locations and no work children.
 */
package com.galdafen.requality.eclipse.editors.browser;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.handlers.requirement.DeleteRequirementHandler;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

final class RemoveLocationFromRequirement extends Action {
	private final ReqMarker reqMarker;

	RemoveLocationFromRequirement(ReqMarker reqMarker) {
		super("Remove from Requirements");
		this.reqMarker = reqMarker;
	}

	@Override
	public boolean isEnabled() {
		try {
			return reqMarker.getBrowser().isRemovable();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void run() {
		// The qualified id is the document's id, a slash and the browser's location id; the lookup
		// accepts either a qualified id or a UUID path.
		final String locQId = reqMarker.getDocument().getQualifiedId(true)
		        + "/" + reqMarker.getBrowser().getLocationOnSelection();
		Location loc = (Location) reqMarker.getTreeDB().getNode(locQId, Path.QID | Path.UUID);
		Requirement[] req4check = null;
		if (loc != null) {
			// Read before deletion, since the links are gone once the location is deleted.
			req4check = loc.getRequirements();
		}
		if (!MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
		        "Delete Location", "Delete selected Location?")) {
			return;
		}
		if (!reqMarker.getDocument().getTreeDB().startTransaction("Delete Location", true)) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
			        "Delete Location Error", "Some actions are already performing");
			return;
		}
		if (loc != null) {
			loc.delete();
		} else {
			// Without a Location node, only the region in the document is removed, by its UUID, and
			// the text is saved.
			this.reqMarker.getDocument().removeLocation(this.reqMarker.getBrowser().getSelectedLocationId());
		}
		reqMarker.getDocument().getTreeDB().commit();
		List<TreeNode> reqs = new ArrayList<>();
		String strList = "";
		if (req4check != null) {
			for (Requirement req : req4check) {
				// A requirement becomes a candidate only if it now has no locations and no work
				// children.
				if (req.getLocations().size() == 0 && req.sizeWorkChildren() == 0) {
					reqs.add(req);
					if (!strList.equals("")) {
						strList += ", ";
					}
					strList += req.getNameOrId();
				}
			}
		}
		if (reqs.size() > 0) {
			// No prompt is shown while a transaction is still open.
			if (reqs.get(0).getTreeDB().inTransaction()) {
				return;
			}
			if (MessageDialog.openQuestion(
			        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
			        "Delete Requirement", (reqs.size() == 1 ? "Requirement \""
			                + reqs.get(0).getUserVisibleName(true) + "\" has " : "Requirements " + strList + " have ")
			                        + "no locations, delete?")) {
				List<UUID> proc = new ArrayList<UUID>();
				if (reqs.get(0).getTreeDB()
				        .startTransaction("Delete Requirement" + (reqs.size() > 1 ? "s" : ""), true)) {
					try {
						new DeleteRequirementHandler().process(reqs, proc, true);
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
					reqs.get(0).getTreeDB().commit();
				}
			}
		} else {
			// Listeners are notified only when there is nothing to ask about.
			reqMarker.fireSelectionChange();
		}
	}
}
