/*
 * Specializes SelectNodeDialog as "Document Selection" by giving it a RequalityContentProvider
 * with a filter that accepts only nodes whose type is Document or DocFolder.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.views.RequalityContentProvider;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Shell;

public class SelectDocDialog extends SelectNodeDialog {

    public SelectDocDialog(Shell shell, TreeDB treedb) {
        super(shell, treedb);
    }

    public String getTitle()
    {
        return "Document Selection";
    }

    protected ITreeContentProvider getContentProvider()
    {
        RequalityContentProvider result = new RequalityContentProvider();

        result.addFilter(new ITreeNodeFilter() {
            // The filter returns true for exactly the two type names "Document" and "DocFolder"
            // and false for every other type.
            public boolean select(TreeNode node) {
                if (node.getType().equals("Document")) {
                    return true;
                } else if (node.getType().equals("DocFolder")) {
                    return true;
                } else
                    return false;
            }
        });


        return result;
    }
}
