package com.galdafen.requality.tests;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Coverage of one requirement node: the tests that cover it with their hit counts, and the total
 * number of hits.
 */
public class TreeNodeCoverageInfo {

	/**
	 * Test path -> hits, in registration order.
	 */
	private Map<String, Integer> tests = new LinkedHashMap<String, Integer>();

	private int cntAll = 0;

	/**
	 * Adds cnt hits of the test; hits of a test registered again are summed. A null path counts the
	 * hits without naming a test.
	 */
	public void registerTest(String testPath, int cnt) {
		// The total counts every call, including calls with no test path, so it can exceed the sum
		// of getTestCounts.
		cntAll += cnt;
		if (testPath == null)
			return;
		Integer old = tests.get(testPath);
		tests.put(testPath, old == null ? cnt : old + cnt);
	}

	/**
	 * Parallel to getTestCounts.
	 */
	public String[] getTestPaths() {
		// Both arrays come from the same LinkedHashMap, so index i in each refers to the same
		// test.
		return tests.keySet().toArray(new String[0]);
	}

	public Integer[] getTestCounts() {
		return tests.values().toArray(new Integer[0]);
	}

	public int getCntAll() {
		return cntAll;
	}
}
