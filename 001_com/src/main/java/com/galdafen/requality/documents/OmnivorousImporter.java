package com.galdafen.requality.documents;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.Converter;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.ToXMLContentHandler;
import org.xml.sax.ContentHandler;

/**
 * Imports documents of any format into XHTML documents of a project: HTML is read as it is, Word
 * 97-2003 documents go through WordDocParser and all other formats through Tika. Pictures and other
 * embedded files are saved beside the resulting XHTML, as are the pictures an HTML document links.
 */
public class OmnivorousImporter {
	/**
	 * Matches charset=... in a meta element and encoding=... in an XML declaration, quoted or not;
	 * group 1 holds the name.
	 */
	private static final Pattern CHARSET = Pattern.compile("(?:charset|encoding)\\s*=\\s*[\"']?\\s*([-\\w.:]+)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Prefix of embedded resource links; parse removes it wherever it follows a quote.
	 */
	private static final String EMBEDDED = "embedded:";

	/**
	 * Saves each embedded file of a parsed document under its resource name into a folder.
	 */
	private static class ResourceExtractor implements EmbeddedDocumentExtractor {
		private File folder;

		ResourceExtractor(File folder) {
			this.folder = folder;
		}

		@Override
		public boolean shouldParseEmbedded(Metadata metadata) {
			// Embedded files without a resource name are skipped, since there is no name to save
			// them under.
			return metadata.get(Metadata.RESOURCE_NAME_KEY) != null;
		}

		@Override
		public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml)
				throws IOException {
			// getName keeps only the last part of the name, so a name with folders still lands
			// directly in folder; two files with the same name overwrite each other.
			String name = new File(metadata.get(Metadata.RESOURCE_NAME_KEY)).getName();
			folder.mkdirs();
			Files.copy(stream, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * The charset that the HTML text declares in its XML declaration or meta element, "UTF-8" when
	 * it declares none or one that Java does not know.
	 */
	public static String getCharset(String html) {
		if (html != null) {
			// Only the text before <body is searched, so charset words in the body are not taken;
			// without a body the whole text is searched.
			int head = html.toLowerCase().indexOf("<body");
			Matcher m = CHARSET.matcher(head > -1 ? html.substring(0, head) : html);
			while (m.find()) {
				// The first name Java knows wins; unknown names are skipped and the search goes
				// on. Example: encoding="foo" followed by charset=utf-8 gives UTF-8.
				try {
					return Charset.forName(m.group(1)).name();
				} catch (Exception e) {
				}
			}
		}
		return StandardCharsets.UTF_8.name();
	}

	/**
	 * Imports source into the XHTML file out of the document docId of db. Text marked as
	 * requirement locations (requality markup) becomes Location nodes of the document, linked to
	 * the requirements under rootReq. Progress is printed to ps.
	 */
	public void importDocument(String docId, File source, File out, TreeDB db, TreeNode rootReq, PrintStream ps)
			throws Exception {
		ps.println("Importing " + source.getName() + "...");
		// Pictures and embedded files go into the folder of out, because the XHTML refers to them
		// relative to it.
		File resFolder = out.getAbsoluteFile().getParentFile();
		resFolder.mkdirs();
		String name = source.getName().toLowerCase();
		String html;
		if (name.endsWith(".html") || name.endsWith(".htm") || name.endsWith(".xhtml") || name.endsWith(".xht")) {
			byte[] bytes = Files.readAllBytes(source.toPath());
			// ISO-8859-1 turns every byte into exactly one char, so the declared charset can be
			// read before it is known; the bytes are then decoded again with it.
			html = new String(bytes, getCharset(new String(bytes, StandardCharsets.ISO_8859_1)));
			// Only HTML links pictures as separate files; the other formats bring theirs as
			// embedded files through ResourceExtractor.
			copyImages(html, source.getAbsoluteFile().getParentFile(), resFolder);
		} else if (name.endsWith(".doc")) {
			html = importDOC(source, resFolder);
		} else {
			html = parse(new AutoDetectParser(), source, resFolder);
		}

		StringWriter clean = new StringWriter();
		// UTF-8, the same encoding as the writer of out below.
		DocumentImporter.cleanHtml(new StringReader(html), StandardCharsets.UTF_8.name(), clean);

		Converter converter = new Converter();
		Writer writer = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8);
		Map<String, String[]> locations;
		// The writer is closed even when conversion throws.
		try {
			locations = converter.convert(new StringReader(clean.toString()), writer);
		} finally {
			writer.close();
		}
		// Without locations nothing is stored and no count is printed.
		if (!locations.isEmpty()) {
			// rootReq must be a Requirement here; any other node type fails the cast.
			converter.store(locations, docId, db, (Requirement) rootReq);
			ps.println(locations.size() + " requirement(s) linked to the document");
		}
		ps.println("Imported " + source.getName() + " to " + out.getName());
	}

	/**
	 * Copies the pictures that the HTML refers to by a path relative to srcFolder into resFolder
	 * under the same path, so that the links of the imported XHTML and of its locations hold there.
	 */
	private static void copyImages(String html, File srcFolder, File resFolder) throws IOException {
		Matcher m = RequalityCLI.getImagePattern().matcher(html);
		while (m.find()) {
			// Group 4 is used as the link; decoding it lets, for example, %20 find a file name
			// with a space.
			String src = URLDecoder.decode(m.group(4), StandardCharsets.UTF_8.name());
			File img = new File(srcFolder, src);
			File dest = new File(resFolder, src);
			// Links to missing files are skipped, and so are links that leave srcFolder or
			// resFolder once normalized, such as ../x.png.
			if (img.isFile() && img.toPath().normalize().startsWith(srcFolder.toPath().normalize())
					&& dest.toPath().normalize().startsWith(resFolder.toPath().normalize())) {
				// Creates the subfolders of the link so that the same relative path holds under
				// resFolder.
				dest.getParentFile().mkdirs();
				Files.copy(img.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Converts a Word 97-2003 document to XHTML, saving its pictures into resFolder.
	 * @return the XHTML text
	 */
	public String importDOC(File doc, File resFolder) throws Exception {
		return parse(new WordDocParser(), doc, resFolder);
	}

	private String parse(Parser parser, File file, File resFolder) throws Exception {
		// The extractor set in the context receives every embedded file of the parse.
		ParseContext context = new ParseContext();
		context.set(EmbeddedDocumentExtractor.class, new ResourceExtractor(resFolder));
		ToXMLContentHandler handler = new ToXMLContentHandler(StandardCharsets.UTF_8.name());
		Metadata metadata = new Metadata();
		// The file name lets the auto-detecting parser pick the format by extension.
		metadata.set(Metadata.RESOURCE_NAME_KEY, file.getName());
		InputStream is = TikaInputStream.get(file.toPath());
		// The stream is closed even when parsing throws.
		try {
			parser.parse(is, handler, metadata, context);
		} finally {
			is.close();
		}
		// embedded files are saved beside the document, so they are referred to by name
		return handler.toString().replace("\"" + EMBEDDED, "\"");
	}
}
