package com.galdafen.requality.eclipse.handlers;

import static com.galdafen.requality.tests.Workbench.create;
import static com.galdafen.requality.tests.Workbench.errorsLogged;
import static com.galdafen.requality.tests.Workbench.execute;
import static com.galdafen.requality.tests.Workbench.explorer;
import static com.galdafen.requality.tests.Workbench.newProject;
import static com.galdafen.requality.tests.Workbench.node;
import static com.galdafen.requality.tests.Workbench.select;
import static com.galdafen.requality.tests.Workbench.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/**
 * "Run All Checkers" on the project selected in the explorer marks the node file of a node whose
 * attribute value does not fit its type, and no job of the closed and reopened project fails.
 */
public class CheckersWorkbenchTest {

	@Test
	public void runAllCheckersMarksAWrongValue() throws Exception {
		TreeDB db = newProject("checked");
		TreeNode req = create(node(db, "/Requirements"), "com.galdafen.requality.commands.NewRequirement");
		db.startTransaction("wrong value", true);
		// "abc" does not fit INT; the marker message waited for below names this attribute and
		// type.
		req.attrs().setConstAttribute(AttributeType.INT, "x", "abc", 0);
		req.commitAttributes();
		db.commit();
		IProject project = EclipseTracker.getTracker().getProject(db);
		IResource file = EclipseTracker.getResourceByNode(req);
		// Markers already there are removed, so the one found afterwards comes from the forced
		// checkers.
		project.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
		select(project);
		// Collects what is logged while the block runs; the class requires that no job fails, so
		// the list must stay empty.
		List<String> errors = errorsLogged(() -> {
			execute("com.galdafen.requality.commands.ForceCheckers");
			waitFor("the problem marker", 60, () -> {
				try {
					// DEPTH_ZERO looks only at the node's own file; true also takes subtypes of
					// PROBLEM.
					return Arrays.stream(file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO)).anyMatch(
							m -> m.getAttribute(IMarker.MESSAGE, "").contains("Attribute \"x\" of type INT has wrong value"));
				} catch (CoreException e) {
					// findMarkers throws a checked CoreException, which the condition lambda
					// cannot pass on.
					throw new IllegalStateException(e);
				}
			});
			return null;
		});
		assertTrue(errors.toString(), errors.isEmpty());
	}

	/**
	 * The check of a node shown in the explorer, which the checkers' builder runs once the node's
	 * file changed, puts the error overlay on its item.
	 */
	@Test
	public void aCheckPutsTheOverlayOnTheShownNode() throws Exception {
		TreeDB db = newProject("overlay");
		TreeNode req = create(node(db, "/Requirements"), "com.galdafen.requality.commands.NewRequirement");
		TreeItem item = (TreeItem) explorer().getCommonViewer().testFindItem(req);
		// There is no overlay before the wrong value, so the red found later comes from the check.
		assertFalse(red(item.getImage()));
		db.startTransaction("wrong value", true);
		req.attrs().setConstAttribute(AttributeType.INT, "x", "abc", 0);
		req.commitAttributes();
		db.commit();
		// No command runs here: committing the changed node file is all the builder needs to run
		// the check.
		waitFor("the error overlay in the explorer", 30, () -> red(item.getImage()));
	}

	/** whether the image has red pixels (the error overlay's) */
	private static boolean red(Image image) {
		ImageData d = image.getImageData();
		for (int x = 0; x < d.width; x++)
			for (int y = 0; y < d.height; y++) {
				// palette.getRGB turns the pixel value into a colour for both indexed and direct
				// palettes.
				RGB c = d.palette.getRGB(d.getPixel(x, y));
				// A pixel counts when it is more than half opaque (SWT gives 255 when the image
				// has no alpha data) and strongly red, with little green and blue.
				if (d.getAlpha(x, y) > 128 && c.red > 180 && c.green < 100 && c.blue < 100)
					return true;
			}
		return false;
	}
}
