/*
 * Two tests on change sets. The first commits an attribute, edits the node's JSON file by hand and
 * stamps it with a fixed modification time. It then hands a matching ChangesSet to the tree's
 * delta target and checks that the node takes the new value while the file keeps its edited bytes
 * and time. The second merges two change sets and checks what a create-then-change and a
 * change-then-remove become.
 */
package com.galdafen.requality.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.Test;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;

/**
 * A node file edited outside the program: the storage reports the changed attributes to its tree
 * (as the workbench's DeltaProcessor does after a refresh), and the tree takes them over without
 * writing the file again (a rewrite is seen as one more outside edit, and so on without end).
 */
public class StorageDeltaTest {

	@Test
	public void outsideEditIsAppliedWithoutRewritingTheFile() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		TreeDB db = ResManager.getManager(new String[] { ws.getPath(), ws.getPath() }).createProject("delta");
		TreeNode r1 = db.getNode("/Requirements").createChild("r1", "Requirement");
		r1.attrs().setConstAttribute("owner", "alice", 0);
		r1.commitAttributes();
		File file;
		try (Stream<java.nio.file.Path> files = Files.walk(ws.toPath())) {
			// The node file is located by its name r1.json anywhere under the workspace.
			file = files.filter(p -> p.getFileName().toString().equals("r1.json")).findFirst().get().toFile();
		}
		String edited = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("alice", "bob");
		Files.write(file.toPath(), edited.getBytes(StandardCharsets.UTF_8));
		// A fixed time of 1000000 ms makes any rewrite of the file visible as a different
		// lastModified.
		assertTrue(file.setLastModified(1000000L));

		ChangesSet<Attribute> cs = new ChangesSet<Attribute>();
		cs.addSomeChange("owner", r1.attrs().getAttribute("owner"), new Attribute(
				new AttributeDefinition(r1.getUUId(), "owner", AttributeType.STRING, "bob"), r1.attrs()));
		// The change set pairs the current attribute with a new STRING owner attribute holding the
		// edited value, keyed by owner.
		assertTrue(db.getDeltaTarget().changeAttributes(r1.getUUId(), cs));

		assertEquals("bob", r1.attrs().getAttributeValue("owner"));
		assertEquals(1000000L, file.lastModified());
		assertEquals(edited, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		db.close();
	}

	@Test
	public void mergedChangesKeepCreationAndRemoval() {
		ChangesSet<String> first = new ChangesSet<String>();
		first.addSomeChange("a", null, "1");
		first.addSomeChange("b", "x", "y");
		first.setOrder(new ArrayList<String>(first.getAll()));
		ChangesSet<String> second = new ChangesSet<String>();
		second.addSomeChange("a", "1", "2");
		second.addSomeChange("b", "y", null);
		second.setOrder(new ArrayList<String>(second.getAll()));

		// a went null→1, then 1→2, so it merges into one addition whose new value is 2. b went
		// x→y, then y→null, so it merges into one removal whose old value is x.
		ChangesSet<String> merged = first.merge(second);
		assertEquals(Collections.singleton("a"), merged.getAdded());
		assertEquals("2", merged.getNew("a"));
		assertEquals(Collections.singleton("b"), merged.getRemoved());
		assertEquals("x", merged.getOld("b"));
	}
}
