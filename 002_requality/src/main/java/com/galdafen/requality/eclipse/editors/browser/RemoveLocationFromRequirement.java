/*
 * Action that removes the location selected in the browser from the shown requirements document
 * and then offers to delete requirements that this leaves empty. run resolves the location from
 * the document id and the browser's selected id, records its requirements before removal, removes
 * it, keeps the requirements with neither locations nor children, asks the user, and deletes them
 * in one transaction. The marker's selection change is fired at the end.
 */
package com.galdafen.requality.eclipse.editors.browser;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.handlers.location.CommonRemoveLocation;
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

final class RemoveLocationFromRequirement extends Action
{

    private final ReqMarker reqMarker;

    RemoveLocationFromRequirement(ReqMarker reqDoc)
    {
        super("Remove from Requirements");

        reqMarker = reqDoc;
    }

    @Override
    public boolean isEnabled()
    {
        try
        {
            // Enabled only while the browser points at an existing location; any exception
            // disables it.
            return reqMarker.getBrowser().isRemovable()
                ;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public void run()
    {
        // deletion loc only for this req doc
        String locQId = reqMarker.getDocument().getQualifiedId() + "/"
            + reqMarker.getBrowser().getSelectedLocationId();
        // For example, document "Docs/spec" with selected location "12" gives "Docs/spec/12".
        Location loc = (Location) reqMarker.getTreeDB().getNode(locQId);

        // The linked requirements are read before removal, because afterwards they can no longer
        // be looked up through this location.
        Requirement[] req4check = Location.getRequirementsFor(reqMarker.getTreeDB(), locQId);

        CommonRemoveLocation.RemoveLocation(loc, null, reqMarker, false);

        List<TreeNode> reqs = new ArrayList<TreeNode>();
        String strList = "";
        for (Requirement req : req4check)
        {
            // Only requirements with no locations left and no children are offered for deletion;
            // strList joins their names with ", " for the plural message.
            if (req.getLocations().size() == 0 && req.sizeChildren() == 0)
            {
                reqs.add(req);
                if (!strList.equals(""))
                {
                    strList += ", ";
                }
                strList += req.getNameOrId();
            }
        }
        if (reqs.size() > 0)
        {
            // When the database storage is a TransactionStorage, no deletion is offered and the
            // method returns without firing the selection change.
            if (reqs.get(0).getTreeDB().getStorage() instanceof TransactionStorage)
            {
                return;
            }
            // One requirement is named by its user-friendly name, several by the joined list, e.g.
            // "Requirements A, B have no locations, delete?".
            if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getShell(),
                "Delete Requirement",
                (reqs.size() == 1
                    ? "Requirement \"" + reqs.get(0).getUserFriendlyName() + "\" has "
                    : "Requirements " + strList + " have ") + "no locations, delete?"))
            {
                List<UUID> proc = new ArrayList<UUID>();

                // All chosen requirements are deleted in one transaction named "Delete
                // Requirement" or "Delete Requirements".
                if (reqs.get(0).getTreeDB().startTransaction(
                    "Delete Requirement" + (reqs.size() > 1 ? "s" : ""), true))
                {
                    try
                    {
                        new DeleteRequirementHandler().process(reqs, proc, true);
                    }
                    catch (ExecutionException e)
                    {
                        e.printStackTrace();
                    }
                    // The transaction is committed even if the delete handler threw, with whatever
                    // it managed to delete.
                    reqs.get(0).getTreeDB().commit();
                }
            }
        }

        // Refreshes the browser and views after the removal, whether or not requirements were
        // deleted.
        reqMarker.fireSelectionChange();
    }
}
