/*
 * Base for decorators that show a status icon in the top-left corner of a tree node's image. A
 * subclass names the attribute to read and the file-name prefix; decorate joins the prefix, the
 * attribute value as text and .png into a file name under icons/overlays, and getRelatedKeys
 * reports the attribute name.
 */
package com.galdafen.requality.marker;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.eclipse.Activator;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;

public abstract class TreeNodeStatusDecorator extends RequalityDecorator
{
	@Override
	public Set<String> getRelatedKeys()
	{
		Set<String> set = new HashSet<String>();
		set.add(getAttributeName());
		return set;
	}

	protected abstract String getStatusPrefix();
	
	protected abstract String getAttributeName();
	
	@Override
	public void addListener(ILabelProviderListener listener)
	{
		
	}

	@Override
	public void dispose()
	{
		
	}

	private void addOverlay( IDecoration decoration,
							  final String name, int pos )
	{
		ImageDescriptor id;
		id = Activator.getImageDescriptor("icons/overlays/" + name);
		decoration.addOverlay(id, pos);
	}
	
	@Override
	public void decorate(Object element, IDecoration decoration)
	{
		String pref = getStatusPrefix();
		
		// There is no type check or catch here, so an element that is not a TreeNode throws
		// ClassCastException out of decorate.
		TreeNode node = (TreeNode) element;
		
		Attribute attr = node.attrs().getAttribute(getAttributeName());
		
		if (attr != null)
		{
			addOverlay( decoration, pref +
					 Attribute.valueToString( null, attr.getType(),attr.getValue() ) + ".png", IDecoration.TOP_LEFT );
		}
		else
		{
			// A node without the attribute, for a prefix p_, gets icons/overlays/p_in process.png.
			addOverlay( decoration, pref + "in process.png", IDecoration.TOP_LEFT );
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

}
