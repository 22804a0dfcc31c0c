package com.galdafen.requality.eclipse.handlers;

import static com.galdafen.requality.tests.Workbench.answer;
import static com.galdafen.requality.tests.Workbench.create;
import static com.galdafen.requality.tests.Workbench.execute;
import static com.galdafen.requality.tests.Workbench.explorer;
import static com.galdafen.requality.tests.Workbench.find;
import static com.galdafen.requality.tests.Workbench.newProject;
import static com.galdafen.requality.tests.Workbench.node;
import static com.galdafen.requality.tests.Workbench.onShell;
import static com.galdafen.requality.tests.Workbench.press;
import static com.galdafen.requality.tests.Workbench.select;
import static com.galdafen.requality.tests.Workbench.settle;
import static com.galdafen.requality.tests.Workbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.nodeiterators.ReuseRequalityChildIterator;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.storageformatversion.StoredFormatVersioning;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.tools.LibreCLI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.navigator.CommonViewer;
import org.junit.Test;

/**
 * The jobs that turn what a project holds into another form: a requirement edited in LibreOffice
 * (through the program whose path the user gives), a project stored in an older format converted
 * when it opens, and a virtual node hidden so its instantiated copies take its place.
 */
public class ConversionWorkbenchTest {

	private static final String NEW_REQUIREMENT = "com.galdafen.requality.commands.NewRequirement";
	/**
	 * The group named in .reqversions, whose lines read "group|version".
	 */
	private static final String GROUP = "com.galdafen.nodegroup.requality";

	private static String read(Path p) throws Exception {
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}

	/**
	 * The office program stands in as a script that keeps a copy of the file it is handed: the
	 * handler asks for its path (given in quotes), hands it the specification of the selected
	 * requirement and its children, and keeps the path for the next time.
	 */
	@Test
	public void editInLibreOfficeHandsTheSpecificationToTheProgram() throws Exception {
		TreeDB db = newProject("office");
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		TreeNode child = create(req, NEW_REQUIREMENT);
		Path dir = Files.createTempDirectory("office");
		Path opened = dir.resolve("opened.html");
		Path program = dir.resolve("soffice");
		// The script writes its argument to soffice.arg with no trailing newline, so the endsWith
		// check holds. It copies the file to a temporary name and then moves it, so opened.html
		// only ever appears complete and the wait for it never sees half a copy.
		Files.write(program, ("#!/bin/sh\nprintf '%s' \"$1\" > \"$0.arg\"\ncp \"$1\" \"$0.tmp\" && mv \"$0.tmp\" \"" + opened + "\"\n")
				.getBytes(StandardCharsets.UTF_8));
		// The handler must be able to start the script.
		program.toFile().setExecutable(true);
		// An empty path makes the handler ask for one, which is the dialog answered below.
		LibreCLI.getDefault().setPath("");
		try {
			select(req);
			onShell("Enter path to libreoffice", s -> {
				// The path is given in quotes; it is kept without them, as the assertions below
				// show.
				find(s, Text.class, null).setText("\"" + program + "\"");
				press(s, "OK");
			});
			execute("com.galdafen.requality.commands.EditInLibreOffice");
			waitFor("the program to get the file", 60, () -> Files.exists(opened));
			String html = read(opened);
			assertTrue(html, html.contains("<h1>" + req.getId()) && html.contains("<h2>" + child.getId()));
			String arg = read(dir.resolve("soffice.arg"));
			assertTrue(arg, arg.endsWith("specification.html"));
			// The file handed on lies in the resource folder of the project's root node.
			assertTrue(arg, arg.startsWith(new File(EclipseTracker.getResourceStorage(db)
					.getResourceFolder(db.getRootNode().getUUId()).getLocationURI()).getPath()));
			assertEquals(program.toString(), LibreCLI.getDefault().getPath());
			assertEquals(program.toString(), Activator.getDefault().getPreferenceStore().getString("com.galdafen.requality.librepath"));
		} finally {
			// Reset and saved in finally, so the script's path does not stay in the preferences
			// after the test.
			LibreCLI.getDefault().setPath("");
			LibreCLI.getDefault().saveSettings();
		}
	}

	/**
	 * The files of a node and its subtree as format 0.21.1 stored them: {"uuid", "attributes":
	 * {key: {"type", "value"}}}; the node given also holds an attribute and a stored cache.
	 */
	private static void oldLayout(TreeNode n, TreeNode withCache, Map<Path, String> files) {
		// Only withCache gets the extra attribute and the stored _revlinks cache, which holds its
		// parent's UUID.
		String more = n != withCache ? "" : ",\"owner\":{\"value\":\"alice\"},\"_revlinks\":{\"type\":\"LIST\",\"value\":[{\"value\":\""
				+ n.getWorkParent().getUUId() + "\"}]}";
		files.put(new File(EclipseTracker.getResourceByNode(n).getLocationURI()).toPath(), "{\"uuid\":\"" + n.getUUId()
				+ "\",\"attributes\":{\"_type\":{\"value\":\"" + n.getType() + "\"},\"_id\":{\"value\":\"" + n.getId() + "\"}" + more + "}}");
		// Recursing over the work children covers the whole subtree.
		for (TreeNode c : n.getWorkChildren())
			oldLayout(c, withCache, files);
	}

