/*
 * A menu or toolbar action that builds a report for the tree behind the provider's first selected
 * element. run finds the tree from a selected TreeDB, a Requirement (which also becomes the
 * dialog's start node) or an IFile's project. It then opens ReportGenDialog, and on OK generates
 * the report from a TreeInstancer-backed copy that carries the plugin's additional node types.
 * Afterwards it refreshes the output folder in the workspace and opens the returned file in a
 * browser. isEnabled allows the action only while a Requirement node is selected first.
 */
package com.galdafen.requality.eclipse.views.actions;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.instancer.TreeInstancer;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.NodeTypeDescriptor;
import com.galdafen.requality.eclipse.dialogs.ReportGenDialog;
import com.galdafen.requality.eclipse.tools.TreesTracker;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.report.ReportGenerator;

import java.io.File;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class GenerateReportAction extends Action {

  protected static final String GEN_REPORT = "Generate Report...";

  ISelectionProvider provider;

  /**
   * Throws so that every instance is built with a selection provider; run and isEnabled both read
   * it.
   */
  public GenerateReportAction() {
    throw new UnsupportedOperationException("use GenerateReportAction(TreesView tree)");
  }

  public GenerateReportAction(ISelectionProvider provider) {
    super(GEN_REPORT);
    setToolTipText(GEN_REPORT);
    setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
        .getImageDescriptor(ISharedImages.IMG_OBJ_FILE));
    this.provider = provider;
  }

  @Override
  public void run() {

    // The cast assumes the provider always gives a tree selection; on an empty one the first
    // element is null, db stays null and nothing happens.
    ITreeSelection selected = (ITreeSelection) provider.getSelection();
    Object obj = selected.getFirstElement();
    TreeDB db = null;
    Requirement req = null;
    if (obj instanceof TreeDB) {
      db = (TreeDB) obj;
    }
    // A Requirement sets both the tree and the start node; TreeDB and IFile selections leave req
    // null, so the dialog keeps its default start.
    if (obj instanceof Requirement) {
      req = (Requirement) obj;
      db = req.getTreeDB();
    }
    if (obj instanceof IFile) {
      IProject project = ((IFile) obj).getProject();
      db = TreesTracker.getTracker().getTree(project);
    }

    if (db != null) {
      ReportGenDialog dialog =
          new ReportGenDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), db);
      if (req != null) {
        dialog.setStartNode(req);
      }

      if (dialog.open() == Window.OK) {

        // The report is generated from a new TreeDB over a TreeInstancer of the selected tree, not
        // from the tree itself.
        TreeDB instTree = new TreeDB(new TreeInstancer(db));

        Map<String, NodeTypeDescriptor> nts = Activator.getAdditionalTypes();
        // Each additional type is registered by its name and its descriptor's class, so the report
        // tree can hold nodes of those types too.
        for (String name : Activator.getAdditionalTypes().keySet())
          instTree.addNodeType(name, nts.get(name).getClazz());

        String href = null;
        // Any failure in generation or refresh is only printed; href then stays null if generation
        // failed, and the browser step is skipped.
        try {
          String savePath = dialog.getSaveDir();
          href =
              ReportGenerator.newInstance().generateReport(instTree, dialog.getTemplate(),
                  dialog.getData(), savePath);
          IProject project = TreesTracker.getTracker().getProject(db);
          // The save directory is made relative to the project location so that getFolder resolves
          // it inside the project; the infinite-depth refresh makes the workspace pick up every
          // generated file, including nested ones.
          IPath path = Path.fromOSString(savePath).makeRelativeTo(project.getLocation());
          IFolder folder = project.getFolder(path);
          folder.refreshLocal(IResource.DEPTH_INFINITE, null);
        } catch (Exception e) {
          e.printStackTrace();
        }

        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // The browser opens only when there is an active page and the generator returned a
        // non-empty path, which is turned into a file URL.
        if (page != null && href != null && href.length() > 0) {
          try {
            PlatformUI.getWorkbench().getBrowserSupport().createBrowser("req.report")
                .openURL(new File(href).toURI().toURL());
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  @Override
  public boolean isEnabled() {
    ITreeSelection selection = (ITreeSelection) provider.getSelection();
    // Nothing selected means nothing to report on.
    if (selection.isEmpty()) {
      return false;
    }
    Object obj = selection.getFirstElement();
    if (obj instanceof TreeNode) {
      TreeNode node = (TreeNode) obj;
      // Only nodes whose type string is exactly "Requirement" enable the action, even though run
      // also accepts trees and files.
      if (node.getType().equals("Requirement")) {
        return true;
      }
      return false;
    }
    return false;
  }
}
