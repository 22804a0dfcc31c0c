/*
 * Hides tree nodes whose type string equals any entry a subclass returns from getFilterTypes.
 * Elements that are not TreeNode, and nodes with a null type, always stay visible.
 */
package com.galdafen.requality.eclipse.ui.cnf.filters;

import com.galdafen.requality.core.TreeNode;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public abstract class AbstractNodeFilter extends ViewerFilter
{
	protected String getSelectionType( Object element )
	{
		if( element instanceof TreeNode )
		{
			TreeNode node = (TreeNode)element;
			return node.getType();
		}
		return null;
	}

	abstract public String[] getFilterTypes();

	public boolean select( Viewer viewer, Object parentElement, Object element )
	{
		String type = getSelectionType( element );
		if( type == null )
			return true;

		for( String t : getFilterTypes() )
		{
			// Comparison is exact and case-sensitive.
			if( type.equals( t ) )
				return false;
		}
		return true;
	}
}
