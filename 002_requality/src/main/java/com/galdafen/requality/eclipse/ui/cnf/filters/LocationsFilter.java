/*
 * Hides nodes whose type is "Location"; all other elements stay visible.
 */
package com.galdafen.requality.eclipse.ui.cnf.filters;

public class LocationsFilter extends AbstractNodeFilter
{
	@Override
    public String[] getFilterTypes()
	{
		return new String[] { "Location" };
	}
}
