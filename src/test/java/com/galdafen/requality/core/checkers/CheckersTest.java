/*
 * Builds projects through ResManager and runs checkers over their nodes, recording each mark's
 * target qualified id and description. The first test writes a project with known faults, closes
 * it, reopens it and runs three checkers over every node depth-first; the sorted marks must match
 * a fixed list of six. The second registers a lambda checker and checks that a warning and a
 * problem both come back in the order they were added.
 */
package com.galdafen.requality.core.checkers;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

public class CheckersTest {

	@Test
	public void checkersMarkABrokenProject() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		// The same folder serves as both projects and templates folder.
		String[] config = { ws.getPath(), ws.getPath() };
		TreeDB db = ResManager.getManager(config).createProject("broken");
		TreeNode reqs = db.getNode("/Requirements");
		Document doc = (Document) db.getNode("/Documents").createChild("d.xhtml", "Document");
		Location linked = doc.createLocation(), lonely = doc.createLocation();
		String ghost = UUID.randomUUID().toString();
		// The content refers to the linked location and to a random uuid that no location has;
		// lonely is never referred to.
		doc.setResourceContent("d.xhtml", new ByteArrayInputStream(("<html><body><span class=\"requality_text id_" + linked.getUUId()
				+ "\">a</span><span class=\"requality_text id_" + ghost + "\">b</span></body></html>").getBytes(StandardCharsets.UTF_8)));
		TreeNode r2 = reqs.createChild("r2", "Requirement");
		// Typed attributes are stored from text. "12x" is no INT and "yes" no BOOL, while "1.5" is
		// a valid FLOAT, so ratio draws no mark.
		r2.attrs().setConstAttribute(AttributeType.INT, "count", "12x", 0);
		r2.attrs().setConstAttribute(AttributeType.FLOAT, "ratio", "1.5", 0);
		r2.attrs().setConstAttribute(AttributeType.BOOL, "done", "yes", 0);
		r2.commitAttributes();
		Requirement r1 = (Requirement) reqs.createChild("r1", "Requirement");
		// r1 gets two locations: a real Location's uuid and the qid of a requirement. The
		// attributes are committed after each. Only the second draws a mark, for its wrong type.
		for (String loc : Arrays.asList(linked.getUUId().toString(), "/Requirements/r2")) {
			r1.addLocation(loc);
			r1.commitAttributes();
		}
		// A node of type ErrorNode, which the checkers mark as a corrupted element.
		reqs.createChild("bad", "ErrorNode");
		// Closing and reopening makes the checks run on what was written to disk.
		db.close();

		// the checkers the plug-in registers, run over every node of the reloaded project as a full
		// check does
		db = ResManager.getManager(config).getTreeDB("broken");
		CheckerContainer checkers = new CheckerContainer();
		checkers.addChecker(new NodeAttribChecker());
		checkers.addChecker(new LocationRefsChecker());
		checkers.addChecker(new DocumentRefsChecker());
		List<String> marks = new ArrayList<String>();
		for (TreeNode node : new DeepFirstTreeWalker(db.getRootNode()))
			for (IMark mark : checkers.check(node, true))
				marks.add(((TreeNode) mark.getTarget()).getQualifiedId() + ": " + mark.getDescription());
		// Sorting makes the comparison independent of walk and checker order.
		Collections.sort(marks);
		String l = "Location with QId: ";
		// Exactly these six marks. The linked location, the ratio attribute and the other nodes
		// produce none.
		assertEquals(Arrays.asList(
				"/Documents/d.xhtml: Location in /Documents/d.xhtml with Id: " + ghost + " was missing",
				"/Documents/d.xhtml: " + l + lonely.getQualifiedId() + " was unlinked",
				"/Requirements/bad: Corrupted element",
				"/Requirements/r1: " + l + "r2 has wrong type Requirement",
				"/Requirements/r2: Attribute \"count\" of type INT has wrong value: \"12x\"",
				"/Requirements/r2: Attribute \"done\" of type BOOL has wrong value: \"yes\""), marks);
		db.close();
	}

	@Test
	public void warningsAreReturnedWithProblems() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		TreeDB db = ResManager.getManager(new String[] { ws.getPath(), ws.getPath() }).createProject("warned");
		TreeNode r1 = db.getNode("/Requirements").createChild("r1", "Requirement");
		CheckerContainer checkers = new CheckerContainer();
		// The checker adds a warning, then a problem, and returns true.
		checkers.addChecker((node, result) -> {
			result.add(new CheckerWarning(node, "check me"));
			result.add(new CheckerProblem(node, "broken"));
			return true;
		});
		List<String> marks = new ArrayList<String>();
		for (IMark mark : checkers.check(r1, true))
			marks.add(mark.getDescription());
		// Both kinds of mark are returned, warning first, as added.
		assertEquals(Arrays.asList("check me", "broken"), marks);
		db.close();
	}
}
