/*
 * Puts a transfer-status icon on the top-right corner of a tree node's image, chosen from the
 * node's _transferStatus attribute, and reports that attribute name from getRelatedKeys.
 */
package com.galdafen.requality.marker;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;

public class TransferredRequirementDecorator extends RequalityDecorator
{

	@Override
	public void addListener(ILabelProviderListener listener) {
		
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public void decorate(Object element, IDecoration decoration) {
		
		
		// Any exception is printed and leaves the decoration unchanged: an element that is not a
		// TreeNode fails the cast, and a value whose text is not a TransferStatus constant name
		// makes valueOf throw.
		try
		{
			TreeNode node = (TreeNode) element;
			Attribute attr = node.attrs().getAttribute("_transferStatus");
			if ( attr != null )
			{
				Requirement.TransferStatus status = Requirement.TransferStatus.valueOf(attr.getValue().toString());
				ImageDescriptor id;
				// COMPLETE and INCOMPLETE get their own icons; every other constant falls through
				// to the failed icon.
				if ( status.equals(Requirement.TransferStatus.COMPLETE) )
					id = Activator.getImageDescriptor("icons/overlays/rq_transferred_complete.png");
				else if ( status.equals(Requirement.TransferStatus.INCOMPLETE) )
					id = Activator.getImageDescriptor("icons/overlays/rq_transferred_incomplete.png");
				else
					id = Activator.getImageDescriptor("icons/overlays/rq_transferred_failed.png");
				decoration.addOverlay(id, IDecoration.TOP_RIGHT);
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		
		
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		
		return true;
	}

	@Override
	public Set<String> getRelatedKeys() {
		
		// A new set holding only the attribute name is built on each call.
		Set<String> set = new HashSet<String>();
		set.add("_transferStatus");
		return set;
	}

}
