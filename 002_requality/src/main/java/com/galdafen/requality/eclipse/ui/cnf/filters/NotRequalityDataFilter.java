/*
 * Inside projects with the ReqCatalogue nature, hides each direct child that is not a TreeNode.
 * The project comes from the parent element itself or from a TreePath's last segment; other
 * parents and projects without the nature show everything.
 */
package com.galdafen.requality.eclipse.ui.cnf.filters;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.natures.ReqCatalogue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class NotRequalityDataFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		IProject project = null;
		if( parentElement instanceof TreePath ) {
			TreePath tp = (TreePath)parentElement;
			if( tp.getLastSegment() instanceof IProject )
				project = (IProject)tp.getLastSegment();
		} else if( parentElement instanceof IProject ) { 
			project = (IProject)parentElement;
		}
		if( project == null )
			return true;
		try {
			if( project.getNature(ReqCatalogue.ID) == null )
				return true;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		if( !(element instanceof TreeNode) ) 
			return false;
		return true;
	}

}
