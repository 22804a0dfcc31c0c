/*
 * Checks that deleting a node updates the selection both in the view it was selected from and in
 * another view, with the deleted node's parent taking its place.
 */
package com.galdafen.requality.core.selection;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

public class SelectionManagerTest {

	/**
	 * A deleted node leaves the selection of every view, and its parent is selected instead.
	 */
	@Test
	public void deletedNodeGivesWayToItsParent() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		TreeDB db = ResManager.getManager(new String[] { ws.getPath(), ws.getPath() }).createProject("sel");
		TreeNode r1 = db.getNode("/Requirements").createChild("r1", "Requirement");
		TreeNode c1 = r1.createChild("c1", "Requirement");
		SelectionManager sm = SelectionManager.getOne();
		// The node is set in both lists, and only EXPLORER is named as the source. The PROPERTIES
		// assert below shows that the deletion also reaches views the selection did not come from.
		sm.setActiveNodes(Arrays.asList(c1), Arrays.asList(c1), EventSource.EXPLORER);
		// The node is deleted outside of any started transaction.
		c1.delete();
		assertEquals(Collections.singletonList(r1), sm.getSelectedNodes(EventSource.EXPLORER));
		assertEquals(Collections.singletonList(r1), sm.getSelectedNodes(EventSource.PROPERTIES));
		db.close();
	}
}
