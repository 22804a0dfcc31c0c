/*
 * Hides nodes whose type is "NodeType"; every other element stays visible.
 */
package com.galdafen.requality.eclipse.ui.cnf.filters;

public class TypesFilter extends AbstractNodeFilter
{
	@Override
    public String[] getFilterTypes()
	{
		return new String[] { "NodeType" };
	}
}
