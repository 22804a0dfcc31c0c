/*
 * Checks the label provider's text for a PrefixAndTreeNode: the prefix followed by the node's
 * name, here ref: and the Documents root of a new temporary project.
 */
package com.galdafen.requality.eclipse.views.requirements;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.eclipse.views.PrefixAndTreeNode;

public class ReqViewLabelProviderTest {

	/** A link of the links view reads "<link name>: <target>". */
	@Test
	public void linkShowsItsNameAndTarget() throws Exception {
		String ws = Files.createTempDirectory("rq-ws").toString();
		// The same workspace path is passed twice, as in the other tests.
		TreeDB db = ResManager.getManager(new String[] { ws, ws }).createProject("links");
		ReqViewLabelProvider labels = new ReqViewLabelProvider();
		assertEquals("ref: Documents", labels.getText(new PrefixAndTreeNode(db.getNode("/Documents"), "ref: ")));
		db.close();
	}
}
