/*
 * Strips every "/" from text typed or pasted into a node id field before SWT applies it, so an
 * edited id cannot contain the path delimiter; the parent node is only kept and returned.
 */
package com.galdafen.requality.eclipse.editors;

import com.galdafen.requality.core.TreeNode;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

public class NodeIdVerifyListener implements VerifyListener
{

    private static final String DELIMITER = "/";

    private TreeNode parent;

    public NodeIdVerifyListener(TreeNode a_parent)
    {
        parent = a_parent;
    }

    public TreeNode getParent()
    {
        return parent;
    }

    public void verifyText(VerifyEvent e)
    {
        // For example, pasting "a/b" inserts "ab".
        if (e.text.contains(DELIMITER))
        {
            e.text = e.text.replace(DELIMITER, "");
        }
    }
}
