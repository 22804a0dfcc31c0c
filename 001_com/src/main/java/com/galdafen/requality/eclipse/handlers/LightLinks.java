/*
 * Toggles link highlighting for the requirement selected in the links explorer. execute flips the
 * icon of the toolbar button and LinksDecorator's button flag, then refreshes the views for that
 * node. ColorNode refreshes the nodes to highlight or un-highlight in the links explorer and the
 * main explorer, and keeps the links view's expanded state.
 */
package com.galdafen.requality.eclipse.handlers;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.ui.RequalityLCNF;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.marker.LinksDecorator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

public class LightLinks  extends AbstractHandler{

	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		TreeNode node = RequalityLCNF.getSelectedNode();
		updateButtonLabel(); 
		// When the links view's selection is the same node as the tree's selection, node becomes
		// null, so ColorNode refreshes nothing and only restores the expanded elements.
		if(RequalityLCNF.getTreeSelectedNode() == node){
			node = null;
		}
		ColorNode(node);
		return null;
	}
	
	@Override
	public boolean isEnabled()
	{		
		TreeNode node = RequalityLCNF.getSelectedNode();
		// With no selection, a button left in its enabled state is flipped back before the command
		// is disabled.
		if ((node==null))
		{
			if(LinksDecorator.isButtonEnable()){
				updateButtonLabel(); 
			}
			return false;
		}
		if (!node.getType().equals("Requirement")) return false;
		
		return true;
		
				
	}
	
	private void updateButtonLabel(){
		// Display.getCurrent is null off the UI thread, so the update is skipped there; on the UI
		// thread syncExec runs the runnable directly.
		Display display = Display.getCurrent();
		if(display!=null){
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					RequalityLCNF view = (RequalityLCNF) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.galdafen.requality.views.RequalityLinksExplorer");
					if(view!=null){
						ToolBarManager manager = (ToolBarManager) view.getViewSite().getActionBars().getToolBarManager();
						ToolItem toolItem = null;
						// Looks for the toolbar item contributed with the LightLinks command id;
						// if several match, the last one is kept.
						for(ToolItem item : manager.getControl().getItems()){
							Object o =  item.getData();
							if(o != null && o instanceof ContributionItem && "com.galdafen.requality.commands.LightLinks".equals(((ContributionItem)o).getId() )){
								toolItem = item;
							}
						}
						if(toolItem != null){
							// Each call flips the state: when enabled, the button shows
							// light_link.png and the flag is cleared; when disabled, it shows
							// link_break.png and the flag is set.
							if(LinksDecorator.isButtonEnable()){
								toolItem.setImage((Image)Activator.getImageDescriptor("/icons/light_link.png").createResource(Display.getCurrent()));
								LinksDecorator.setButtonEnable(false);
							}else{
								toolItem.setImage((Image)Activator.getImageDescriptor("/icons/link_break.png").createResource(Display.getCurrent()));
								LinksDecorator.setButtonEnable(true);
							}
						}
					}
				}
			});
		}
	}

	public static void ColorNode(final TreeNode node){
		ColorNode(node,null);
	}  
	/**
	 * Must run on the UI thread, because it uses Display.getCurrent directly; node is the node to
	 * highlight and oldNode the node to un-highlight.
	 */
	public static void ColorNode(final TreeNode node,final TreeNode oldNode){
		Display.getCurrent().syncExec(new Runnable() {
			@Override
			public void run() {
				RequalityLCNF viewLCNF = (RequalityLCNF) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.galdafen.requality.views.RequalityLinksExplorer");
				if (viewLCNF!=null) {
					// The expanded elements are captured before the refreshes and restored at the
					// end, so the refreshes leave the tree's expansion as it was.
					Object[] elms = viewLCNF.getCommonViewer().getExpandedElements(); 
					// isColor(true) is set whenever there is a node to highlight; with only
					// oldNode the flag is left as it is and the main explorer is also refreshed
					// for oldNode.
					if (node != null && oldNode != null) {
						LinksDecorator.isColor(true);
						if(oldNode.equals(node)){
							viewLCNF.getCommonViewer().refresh(node);
						}else{
							viewLCNF.getCommonViewer().refresh(node);
							viewLCNF.getCommonViewer().refresh(oldNode);
						}
					}else if(node != null){
						LinksDecorator.isColor(true);
						viewLCNF.getCommonViewer().refresh(node);
					}else if(oldNode != null){
						viewLCNF.getCommonViewer().refresh(oldNode);
						RequalityCNF viewCNF = (RequalityCNF) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.galdafen.requality.views.RequalityExplorer");
						if(viewCNF!=null){
							viewCNF.refresh(oldNode);
						}
					}
					// the explorer decorates the node anew, highlighted while isColor is set
					if (node != null && RequalityCNF.activeNavigator != null)
						RequalityCNF.activeNavigator.refresh(node);
					viewLCNF.getCommonViewer().setExpandedElements(elms);
				}
			}
		});
	}
}
