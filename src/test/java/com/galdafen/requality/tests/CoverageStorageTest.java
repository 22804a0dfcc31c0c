/*
 * Checks that coverage data loaded for one tree stays apart from data loaded for another.
 */
package com.galdafen.requality.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.galdafen.requality.core.MemoryStorage;
import com.galdafen.requality.core.TreeDB;

public class CoverageStorageTest {

	/**
	 * Writes a coverage file that marks qid as covered by one hit, binds a CoverageStorage with a
	 * CoverageFromFile source to a new in-memory tree, and loads it.
	 */
	private static CoverageStorage load(String qid) throws Exception {
		File f = File.createTempFile("rq-cov", ".xml");
		Files.write(f.toPath(), ("<coverageInfo><reqcoverage qid=\"" + qid
				+ "\"><covered_by uri=\"t\" hits=\"1\"/></reqcoverage></coverageInfo>").getBytes(StandardCharsets.UTF_8));
		CoverageStorage cs = CoverageStorage.getStorage(TreeDB.load(new MemoryStorage()), new CoverageFromFile());
		cs.setSettings(new String[] { f.getPath() });
		assertTrue(cs.loadStorage());
		return cs;
	}

	@Test
	public void eachTreeKeepsItsOwnCoverage() throws Exception {
		CoverageStorage first = load("/r1");
		// The second load uses a different tree and file; first must still see /r1 as covered and
		// must not see /r2.
		load("/r2");
		assertTrue(first.isCovered("/r1"));
		assertFalse(first.isCovered("/r2"));
	}
}
