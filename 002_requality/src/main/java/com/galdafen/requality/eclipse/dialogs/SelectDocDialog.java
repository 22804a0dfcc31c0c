/*
 * Node selection dialog over the document part of the tree: the content provider starts at the
 * document type root and reports no children for Document nodes, so documents appear as leaves and
 * their contents are not listed.
 */
package com.galdafen.requality.eclipse.dialogs;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.eclipse.views.TreesContentProvider;
import com.galdafen.requality.nodetypes.Document;

import org.eclipse.swt.widgets.Shell;

public class SelectDocDialog extends SelectNodeDialog {

	public SelectDocDialog(Shell shell, TreeDB treedb) {
		super(shell, treedb);
	}

	@Override
	public String getTitle() {
		return "Document Selection";
	}
	
	@Override
	protected TreesContentProvider getContentProvider() {
		return new TreesContentProvider(Document.getTypeRootQId()) {
			@Override
			public boolean hasChildren(Object element) {
				if (element instanceof Document)
					return false;
				return super.hasChildren(element);
			}
		};
	}

}
