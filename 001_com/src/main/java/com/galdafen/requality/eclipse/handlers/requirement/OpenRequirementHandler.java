/*
 * Opens the first location of a single selected requirement in the marking editor, then makes sure
 * a property sheet is visible. openOperation reads the selection from SelectionManager and builds
 * a NodeEditorInput for the location's parent document, carrying the location as data. It then
 * either opens a new ReqMarker editor or, if one already exists for that document, retargets it to
 * the location and brings it to the top. showProperties opens the property view if none exists, or
 * opens an extra one when every existing property view is pinned.
 */
package com.galdafen.requality.eclipse.handlers.requirement;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.eclipse.handlers.OpenEditorHandler;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.properties.PropertySheet;

public class OpenRequirementHandler extends OpenEditorHandler
{
	@Override
	public Object openOperation(ExecutionEvent event) throws ExecutionException
	{
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		// Returns false when the selection is not exactly one Requirement, and null when the
		// requirement has no location; nothing is opened in either case.
		if (nodes == null || nodes.size() != 1 || !(nodes.get(0) instanceof Requirement)) return false;

		Requirement req = (Requirement) nodes.get(0);
		if (req.getLocationQIds().size() == 0) return null;
		Location loc = req.getFirstLocation();
		if (loc == null) return null;
		NodeEditorInput input = new NodeEditorInput(loc.getWorkParent());
		input.setData(loc);

		try
		{
			// An editor already open on the document, found by its qualified id, is reused; the
			// input built above is used only when a new editor must be opened.
			IEditorReference eref = RequalityPlugin.findMarkEditorForDocument(loc.getWorkParent().getQualifiedId());
			if (eref == null)
			{
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				// The false argument opens the editor without activating it.
				IDE.openEditor(page, input, "com.galdafen.requality.editors.browser.ReqMarker", false);
			}
			else
			{
				((ReqMarker) eref.getEditor(true)).setTargetLocation(loc, true);
				// The reused editor was just moved to loc; bringing it to the top makes that
				// visible without opening a second editor.
				eref.getPage().bringToTop(eref.getEditor(true));
			}
		}
		catch (PartInitException e)
		{
			e.printStackTrace();
		}

		// Runs even after an editor failed to open, since the exception above is only printed.
		showProperties();

		return null;
	}

	public static void showProperties()
	{
		// Looks up the property sheet by its view id; when none exists, showView creates and shows
		// one.
		PropertySheet props = (PropertySheet) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("org.eclipse.ui.views.PropertySheet");
		if (props == null)
		{
			try
			{
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.ui.views.PropertySheet");
			}
			catch (PartInitException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			boolean hasUnpinned = false;

			IViewReference[] viewReferences = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();
			// Scans every view carrying the property sheet id and stops at the first unpinned one.
			for (int i = 0; i < viewReferences.length; i++)
			{
				if ("org.eclipse.ui.views.PropertySheet".equals(viewReferences[i].getId()))
				{
					PropertySheet propertyView = (PropertySheet) viewReferences[i].getView(true);
					if (!propertyView.isPinned())
					{
						hasUnpinned = true;
						break;
					}
				}
			}

			if (!hasUnpinned)
			{
				IHandlerService handlerService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IHandlerService.class);
				try
				{
					// Runs only when every open property sheet is pinned, so a new one is opened
					// through the platform command; any failure is printed, not thrown.
					handlerService.executeCommand("org.eclipse.ui.views.properties.NewPropertySheetCommand", null);
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
		}
	}

	@Override
	public String getEditorId()
	{
		// Editor id reported to OpenEditorHandler, while openOperation itself opens the ReqMarker
		// editor id.
		return "com.galdafen.requality.editors.UniEditor";
	}

}
