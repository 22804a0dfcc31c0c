/*
 * Hides Document and DocFolder nodes, and files mapped to them.
 */
package com.galdafen.requality.eclipse.views.filters;

public class DocumentFilter extends AbstractNodeFilter {

	@Override
	protected String[] getFilterTypes() {
		return new String[]{"Document", "DocFolder"};
	}
}
