/*
 * Opens a requirement from the navigator selection at its first location, showing the document
 * that owns that location in the marker editor. If a marker editor for that document is already
 * open, it is reused and pointed at the location. A properties view is then made visible.
 * showProperties makes sure an unpinned property sheet exists, by opening the view or a new sheet
 * as needed, so the properties follow the current selection.
 */
package com.galdafen.requality.eclipse.handlers.requirement;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.eclipse.handlers.OpenEditorHandler;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.properties.PropertySheet;

/**
 * Opens the first location of the selected requirement in the marker editor
 * and shows the properties view.
 */
public class OpenRequirementHandler extends OpenEditorHandler {

	@Override
	public Object openOperation(ExecutionEvent event)
			throws ExecutionException {
		List<TreeNode> nodes = RequalityCNF.getSelectedNodes();
		// Any selection other than exactly one requirement returns Boolean false, while the
		// no-location cases below return null.
		if (nodes == null || nodes.size() > 1 || !(nodes.get(0) instanceof Requirement)) {
			return false;
		}
		Requirement req = (Requirement) nodes.get(0);
		if (req.getLocationQIds().size() == 0) {
			// no location, nothing to do
			return null;
		}

		// Only the first qualified id in the requirement's location list is used; any further
		// locations are ignored.
		Location loc = req.getLocation(req.getLocationQIds().get(0));
		if (loc == null) {
			// location not found
			return null;
		}	  
		
		// The editor input wraps the document node that owns the location and carries the location
		// itself as its data.
		NodeEditorInput input = new NodeEditorInput(loc.getParent());
		input.setData(loc);
		
		try {
			// Editors are matched by the document's qualified id. When none is open, a new marker
			// editor is opened without activation; otherwise the existing one is given the
			// location and brought to the front.
			IEditorReference eref = RequalityPlugin.findMarkEditorForDocument(loc.getParent().getQualifiedId());
			if (eref == null) {
			      IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				IDE.openEditor(page, input, "com.galdafen.requality.editors.browser.ReqMarker", false);
			} else {
				((ReqMarker) eref.getEditor(true)).setTargetLocation(loc);
				eref.getPage().bringToTop(eref.getEditor(true));
			}
		} catch (PartInitException e) {
			// A failure to open is only printed; the properties view is still shown afterwards.
			e.printStackTrace();
		} 
		showProperties();
		return null;
	}
	
	public static void showProperties() {
		PropertySheet props = ((PropertySheet) PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage()
				.findView(IPageLayout.ID_PROP_SHEET));
		if (props == null) {
			try {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage().showView(IPageLayout.ID_PROP_SHEET);
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		} else {
			// A property sheet exists, so check whether at least one instance is unpinned, because
			// a pinned sheet keeps showing its earlier input.
			boolean hasUnpinned = false;
			IViewReference[] viewReferences = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.getViewReferences();
			for (int i = 0; i < viewReferences.length; i++) {
				if (IPageLayout.ID_PROP_SHEET.equals(viewReferences[i].getId())) {
					final PropertySheet propertyView = (PropertySheet) viewReferences[i]
							.getView(true);
					if (!propertyView.isPinned()) {
						hasUnpinned = true;
						break;
					}
				}
			}
			// Every open sheet is pinned, so the standard new-property-sheet command opens another
			// one; any failure there is only printed.
			if (!hasUnpinned) {
				IHandlerService handlerService = (IHandlerService) PlatformUI
						.getWorkbench().getActiveWorkbenchWindow()
						.getService(IHandlerService.class);
				try {
					handlerService
							.executeCommand(
									"org.eclipse.ui.views.properties.NewPropertySheetCommand",
									null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	@Override
  public String getEditorId() {
    // This id differs from the marker editor id that openOperation opens directly.
    return "com.galdafen.requality.editors.UniEditor";
  }
}
