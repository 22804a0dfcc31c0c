/*
 * Action that links the location selected in a requirements document browser to a requirement. The
 * requirement is either picked by the user in a dialog, given up front, or created as a new child
 * of a given requirement with a given id and optional name. run branches on the browser state:
 * when the selected text is already a location it adds that location to the requirement, and when
 * it is a fresh selection it asks the marker to turn the selection into a location for the
 * requirement. Each change runs inside a TreeDB transaction, and the marker's selection change is
 * fired afterwards so the browser and views refresh.
 */
package com.galdafen.requality.eclipse.editors.browser;

import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.eclipse.ui.dialogs.SelectNodeDialog;
import com.galdafen.requality.eclipse.ui.dialogs.SelectReqDialog;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class AddSelectionToRequirement extends Action
{

    /**
     * Source of the browser, the tree database, the selected location and the
     * selection-to-location operation used by every method.
     */
    protected ReqMarker reqMarker;

    /**
     * Requirement to link to; when null, run asks the user to pick one.
     */
    private Requirement target;

    /**
     * Id of a child requirement to create under target; when null, target itself is used.
     */
    private String nextId;

    /**
     * Display name for the created child; it also replaces nextId in the action label.
     */
    private String newName;

    public AddSelectionToRequirement(ReqMarker aReqMarker)
    {
        super("Add to Requirement...");
        this.reqMarker = aReqMarker;
    }

    public AddSelectionToRequirement(ReqMarker aReqMarker, Requirement req)
    {
        super("Add to Requirement: " + req.getNameOrId());

        this.reqMarker = aReqMarker;
        this.target = req;
    }

    /**
     * Label example: for a requirement "Login" that is not the type root and nextId "3", the text
     * is "Create new Requirement: Login/3"; under the type root it is just "Create new
     * Requirement: 3".
     */
    public AddSelectionToRequirement(ReqMarker aReqMarker, Requirement req, String nextId)
    {
        super("Create new Requirement: "
            + (!req.getQualifiedId().equals(Requirement.getTypeRootQId())
                ? req.getNameOrId() + "/"
                : "")
            + nextId);

        this.reqMarker = aReqMarker;
        this.nextId = nextId;
        this.target = req;
    }

    public AddSelectionToRequirement(ReqMarker aReqMarker, Requirement req, String id,
        String newName)
    {
        // Delegates to get target and nextId set, then overwrites the label so newName is shown
        // instead of the id.
        this(aReqMarker, req, id);
        this.newName = newName;
        String label = "Create new Requirement: "
            + (!target.getQualifiedId().equals(Requirement.getTypeRootQId())
                ? target.getNameOrId() + "/"
                : "")
            + newName;
        this.setText(label);
    }

    @Override
    public boolean isEnabled()
    {
        try
        {
            boolean selectable = reqMarker.getBrowser().isSelectable();
            boolean removable = reqMarker.getBrowser().isRemovable();
            // Disabled when the explorer reports a selection of any size other than one; a null
            // list skips this check.
            List<TreeNode> selectedRequirements = RequalityCNF.getSelectedNodes();
            if (selectedRequirements != null && selectedRequirements.size() != 1)
                return false;
            Location loc = reqMarker.getSelectedLocation();
            // A plain "add to this requirement" action is disabled when the target already holds
            // the selected location; creating a child is still allowed because the new child has
            // no locations yet.
            if (loc != null && nextId == null && target != null
                && target.getLocation(loc.getQualifiedId()) != null)
                return false;
            // Otherwise enabled whenever the browser has either a fresh selection or an existing
            // location under the cursor. Any exception while querying makes the action disabled.
            return selectable || removable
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
        TreeDB db = reqMarker.getTreeDB();
        // Removable means the browser points at an existing location, so only the link is added;
        // no new location is created.
        if (reqMarker.getBrowser().isRemovable())
        {
            Location loc = reqMarker.getSelectedLocation();
            if (loc != null)
            {
                // Passing the location id lets the pick dialog exclude requirements that already
                // hold it; the second check guards the given-target case.
                Requirement req = createTargetRequirement(loc.getQualifiedId());
                if (req != null && req.getLocation(loc.getQualifiedId()) == null)
                {
                    if (db.startTransaction("Add Selection to Requirement", true))
                    {
                        req.addLocation(loc.getQualifiedId());
                        req.saveAttributes();
                        db.commit();
                    }
                    // Fired even when the transaction could not be started, so the browser state
                    // is refreshed either way.
                    reqMarker.fireSelectionChange();
                }
            }
        }
        else if (reqMarker.getBrowser().isSelectable())
        {
            // The browser is disabled while the pick dialog or child creation runs and re-enabled
            // afterwards, whatever the result.
            reqMarker.getBrowser().setEnabled(false);
            Requirement req = createTargetRequirement(null);
            reqMarker.getBrowser().setEnabled(true);

            if (req != null)
            {
                try
                {
                    // From here on later isEnabled and createTargetRequirement calls see this
                    // requirement as the target.
                    target = req;
                    if (db.startTransaction("Add Selection to Requirement", true))
                    {
                        // A null result means the marker could not make a location from the
                        // selection, so the opened transaction is undone instead of committed.
                        Object[] jsData = reqMarker.addSelectionTo(req, isHidden());
                        if (jsData == null)
                        {
                            db.rollback();
                            return;
                        }
                        db.commit();
                        // If the explorer view is open, the requirement is selected and revealed
                        // in it.
                        RequalityCNF view = (RequalityCNF) PlatformUI.getWorkbench()
                            .getActiveWorkbenchWindow().getActivePage()
                            .findView("com.galdafen.requality.views.RequalityExplorer");
                        if (view != null)
                        {
                            view.selectReveal(new StructuredSelection(req));
                        }
                        // The second element of the returned array is the new location, which the
                        // marker keeps as its target location.
                        reqMarker.setTargetLocation((Location) jsData[1]);
                    }

                    reqMarker.fireSelectionChange();
                }
                catch (Exception e)
                {
                    // Any failure after the transaction may have started is rolled back so the
                    // database is not left in an open transaction.
                    e.printStackTrace();
                    db.rollback();
                }
            }
        }
    }

    /**
     * True only when a new name was given without an id; the value is passed on to addSelectionTo.
     */
    private boolean isHidden()
    {
        if (nextId == null && newName != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Resolves the requirement to link to, or returns null when the user cancels or creation
     * fails; each failure is reported in an error dialog first.
     */
    private Requirement createTargetRequirement(final String existingLocationId)
    {
        Requirement req;

        if (target == null)
        {
            // select target node here
            SelectNodeDialog reqSelectDlg = new SelectReqDialog(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                reqMarker.getTreeDB())
            {
                @Override
                public boolean canSelect()
                {
                    // The dialog only accepts Requirement nodes that do not already hold the
                    // location being linked.
                    if (!super.canSelect())
                    {
                        return false;
                    }
                    if (!selectedNode.getType().equals("Requirement"))
                    {
                        return false;
                    }
                    Requirement selReq = (Requirement) selectedNode;
                    if (selReq.getLocation(existingLocationId) != null)
                        return false;
                    return true;
                }
            };
            List<TreeNode> selectedRequirements = RequalityCNF.getSelectedNodes();
            // Preselects the explorer's first selected node when it is a requirement.
            if (selectedRequirements != null
                && selectedRequirements.get(0).getType().equals("Requirement"))
            {
                reqSelectDlg.select(selectedRequirements.get(0));
            }
            // The requirements type root cannot be chosen as the target.
            reqSelectDlg.setCanSelectRoot(false);

            if (reqSelectDlg.open() != Window.OK)
            {
                return null;
            }
            reqSelectDlg.isNewNodeSelected();
            // Makes the chosen requirement the plugin's active node before it is returned.
            Activator.getDefault().setActiveNode(reqSelectDlg.getResult(),
                reqSelectDlg.getResult().getType());
            req = (Requirement) reqSelectDlg.getResult();
        }
        else
        {
            if (nextId != null)
            {
                // check if next id can be appended
                try
                {
                    TreeLogic l = target.getTreeDB().getTreeLogic();
                    // The child is created only if a Requirement may be a child of target and
                    // nextId is a valid child id there; these checks throw the typed exceptions
                    // handled below.
                    if (l.canBeChildOfExc("Requirement", target)
                        && l.isChildIdValidExc(target, nextId))
                    {
                        // create the requirement here
                        target.getTreeDB().startTransaction("Create Requirement");
                        // The child is created and, when newName is set, named, in its own "Create
                        // Requirement" transaction, separate from the one run opens later for the
                        // link.
                        req = (Requirement) target.createChild(nextId);
                        if (newName != null)
                        {
                            req.setName(newName);
                            req.saveAttributes();
                        }

                        target.getTreeDB().commit();
                    }
                    else
                    {
                        MessageDialog
                            .openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                                .getShell(), "Add Element",
                                "Element of type 'Requirement' cannot be created in "
                                    + target.getUserFriendlyName());
                        return null;
                    }
                }
                catch (ITreeLogic.PastingIntoLeafException e)
                {
                    MessageDialog
                        .openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                            .getShell(), "Add Element",
                        // print type label
                            "Can't add Requirement to " + target.getTypeLabel() + " with "
                                + "Test Purpose child");
                    return null;
                }
                catch (IllegalStateException e)
                {
                    // An IllegalStateException thrown in the try block is shown as other actions
                    // already running.
                    MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getShell(), "Add Element", "Some actions are already performing");
                    return null;
                }
                catch (ITreeLogic.SameIdExistsInChildren e)
                {
                    MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getShell(), "Add Element",
                        // print user friendly name
                        "Element with same id exists in " + target.getUserFriendlyName());
                    return null;
                }
                catch (ITreeLogic.IdEmpty e1)
                {
                    MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getShell(), "Add Element", "Element id is empty");
                    return null;
                }
                catch (ITreeLogic.IdContainsWrongChars e1)
                {
                    MessageDialog
                        .openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                            "Add Element",
                            "Element id contains wrong character - " + e1.getWrongCharacter());
                    return null;
                }
            }
            else
            {
                // With no id to create, the given target is linked directly.
                req = target;
            }
        }
        return req;
    }
}
