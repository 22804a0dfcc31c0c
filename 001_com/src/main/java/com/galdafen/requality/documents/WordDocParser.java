/*
 * Turns an OLE2 (POIFS) binary Word file into XHTML SAX events and Tika metadata, building on
 * Tika's OfficeParser. parse first finds a POIFS root directory from whatever the stream offers.
 * It then reads summary properties from that root with PubSummaryExtractor, detects the document
 * type and records it as the content type. Only Word documents are handed to WordDocExtractor for
 * body text. Resources this method opens itself are released in the finally block; containers that
 * the TikaInputStream already holds are only borrowed.
 */
package com.galdafen.requality.documents;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.CloseShieldInputStream;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.microsoft.OfficeParser;
import org.apache.tika.parser.microsoft.PubSummaryExtractor;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class WordDocParser extends OfficeParser {

    private static final long serialVersionUID = -7303396691077710455L;

    public void parse(InputStream stream, ContentHandler handler,
            Metadata metadata, ParseContext context) throws IOException,
            SAXException, TikaException {
        // Open the POIFS (OLE2) structure
        XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata);
        xhtml.startDocument();

        DirectoryNode root = null;
        Closeable closeable = null;
        NPOIFSFileSystem system = null;
        // TikaInputStream.cast returns null for a plain InputStream, which selects the first
        // branch.
        TikaInputStream tstream = TikaInputStream.cast(stream);
        try {
            if (tstream == null) {
                // The close shield keeps NPOIFSFileSystem from closing the caller's stream when
                // the filesystem is closed.
                closeable = new CloseShieldInputStream(stream);
                system = new NPOIFSFileSystem(
                        (CloseShieldInputStream) closeable);
                root = system.getRoot();
            } else {
                // An already open container, either a whole filesystem or a directory inside one,
                // is reused as is, so closeable and system stay null and the finally block does
                // not close it.
                Object container = tstream.getOpenContainer();
                if (container instanceof NPOIFSFileSystem) {
                    root = ((NPOIFSFileSystem) container).getRoot();
                } else if (container instanceof DirectoryNode) {
                    root = (DirectoryNode) container;
                } else if (tstream.hasFile()) {
                    // A file-backed stream is opened through its FileChannel, so POIFS reads the
                    // file directly rather than consuming an input stream.
                    closeable = tstream.getFileChannel();
                    system = new NPOIFSFileSystem((FileChannel) closeable);
                    root = system.getRoot();
                } else {
                    closeable = new CloseShieldInputStream(tstream);
                    system = new NPOIFSFileSystem((InputStream) closeable);
                    root = system.getRoot();
                }
            }

            // Document Summary
            PubSummaryExtractor pubExtractor = new PubSummaryExtractor(metadata);
            pubExtractor.parseSummaries(root);

            // The type is detected from the entries under root; for UNKNOWN the content type set
            // by the caller is left unchanged.
            POIFSDocumentType type = POIFSDocumentType.detectType(root);
            if (type != POIFSDocumentType.UNKNOWN) {
                metadata.set(Metadata.CONTENT_TYPE, type.toString());
            }

            // Only WORDDOCUMENT emits body content; any other detected type yields metadata plus
            // the empty document from startDocument and endDocument.
            switch (type) {
            case WORDDOCUMENT:
                new WordDocExtractor(context).parse(root, xhtml);
                break;
            };

            if (tstream != null) {
                tstream.close();
            }
            if (root instanceof Closeable) {
                ((Closeable) root).close();
            }
            // endDocument runs only when parsing succeeds; if an exception is thrown, the finally
            // block still closes resources but no closing SAX events are sent.
            xhtml.endDocument();
        } finally {
            if (closeable != null) {
                closeable.close();
            }
            if (system != null) {
                system.close();
            }
            if (root != null && root instanceof Closeable) {
                ((Closeable) root).close();
            }
        }
    }

}