	/**
	 * A project stored in format 0.21.1 is converted, as the user agrees, when it opens: its node
	 * files are rewritten in the current layout without the stored caches, and its stored format
	 * version is the current one.
	 */
	@Test
	public void projectOfAnOlderFormatIsConvertedWhenItOpens() throws Exception {
		TreeDB made = newProject("oldformat");
		TreeNode req = create(node(made, "/Requirements"), NEW_REQUIREMENT);
		String qid = req.getQualifiedId();
		Map<Path, String> files = new HashMap<Path, String>();
		// The old layout is worked out while the project is still open, since node files are found
		// through the live nodes. The files are written only after it closes.
		oldLayout(made.getRootNode(), req, files);
		Path reqFile = new File(EclipseTracker.getResourceByNode(req).getLocationURI()).toPath();
		IProject project = EclipseTracker.getTracker().getProject(made);
		project.close(null);
		settle();
		for (Map.Entry<Path, String> f : files.entrySet())
			Files.write(f.getKey(), f.getValue().getBytes(StandardCharsets.UTF_8));
		// Stores the version as 0.21.1, so opening the project triggers the conversion.
		Files.write(new File(project.getLocationURI()).toPath().resolve(".reqversions"), (GROUP + "|0.21.1\n").getBytes(StandardCharsets.UTF_8));
		// the question whether to convert, then the report that it is done
		answer("Project Loading", "OK");
		answer("Project Loading", "OK");
		project.open(null);
		waitFor("the converted tree", 60, () -> EclipseTracker.getTracker().getTree(project) != null);
		settle();
		// After the conversion there is a single entry, for 0.21.2.
		assertEquals(Arrays.asList(GROUP + "|0.21.2"), StoredFormatVersioning.getFormatsVersions(project));
		TreeNode n = node(EclipseTracker.getTracker().getTree(project), qid);
		// The ordinary attribute survives the conversion, while the stored cache is dropped from
		// both the node and its file.
		assertEquals("alice", n.attrs().getAttributeValue("owner"));
		assertNull(n.attrs().getAttribute("_revlinks"));
		String json = read(reqFile);
		assertTrue(json, json.contains("\"vptype\"") && !json.contains("_revlinks"));
	}

	/**
	 * Hide Virtual Elements on a shown virtual node that reuses a requirement: the node is
	 * collapsed (and stored so), and the copy it instantiates, with the copy of the child, stands
	 * in its place, in the explorer at once.
	 */
	@Test
	public void hideVirtualElementsPutsTheCopiesInTheNodesPlace() throws Exception {
		TreeDB db = newProject("instancer");
		TreeNode reqs = node(db, "/Requirements");
		TreeNode source = create(reqs, NEW_REQUIREMENT);
		TreeNode child = create(source, NEW_REQUIREMENT);
		TreeNode target = create(reqs, NEW_REQUIREMENT);
		db.startTransaction("virtual node", true);
		VirtualNode vn = (VirtualNode) target.createChild("VN1", "VirtualNode");
		vn.setTarget(source);
		vn.setChildIterator(new ReuseRequalityChildIterator(null, vn.getUUId(), "0"));
		vn.commitAttributes();
		db.commit();
		settle();
		// Before hiding, the explorer shows the virtual node itself under the target.
		assertEquals(Collections.singletonList(vn), shownUnder(target));

		select(vn);
		execute("com.galdafen.requality.commands.HideInstancerNode");
		assertTrue(vn.isCollapsed());
		TreeNode[] shown = target.getShownChildren();
		assertEquals(Arrays.asList(shown), shownUnder(target));
		assertEquals(1, shown.length);
		assertFalse(shown[0] instanceof VirtualNode);
		assertEquals(source.getId(), shown[0].getId());
		assertEquals(child.getId(), shown[0].getWorkChildren()[0].getId());
		// The hidden state is written to the virtual node's file, not only held in memory.
		assertTrue(read(new File(EclipseTracker.getResourceByNode(vn).getLocationURI()).toPath()).contains("_hiddenstate"));
	}

	/** the nodes the explorer's tree shows under the node's item */
	private static List<Object> shownUnder(TreeNode n) throws Exception {
		CommonViewer v = explorer().getCommonViewer();
		// JFace makes child items only when an item is expanded, so it is expanded one level
		// before they are read.
		v.expandToLevel(n, 1);
		settle();
		List<Object> r = new ArrayList<Object>();
		for (TreeItem i : ((TreeItem) v.testFindItem(n)).getItems())
			r.add(i.getData());
		return r;
	}
}
