/*
 * Wraps a tree node as writable Eclipse storage for an editor input: its name is the node's id, it
 * has no workspace path or adapters, and its contents are always an empty stream.
 */
package com.galdafen.requality.eclipse.editors;

import com.galdafen.requality.core.TreeNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class NodeStorage implements IStorage
{

    private TreeNode node = null;

    private InputStream content = new ByteArrayInputStream(new byte[0]);

    /**
     * The argument must be a TreeNode, or this cast throws ClassCastException.
     */
    public NodeStorage(Object in_node)
    {
        node = (TreeNode) in_node;
    }

    public TreeNode getNode()
    {
        return node;
    }

    public InputStream getContents() throws CoreException
    {
        return content;
    }

    public IPath getFullPath()
    {
        return null;
    }

    public String getName()
    {
        return node.getId();
    }

    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public Object getAdapter(Class adapter)
    {
        return null;
    }

}
