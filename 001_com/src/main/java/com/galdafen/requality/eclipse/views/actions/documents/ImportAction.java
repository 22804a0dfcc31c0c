/*
 * Menu action that opens the document import wizard and is enabled only when the selection is
 * exactly one DocFolder. openDocument is a static helper that looks up a document by qualified id
 * and opens it in the marker browser editor.
 */
package com.galdafen.requality.eclipse.views.actions.documents;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.views.actions.CNFAction;
import com.galdafen.requality.eclipse.wizards.DocumentImportWizard;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Document;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ImportAction extends CNFAction{
    private static final String IMPORT = "Import Document...";
    public static String initalPath;

    public ImportAction(ISelectionProvider provider) {
        setText(IMPORT);
        setToolTipText(IMPORT);
        String IMG_ETOOL_IMPORT_WIZ = "IMG_ETOOL_IMPORT_WIZ";
        // Uses the workbench's shared import-wizard icon, looked up by its platform image key.
        setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(IMG_ETOOL_IMPORT_WIZ));
    }

    @Override
    public void run() {
        DocumentImportWizard wizard = new DocumentImportWizard();
        // The wizard is initialised with no selection, so it does not receive the selected folder
        // through this call.
        wizard.init(PlatformUI.getWorkbench(), null);
        WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
        dialog.open();
    }
    /**
     * Resolves the node by qualified id and opens it with activation, so the new editor takes
     * focus. When there is no active page, nothing opens and no error is raised.
     */
    public static void openDocument(String docId, TreeDB db) {
        Document doc = (Document) db.getNode(docId, Path.QID);
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        if (page != null) try {
            page.openEditor(new NodeEditorInput(doc), "com.galdafen.requality.editors.browser.ReqMarker", true);
        } 
        catch (PartInitException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the folder only when exactly one node is selected and it is a DocFolder; empty,
     * multiple or other selections yield null.
     */
    private DocFolder getDocFolder() {
        List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
        if (nodes != null && nodes.size() == 1){
            TreeNode obj = nodes.get(0);
            if (obj instanceof DocFolder) return (DocFolder)obj;
            else return null;
        }
        return null;
    }
    @Override
    public boolean isEnabled() {
        return getDocFolder() != null;
    }
}
