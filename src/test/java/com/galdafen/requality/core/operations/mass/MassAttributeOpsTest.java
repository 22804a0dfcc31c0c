/*
 * Checks two attribute jobs of the mass operations on a small requirement tree in a fresh project.
 * tree builds the nodes, args builds the settings map each job takes through applySettings, and
 * execute then runs the job from a given node. Each test builds its own tree, so one test's
 * changes are never seen by another.
 */
package com.galdafen.requality.core.operations.mass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeType;

/** The attribute jobs of the mass operations wizard, given the settings its pages leave. */
public class MassAttributeOpsTest {

	/**
	 * Returns {top, sub}, with sub a child of top, and gives each a STRING attribute prio. sub
	 * holds "1" rather than a word so that a later change of type to INT has a value that can be
	 * converted.
	 */
	static TreeNode[] tree() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		TreeDB db = ResManager.getManager(new String[] { ws.getPath(), ws.getPath() }).createProject("mass");
		TreeNode top = db.getNode("/Requirements").createChild("top", "Requirement");
		TreeNode sub = top.createChild("sub", "Requirement");
		top.attrs().setConstAttribute(AttributeType.STRING, "prio", "high", 0);
		top.commitAttributes();
		sub.attrs().setConstAttribute(AttributeType.STRING, "prio", "1", 0);
		sub.commitAttributes();
		return new TreeNode[] { top, sub };
	}

	/**
	 * Every Argument name is first put with a null value, so a setting the caller leaves out reads
	 * as null, as an untouched wizard page would leave it. The pairs then overwrite:
	 * args("ATTRIBUTE_NAME", "prio") maps ATTRIBUTE_NAME to "prio" and every other name to null.
	 * kv must have an even length, or kv[i + 1] runs past the end.
	 */
	static Map<String, String> args(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (MassOppsArguments.Argument a : MassOppsArguments.Argument.values())
			m.put(a.name(), null);
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void valueChangeSetsEveryNodeBelowTheRoot() throws Exception {
		TreeNode[] t = tree();
		MassAttributeValueChange op = new MassAttributeValueChange();
		op.applySettings(args("ATTRIBUTE_NAME", "prio", "NEW_VALUE", "low"));
		// The job runs only from top, yet both asserts expect "low", so the value change reaches
		// the child as well.
		op.execute(t[0]);
		assertEquals("low", t[0].attrs().getAttributeValue("prio"));
		assertEquals("low", t[1].attrs().getAttributeValue("prio"));
	}

	@Test
	public void typeChangeConvertsAndRenameKeepsType() throws Exception {
		TreeNode[] t = tree();
		MassAttributeTypeChange op = new MassAttributeTypeChange();
		// only a new name, the type left at "<old>"
		op.applySettings(args("ATTRIBUTE_NAME", "prio", "NEW_ATTRIBUTE_NAME", "level"));
		// Only sub is touched, so top keeps its own prio.
		op.execute(t[1]);
		assertNull(t[1].attrs().getAttribute("prio"));
		assertEquals(AttributeType.STRING, t[1].attrs().getAttribute("level").getType());
		// only a new type
		op.applySettings(args("ATTRIBUTE_NAME", "level", "ATTRIBUTE_TYPE", "INT"));
		op.execute(t[1]);
		assertEquals(AttributeType.INT, t[1].attrs().getAttribute("level").getType());
		// sub's STRING "1" comes back as the integer 1 after the conversion to INT.
		assertEquals(1, t[1].attrs().getAttributeValue("level"));
	}
}
