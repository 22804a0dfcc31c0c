/*
 * Builds the dynamic "New" menu for exactly one selected tree node; with no selection or several
 * nodes it is empty. For each enabled new-element handler and each element type it offers, it
 * makes a direct action using the type's active template and a submenu of template choices.
 * Visible direct actions come first, then a separator and the visible submenus, each group sorted
 * by its toString text.
 */
package com.galdafen.requality.eclipse.views.actions;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.handlers.NewElementHandler;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.CompoundContributionItem;

public class NewMenuPoint extends CompoundContributionItem {
	public NewMenuPoint() { }
	public NewMenuPoint(String id) {
		super(id);
	}
	@Override
	protected IContributionItem[] getContributionItems() {
		List<TreeNode> sels = RequalityCNF.getSelectedNodes();
		
		if ((sels != null) && (sels.size() == 1)) {
			TreeNode node = RequalityCNF.getSelectedNodes().get(0);
			List<IContributionItem> items = new ArrayList<IContributionItem>();
			List<IContributionItem> before = new LinkedList<IContributionItem>();
			List<IContributionItem> after = new LinkedList<IContributionItem>();
			
			for(final NewElementHandler neh : Activator.getDefault().getNewElementHandlers()) {
				if(neh.isEnabled()) {
					for(String type : neh.getElementTypes()) {
						// The active template can be null, and then the label carries no id.
						TreeNode templ = node.getTreeDB().getActiveTemplate(type);
						String label = neh.getShowedElementType(type);
						if(templ != null) {
							String id = templ.getId();
							// Ids over 17 characters are cut: a 20-character id becomes its first
							// 17 characters plus "...".
							if(id.length() > 17) {
								id = id.substring(0,17) + "...";
							}
							label += " ('" + id + "')";
						}
						// The direct action is given the fixed template name "&empty" and the
						// prepared label.
						ActionContributionItem aci = new ActionContributionItem(new NewTypedTemplatedMenuPoint(node, type, "&empty", neh, label));
						if(aci.isVisible()) before.add(aci);
						NewTypedMenuPoint mp = new NewTypedMenuPoint(node, neh, type);
						if(mp.isVisible()) after.add(mp);
					}
				}
			}
			// Orders items by their toString text, so the sort depends on how each item type
			// renders itself.
			Comparator<IContributionItem> comp = new Comparator<IContributionItem>(){
				@Override
				public int compare(IContributionItem o1, IContributionItem o2) {
					return o1.toString().compareTo(o2.toString());
				}
			};
			Collections.sort(before, comp);
			Collections.sort(after, comp);
			
			items.addAll(before);
			// The separator is added only when at least one submenu is visible.
			if(after.size() > 0) {
				items.add(new Separator());
				items.addAll(after);
			}
			return items.toArray(new IContributionItem[0]);
		}

		return new IContributionItem[0];
	}

}
