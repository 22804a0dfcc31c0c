/*
 * Exercises virtual nodes, whose children are clones of a target subtree. One test checks that a
 * reused subtree survives closing and reopening the project and appears in an instantiated tree.
 * Another gives each clone its own value from a CYCLE generator, computed by a JavaScript formula.
 * A third checks that an ancestor is refused as target. children flattens a node's clones into a
 * sorted map for comparison, and project either creates a named project or reopens the one in a
 * workspace.
 */
package com.galdafen.requality.nodetypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.Test;

import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.nodeiterators.RequalityChildIterator;
import com.galdafen.requality.core.nodeiterators.ReuseRequalityChildIterator;

public class VirtualNodeTest {

	/** Child id -> the value of attribute key on it, and the ids of the child's own children. */
	private static Map<String, String> children(TreeNode node, String key) {
		// The TreeMap sorts entries by child id. Each value is the attribute (or an empty string
		// when key is null or the attribute is absent) followed by /id for each grandchild, so R1
		// with child R11 maps to /R11.
		Map<String, String> m = new TreeMap<String, String>();
		for (TreeNode c : node.getWorkChildren()) {
			String sub = "";
			for (TreeNode cc : c.getWorkChildren())
				sub += "/" + cc.getId();
			m.put(c.getId(), (key == null ? "" : c.attrs().getStringAttributeValue(key, "")) + sub);
		}
		return m;
	}

	private static TreeDB project(File ws, String name) {
		ResManager rm = ResManager.getManager(new String[] { ws.getPath(), ws.getPath() });
		// With a null name, the first entry of the workspace listing is opened, so reopening
		// relies on the workspace holding that one project.
		return name == null ? rm.getTreeDB(ws.list()[0]) : rm.createProject(name);
	}

	@Test
	public void reusedSubtreeShowsInTheInstanceTreeAfterReopening() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		TreeDB db = project(ws, "reuse");
		TreeNode reqs = db.getNode("/Requirements");
		TreeNode lib = reqs.createChild("LIB", "Requirement");
		lib.createChild("R1", "Requirement").createChild("R11", "Requirement");
		lib.createChild("R2", "Requirement");
		VirtualNode vn = (VirtualNode) reqs.createChild("USE", "Requirement").createChild("V", "VirtualNode");
		// The iterator and the target are set in one transaction and committed together.
		db.startTransaction("reuse", false);
		vn.setChildIterator(RequalityChildIterator.fromAttributeString(null, vn, "1|UUID:|1"));
		vn.setTarget(lib);
		vn.commitAttributes();
		db.commit();
		// the clones in the project tree show the reused subtree, as the instance tree does
		assertEquals(Map.of("R1", "/R11", "R2", ""), children(vn, null));
		// Closing, then reopening from the same workspace, checks that the target was stored and
		// not only held in memory.
		db.close();

		db = project(ws, null);
		VirtualNode reopened = (VirtualNode) db.getNode("/Requirements/USE/V");
		assertEquals(db.getNode("/Requirements/LIB"), reopened.getTarget());
		// initVirtualTreeDB builds an instance tree named inst from the project; both the virtual
		// node and the original LIB subtree show the same children there.
		TreeDB inst = Instantiator.initVirtualTreeDB(db, "inst", null, new HashMap<String, Object>(), true);
		assertEquals(Map.of("R1", "/R11", "R2", ""), children(inst.getNode("/Requirements/USE/V"), null));
		assertEquals(Map.of("R1", "/R11", "R2", ""), children(inst.getNode("/Requirements/LIB"), null));
		db.close();
	}

	/**
	 * A CYCLE generator gives the virtual node the list x = 1..max; one clone of the target is made
	 * per value, and the target's formula is computed by JavaScript with the clone's x.
	 */
	@Test
	public void javaScriptValuesArePerCloneAndFollowTheList() throws Exception {
		TreeDB db = project(Files.createTempDirectory("rq-ws").toFile(), "generate");
		TreeNode reqs = db.getNode("/Requirements");
		TreeNode r1 = reqs.createChild("R1", "Requirement");
		r1.createChild("R11", "Requirement");
		Map<String, TypedValue> formula = new HashMap<String, TypedValue>();
		// The formula reads x, the value the CYCLE generator gives each clone; for x = 2 it yields
		// mode 20.
		formula.put(AttributeGenerator.SETT_FORMULA, new TypedValue(AttributeType.STRING, "'mode ' + (x * 10)"));
		r1.attrs().setConstAttribute("gen", new AttributeGenerator(UUID.randomUUID(), formula), 0);
		r1.commitAttributes();
		VirtualNode vn = (VirtualNode) reqs.createChild("W", "VirtualNode");
		// The list is set before the target; setCycle commits in its own transaction.
		setCycle(vn, 3);
		db.startTransaction("generate", false);
		vn.setTarget(r1);
		vn.commitAttributes();
		((ReuseRequalityChildIterator) vn.getChildIterator()).addAttributeVar(vn, db);
		vn.commitAttributes();
		db.commit();
		// Clone ids join the target id, the variable name and its value: min 1, max 3, iteration 1
		// gives R1x-1, R1x-2 and R1x-3, each with R11 under it.
		assertEquals(Map.of("R1x-1", "mode 10/R11", "R1x-2", "mode 20/R11", "R1x-3", "mode 30/R11"), children(vn, "gen"));

		TreeDB inst = Instantiator.initVirtualTreeDB(db, "inst", null, new HashMap<String, Object>(), true);
		assertEquals(Map.of("R1x-1", "mode 10/R11", "R1x-2", "mode 20/R11", "R1x-3", "mode 30/R11"),
				children(inst.getNode("/Requirements/W"), "gen"));

		// a shorter list drops the clone of the value that is gone
		setCycle(vn, 2);
		assertEquals(Map.of("R1x-1", "mode 10/R11", "R1x-2", "mode 20/R11"), children(vn, "gen"));
		db.close();
	}

	/**
	 * Builds a CYCLE generator from 1 to max in steps of 1 and stores it on the node as const
	 * attribute x, in a transaction of its own.
	 */
	private static void setCycle(VirtualNode vn, int max) {
		Map<String, TypedValue> cycle = new HashMap<String, TypedValue>();
		cycle.put("generator_type", new TypedValue(AttributeType.STRING, "CYCLE"));
		cycle.put(AttributeGenerator.SETT_MIN, new TypedValue(AttributeType.INT, 1));
		cycle.put(AttributeGenerator.SETT_MAX, new TypedValue(AttributeType.INT, max));
		cycle.put(AttributeGenerator.SETT_ITERATION, new TypedValue(AttributeType.INT, 1));
		vn.getTreeDB().startTransaction("list", false);
		vn.attrs().setConstAttribute("x", new AttributeGenerator(UUID.randomUUID(), cycle), 0);
		vn.commitAttributes();
		vn.getTreeDB().commit();
	}

	@Test
	public void targetingAnAncestorIsRefused() throws Exception {
		TreeDB db = project(Files.createTempDirectory("rq-ws").toFile(), "recursion");
		TreeNode parent = db.getNode("/Requirements").createChild("P", "Requirement");
		VirtualNode vn = (VirtualNode) parent.createChild("V", "VirtualNode");
		// checkTarget returns a non-null result for the parent, and setTarget throws a
		// RuntimeException for it.
		assertNotNull(vn.getChildIterator().checkTarget(vn, parent));
		try {
			vn.setTarget(parent);
			fail("an ancestor accepted as target");
		} catch (RuntimeException e) {
		}
		// The refused call leaves no target set.
		assertNull(vn.getTarget());
		db.close();
	}
}
