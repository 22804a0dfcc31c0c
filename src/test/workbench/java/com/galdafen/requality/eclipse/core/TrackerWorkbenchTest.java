package com.galdafen.requality.eclipse.core;

import static com.galdafen.requality.tests.Workbench.answer;
import static com.galdafen.requality.tests.Workbench.node;
import static com.galdafen.requality.tests.Workbench.settle;
import static com.galdafen.requality.tests.Workbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdafen.requality.core.FilesTracker;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Test;

/**
 * A project folder made outside the workbench (by the files tracker that the command line and the
 * services use) becomes a tracked tree, with its nodes, once imported into the workspace.
 */
public class TrackerWorkbenchTest {

	/**
	 * Makes project name with requirement r1 ("Made outside") outside the workbench and imports it.
	 */
	private static IProject importMadeOutside(String name) throws Exception {
		// A new temporary directory on each call, so every imported project starts from an empty
		// folder of its own.
		File dir = Files.createTempDirectory("wbcli").toFile();
		FilesTracker files = new FilesTracker();
		// The tracker gets the folder both as a URI and as a path; createProject lays the project
		// out inside it, which is why the .project file is looked for at dir/name/.project.
		files.init(dir.toURI().toString(), dir.getPath());
		TreeDB made = files.createProject(name);
		TreeNode req = made.getNode("/Requirements").createChild("r1", "Requirement");
		req.setDescription("Made outside");
		req.commitAttributes();
		// Closed before the workspace loads the same folder, so the workspace reads the project
		// from its files alone.
		made.close();

		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IProjectDescription desc = ws.loadProjectDescription(
				new org.eclipse.core.runtime.Path(new File(dir, name + "/.project").getPath()));
		// The workspace project takes its name from the loaded description, that is, from what
		// createProject wrote.
		IProject project = ws.getRoot().getProject(desc.getName());
		// a project without stored format versions is brought to the current format, as the user agrees
		answer("Project Loading", "OK");
		// The answer is registered before create and open, so it is in place when the loading
		// dialog comes up.
		project.create(desc, null);
		project.open(null);
		// The tree is loaded in the background, so it is polled for, up to 60 seconds.
		waitFor("the tree of the imported project", 60, () -> EclipseTracker.getTracker().getTree(project) != null);
		settle();
		return project;
	}

	@Test
	public void projectMadeOutsideOpensWithItsNodes() throws Exception {
		IProject project = importMadeOutside("outside");
		TreeDB db = EclipseTracker.getTracker().getTree(project);
		TreeNode r1 = node(db, "/Requirements/r1");
		assertEquals("Requirement", r1.getType());
		assertTrue(r1.getDescription(), r1.getDescription().contains("Made outside"));
		// Made with no stored format versions, so this file exists because the import brought the
		// project to the current format.
		assertTrue(project.getFile(".reqversions").exists());
	}

	@Test
	public void contentChangedWithItsMarkersIsReadAgain() throws Exception {
		IProject project = importMadeOutside("remarked");
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		TreeDB db = EclipseTracker.getTracker().getTree(project);
		// the node file changes in the same operation that marks it
		IFile file = project.getFile("root/Requirements/r1.json");
		// Read straight from the disk location; only the description text is changed below, and
		// the rest of the file stays as it was.
		String text = new String(Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
		// Inside one IWorkspaceRunnable, the workspace reports both changes in one delta, where
		// the file has both a content change and a markers change; the description must still be
		// read again.
		ws.run((IWorkspaceRunnable) monitor -> {
			file.setContents(new ByteArrayInputStream(text.replace("Made outside", "Changed outside")
					.getBytes(StandardCharsets.UTF_8)), true, false, monitor);
			file.createMarker(IMarker.PROBLEM);
		}, null);
		waitFor("the changed description", 30, () -> node(db, "/Requirements/r1").getDescription().contains("Changed outside"));
	}
}
