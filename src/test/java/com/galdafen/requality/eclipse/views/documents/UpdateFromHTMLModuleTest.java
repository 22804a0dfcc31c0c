/*
 * Checks that importing HTML a second time over /Requirements updates the nodes it matches by
 * heading, keeps their UUIDs, and removes the nodes no longer present, logging each removal.
 * importHtml wraps each import: it adds the HTML as a temporary document, runs
 * UpdateFromHTMLModule with messages off, then deletes the document, all within one change row.
 */
package com.galdafen.requality.eclipse.views.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Document;

public class UpdateFromHTMLModuleTest {

	/** Imports the HTML under /Requirements the way the project service's HTML import does. */
	static String importHtml(TreeDB db, String html) throws Exception {
		Document doc = ImportProcessorsTest.addDocument(db, "in.xhtml", html);
		UpdateFromHTMLModule up = new UpdateFromHTMLModule();
		up.setShowMessages(false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true, "UTF-8");
		// The result of configure is not checked; the assertion on process shows an empty map is
		// enough.
		up.configure(doc, Collections.emptyMap(), ps);
		// The change row brackets both the processing and the document delete, and the finally
		// stops it even when the assertion fails.
		db.startChangeRow();
		try {
			assertTrue(up.process(doc.getQualifiedId(), db.getNode("/Requirements", Path.QID), ps, null));
			doc.delete();
		} finally {
			db.stopChangeRow();
		}
		return out.toString("UTF-8");
	}

	@Test
	public void secondImportUpdatesMatchedNodesAndRemovesTheRest() throws Exception {
		TreeDB db = ImportProcessorsTest.project();
		// An h1 becomes a node named by its text, the plain paragraph after it becomes its
		// _description, and a paragraph of class attribute becomes a key: value attribute.
		importHtml(db, "<html><body><h1>Start</h1><p>The system shall start.</p><p class=\"attribute\">priority: high</p>"
				+ "<h1>Stop</h1><p>It stops.</p></body></html>");
		TreeNode start = db.getNode("/Requirements/Start", Path.QID);
		UUID uid = start.getUUId();
		assertEquals("The system shall start.", start.attrs().getAttributeValue("_description"));
		assertEquals("high", start.attrs().getAttributeValue("priority"));
		assertEquals("It stops.", db.getNode("/Requirements/Stop", Path.QID).attrs().getAttributeValue("_description"));

		String log = importHtml(db, "<html><body><h1>Start</h1><p>The system shall start quickly.</p>"
				+ "<p class=\"attribute\">priority: low</p></body></html>");
		start = db.getNode("/Requirements/Start", Path.QID);
		// An unchanged UUID shows the node was updated in place rather than removed and created
		// again.
		assertEquals(uid, start.getUUId());
		assertEquals("The system shall start quickly.", start.attrs().getAttributeValue("_description"));
		assertEquals("low", start.attrs().getAttributeValue("priority"));
		assertNull(db.getNode("/Requirements/Stop", Path.QID));
		assertTrue(log.contains("removed: /Requirements/Stop"));
	}
}
