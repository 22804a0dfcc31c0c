/*
 * Adds the virtual.gif overlay to the bottom-left corner of a tree node's image when the node
 * reports itself virtual.
 */
package com.galdafen.requality.marker;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;

public class VirtualityDecorator extends RequalityDecorator
{
	@Override
	public void addListener(ILabelProviderListener listener)
	{
		
	}

	@Override
	public void dispose()
	{
		
	}

	private void addOverlay( IDecoration decoration, int pos )
	{
		ImageDescriptor id;
		id = Activator.getImageDescriptor("icons/overlays/virtual.gif");
		decoration.addOverlay(id, pos);
	}
	
	@Override
	public void decorate(Object element, IDecoration decoration)
	{
		
		// Exceptions, including the cast failure for an element that is not a TreeNode, are
		// printed and no overlay is added.
		try
		{
			TreeNode node = (TreeNode) element;
			if(node.isVirtual())
			{
				addOverlay( decoration, IDecoration.BOTTOM_LEFT);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void removeListener(ILabelProviderListener listener)
	{
		
	}

	@Override
	public boolean isLabelProperty(Object element, String property)
	{
		return true;
	}
	@Override
	public Set<String> getRelatedKeys()
	{
		// Reports the single key _%virtstatus, held in a new set on each call.
		Set<String> keys = new HashSet<String>();
		keys.add("_%virtstatus");
		return keys;
	}
}
