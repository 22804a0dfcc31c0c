/*
 * Accepts only projects carrying the ReqCatalogue nature; hasNature throws CoreException for
 * closed or missing projects, which counts as rejection.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.eclipse.natures.ReqCatalogue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IFilter;

public class RootNodeFilter implements IFilter {

	public boolean select(Object toTest) {
		if (!(toTest instanceof IProject)) return false;
		IProject project = (IProject)toTest;
		try {
			return project.hasNature(ReqCatalogue.ID);
		} catch (CoreException e) {
			return false;
		}
	}

}
