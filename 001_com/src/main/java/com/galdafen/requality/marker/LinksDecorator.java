package com.galdafen.requality.marker;

import com.galdafen.requality.core.ITreeNodeProvider;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.eclipse.views.PrefixAndTreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class LinksDecorator extends RequalityDecorator implements ILabelDecorator
{

	Color back;
	private static boolean isButtonEnable = false;
	private static boolean isColor = false;
	private static boolean isDispose = false;
	private static TreeNode node;
	private TreeNode ldnode = null;
	
	public LinksDecorator()
	{
		
	}
	
	public LinksDecorator(TreeNode tn)
	{
		ldnode = tn;
	}
	
	public static boolean isButtonEnable() {
		return isButtonEnable;
	}

	public static void setButtonEnable(boolean isButtonEnable) {
		LinksDecorator.isButtonEnable = isButtonEnable;
	}
	
	public static void isColor(boolean isColor){
		LinksDecorator.isColor = isColor;
	}
	
	public static void isDispose(boolean isDispose){
		LinksDecorator.isDispose = isDispose;
	}

	@Override
	public void dispose()
	{
		if(back != null){
			back.dispose();
		}
	}

	@Override
	public void decorate(Object telement, final IDecoration decoration)
	{
		// PrefixAndTreeNode wrappers are unwrapped so the checks below see the underlying
		// TreeNode.
		if(PrefixAndTreeNode.class.isInstance(telement))
		{
			telement = ((PrefixAndTreeNode)telement).getNode();
		}
		
		if (TreeNode.class.isInstance(telement))
		{
			Display display = Display.getDefault();
			// One Color is kept in back and created again only after it has been disposed.
			if(back == null || back.isDisposed()){
				back = new Color(display, 255,129,163);
			}
			final Object element = telement;
			// Short-circuit matters: node is read only when isColor is false, and it is null until
			// a run sets it.
			if(isButtonEnable && (isColor || node.equals(telement))){
				// set before decorate returns: the decoration is not read after that; from here on the
				// decoration uses the colour, so the task below leaves it undisposed whatever it finds
				decoration.setBackgroundColor(back);
				display.asyncExec(new Runnable() {
	
					@Override
					public void run() {
						if(isDispose){
							dispose();
							isDispose = false;
						}else if(isButtonEnable && (isColor || node.equals(element))){
							// Runs later on the UI thread, so the flags are read again here; they
							// may have changed since decorate queued this task.
							// Stores the decorated node in the shared static field, so the next
							// call matches by equality even when isColor is false.
							node = (TreeNode)element;
							List<Object> list = new ArrayList<Object>(Arrays.asList((RequalityCNF.activeNavigator.getCommonViewer().getExpandedElements())));
							TreeNode nde = node.getWorkParent();
							// Walks up the getWorkParent chain to the root and adds each ancestor,
							// so the decorated node's whole path stays expanded.
							while(nde != null){	//adding all parent that will automatically expand to the expanded view
								list.add(nde); 
								nde = nde.getWorkParent();
							}
							RequalityCNF.activeNavigator.getCommonViewer().setExpandedElements(list.toArray());
							// Clearing isColor limits later highlights to elements equal to the
							// stored node.
							isColor = false;
						}
					}});				
				}
		}
	}

	@Override
	public boolean isLabelProperty(Object element, String property)
	{
		return true;
	}

	@Override
	public void addListener(ILabelProviderListener listener)
	{
		
	}

	@Override
	public void removeListener(ILabelProviderListener listener)
	{
		
	}

	@Override
	public Image decorateImage(Image image, Object element)
	{
		return null;
	}

	@Override
	public String decorateText(String text, Object element)
	{
		if (element instanceof ITreeNodeProvider)
		{
			ITreeNodeProvider pf = (ITreeNodeProvider) element;
			String add = "";
			// Prefixes "resName::" only when a reference node is set and the element comes from a
			// different tree.
			if(ldnode != null && !ldnode.isSameTree(pf.getNode())){
				add = pf.getNode().getTreeDB().getResName() +  "::";
			}
			return add + pf.toString();
		}
		else if (element instanceof TreeNode)
		{
			String add = "";
			if(ldnode != null && !ldnode.isSameTree((TreeNode)element)){
				add = ((TreeNode)element).getTreeDB().getResName() +  "::";
			}
			return add + ((TreeNode) element).getUserVisibleName();
		}
		// Throws NullPointerException for a null element.
		return element.toString();
	}
	
	public Set<String> getRelatedKeys()
	{
		return Collections.emptySet();
	}
	
	public void setNode(TreeNode object) {
		ldnode = object;
	}
	
}
