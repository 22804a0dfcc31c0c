/*
 * Checks that the model provider registered under the shown id maps a node's workspace file back
 * to that node. It creates a project and a requirement through the NewRequirement command, then
 * asks the provider for the mappings of the requirement's resource in the local context. It
 * expects exactly one mapping, whose model object is the requirement node itself.
 */
package com.galdafen.requality.model;

import static com.galdafen.requality.tests.Workbench.create;
import static com.galdafen.requality.tests.Workbench.newProject;
import static com.galdafen.requality.tests.Workbench.node;
import static org.junit.Assert.assertEquals;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import org.eclipse.core.resources.mapping.ModelProvider;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.junit.Test;

/**
 * The model provider the plug-in registers (what team operations ask) maps a node file to its node.
 */
public class ModelProviderWorkbenchTest {

	@Test
	public void nodeFileMapsToItsNode() throws Exception {
		TreeDB db = newProject("mapped");
		TreeNode req = create(node(db, "/Requirements"), "com.galdafen.requality.commands.NewRequirement");
		ModelProvider provider = ModelProvider.getModelProviderDescriptor("com.galdafen.requality.model.RequalityModelProvider")
				.getModelProvider();
		// The resource comes from EclipseTracker for this node, and no progress monitor is passed.
		ResourceMapping[] mappings = provider.getMappings(EclipseTracker.getResourceByNode(req),
				ResourceMappingContext.LOCAL_CONTEXT, null);
		assertEquals(1, mappings.length);
		assertEquals(req, mappings[0].getModelObject());
	}
}
