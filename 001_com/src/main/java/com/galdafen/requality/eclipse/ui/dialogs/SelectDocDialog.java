/*
 * Node selection dialog, titled "Document Selection", whose tree shows only nodes that pass a type
 * filter on a RequalityContentProvider.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.dialogs.SelectNodeDialog;
import com.galdafen.requality.eclipse.views.RequalityContentProvider;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Shell;

public class SelectDocDialog extends SelectNodeDialog {
	public SelectDocDialog(Shell shell, TreeDB treedb) {
		super(shell, treedb, false);
	}

	@Override
	public String getTitle() {
		return "Document Selection";
	}
	
    @Override
    protected ITreeContentProvider getContentProvider() {
        RequalityContentProvider result = new RequalityContentProvider();
        // The filter accepts a node only when its type is exactly "Document" or "DocFolder", and
        // it rejects every other type.
        result.addFilter(new ITreeNodeFilter() {
            public boolean select(TreeNode node) {
            	if (node.getType().equals("Document")) return true;
            	if (node.getType().equals("DocFolder")) return true;
            	return false;
            }
        });
        return result;
    }
    

}
