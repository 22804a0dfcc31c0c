/*
 * Specializes SelectNodeDialog to pick nodes whose type is in a given set, or any node when no set
 * is given. The "/Requirements" root is displayed with the image and text of the workbench project
 * that owns its resource. Node creation is allowed only under a selected Requirement that the tree
 * logic accepts as a parent of another Requirement.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.eclipse.views.RequalityContentProvider;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.Set;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class SelectNodeByTypesDialog extends SelectNodeDialog {

    /**
     * Null when the two-argument constructor is used, which makes the filter accept every node.
     */
    private Set<String> types;

    public SelectNodeByTypesDialog(Shell shell, TreeDB treedb) {
        super(shell, treedb);
    }

    @Override
    public String getTitle() {
        return "Requirement selection";
    }

    public SelectNodeByTypesDialog(Shell shell, TreeDB treedb, Set<String> set) {
        super(shell, treedb);
        this.types = set;
    }

    protected ITreeContentProvider getContentProvider() {
        RequalityContentProvider result = new RequalityContentProvider(false);
                result.addFilter(new ITreeNodeFilter() {
                    public boolean select(TreeNode node) {
                       // Membership is by exact type name.
                       return types == null || types.contains(node.getType());
                    }
                });
        return result;
    }

    @Override
    protected ILabelProvider getLabelProvider() {
        return new LabelProvider() {
            @Override
            public Image getImage(Object element) {
                if (element instanceof Requirement) {
                    Requirement req = (Requirement) element;
                    // The root requirement node is shown as its project, found through
                    // TreesTracker. All other elements use the workbench's decorating label
                    // provider directly.
                    if (req.getQualifiedId().equals("/Requirements")) {
                        return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().
                                getImage(TreesTracker.getResourceByNode(req).getProject());
                    }
                }
                return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getImage(element);
            }

            @Override
            public String getText(Object element) {
                if (element instanceof Requirement) {
                    Requirement req = (Requirement) element;
                    if (req.getQualifiedId().equals("/Requirements")) {
                        return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().
                                getText(TreesTracker.getResourceByNode(req).getProject());
                    }
                }
                return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getText(element);
            }
        };
    }

    @Override
    public boolean canCreateNodes() {
        return true;
    }

    @Override
    public boolean canCreateNode() {
        // Requires the base checks, a selected node of type "Requirement", and the tree logic's
        // approval for a Requirement child; any other type yields false.
        if (!super.canCreateNode()) return false;

        if (selectedNode == null) return false;

        if (selectedNode.getType().equals("Requirement")) {
            return selectedNode.getTreeDB().getTreeLogic().canBeChildOf("Requirement", selectedNode);
        }
        return false;
    }

    /**
     * Returns "/" as the root qualified id for this dialog.
     */
    protected String getRootQId() {
        return "/";
    }

}
