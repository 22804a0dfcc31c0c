/*
 * Checks the explorer's label text for nodes in a fresh project. /Requirements and a new
 * requirement show their ids, and once a _name attribute is set and committed, the name takes over
 * from the id.
 */
package com.galdafen.requality.eclipse.ui.cnf;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

public class RequalityLabelProviderTest {

	/** The explorer labels requirements by name, and by id while they have none. */
	@Test
	public void requirementsShowTheirNameOrId() throws Exception {
		String ws = Files.createTempDirectory("rq-ws").toString();
		TreeDB db = ResManager.getManager(new String[] { ws, ws }).createProject("labels");
		TreeNode reqs = db.getNode("/Requirements");
		TreeNode r1 = reqs.createChild("R1", "Requirement");
		RequalityLabelProvider labels = new RequalityLabelProvider();
		assertEquals("Requirements", labels.getText(reqs));
		assertEquals("R1", labels.getText(r1));
		// The label is read again only after commitAttributes, and it then gives "First".
		r1.attrs().setConstAttribute("_name", "First", 0);
		r1.commitAttributes();
		assertEquals("First", labels.getText(r1));
		db.close();
	}
}
