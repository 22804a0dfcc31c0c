package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.merge.MergeProcessor;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Carries locations over from an older document. merge writes the new HTML and returns the ids of
 * old locations it kept, which are then recreated in the new document, their marks renamed to the
 * new locations.
 */
public class LocationTracker extends DocumentProcessor {

    private Document oldDocument = null;
    private TreeDB db;
    private String[] mergedLocations;

    /**
     * process relies on db and oldDocument, which are set only here, so this must have returned
     * true first.
     */
    @Override
    public boolean configure(final Document doc, Map<String, Object> params, PrintStream ps) {
        db = doc.getTreeDB();
        // Asked on the UI thread, since processing runs in a job.
        oldDocument = showSelectAnotherDocumentDialog(doc, null, false);
        return oldDocument != null;
    }

    protected boolean process(String docId, final Reader reader, final Writer writer, TreeNode rootNode, PrintStream ps) throws IOException {

        Document newDoc = (Document) db.getNode(docId);
        // The old HTML is read as UTF-8.
        final InputStreamReader oldIn = new InputStreamReader(new FileInputStream(new java.io.File(oldDocument.getHTMLPath())), "UTF-8");
        final MergeProcessor mp = MergeProcessor.getInstance();
        final StringWriter merged = new StringWriter();
        mergedLocations = null;

        // The dialogs are opened on the UI thread, since processing runs in a job.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                try {
                    Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                    ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
                    // fork=true runs the merge outside the UI thread, and cancelable=false offers no
                    // cancel. run returns only after the runnable ends. mergedLocations is a field because
                    // the anonymous runnable cannot assign a local.
                    dialog.run(true, false, new IRunnableWithProgress() {
                        public void run(final IProgressMonitor monitor) {
                            monitor.beginTask("Updating document...", IProgressMonitor.UNKNOWN);
                            mergedLocations = mp.merge(oldIn, reader, merged);
                            monitor.done();
                        }
                    });
                } catch (InvocationTargetException e) {
                    // Failures are shown in a dialog and not rethrown.
                    e.printStackTrace();
                    MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Document processing report", "Internal error occured");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Document processing report", "Internal error occured");
                }
            }
        });

        oldIn.close();
        if (mergedLocations == null) {
            return false;
        }

        int processedLocations = 0;
        String text = merged.toString();

        // recreate surviving locations in the new document and relink their requirements
        for (String id : mergedLocations) {
            // Ids missing from the old document are skipped and not counted.
            Location oldLoc = oldDocument.getLocation(id);
            if (oldLoc != null) {
                Requirement[] reqs = oldLoc.getRequirements();
                // The new location has a UUID of its own, which its marks name, as in a document
                // processed directly.
                Location loc = newDoc.createLocation();
                text = text.replace(id, loc.getId());
                loc.setDescription(oldLoc.getDescription());
                loc.saveAttributes();
                for (Requirement req : reqs) {
                    // Each linked requirement gains the new location. The old location is not
                    // removed here.
                    req.addLocation(loc.getQualifiedId());
                    req.saveAttributes();
                }
                processedLocations++;
            }
        }

        writer.write(text);
        showMessageBox("Document processing report", processedLocations + " locations processed");

        return true;
    }

}
