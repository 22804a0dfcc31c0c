/*
 * Supplies text and icons for the documents tree. The documents type root shows its Eclipse
 * project's name and the project icon, and documents and folders show their ids with file and
 * folder icons. Locations show a description cut to 20 characters with the "up" tool icon, and
 * anything else gets LabelProvider's defaults.
 */
package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;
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
	public String getText(final Object element) {
		if (element instanceof TreeNode) {
			final TreeNode node = (TreeNode) element;
			if (node.getQualifiedId().equals(Document.getTypeRootQId())) {
				final IProject prj = EclipseTracker.getTracker().getProject(node.getTreeDB());
				// When the tree database has no tracked project, the root falls through to the
				// type checks below and then to the default text.
				if(prj!=null) {
                    return prj.getName();
                }
			} 
		}
		if (element instanceof Document) {
			final Document doc = (Document) element;
			return doc.getId();
		} else if (element instanceof DocFolder) {
			final DocFolder f = (DocFolder) element;
			return f.getId();
		}else if (element instanceof Location) {
			final Location loc = (Location) element;
			// A 25-character description shows its first 20 characters followed by "...".
			if(loc.getDescription().length()>20) {
                return loc.getDescription().substring(0, 20)+"...";
            }
			return loc.getDescription();
		} else {
			return super.getText(element);
		}
	}

	@Override
	public Image getImage(final Object element) {
		if (element instanceof TreeNode) {
			final TreeNode node = (TreeNode) element;
			// The type root gets the project icon whether or not a project is tracked.
			if (node.getQualifiedId().equals(Document.getTypeRootQId())) {
				return PlatformUI.getWorkbench().getSharedImages()
						.getImage(ISharedImages.IMG_OBJ_PROJECT);
			} 
		}
		if (element instanceof Document) {
			return PlatformUI.getWorkbench().getSharedImages()
					.getImage(ISharedImages.IMG_OBJ_FILE);
		} else if (element instanceof DocFolder) {
			return PlatformUI.getWorkbench().getSharedImages()
					.getImage(ISharedImages.IMG_OBJ_FOLDER);
		} else if (element instanceof Location) {
			return PlatformUI.getWorkbench().getSharedImages()
					.getImage(ISharedImages.IMG_TOOL_UP);
		} else {
			return super.getImage(element);
		}
	}
}
