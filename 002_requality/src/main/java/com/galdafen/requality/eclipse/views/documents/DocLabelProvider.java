/*
 * Supplies tree labels and icons for document browsing. The document type-root node is shown with
 * the project icon and, when TreesTracker maps its database to a project, that project's name.
 * Documents and folders use their ids and file or folder icons, and locations use a shortened
 * description. Anything else falls back to the default LabelProvider behaviour.
 */
package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class DocLabelProvider extends LabelProvider {
	@Override
    public String getText(Object element) {
		if (element instanceof TreeNode) {
			TreeNode node = (TreeNode)element;
			// If no project is found, the type root falls through to the checks below or to the
			// default text.
			if (node.getQualifiedId().equals(Document.getTypeRootQId())) {
				IProject prj = TreesTracker.getTracker().getProject(node.getTreeDB());
				if (prj != null)
					return prj.getName();
			}
		}
		if (element instanceof Document) {
			Document doc = (Document)element;
	        return doc.getId();
		}
		if (element instanceof DocFolder) {
			DocFolder f = (DocFolder)element;
	        return f.getId();
		}
		if (element instanceof Location) {
			Location loc = (Location)element;
			// Descriptions over 20 characters are cut to their first 20 followed by "..."; for
			// example, 25 characters show as 20 plus the ellipsis, while exactly 20 are shown
			// unchanged.
			if (loc.getDescription().length() > 20) return loc.getDescription().substring(0, 20) + "...";
			return loc.getDescription();
		}

		return super.getText(element);
	}
	
	@Override
    public Image getImage(Object element) {		
		if (element instanceof TreeNode) {
			TreeNode node = (TreeNode)element;
			// The root check runs before the type checks, so the type root always gets the project
			// icon.
			if (node.getQualifiedId().equals(Document.getTypeRootQId())) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_PROJECT);
			}
		}		
		
	    if (element instanceof Document) {
	        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
	    }
	    
	    if (element instanceof DocFolder) {
	        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
	    }
	    
	    if (element instanceof Location) {
	        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_UP);
	    }	    
	    return super.getImage(element);
	}	
}
