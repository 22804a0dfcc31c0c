package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Document;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * A processor that updates a document from another document of the same tree (its old version),
 * chosen when the processor is configured.
 */
public abstract class DocumentUpdateProcessor extends DocumentProcessor {

	private String oldDocId = null;

	@Override
	public boolean configure(Document doc, Map<String, Object> params, PrintStream ps) {
		if (!super.configure(doc, params, ps))
			return false;
		// No preferred document is given, so without a dialog configure fails.
		Document oldDoc = showSelectAnotherDocumentDialog(doc, null, false);
		if (oldDoc == null)
			return false;
		// Kept as a qualified id and looked up again in the tree given to process.
		oldDocId = oldDoc.getQualifiedId();
		return true;
	}

	@Override
	protected boolean process(String docId, Reader in, Writer out, TreeNode rootNode, PrintStream ps)
			throws IOException {
		Document oldDoc = (Document) rootNode.getTreeDB().getNode(oldDocId, Path.QID);
		if (oldDoc == null)
			throw new IOException("Document " + oldDocId + " is not found");
		InputStream oldIn = oldDoc.getResourceContent(oldDoc.getResourceName());
		if (oldIn == null)
			throw new IOException("Document " + oldDocId + " has no text " + oldDoc.getResourceName());
		// The old text is read with the same encoding as the new one. The new text's reader is
		// closed by the base class.
		try (Reader oldReader = new InputStreamReader(oldIn, encoding)) {
			return process(oldDocId, docId, oldReader, in, out, rootNode, ps);
		}
	}

	/**
	 * Processes the text of the document docId read from reader against the text of the old
	 * document oldDocId read from readerold, and writes the new text of docId to writer.
	 */
	protected abstract boolean process(String oldDocId, String docId, Reader readerold, Reader reader,
			Writer writer, TreeNode rootNode, PrintStream ps) throws IOException;
}
