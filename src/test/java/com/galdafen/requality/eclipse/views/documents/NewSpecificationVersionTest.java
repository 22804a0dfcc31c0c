/*
 * Checks that requirement locations move from an older document to a newer one. The old document's
 * marked spans are written by hand and tied to requirements. ProcessNewSpecificationVersion is
 * then configured with the old document and run on the new one. The tests check which locations
 * moved, the transfer status stored on each requirement, the to-do items TaskList reads, that a
 * document is updated only once, and how TaskSorter orders tasks by status.
 */
package com.galdafen.requality.eclipse.views.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

public class NewSpecificationVersionTest {

	/**
	 * Builds the markup of a marked location: a requality_text span whose class carries the
	 * location id, an empty requality_id anchor, then the marked text.
	 */
	static String span(Location loc, String text) {
		String id = loc.getId();
		return "<span class=\"requality_text id_" + id + "\"><a name=\"" + id + "\" id=\"id_" + id
				+ "\" class=\"requality_id\"></a>" + text + "</span>";
	}

	static Requirement requirement(TreeDB db, String id, Location loc) {
		// The requirement is created directly under /Requirements and tied to the location by its
		// UUID.
		Requirement req = (Requirement) db.getNode("/Requirements", Path.QID).createChild(id, "Requirement");
		req.addLocation(loc.getUUId());
		req.commitAttributes();
		return req;
	}

	@Test
	public void locationsMoveToTheNewVersionAndLeaveToDoItems() throws Exception {
		Document oldDoc = ImportProcessorsTest.document("v1.xhtml", "<html><body/></html>");
		TreeDB db = oldDoc.getTreeDB();
		// The locations are created first, so their ids can be written into the replacement
		// content.
		Location start = oldDoc.createLocation(), stop = oldDoc.createLocation();
		oldDoc.setResourceContent("v1.xhtml", new java.io.ByteArrayInputStream(("<html><body><p>Intro. " + span(start, "The system shall start.")
				+ "</p><p>" + span(stop, "The system shall stop.") + "</p></body></html>").getBytes("UTF-8")));
		oldDoc.resetUTI();
		Requirement r1 = requirement(db, "r1", start), r2 = requirement(db, "r2", stop);
		// The new version keeps the start sentence under a changed intro and replaces the stop
		// sentence with other wording.
		Document newDoc = ImportProcessorsTest.addDocument(db, "v2.xhtml",
				"<html><body><p>New intro. The system shall start.</p><p>The machine may halt.</p></body></html>");

		ProcessNewSpecificationVersion proc = new ProcessNewSpecificationVersion();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true, "UTF-8");
		Map<String, Object> params = new HashMap<String, Object>();
		// without a document to take the locations from there is nothing to do
		assertFalse(proc.configure(newDoc, params, ps));
		// The old document is passed under the key prefferedDoc, spelled as it stands.
		params.put("prefferedDoc", oldDoc);
		assertTrue(proc.configure(newDoc, params, ps));
		assertTrue(proc.process(newDoc.getQualifiedId(), db.getNode("/Requirements", Path.QID), ps, null));
		// Only one of the two requirements found its text in the new version.
		assertTrue(out.toString("UTF-8").contains("Transferred 1 requirement from 2."));

		// r1's text is still there: it gets a location in the new version too; r2's is gone
		assertEquals(2, r1.getLocations().size());
		// The old location stays at index 0, and the new one is appended after it.
		Location moved = r1.getLocations().get(1);
		assertEquals(newDoc, moved.getDocument());
		assertEquals("The system shall start.", newDoc.getLocationsDescriptions().get(moved.getUUId()));
		assertEquals(1, r2.getLocations().size());
		// The outcome is stored on each requirement in the _transferStatus attribute, as the enum
		// constant's string.
		assertEquals(Requirement.TransferStatus.COMPLETE.toString(), r1.attrs().getAttributeValue("_transferStatus"));
		assertEquals(Requirement.TransferStatus.FAILED.toString(), r2.attrs().getAttributeValue("_transferStatus"));

		// the to-do list reads the items left for both requirements
		List<Task> tasks = new TaskList(db).getTasks();
		assertEquals(2, tasks.size());
		for (Task t : tasks)
			assertEquals(t.getReq() == r1 ? Task.Action.VERIFY : Task.Action.FIND_LOCATIONS, t.getAction());
		TreeNode[] items = db.getNode("/ToDoLinks", Path.QID).getWorkChildren();
		assertEquals(2, items.length);

		// a document is updated once only
		assertFalse(new ProcessNewSpecificationVersion().configure(newDoc, params, ps));
		// The refusal is printed to the same stream, after the earlier transfer output.
		assertTrue(out.toString("UTF-8").contains("Documents cannot be updated more than once."));
	}

	@Test
	public void toDoTasksSortByStatus() {
		// Sorting by status needs no project, so null fills the other fields.
		Task done = new Task(null, Task.Action.VERIFY, null, null, null, Task.Status.COMPLETED);
		Task open = new Task(null, Task.Action.VERIFY, null, null, null, Task.Status.CHECK);
		TaskSorter sorter = new TaskSorter();
		// The first doSort on STATUS puts CHECK before COMPLETED; calling it again on the same
		// column reverses the order.
		sorter.doSort(TaskSorter.STATUS);
		assertTrue(sorter.compare(null, open, done) < 0);
		sorter.doSort(TaskSorter.STATUS);
		assertTrue(sorter.compare(null, open, done) > 0);
	}

	@Test
	public void locationRightAfterAChangedWordMovesToTheNewVersion() throws Exception {
		Document oldDoc = ImportProcessorsTest.document("v1.xhtml", "<html><body/></html>");
		TreeDB db = oldDoc.getTreeDB();
		Location start = oldDoc.createLocation();
		// The marked span follows the word X with no space between, and in the new text X becomes
		// Y.
		oldDoc.setResourceContent("v1.xhtml", new java.io.ByteArrayInputStream(("<html><body><p>Intro X"
				+ span(start, "The system shall start.") + "</p></body></html>").getBytes("UTF-8")));
		oldDoc.resetUTI();
		Requirement r1 = requirement(db, "r1", start);
		Document newDoc = ImportProcessorsTest.addDocument(db, "v2.xhtml",
				"<html><body><p>Intro YThe system shall start.</p></body></html>");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("prefferedDoc", oldDoc);
		ProcessNewSpecificationVersion proc = new ProcessNewSpecificationVersion();
		PrintStream ps = new PrintStream(new ByteArrayOutputStream(), true, "UTF-8");
		assertTrue(proc.configure(newDoc, params, ps));
		assertTrue(proc.process(newDoc.getQualifiedId(), db.getNode("/Requirements", Path.QID), ps, null));
		// the span starts where the changed word ends: it lies in the unchanged text after it
		assertEquals(2, r1.getLocations().size());
		// The moved location covers the whole sentence, not the sentence joined to the changed
		// word.
		assertEquals("The system shall start.", newDoc.getLocationsDescriptions().get(r1.getLocations().get(1).getUUId()));
	}
}
