/*
 * Node selection dialog over a TreeDB, rooted at "/", whose tree is filtered to an optional set of
 * node types. The label provider shows the "/Requirements" requirement node with its project's
 * name and icon. Node creation is allowed only under a selected Requirement that the tree logic
 * accepts as a parent.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.eclipse.dialogs.SelectNodeDialog;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.views.RequalityContentProvider;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.Set;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class SelectNodeByTypesDialog extends SelectNodeDialog
{

	/**
	 * Node types allowed in the tree. It is null under the two-argument constructor, which lets
	 * every type through.
	 */
	private Set<String> types;

	public SelectNodeByTypesDialog(Shell shell, TreeDB treedb)
    {
		super(shell, treedb, false);
	}

	@Override
	public String getTitle() {
		return "Requirement selection";
	}
	
	
	public SelectNodeByTypesDialog(Shell shell, TreeDB treedb, Set<String> set)
	{
		super(shell, treedb, false);
		this.types=set;
	}

	

	
	@Override
    protected ITreeContentProvider getContentProvider() {
        RequalityContentProvider result = new RequalityContentProvider(false);
        result.addFilter(new ITreeNodeFilter() {
            public boolean select(TreeNode node) {
            	// The set is read each time the filter runs, not when the filter is created, so it
            	// uses whatever the field holds at that moment.
            	Set<String> allowed = SelectNodeByTypesDialog.this.types;
            	return allowed == null || allowed.contains(node.getType());
            }
        });
        return result;
    }
	
	
	@Override
    protected ILabelProvider getLabelProvider() {
        return new LabelProvider() {
            @Override
            public Image getImage(Object element) {
                // The /Requirements node is drawn with its project's image instead of its own, and
                // other elements use the workbench decorating provider.
                if (element instanceof Requirement){
                    Requirement req = (Requirement) element;
                    if (req.getQualifiedId().equals("/Requirements")){
                        return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider()
                                .getImage(EclipseTracker.getTracker().getProject(req.getTreeDB()));
                    }
                }
                return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getImage(element);
            }
            
            @Override
            public String getText(Object element) {
                if  (element instanceof Requirement){
                    Requirement req = (Requirement) element;
                    if (req.getQualifiedId().equals("/Requirements")){
                        // A virtual node is swapped for the node with the same qualified id in the
                        // Instantiator root tree before its resource is looked up. That resource's
                        // project name then becomes the label.
                        if (req.isVirtual())
                            req = (Requirement) Instantiator.getRootTree(req.getTreeDB()).getNode(req.getQualifiedId(), Path.QID);
                        return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider()
                                .getText(EclipseTracker.getResourceByNode(req).getProject());
                    }
                }
                return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getText(element);
            }
        };
    }
	
	@Override
    public boolean canCreateNodes(){
        return true;
    }
    
    /**
     * Creation is allowed only when the base check passes, a node is selected, that node's type is
     * Requirement and the tree logic lets a Requirement be its child. Any other selected type
     * gives false.
     */
    @Override
    public boolean canCreateNode()
    {
        if (!super.canCreateNode()) {
            return false;
        }
        if (selectedNode == null) {
            return false;
        }
        if (selectedNode.getType().equals("Requirement")) {
            return selectedNode.getTreeDB().getTreeLogic().canBeChildOf("Requirement", selectedNode);
        }
        return false;
    }
    
    @Override
    protected String getRootQId(){
        return "/";
    }
    
}
