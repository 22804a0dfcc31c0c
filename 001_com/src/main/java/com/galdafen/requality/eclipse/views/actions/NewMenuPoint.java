/*
 * Builds the dynamic "new element" menu for one selected node from the plugin's registered
 * NewElementHandler list. For each element type of each enabled handler it makes a direct entry
 * that uses the type's active template, gathered in one list, and a NewTypedMenuPoint submenu for
 * picking a template, gathered in another. Both lists are sorted, and the submenus follow a
 * separator.
 */
package com.galdafen.requality.eclipse.views.actions;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.handlers.NewElementHandler;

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

	public NewMenuPoint() {

	}

	public NewMenuPoint(final String id) {
		super(id);
	}

	@Override
	protected IContributionItem[] getContributionItems() {
		List<TreeNode> sels=SelectionManager.getOne().getSelectedNodes();
		if(sels==null || sels.size()!=1)
			return new IContributionItem[0];
		TreeNode node=SelectionManager.getOne().getSelectedNodes().get(0);
		List<IContributionItem> items=new ArrayList<>();
		List<IContributionItem> before=new LinkedList<>();
		List<IContributionItem> after=new LinkedList<>();
		for(NewElementHandler neh:Activator.getDefault().getNewElementHandlers()) {
			if(!neh.isEnabled()) continue;
			for(String type:neh.getElementTypes()) {
				// When the type has no active template, the direct entry is labelled with the type
				// name alone and passes an empty template id.
				TreeNode templ=node.getTreeDB().getActiveTemplate(type);
				String label=neh.getShowedElementType(type);
				if(templ!=null) {
					String id=templ.getId();
					// Long template ids are cut to their first 17 characters plus "...", so a
					// 20-character id shows as 17 characters followed by "..." inside the label.
					if(id.length()>17) id=id.substring(0, 17)+"...";
					label+=" ('"+id+"')";
				}
				ActionContributionItem aci=new ActionContributionItem(new NewTypedTemplatedMenuPoint(node, type, templ!=null?templ.getId():""	, neh, label));
				if(aci.isVisible()) before.add(aci);
				NewTypedMenuPoint mp=new NewTypedMenuPoint(node, neh, type);
				// NewTypedMenuPoint.getItems returns nothing for a type without templates, and
				// MenuManager judges visibility from those items, so such types add no submenu.
				if(mp.isVisible()) after.add(mp);
			}
		}
		Comparator<IContributionItem> comp=new Comparator<IContributionItem>() {
		
			@Override
			public int compare(IContributionItem o1, IContributionItem o2) {
				// Orders entries by comparing their toString text.
				return o1.toString().compareTo(o2.toString());
			}
		};
		Collections.sort(before, comp);
		Collections.sort(after, comp);
		items.addAll(before);
		// The separator is added only when at least one submenu survived, so a menu of direct
		// entries alone has no trailing separator.
		if(after.size()>0) {
			items.add(new Separator());
			items.addAll(after);
		}
		return items.toArray(new IContributionItem[0]);
	}

}
