/*
 * Builds a context submenu for changing or clearing the "_transferStatus" attribute on the
 * selected tree nodes. Menu visibility and the entries both depend on the current SelectionManager
 * selection. getContributionItems looks at the statuses of the selected nodes and offers one "Set
 * to" action for each status better than a computed bound, plus a "Remove" action. Each action
 * pairs the two transfer filters with a per-node callback that writes the change.
 */
package com.galdafen.requality.eclipse;

import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.ITreeNodesFilter;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.views.actions.NodeProcessingAction;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.Requirement.TransferStatus;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.actions.CompoundContributionItem;

public class TranserredStatusSubMenu extends CompoundContributionItem {

    @Override
    public boolean isEnabled() {
        List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
        if (nodes == null)
            return false;
        // The menu is enabled, and therefore visible, only if at least one selected node carries
        // the attribute; a null selection disables it.
        return someElementsTranferedFilter.select(nodes).size() > 0;
    }

    @Override
    public boolean isVisible() {
        return isEnabled();
    }

    /**
     * Keeps only the nodes that have a "_transferStatus" attribute; an empty result is how the
     * rest of the class detects that no node is transferred.
     */
    public static ITreeNodesFilter someElementsTranferedFilter = new ITreeNodesFilter() {
        @Override
        public List<TreeNode> select(List<TreeNode> nodes) {
            List<TreeNode> nd = new LinkedList<TreeNode>();
            for (TreeNode node : nodes) {
                if (node.attrs().getAttribute("_transferStatus") != null)
                    nd.add(node);
            }
            return nd;
        }
    };

    private ITreeNodeFilter elementTranferedFilter = new ITreeNodeFilter() {
        @Override
        public boolean select(TreeNode node) {
            return (node.attrs().getAttribute(
                    "_transferStatus") != null);
        }
    };

    /**
     * Builds the callback that applies a status to one node: null removes the attribute, and any
     * other value is set through Requirement.setTransferProblem, so the node must be a
     * Requirement. The callback always returns true.
     */
    private ITreeNodeFilter getTSChangeAction(final TransferStatus minstatus) {
        return new ITreeNodeFilter() {
            @Override
            public boolean select(TreeNode node) {
                if (minstatus == null)
                    node.attrs().removeAttribute("_transferStatus");
                else {
                    ((Requirement) node).setTransferProblem(minstatus);
                }
                return true;
            }
        };
    }

    @Override
    protected IContributionItem[] getContributionItems() {

        List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
        // maxstatus starts at FAILED and minstStatus at COMPLETE; the loop moves maxstatus up to
        // the best status found and minstStatus down to the worst.
        TransferStatus maxstatus = TransferStatus.FAILED;
        TransferStatus minstStatus = TransferStatus.COMPLETE;
        boolean hasnoattr = false;
        if (nodes == null)
            return new IContributionItem[] {};

        for (TreeNode node : nodes) {
            Attribute attribute = node.attrs().getAttribute(
                    "_transferStatus");
            // A selected node without the attribute resets the bound to COMPLETE and records that
            // such a node exists; later nodes with a better status can still raise it.
            if (attribute == null) {
                maxstatus = TransferStatus.COMPLETE;
                hasnoattr = true;
            } else {
                TransferStatus ts = TransferStatus
                        .valueOf((String) attribute.getValue());
                if (ts.isBetterThan(maxstatus))
                    maxstatus = ts;
                if (minstStatus.isBetterThan(ts))
                    minstStatus = ts;
            }
        }

        // When every node has a status and the statuses differ, the bound steps back to the enum
        // constant declared just before it, so the options change compared with a selection that
        // shares one status.
        if (!hasnoattr && (maxstatus != minstStatus))
            maxstatus = TransferStatus.values()[maxstatus.ordinal() - 1];

        List<ContributionItem> items = new LinkedList<ContributionItem>();

        // One "Set to" entry is added for each status better than the bound, labelled with its
        // lower-case name.
        for (TransferStatus ts : TransferStatus.values())
            if (ts.isBetterThan(maxstatus))
                items.add(new ActionContributionItem(
                        new NodeProcessingAction("Set to "
                                + ts.toString().toLowerCase(),
                                elementTranferedFilter,
                                someElementsTranferedFilter,
                                getTSChangeAction(ts))));

        // "Remove" is offered only if some selected node has the attribute; unlike the "Set to"
        // callbacks, it calls commitAttributes after removing the attribute.
        if (someElementsTranferedFilter.select(nodes).size() > 0)
            items.add(new ActionContributionItem(new NodeProcessingAction(
                    "Remove", elementTranferedFilter,
                    someElementsTranferedFilter, new ITreeNodeFilter() {
                        @Override
                        public boolean select(TreeNode node) {
                            node.attrs().removeAttribute(
                                    "_transferStatus");
                            node.commitAttributes();
                            return true;
                        }
                    })));

        return items.toArray(new IContributionItem[0]);
    }

}
