/*
 * Checks the usage text of RequalityCLI by running main with System.out redirected to a buffer.
 */
package com.galdafen.requality.tools;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RequalityCLIHelpTest {

	static String run(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped only while main runs and is restored in finally, so a main that
		// throws still leaves the real stream in place.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			RequalityCLI.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void helpPrintsUsage() throws Exception {
		assertTrue(run("help").contains("Usage: requality <help|convert|report|fixdocs> [params]"));
		assertTrue(run("help", "convert").contains("Usage: requality convert <path to database> <path to document>"));
		// An unknown command falls back to the general usage line.
		assertTrue(run("nosuchcommand").contains("Usage: requality <help|convert|report|fixdocs> [params]"));
	}
}
