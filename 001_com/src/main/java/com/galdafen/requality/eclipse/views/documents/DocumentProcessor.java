package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.documents.IDocumentProcessor;
import com.galdafen.requality.documents.IProgressMonitor;
import com.galdafen.requality.eclipse.core.ReqSettings;
import com.galdafen.requality.eclipse.ui.dialogs.BigMessageDialog;
import com.galdafen.requality.eclipse.ui.dialogs.SelectDocDialog;
import com.galdafen.requality.eclipse.wizards.DocWizard;
import com.galdafen.requality.nodetypes.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Base class of the document processors. The document text (the resource of the Document node) is
 * read with the encoding, handed to the subclass together with a writer, and what the subclass
 * writes replaces the document text.
 */
public abstract class DocumentProcessor implements IDocumentProcessor {

	/**
	 * Set by the plug-in activator. Without the workbench no dialog is shown: messages go to the
	 * print stream given to configure.
	 */
	public static boolean eclipseGUI = false;

	/**
	 * Encoding of the document text, read and written.
	 */
	protected String encoding = "UTF-8";

	/**
	 * A message that process shows when the subclass has finished (null for none).
	 */
	protected String messageBoxMessage = null;
	protected String messageBoxTitle = null;

	private boolean showMessages = true;
	private Object wizard = null;
	private PrintStream pstream = null;
	private IProgressMonitor monitor = null;

	@Override
	public void setWizard(Object wizard) {
		this.wizard = wizard;
	}

	public void setShowMessages(boolean show) {
		this.showMessages = show;
	}

