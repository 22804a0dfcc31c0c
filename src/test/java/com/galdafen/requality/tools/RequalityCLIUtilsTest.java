package com.galdafen.requality.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

/**
 * The rules the commands and editors rest on: image path rewriting and the next free id.
 */
public class RequalityCLIUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void updateImagesCopiesFoundPicturesAndRewritesTheirPaths() throws Exception {
		File res = tmp.newFolder("res");
		File other = tmp.newFolder("other");
		byte[] pic = { 1, 2, 3 };
		Files.write(new File(other, "my pic.png").toPath(), pic);
		Files.write(new File(res, "rel.png").toPath(), pic);
		// %20 in the absolute path is decoded, so the copy is named "my pic.png".
		String html = "<p><img alt=\"a\" src=\"" + other.getAbsolutePath() + "/my%20pic.png\"/>"
				+ "<object type=\"image/png\" data=\"rel.png\"></object>"
				+ "<object type=\"application/pdf\" data=\"rel.png\"></object>"
				+ "<img src=\"missing.png\"/><img src=\"{node.resURL}/kept.png\"/></p>";
		List<File> added = new ArrayList<File>();

		// res is the node's resource folder. Each file copied there is appended to added in the
		// order the elements appear.
		String out = RequalityCLI.updateImages(res.toURI(), html, added);

		// an absolute path (URL-encoded) and a path relative to the folder are copied there
		assertEquals("<p><img alt=\"a\" src=\"{node.resURL}/my pic.png\"/>"
				+ "<object type=\"image/png\" data=\"{node.resURL}/rel.png\"></object>"
				// no image object, a missing file and a path already in the node stay as they are
				+ "<object type=\"application/pdf\" data=\"rel.png\"></object>"
				+ "<img src=\"missing.png\"/><img src=\"{node.resURL}/kept.png\"/></p>", out);
		assertEquals(Arrays.asList(new File(res, "my pic.png"), new File(res, "rel.png")), added);
		assertTrue(Arrays.equals(pic, Files.readAllBytes(new File(res, "my pic.png").toPath())));
		assertTrue(Arrays.equals(pic, Files.readAllBytes(new File(res, "rel.png").toPath())));
	}

	@Test
	public void nextIdFollowsTheHighestNumberOfTheType() throws Exception {
		// The width is kept with leading zeros and grows only when the number needs it, as 99
		// becomes 100.
		assertEquals("req010", RequalityCLI.incLastNumberInString("req009"));
		assertEquals("100", RequalityCLI.incLastNumberInString("99"));
		// The highest trailing number plus one: r9 gives r10. x has no number and is ignored.
		assertEquals("r10", RequalityCLI.getNextId(new HashSet<String>(Arrays.asList("r1", "r9", "x"))));

		TreeDB db = ResManager.getManager(new String[] { tmp.newFolder().getPath(), tmp.getRoot().getPath() })
				.createProject("ids");
		TreeNode reqs = db.getNode("/Requirements");
		TreeNode parent = reqs.createChild("parent", "Requirement");
		// the empty parent gets the prefix and the first number
		assertEquals("REQ-001", RequalityCLI.getNextId(parent, "Requirement", "REQ-"));
		// Requirements reach 3, and Comments hold 4 and 9. REQ005 shows that 9 is not the base and
		// the taken 4 is passed over.
		parent.createChild("REQ001", "Requirement");
		parent.createChild("REQ003", "Requirement");
		parent.createChild("REQ009", "Comment");
		parent.createChild("REQ004", "Comment");
		// other types don't count, but their ids are skipped
		assertEquals("REQ005", RequalityCLI.getNextId(parent, "Requirement", "REQ-"));
		// nodes of the work list count as children
		TreeNode pending = reqs.createChild("REQ007", "Requirement");
		// REQ007 from the list beats REQ003. With a null prefix the result copies the ids found.
		assertEquals("REQ008", RequalityCLI.getNextId(Collections.singletonList(pending), parent, "Requirement", null));
		db.close();
	}
}
