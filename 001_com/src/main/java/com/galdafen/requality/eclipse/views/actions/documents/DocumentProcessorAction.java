/*
 * Runs a configurable document processor over the currently selected documents as a background
 * workspace job. The selection must consist only of Document nodes from one TreeDB, otherwise the
 * action is disabled and run does nothing. For each document the job loads saved settings keyed by
 * the processor's class name, lets the processor's wizard replace them, and skips the document if
 * configure rejects them. Otherwise it processes the document with a progress adapter. After all
 * documents succeed, the UI thread reopens any marker editor that was showing a processed
 * document. Any exception cancels the job for the remaining documents.
 */
package com.galdafen.requality.eclipse.views.actions.documents;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.descriptors.DocumentProcessorDescriptor;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.documents.IDocumentProcessor;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.ReqSettings;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.eclipse.views.actions.CNFAction;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Requirement;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class DocumentProcessorAction extends CNFAction{
    /**
     * Supplies both the action label and the processor instance that run executes.
     */
    private DocumentProcessorDescriptor desc;
    /**
     * Output stream handed to both configure and process, so processor messages go wherever the
     * creator points it.
     */
    private PrintStream pw;
    
    public DocumentProcessorAction(DocumentProcessorDescriptor desc, ISelectionProvider provider, PrintStream pw) {
        this.desc = desc;
        this.pw = pw;
        setText(desc.getName());
    }
    @Override
    public void run() {
        // A null database means the selection is not a uniform set of documents, so nothing is
        // scheduled.
        TreeDB db = getTreeDB(); if (db == null) return;
        // The document list is captured here, on the calling thread, and reused inside the job and
        // the later editor refresh.
        List<Document> docs = getSelectedDocuments();
        IDocumentProcessor proc = desc.getProcessor();
        WorkspaceJob wj = new WorkspaceJob("Processing "+Arrays.toString(docs.toArray())) {
            @Override
            public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
                try {
                    // The requirement root is looked up once and passed to every process call in
                    // the loop.
                    Requirement rootReq = (Requirement)db.getNode(Requirement.getTypeRootQId(), Path.QID);
                    for (Document doc : docs){
                        // Settings are keyed by the processor's canonical class name and loaded
                        // from the document's own database, so each document starts from its
                        // stored configuration.
                        ReqSettings rs = new ReqSettings(proc.getClass().getCanonicalName());
                        rs.load(proc.getClass().getCanonicalName(), doc.getTreeDB());
                        Map<String, Object> sw = proc.showWizard(doc);
                        // A null wizard result keeps the loaded settings; a non-null map replaces
                        // them entirely.
                        if (sw != null) rs.setMap(sw);
                        // A rejected configuration skips only this document; the loop continues
                        // with the next one.
                        if (!proc.configure(doc, rs.getMap(), pw)) continue;
                        com.galdafen.requality.documents.IProgressMonitor mon = null;
                        // Adapts the Eclipse monitor to the processor's own monitor interface; it
                        // stays null when the job has no monitor, and process receives null.
                        if (monitor != null) mon = new com.galdafen.requality.documents.IProgressMonitor() {
                            @Override
                            public void worked(int val) { monitor.worked(val);                            }
                            @Override
                            public void done() { monitor.done(); }
                            @Override
                            public void beginTask(String name, int sumCountersMax) {monitor.beginTask(name, sumCountersMax); }
                            @Override
                            public boolean isCanceled() { return monitor.isCanceled();                            }
                        };
                        proc.process(doc.getQualifiedId(), rootReq, pw, mon);
                        // The adapter's done is called once per document, so the Eclipse monitor
                        // is ended after every document in turn.
                        if (mon != null) mon.done();
                    }
                } catch (IOException ie){
                    ie.printStackTrace();
                    if (monitor != null) monitor.done();
                    return Status.CANCEL_STATUS;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Shown on the UI thread: this job's thread has no active window.
                    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Document Processing Error", e.getClass().getName()+": "+e.getMessage());
                        }});
                    if (monitor != null) monitor.done();
                    return Status.CANCEL_STATUS;
                }
                // Reached only when every document completed without an exception; editor work
                // must happen on the UI thread.
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        // Only documents whose marker editor was open and has just been closed are
                        // reopened, without activation, so focus does not jump.
                        for (Document d : docs) if (closeEditor(d)) {
                            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                            if (page != null) try {page.openEditor(new NodeEditorInput(d), "com.galdafen.requality.editors.browser.ReqMarker", false);}
                            catch (PartInitException e) {e.printStackTrace();}
                        }
                        if (monitor != null) monitor.done();
                    }});
                return Status.OK_STATUS;
            }
        };
        // Locking the workspace root serialises this job with any other job that holds a workspace
        // rule.
        wj.setRule(ResourcesPlugin.getWorkspace().getRoot());
        wj.schedule();
    }
    /**
     * Returns true only when a marker editor for the document's qualified id was found and closed;
     * it returns false if none is open or the editor cannot be restored.
     */
    private boolean closeEditor(Document doc) {
        try {
            IEditorReference eRef = RequalityPlugin.findMarkEditorForDocument(doc.getQualifiedId(true));
            if (eRef == null) return false;
            ((ReqMarker)eRef.getEditor(false)).close(false);
            return true;
        } catch (PartInitException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Every selected document shares one database, as getSelectedDocuments guarantees, so the
     * first document's database stands for all of them.
     */
    private TreeDB getTreeDB() {
        List<Document> docs = getSelectedDocuments();
        if (docs != null) return docs.get(0).getTreeDB();
        return null;
    }
    @Override
    public boolean isEnabled() {
        return getSelectedDocuments() != null;
    }
    /**
     * Returns null for no selection, for any selected node that is not a Document, for documents
     * from different databases, and for an empty result. Otherwise it returns every selected
     * document in selection order.
     */
    private List<Document> getSelectedDocuments() {
        List<Document> docs = new ArrayList<Document>();
        List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
        TreeDB db = null;
        if (nodes == null) return null;
        for (TreeNode node : nodes)
            if (node instanceof Document){
                docs.add((Document)node);
                if (db == null) db = node.getTreeDB();
                // Databases are compared by reference, so two distinct TreeDB objects count as
                // different even if they have equal content.
                if (db != node.getTreeDB()) return null;
            }
            else return null;
        if (docs.size() == 0) return null;
        return docs;
    }
}
