/*
 * Builds two requirements that reference each other through a ref attribute, feeds /Requirements
 * to TraceabilityDataSource, and checks the link it forms for a traced node's name.
 */
package com.galdafen.requality.report;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;

public class TraceabilityDataSourceTest {

	/**
	 * Sets a REFERENCE attribute named ref on from, whose value provider holds the qualified id of
	 * to, with flags detected from the name, and commits it.
	 */
	private static void ref(TreeNode from, TreeNode to) {
		from.attrs().setAttribute(new AttributeDefinition(from.getUUId(), "ref",
				new ReferenceValueProvider(AttributeType.REFERENCE, to.getQualifiedId()), AttributeDefinition.detectFlags("ref")));
		from.commitAttributes();
	}

	/** With the default settings a traced node's name links to its entry on the same page. */
	@Test
	public void defaultSettingsLinkATracedNodeToThisPage() throws Exception {
		String ws = Files.createTempDirectory("rq-ws").toString();
		TreeDB db = ResManager.getManager(new String[] { ws, ws }).createProject("t");
		TreeNode reqs = db.getNode("/Requirements");
		TreeNode r1 = reqs.createChild("R1", "Requirement"), r2 = reqs.createChild("R2", "Requirement");
		ref(r1, r2);
		ref(r2, r1);
		TraceabilityDataSource trace = new TraceabilityDataSource();
		// Covers the Requirement nodes under /Requirements and follows the ref attribute; the null
		// arguments leave the remaining settings at their defaults.
		trace.initData(reqs, "Requirement", null, "reference", "ref", null, null);
		String name = r2.getUserVisibleName(false);
		String line = trace.formSecondString(true, name, reqs, "ref");
		// The expected link is the tree's resource name, then -trace.htm, then an anchor with the
		// node's visible name, so it points into the same trace page.
		assertTrue(line, line.contains("href='" + db.getResName() + "-trace.htm#" + name + "'"));
	}
}
