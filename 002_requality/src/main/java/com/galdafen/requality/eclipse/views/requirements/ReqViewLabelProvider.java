/*
 * Supplies icons and labels for the requirements tree. A tree shows as its project, and a tree's
 * Requirement type root node stands in for that tree with the same icon and text. Other nodes get
 * a per-type image from the plugin's image registry and, as text, their id, or for requirements
 * their name or id. Links defer their icon to the node they lead to, while strings and files fall
 * back to shared workbench images.
 */
package com.galdafen.requality.eclipse.views.requirements;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.views.PrefixAndTreeNode;
import com.galdafen.requality.nodetypes.Requirement;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ReqViewLabelProvider extends LabelProvider implements
		ILabelProvider {
	
	@Override
	public Image getImage(Object obj) {
		// The default icon for any object that none of the checks below matches.
		String imageId = ISharedImages.IMG_OBJ_ELEMENT;
		// a link of the links view shows the icon of the node it leads to
		if (obj instanceof PrefixAndTreeNode)
			return getImage(((PrefixAndTreeNode) obj).getNode());
		if (obj instanceof TreeDB)
			imageId = ISharedImages.IMG_OBJ_PROJECT;
		if (obj instanceof TreeNode) {
			TreeNode node = (TreeNode) obj;
			// Qualified ids are compared, so the Requirement type root is drawn as its tree.
			if (node.getQualifiedId().equals(
					node.getTreeDB()
					.getNode(Requirement.getTypeRootQId())
					.getQualifiedId()))
				return getImage(node.getTreeDB());
			// The registry key is "nodetype." plus the node type, for example
			// "nodetype.Requirement"; an unregistered type gives a null image.
			return Activator.getDefault().getImageRegistry()
				.get("nodetype." + node.getType());
		}
		// Plain strings, such as messages placed in the tree, get the info icon.
		if (obj instanceof String)
			imageId = ISharedImages.IMG_OBJS_INFO_TSK;
		if (obj instanceof File)
			imageId = ISharedImages.IMG_OBJ_FILE;
		return PlatformUI.getWorkbench().getSharedImages().getImage(imageId);
	}

	@Override
	public String getText(Object element) {
		if (element != null) {
			// A link of the links view reads "<link name>: [_prefix]<node>"; the marker parts the
			// link name from the node's name and is not shown.
			if (element instanceof PrefixAndTreeNode)
				return element.toString().replace("[_prefix]", "");
			if (element instanceof TreeDB) {
				TreeDB db = (TreeDB) element;
				// A tree the tracker maps to no project is labelled by its own toString.
				IProject proj = EclipseTracker.getTracker().getProject(db);
				if (proj == null)
					return element.toString();
				return EclipseTracker.getTracker().getProject(db).getName();
			}
			if (element instanceof Requirement) {
				Requirement node = (Requirement) element;
				// The type root is labelled with its tree's project name, just as its icon matches
				// the tree's.
				if(node.equals(node.getTreeDB().getNode(Requirement.getTypeRootQId())))
					return getText(node.getTreeDB());
				// by id while the requirement has no name
				return node.getNameOrId();
			}
			// Any other node is labelled by its plain id, never by a name.
			if (element instanceof TreeNode) {
				TreeNode node = (TreeNode) element;
				if(node.equals(node.getTreeDB().getNode(Requirement.getTypeRootQId())))
					return getText(node.getTreeDB());
				return node.getId();
			}
		}
		// This also covers null, which gives "null".
		return String.valueOf(element);
	}
}
