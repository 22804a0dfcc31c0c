/*
 * Checks that DiffXml.merge carries requirement markup from an older marked-up document onto the
 * matching text of a newer plain version, and which exception type each kind of I/O failure
 * surfaces as. Each test builds its inputs in a JUnit temporary folder that is removed after the
 * test.
 */
package com.galdafen.requality.xml.diff;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.TransformerException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiffXmlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 into a newly created file of the temporary folder; newFile fails if
	 * this test already used the name.
	 */
	private File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void mergeCarriesTheMarkupOverToTheNewVersion() throws Exception {
		File marked = write("old.xml", "<html><body><p>Users must log in.</p><p>Sessions <span class=\"requality_text id_R2\">"
				+ "<a class=\"requality_id\" id=\"id_R2\" name=\"R2\"></a>shall expire after 30 minutes</span> of inactivity.</p></body></html>");
		File target = write("new.xml", "<html><body><p>Users must log in.</p><p>A brand new paragraph.</p>"
				+ "<p>Sessions shall expire after 30 minutes of inactivity.</p></body></html>");
		// The output file is not created beforehand; merge has to create it.
		File out = new File(tmp.getRoot(), "out.xml");
		DiffXml.merge(marked.getPath(), target.getPath(), out.getPath());
		String merged = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// The marked span lands after the inserted paragraph, so merge aligns the markup by
		// matching text rather than by paragraph position.
		assertTrue(merged, merged.contains("<p>A brand new paragraph.</p><p>Sessions <span class=\"requality_text id_R2\">"));
		// The empty anchor comes out self-closed, which is why the match starts at "/>".
		assertTrue(merged, merged.contains("/>shall expire after 30 minutes</span> of inactivity.</p></body>"));
	}

	@Test(expected = TransformerException.class)
	public void mergeReportsAnOutputFileItCannotWrite() throws Exception {
		File doc = write("doc.xml", "<html><body><p>Users must log in.</p></body></html>");
		// The output's parent directory does not exist, so the file cannot be opened; this
		// surfaces as a TransformerException, not an IOException.
		DiffXml.merge(doc.getPath(), doc.getPath(), new File(tmp.getRoot(), "missing/out.xml").getPath());
	}

	@Test(expected = TransformerException.class)
	public void mergeReportsAWriterThatFails() throws Exception {
		String doc = "<html><body><p>Users must log in.</p></body></html>";
		Writer out = Files.newBufferedWriter(new File(tmp.getRoot(), "out.xml").toPath());
		// The writer is closed before merge runs, so any write to it fails.
		out.close();
		DiffXml.merge(new StringReader(doc), new StringReader(doc), out);
	}

	@Test(expected = IOException.class)
	public void mergeReportsAnInputFileItCannotRead() throws Exception {
		File doc = write("doc.xml", "<html><body><p>Users must log in.</p></body></html>");
		// The second input names a file that was never created; a read failure surfaces as an
		// IOException.
		DiffXml.merge(doc.getPath(), new File(tmp.getRoot(), "missing.xml").getPath(), new File(tmp.getRoot(), "out.xml").getPath());
	}
}
