package com.galdafen.requality.eclipse.editors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PlatformUI;

/**
 * Editor input wrapping a tree node. It has no file behind it, so exists() is false and there is
 * no persistable element.
 */
public class NodeEditorInput implements IStorageEditorInput
{

    // IStorageEditorInput interface members
    private NodeStorage storage = null;

    /**
     * Stays null when the selected node is the input node itself; getSelectionStorage then returns
     * storage instead.
     */
    private NodeStorage selstorage = null;

    // stored data, used to specify additional information about what the node is supposed to be
    private Object data = null;

    // editor image
    private ImageDescriptor image;

    /**
     * Compared in equals, so inputs for the same node but with different editor ids are not equal.
     */
    private String eid = "";

    /**
     * Constructs input from single node
     * 
     * @param node input node
     */

    public NodeEditorInput(Object node)
    {
        // Passing the node as its own selection leaves selstorage null.
        this(node, node);
    }

    /**
     * Constructs input with selected subnode
     * 
     * @param node input node
     * @param sel selected node
     */

    public NodeEditorInput(Object node, Object sel)
    {
        storage = new NodeStorage(node);

        if (sel != null && sel != node)
        {
            selstorage = new NodeStorage(sel);
        }

        // getName() reads the node id from storage, so storage must be assigned before this
        // lookup.
        image = PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(getName());
    }

    /**
     * Constructs input from single input node and editor id
     * 
     * @param node input node
     * @param editor_id editor id
     */
    public NodeEditorInput(Object node, String editor_id)
    {
        this(node, node);
        // Set after the chained constructor, which has already looked up the image by node id.
        this.eid = editor_id;
    }

    public Object getData()
    {
        return data;
    }

    public void setData(Object data)
    {
        this.data = data;
    }

    // implements IEditorInput

    public boolean exists()
    {
        return false;
    }

    public ImageDescriptor getImageDescriptor()
    {
        return image;
    }

    public String getName()
    {
        return storage.getName();
    }

    public IPersistableElement getPersistable()
    {
        return null;
    }

    public String getToolTipText()
    {
        return storage.getNode().getType();
    }

    @Override
    public Object getAdapter(Class adapter)
    {
        return null;
    }

    // implements IStorageEditorInput

    public NodeStorage getStorage() throws CoreException
    {
        return storage;
    }

    /**
     * Falls back to the input storage when no distinct selection was given.
     */
    public NodeStorage getSelectionStorage() throws CoreException
    {
        if (selstorage == null)
            return storage;
        return selstorage;
    }

    /**
     * Only the input node and the editor id count; the selection, data and image are ignored.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        // check object type
        if (!(obj instanceof NodeEditorInput))
            return false;
        NodeEditorInput input = (NodeEditorInput) obj;

        // check nodes: storage
        if (this.storage.getNode() == null && input.storage.getNode() != null)
            return false;
        if (this.storage.getNode() != null
            && !this.storage.getNode().equals(input.storage.getNode()))
            return false;
        // check nodes: storage::getNode()
        try
        {
            Object nodeObj1 = (Object) (this.storage.getNode());
            Object nodeObj2 = (Object) (input.getStorage().getNode());

            if (!nodeObj1.equals(nodeObj2))
                return false;
        }
        catch (CoreException e)
        {
            e.printStackTrace();
            return false;
        }

        // check editor id
        if (!this.eid.equals(input.eid))
            return false;

        // return true if all parameters is equal.
        return true;
    }

}
