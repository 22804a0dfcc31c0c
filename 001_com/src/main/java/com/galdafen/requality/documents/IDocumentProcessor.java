package com.galdafen.requality.documents;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Document;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

/**
 * A processor of imported documents, registered through the document processor extension point.
 */
public interface IDocumentProcessor {

	/**
	 * Sets the optional settings wizard of this processor (null when it has none).
	 */
	public void setWizard(Object wizard);

	/**
	 * Asks the user for the settings of processing doc.
	 * @return the settings, or null to keep the saved ones
	 */
	public Map<String, Object> showWizard(Document doc);

	/**
	 * Prepares the processing of doc with the given settings.
	 * @return false when doc must not be processed
	 */
	public boolean configure(Document doc, Map<String, Object> params, PrintStream ps);

	/**
	 * Processes the configured document docId against the tree under rootNode.
	 * @param monitor may be null
	 * @return true on success
	 */
	public boolean process(String docId, TreeNode rootNode, PrintStream ps, IProgressMonitor monitor) throws IOException;
}
