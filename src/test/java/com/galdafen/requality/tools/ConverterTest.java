/*
 * Checks Converter, which turns elements of class req into Requality location spans. main writes
 * spec.html.xhtml next to the input. convert on a reader returns a map from requirement path to
 * location ids. A second convert on the same converter writes only its own input.
 */
package com.galdafen.requality.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesTheMarkedUpXhtmlBesideTheInput() throws Exception {
		File in = tmp.newFile("spec.html");
		Files.write(in.toPath(), "<html><body><p><span class=\"req\" id=\"a.b\">Shall start.</span></p><p>Plain</p></body></html>"
				.getBytes(StandardCharsets.UTF_8));
		Converter.main(new String[] { in.getPath() });
		String out = new String(Files.readAllBytes(new File(in.getPath() + ".xhtml").toPath()), StandardCharsets.UTF_8);
		// The pattern needs the requality_text span with an id of hex digits and dashes, the
		// requality_id anchor, the marked text, and the unmarked paragraph left as plain p.
		assertTrue(out, out.matches(".*<span class=\"requality_text id_[-0-9a-f]+\"><a [^>]*class=\"requality_id\".*Shall start\\..*<p>Plain</p>.*"));
		// convert on a file that does not exist returns false.
		assertFalse(Converter.convert(new File(tmp.getRoot(), "none.html").getPath(), new File(tmp.getRoot(), "none.xhtml").getPath()));
	}

	@Test
	public void convertMapsEachRequirementToItsLocations() throws Exception {
		Converter c = new Converter();
		// The id r1;g.r2 names two requirements: the semicolon separates them and the dot becomes
		// a path step, giving /r1 and /g/r2. The struct paragraph with id r1 adds a second
		// location to /r1, and the class x paragraph adds none.
		Map<String, String[]> map = c.convert(new StringReader("<body><p class=\"req\" id=\"r1;g.r2\">One</p><p class=\"struct\" id=\"r1\">Two</p><p class=\"x\">Three</p></body>"),
				new StringWriter());
		assertEquals(2, map.size());
		assertEquals(2, map.get("/r1").length);
		// /g/r2 holds exactly /r1's first location, since both came from the same paragraph.
		assertArrayEquals(new String[] { map.get("/r1")[0] }, map.get("/g/r2"));
		assertEquals("<p>One</p>", c.getLocationDescription(map.get("/g/r2")[0]));
	}

	@Test
	public void secondConvertOnTheSameConverterWritesOnlyItsOwnInput() throws Exception {
		Converter c = new Converter();
		c.convert(new StringReader("<body><p class=\"req\" id=\"r1\">One</p></body>"), new StringWriter());
		StringWriter out = new StringWriter();
		c.convert(new StringReader("<body><p>Two</p></body>"), out);
		assertFalse(out.toString(), out.toString().contains("One"));
	}
}
