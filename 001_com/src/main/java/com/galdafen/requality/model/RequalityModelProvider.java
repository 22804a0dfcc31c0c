package com.galdafen.requality.model;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ModelProvider;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

/**
 * Logical model of the Requality projects for the team framework: a file of a tracked project
 * (a node's json file, or a file of its "_resources" folder) maps to its tree node, whose
 * ResourceMapping comes from TreeNodeAdapterFactory. Registered (plugin.xml,
 * org.eclipse.core.resources.modelProviders) under {@link #ID}, the id the node mappings and
 * RequalityTeamContentProvider name.
 */
public class RequalityModelProvider extends ModelProvider {

	public static final String ID = "com.galdafen.requality.model.RequalityModelProvider";

	@Override
	public ResourceMapping[] getMappings(IResource resource, ResourceMappingContext context,
			IProgressMonitor monitor) throws CoreException {
		// Only files map to nodes; folders and projects get the default mapping.
		if (resource instanceof IFile) {
			TreeNode node = EclipseTracker.getNodeByResource((IFile) resource);
			if (node != null) {
				// When no adapter gives a mapping for the node, the default mapping is used.
				ResourceMapping mapping = Platform.getAdapterManager().getAdapter(node, ResourceMapping.class);
				if (mapping != null)
					return new ResourceMapping[] { mapping };
			}
		}
		return super.getMappings(resource, context, monitor);
	}
}
