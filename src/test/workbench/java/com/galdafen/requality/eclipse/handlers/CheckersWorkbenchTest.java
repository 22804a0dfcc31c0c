package com.galdafen.requality.eclipse.handlers;

import static com.galdafen.requality.tests.Workbench.create;
import static com.galdafen.requality.tests.Workbench.execute;
import static com.galdafen.requality.tests.Workbench.newProject;
import static com.galdafen.requality.tests.Workbench.node;
import static com.galdafen.requality.tests.Workbench.select;
import static com.galdafen.requality.tests.Workbench.waitFor;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import java.util.Arrays;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.junit.Test;

/**
 * "Run All Checkers" on the project selected in the explorer marks the node file of a node whose
 * attribute value does not fit its type.
 */
public class CheckersWorkbenchTest {

	@Test
	public void runAllCheckersMarksAWrongValue() throws Exception {
		TreeDB db = newProject("checked");
		TreeNode req = create(node(db, "/Requirements"), "com.galdafen.requality.commands.NewRequirement");
		db.startTransaction("wrong value", true);
		req.attrs().setConstAttribute(AttributeType.INT, "x", "abc", 0);
		req.commitAttributes();
		db.commit();
		IProject project = EclipseTracker.getTracker().getProject(db);
		IResource file = EclipseTracker.getResourceByNode(req);
		project.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
		select(project);
		execute("com.galdafen.requality.commands.ForceCheckers");
		waitFor("the problem marker", 60, () -> {
			try {
				return Arrays.stream(file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO)).anyMatch(
						m -> m.getAttribute(IMarker.MESSAGE, "").contains("Attribute \"x\" of type INT has wrong value"));
			} catch (CoreException e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
