/*
 * Exercises the tree store through its public calls. A project made by ResManager in a temp
 * workspace is filled, closed and loaded again through FSStorage from the location ResManager
 * reports, and its nodes, types and typed attributes must come back. The other tests check the id
 * rules of TreeLogic and a child under the root of a MemoryStorage tree. They also check that a
 * failing resource stream inside a transaction reaches the caller, and that ListValue's iterator
 * removes the element it last returned.
 */
package com.galdafen.requality.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

import com.galdafen.requality.core.ITreeLogic.IdContainsWrongChars;
import com.galdafen.requality.core.ITreeLogic.IdEmpty;
import com.galdafen.requality.core.ITreeLogic.SameIdExistsInChildren;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.nodetypes.ReportFolder;

public class TreeDBStorageTest {

	@Test
	public void nodesAndAttributesSurviveReopening() throws Exception {
		// Each test gets its own temp folder, passed in both slots of ResManager's path array;
		// InstantiatorTest shows the second slot holding the templates folder.
		File ws = Files.createTempDirectory("rq-ws").toFile();
		ResManager rm = ResManager.getManager(new String[] { ws.getPath(), ws.getPath() });
		TreeDB db = rm.createProject("storage");
		// every new tree has /Reports, which the command line and the services load by its type
		assertTrue(db.getNode("/Reports") instanceof ReportFolder);
		TreeNode reqs = db.getNode("/Requirements");
		TreeNode r1 = reqs.createChild("r1", "Requirement");
		// Priority is stored as an Integer, so after reopening the attribute must report type INT
		// and not only an equal value; InstantiatorTest passes Flag.HIDDEN in the last slot where
		// 0 is given here.
		r1.attrs().setConstAttribute("priority", Integer.valueOf(3), 0);
		r1.attrs().setConstAttribute("owner", "alice", 0);
		// commitAttributes follows the set calls so that the values are part of the tree before it
		// is closed and reopened.
		r1.commitAttributes();
		TreeNode c1 = r1.createChild("c1", "Comment");
		c1.attrs().setConstAttribute("text", "see r1", 0);
		c1.commitAttributes();
		// The location is read while the tree is still open and is handed unchanged to FSStorage
		// below to load the same files.
		String location = rm.getLocation(db);
		db.close();

		// Loads through a fresh FSStorage instead of the closed TreeDB, so every check below sees
		// only what was written to disk.
		TreeDB reopened = TreeDB.load(new FSStorage(location));
		TreeNode r = reopened.getNode("/Requirements/r1");
		assertNotNull(r);
		assertEquals("Requirement", r.getType());
		assertEquals(3, r.attrs().getIntAttributeValue("priority"));
		assertEquals(AttributeType.INT, r.attrs().getAttribute("priority").getType());
		assertEquals("alice", r.attrs().getAttributeValue("owner"));
		TreeNode c = reopened.getNode("/Requirements/r1/c1");
		assertEquals("Comment", c.getType());
		assertEquals("see r1", c.attrs().getAttributeValue("text"));
		reopened.close();
	}

	@Test
	public void idRules() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		TreeDB db = ResManager.getManager(new String[] { ws.getPath(), ws.getPath() }).createProject("ids");
		TreeNode reqs = db.getNode("/Requirements");
		reqs.createChild("taken", "Requirement");
		TreeLogic logic = new TreeLogic();
		// isChildIdValidExc returns true for an id that is free among the children; each rule it
		// breaks throws its own exception type, as the try blocks below check.
		assertTrue(logic.isChildIdValidExc(reqs, "free"));
		try {
			TreeLogic.isIdValidExc("");
			fail("empty id accepted");
		} catch (IdEmpty e) {
		}
		try {
			TreeLogic.isIdValidExc("a/b");
			fail("id with '/' accepted");
		} catch (IdContainsWrongChars e) {
		}
		try {
			// Taken differs from the existing child taken only in letter case and is still
			// rejected, so sibling ids are compared without regard to case.
			logic.isChildIdValidExc(reqs, "Taken");
			fail("same id among siblings accepted");
		} catch (SameIdExistsInChildren e) {
		}
		// The non-throwing isChildIdValid reports the same clash as false.
		assertFalse(logic.isChildIdValid(reqs, "taken"));
		// Some ids give false instead of throwing: con.txt, a reserved device name on Windows, and
		// a name that ends with a dot.
		assertFalse(TreeLogic.isIdValidExc("con.txt"));
		assertFalse(TreeLogic.isIdValidExc("ends with dot."));
		db.close();
	}

	@Test
	public void childUnderTheRootOfAnInMemoryTree() {
		// A MemoryStorage tree is used without a project, so the child goes straight under the
		// root and is found at /r1.
		TreeDB db = TreeDB.load(new MemoryStorage());
		TreeNode r1 = db.getRootNode().createChild("r1", "Requirement");
		assertNotNull(r1);
		assertEquals(r1, db.getNode("/r1"));
	}

	@Test
	public void failedResourceWriteInATransactionReachesTheCaller() {
		TreeDB db = TreeDB.load(new MemoryStorage());
		TreeNode r1 = db.getRootNode().createChild("r1", "Requirement");
		// The stream throws on its first read inside an open transaction, and the IOException must
		// reach the caller as a RuntimeException rather than be taken as a saved resource.
		db.startTransaction("attach");
		try {
			r1.setResourceContent("a.txt", new InputStream() {
				public int read() throws IOException {
					throw new IOException("read failed");
				}
			});
			fail("failed write taken as saved");
		} catch (RuntimeException e) {
		} finally {
			// Rolling back in finally ends the transaction whether or not the write threw.
			db.rollback();
		}
	}

	@Test
	public void listValueIteratorRemovesTheElementItReturned() {
		// The values are copied into an ArrayList because the list from Arrays.asList has a fixed
		// size and its remove would throw, hiding what the iterator itself does.
		ListValue tags = new ListValue(AttributeType.STRING, new ArrayList<Object>(Arrays.asList("a", "b", "c")));
		for (Iterator<Object> it = tags.iterator(); it.hasNext();) {
			if ("b".equals(it.next()))
				it.remove();
		}
		// Only b is gone, so remove dropped the element that next had just returned and not a
		// neighbour.
		assertEquals(Arrays.asList("a", "c"), tags.getValues());
	}
}
