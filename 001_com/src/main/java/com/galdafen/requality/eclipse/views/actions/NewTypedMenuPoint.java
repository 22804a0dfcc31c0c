/*
 * Submenu, titled with the element type plus "...", that offers creating an element of one type
 * either from scratch or from one of the tree's templates of that type. Its items are rebuilt on
 * each getItems call from the tree's current template list.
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
		super(type+"...");
		this.sel=db;
		this.neh=neh;
		this.tp=type;
	}

	/**
	 * The scratch entry passes the marker "&empty" as its template id, which
	 * NewTypedTemplatedMenuPoint labels "From Scratch"; each further entry is a template whose
	 * type equals this one exactly.
	 */
	public IContributionItem[] getItems() {
		List<IContributionItem> items=new ArrayList<>();
		String type=tp;
        items.add(new ActionContributionItem(new NewTypedTemplatedMenuPoint(sel,type,"&empty",neh)));
        for(TreeNode s:sel.getTreeDB().getTemplates()) {
        	if(type.equals(s.getType())) 
        		items.add(new ActionContributionItem(new NewTypedTemplatedMenuPoint(sel,type,s.getId(),neh)));
        }
        // only the "From Scratch" entry: no templates, so no submenu
        if(items.size()==1) return new IContributionItem[0];
		return items.toArray(new IContributionItem[0]);
	}
}
