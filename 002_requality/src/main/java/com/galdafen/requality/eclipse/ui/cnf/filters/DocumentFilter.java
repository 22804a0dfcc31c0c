/*
 * Hides nodes typed "Document" or "DocFolder"; every other element stays visible.
 */
package com.galdafen.requality.eclipse.ui.cnf.filters;

public class DocumentFilter extends AbstractNodeFilter
{
	@Override
    public String[] getFilterTypes()
	{
		return new String[] { "Document", "DocFolder" };
	}
}
