/*
 * Hides tree nodes whose type is exactly "Comment"; all others stay visible.
 */
package com.galdafen.requality.eclipse.ui.cnf.filters;

public class CommentFilter extends AbstractNodeFilter
{
	@Override
    public String[] getFilterTypes()
	{
		return new String[] { "Comment" };
	}
}
