/*
 * Hides nodes whose type is "RestrictedFolder"; others stay visible.
 */
package com.galdafen.requality.eclipse.ui.cnf.filters;

public class RestrictedFoldersFilter extends AbstractNodeFilter
{
	@Override
    public String[] getFilterTypes()
	{
		return new String[] { "RestrictedFolder" };
	}
}