	/**
	 * Opens the settings wizard (if the processor has one) over the settings saved for this
	 * processor in the tree of doc.
	 * @return the settings the user confirmed, or null when there is no wizard or it was cancelled
	 */
	@Override
	public Map<String, Object> showWizard(final Document doc) {
		// Without the workbench, or when the registered wizard is no DocWizard, there is nothing
		// to show.
		if (!eclipseGUI || !(wizard instanceof DocWizard))
			return null;
		final DocWizard wiz;
		// The wizard class needs a public no-argument constructor. Otherwise the error is logged
		// and no settings are returned.
		try {
			// A wizard serves one dialog, which disposes its pages: each run opens a new wizard of
			// the registered class.
			wiz = (DocWizard) wizard.getClass().getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			RLogger.logError(e.toString());
			return null;
		}
		// Settings are kept per processor class and stored in the tree of doc, so each tree has
		// its own.
		final ReqSettings rs = new ReqSettings(getClass().getCanonicalName());
		rs.load(getClass().getCanonicalName(), doc.getTreeDB());
		// Settings not saved yet start from the wizard's defaults.
		Map<String, Object> defs = wiz.getDefaultSettings();
		for (String key : defs.keySet())
			if (rs.getString(key) == null && defs.get(key) != null)
				rs.put(key, defs.get(key).toString());
		wiz.setReqSettings(rs);
		// An array lets the Runnable hand back the result. It starts as CANCEL so a dialog that
		// never opens counts as cancelled.
		final int[] res = { Window.CANCEL };
		// syncExec blocks until the dialog is closed on the UI thread, so res[0] is final when it
		// is checked below.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				WizardDialog wd = new WizardDialog(getShell(), wiz);
				res[0] = wd.open();
			}
		});
		if (res[0] != Window.OK)
			return null;
		// The wizard edited rs itself, so its map holds the confirmed values.
		return rs.getMap();
	}

	@Override
	public boolean configure(Document doc, Map<String, Object> params, PrintStream ps) {
		this.pstream = ps;
		return true;
	}

	/**
	 * Processes the document docId: its text goes through
	 * {@link #process(String, Reader, Writer, TreeNode, PrintStream)} and the result is stored back
	 * as the document text.
	 */
	@Override
	public boolean process(String docId, TreeNode rootNode, PrintStream ps, IProgressMonitor monitor)
			throws IOException {
		this.monitor = monitor;
		// A null stream keeps the one given to configure.
		if (ps != null)
			pstream = ps;
		// Cleared so a message set by an earlier run is never shown again.
		messageBoxMessage = null;
		messageBoxTitle = null;
		Document doc = (Document) rootNode.getTreeDB().getNode(docId, Path.QID);
		if (doc == null)
			throw new IOException("Document " + docId + " is not found");
		String resName = doc.getResourceName();
		InputStream in = doc.getResourceContent(resName);
		if (in == null)
			throw new IOException("Document " + docId + " has no text " + resName);
		if (monitor != null)
			monitor.beginTask("Processing " + docId, 2);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		boolean res;
		// The reader closes with the try. The writer is closed here to flush its encoded bytes
		// into bout before they are read. If the subclass throws, nothing is stored.
		try (Reader reader = new InputStreamReader(in, encoding)) {
			Writer writer = new OutputStreamWriter(bout, encoding);
			res = process(docId, reader, writer, rootNode, ps);
			writer.close();
		}
		// On failure or cancellation the document text is left unchanged and no message is shown.
		if (!res || isCanceled())
			return false;
		if (monitor != null)
			monitor.worked(1);
		ByteArrayInputStream newText = new ByteArrayInputStream(bout.toByteArray());
		// ProcessorData tells listeners the whole text was replaced.
		doc.setResourceContent(resName, newText, new ProcessorData());
		newText.close();
		// The cached DOM belongs to the old text.
		doc.resetUTI();
		if (monitor != null)
			monitor.worked(1);
		if (messageBoxMessage != null)
			showMessageBox(messageBoxTitle, messageBoxMessage);
		return true;
	}

	/**
	 * Processes the text of the document docId read from in and writes the new text to out.
	 * @return false when processing failed or was cancelled (the document text is then kept)
	 */
	protected abstract boolean process(String docId, Reader in, Writer out, TreeNode rootNode, PrintStream ps)
			throws IOException;

	protected boolean isCanceled() {
		return monitor != null && monitor.isCanceled();
	}

	private static Shell getShell() {
		// The active workbench window's shell comes first; otherwise the display's active shell,
		// which may be null.
		if (PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null)
			return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		return Display.getDefault().getActiveShell();
	}

	private boolean isInteractive() {
		return eclipseGUI && showMessages;
	}

	private void printMessage(String title, String message) {
		// Without a stream, messages go to the log.
		if (pstream != null)
			pstream.println(title + ": " + message);
		else
			RLogger.logInfo(title + ": " + message);
	}

	protected void showMessageBox(final String title, final String message) {
		if (!isInteractive()) {
			printMessage(title, message);
			return;
		}
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(getShell(), title, message);
			}
		});
	}

	/**
	 * Shows a long message in a scrollable box.
	 */
	protected void showBIGMessageBox(final String title, final String message) {
		if (!isInteractive()) {
			printMessage(title, message);
			return;
		}
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				new BigMessageDialog(getShell(), title, title, message, "", MessageDialog.INFORMATION,
						new String[] { IDialogConstants.OK_LABEL }, 0).open();
			}
		});
	}

	/**
	 * Asks for another document of the tree of doc (for example the previous version of doc).
	 * @param prefferedDoc the document to take without asking when force is set or no dialog can
	 *            be shown
	 * @return the chosen document, or null when none was chosen
	 */
	protected Document showSelectAnotherDocumentDialog(final Document doc, Document prefferedDoc, boolean force) {
		// A preferred document is taken without asking when forced, or when no dialog can be
		// shown.
		if (prefferedDoc != null && (force || !isInteractive()))
			return prefferedDoc;
		// Not interactive and no preferred document: nothing can be chosen.
		if (!isInteractive())
			return null;
		final Document[] res = { null };
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				SelectDocDialog dialog = new SelectDocDialog(getShell(), doc.getTreeDB()) {
					@Override
					public boolean canSelect() {
						if (!super.canSelect())
							return false;
						// Only a document other than doc itself can be chosen.
						return selectedNode instanceof Document && !selectedNode.getUUId().equals(doc.getUUId());
					}
				};
				if (dialog.open() == Window.OK)
					res[0] = (Document) dialog.getResult();
			}
		});
		return res[0];
	}
}
