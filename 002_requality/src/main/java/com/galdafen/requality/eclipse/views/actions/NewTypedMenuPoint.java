/*
 * Submenu titled with the element type plus "..." whose actions create an element of that type for
 * the stored node, either from scratch or from each tree template of the same type.
 */
package com.galdafen.requality.eclipse.views.actions;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.handlers.NewElementHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;

public class NewTypedMenuPoint extends MenuManager {
	private NewElementHandler neh;
	private TreeNode sel;
	private String tp;

	public NewTypedMenuPoint(TreeNode db, NewElementHandler neh, String type) {
		super(type + "...");
		this.sel = db;
		this.neh = neh;
		this.tp = type;
	}
	
	public IContributionItem[] getItems() {
		List<IContributionItem> items = new ArrayList<IContributionItem>();
		String type = tp;
		items.add(new ActionContributionItem(new NewTypedTemplatedMenuPoint(sel, type, null, neh)));
		// Scans every template of the node's tree and keeps those whose type equals this submenu's
		// type.
		for(TreeNode s : sel.getTreeDB().getTemplates()) {
			if(type.equals(s.getType())) {
				items.add(new ActionContributionItem(new NewTypedTemplatedMenuPoint(sel, type, s.getId(), neh)));
			}
		}
		// Only the "From Scratch" entry means no matching template, so an empty array is returned.
		if(items.size() == 1) return new IContributionItem[0];
		return items.toArray(new IContributionItem[0]);
	}

}
