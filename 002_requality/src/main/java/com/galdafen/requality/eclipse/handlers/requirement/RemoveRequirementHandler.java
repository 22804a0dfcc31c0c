/*
 * Removes the selected requirement after confirmation, first detaching every location that it and
 * its nested requirements hold. For each location, if a marking editor is open on the owning
 * document, the location is deleted through that editor's browser and the document is saved.
 * Otherwise the document drops the location directly. In both cases the location child is removed
 * and the document's resource refreshed. The node is deleted only when its parent is itself a
 * Requirement, and the parent then becomes the active node.
 */
package com.galdafen.requality.eclipse.handlers.requirement;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.eclipse.tools.TreesTracker;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.io.UnsupportedEncodingException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class RemoveRequirementHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The array holds just the selected node, so the first prompt is shown, naming its type in
        // lower case, for example "Remove selected requirement?".
        TreeNode[] nodes;
        nodes = new TreeNode[1];
        nodes[0] = RequalityCNF.getSelectedNode();
        TreeNode parent = nodes[0].getParent();
        if (nodes.length == 1) {
        if (!MessageDialog.openConfirm(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                "Remove Requirement", "Remove selected " + nodes[0].getType().toLowerCase() + "?"))
            return null;
        }
        else {
            if (!MessageDialog.openConfirm(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    "Remove Nodes", "Remove Selected nodes"))
                return null;
        }
        for (TreeNode node : nodes) {
            // Only nodes nested under a Requirement are deleted; their locations are cleared first
            // only when the node is itself a Requirement.
            if (node.getParent() instanceof Requirement) {
            	if (node.getType().equals("Requirement")) {
            		deleteLocations((Requirement) node);
            	}
            	node.delete();
            }
        }
        if (parent != null)
           Activator.getDefault().setActiveNode(parent, parent.getType());
        return null;
    }
    
    private void deleteLocations(Requirement req) {
    	// Null entries in the location list are skipped.
    	for (Location loc : req.getLocations()) {
    		if (loc == null)
    			continue;
    		try {
    			Document doc = (Document)loc.getParent();
    			// A location without a parent document ends the method at once, skipping the
    			// remaining locations and the nested requirements.
    			if (doc != null) {
    				IEditorReference eRef = RequalityPlugin.findMarkEditorForDocument(doc.getQualifiedId(),
    						TreesTracker.getResourceByNode(doc).getProject());
    				if (eRef != null) {
    					// getEditor(true) restores the editor part if needed so its browser can be
    					// reached.
    					if (eRef.getEditor(true) != null && eRef.getEditor(true) instanceof ReqMarker) {
    						ReqMarker marker = (ReqMarker) eRef.getEditor(true);
    						marker.getBrowser().deleteLocation(loc.getId());
    						marker.saveDocument();
    					}
    				} else
						doc.removeLocation(loc.getId());
    				// The location child is removed from the document whichever branch above was
    				// taken.
    				doc.removeChild(loc);
        			// Refreshing at infinite depth lets the workspace pick up the file changes
        			// made by the save or the removal.
        			TreesTracker.getResourceByNode(doc).refreshLocal(IResource.DEPTH_INFINITE, null);
    			} else
    				return;
    		} catch (PartInitException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			} 
    	}
        // After its own locations, each direct child that is a Requirement is handled the same
        // way, so nested requirements at any depth lose their locations too.
        for (int i = 0; i < req.sizeChildren(); i++) {
        	TreeNode node = req.getChild(i);
        	if (node instanceof Requirement) {
        		Requirement r=(Requirement)node;
        		deleteLocations(r);
        	}
        }
    }
    
    @Override
    public boolean isEnabled() {
        TreeNode node = RequalityCNF.getSelectedNode();
        if (node == null)
            return false;
        // The requirement type root cannot be removed; any other node falls back to the default
        // enablement.
        if (node.getQualifiedId().equals(Requirement.getTypeRootQId()))
        	return false;
        return super.isEnabled();
    }
}
