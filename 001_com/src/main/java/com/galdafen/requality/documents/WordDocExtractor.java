package com.galdafen.requality.documents;

import java.io.IOException;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.microsoft.WordExtractor;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.SAXException;

/**
 * Tika's Word 97-2003 extractor, with the body extraction open to WordDocParser. Embedded
 * pictures go to the EmbeddedDocumentExtractor of the parse context.
 */
public class WordDocExtractor extends WordExtractor {

	public WordDocExtractor(ParseContext context) {
		// A new empty Metadata is passed, so document metadata found here does not reach the
		// caller.
		super(context, new Metadata());
	}

	/**
	 * Writes the text of the Word document stored in root to xhtml.
	 */
	@Override
	public void parse(DirectoryNode root, XHTMLContentHandler xhtml) throws IOException, SAXException, TikaException {
		// Overridden only to make the method public; all the work is the superclass's.
		super.parse(root, xhtml);
	}
}
