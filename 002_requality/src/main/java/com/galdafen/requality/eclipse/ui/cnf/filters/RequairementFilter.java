/*
 * Hides nodes whose type is "Requirement"; everything else stays visible.
 */
package com.galdafen.requality.eclipse.ui.cnf.filters;

public class RequairementFilter extends AbstractNodeFilter
{
	@Override
    public String[] getFilterTypes()
	{
		return new String[] { "Requirement" };
	}
}
