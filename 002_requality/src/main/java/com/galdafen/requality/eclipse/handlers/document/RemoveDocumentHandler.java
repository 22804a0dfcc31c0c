/*
 * Removes the selected document or document folder from the tree after confirmation, asking again
 * when marked requirements would be affected. Removing a document first strips from every
 * requirement the locations whose qualified ids match the document's children, then deletes the
 * document. Folders are emptied recursively before being deleted themselves. Afterwards the former
 * parent becomes the active node. isEnabled limits the command to Document and DocFolder nodes
 * other than the document type root.
 */
package com.galdafen.requality.eclipse.handlers.document;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class RemoveDocumentHandler extends AbstractHandler {
	
	private static final String REMOVE_DOCUMENT = "Remove Document";
	private static final String REMOVE_FOLDER  = "Remove Folder";
	

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
        TreeNode node = RequalityCNF.getSelectedNode();
        TreeNode parent = node.getParent();
        if (node instanceof DocFolder) {
            if (MessageDialog.openConfirm(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    REMOVE_FOLDER, "Delete selected document folder and all its nested documents and subfolders?")) {
            	// The second prompt appears only if some document at any depth in the folder has
            	// locations; cancelling it returns before anything is deleted.
            	if (folderHasDocumentWithLocation((DocFolder)node))
                    if (!MessageDialog.openConfirm(
                            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                            REMOVE_FOLDER, "Folder contains document with marked requirements, continue?"))
                         return null;
            	recDelNode(node);
            } else
                return null;
        }

        if (node instanceof Document) {
            if (MessageDialog.openConfirm(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    REMOVE_DOCUMENT, "Delete selected document?")) {
            	// For a single document the check is on its child count rather than on
            	// sizeLocations.
            	if (((Document)node).sizeChildren() > 0)
                    if (!MessageDialog.openConfirm(
                            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                            REMOVE_FOLDER, "Document contains marked requirements, continue?"))
                         return null;                             
                removeDocument(((Document)node));        
            } else
                return null;
        }

        // The parent was read before deletion because the node is detached afterwards; this step
        // also runs when the node was neither type and nothing was removed.
        if (parent != null)
           Activator.getDefault().setActiveNode(parent, parent.getType());
        return null;
    }
	
	@Override
	public boolean isEnabled() {
        TreeNode node = RequalityCNF.getSelectedNode();
        if (node == null)
            return false;
        // The type root itself may not be removed even though its type passes the next check.
        if (node.getQualifiedId().equals(Document.getTypeRootQId())) {
        	return false;
        }
        if (!node.getType().equals("Document") && !node.getType().equals("DocFolder"))
            return false;
        return true;
    }
	
	private void recDelNode(TreeNode node)  {
		if (node instanceof Document) {
			removeDocument((Document)node);
		}
		if (node instanceof DocFolder) {
			// Child 0 is taken on every pass because each delete shifts the remaining children
			// down.
			while (node.sizeChildren() > 0) {
				recDelNode(node.getChild(0));
			}
			node.delete();
		}
    }
	
    private void removeDocument(Document doc) {
    	// Locations are stripped from requirements first so that no requirement still lists a
    	// location of the deleted document.
    	removeLocationsFromRequirementd(doc);
    	doc.delete();
    }
    
    private boolean folderHasDocumentWithLocation(DocFolder folder) {
    	// An empty folder returns false at once; the loop below would give the same result.
    	if (folder.sizeChildren() == 0)
    		return false;
		for (int i = 0; i < folder.sizeChildren(); i++) {
			TreeNode node = folder.getChild(i);
			if (node instanceof DocFolder) {
				if(folderHasDocumentWithLocation((DocFolder)node)) {
					return true;
				}
			}
			if (node instanceof Document) {
				Document doc = (Document)node;
				if (doc.sizeLocations() > 0) {
					return true;
				}
			}
		}
		return false;
    }
    
    private void removeLocationsFromRequirementd(Document doc) {
        TreeDB db = doc.getTreeDB();
        
        // The qualified ids of the document's children stand for its locations and are compared
        // against each requirement's locations below.
        Set <String> locQIds = new HashSet<>();
        for (int i=0; i<doc.sizeChildren(); i++)
        	locQIds.add(doc.getChild(i).getQualifiedId());
        
        // Walks depth-first through every node under the requirement type root, skipping nodes of
        // other types.
        for (TreeNode node : new DeepFirstTreeWalker(db.getNode(Requirement.getTypeRootQId()))) {
        	if (!node.getType().equals("Requirement"))
                continue;
        	// Matches are gathered first and removed afterwards, so the location list is not
        	// changed while it is being iterated.
        	ArrayList <Location> removeLocations = new ArrayList<>();
        	Requirement req = (Requirement)node;
        	for (Location loc : req.getLocations()) {
        		if (locQIds.contains(loc.getQualifiedId())) {
        			removeLocations.add(loc);
        		}
        	}
        	for (Location loc : removeLocations) {
                req.removeLocation(loc.getQualifiedId());
        	}
        }
    }
}
