/*
 * Deletes documents and document folders as an IDeleteHandler, sharing a processed list of UUIDs
 * so that nodes already handled are skipped. process first counts deletable selected nodes. It
 * then deletes folders recursively, and before each document is deleted it strips that document's
 * locations from the requirements that reference them. Requirements left with no locations and
 * with no children other than comments are gathered and, after a confirmation dialog, deleted in
 * one transaction. The workbench undo history is cleared, and getWarnings supplies the texts to
 * show before deletion.
 */
package com.galdafen.requality.eclipse.handlers.document;

import com.galdafen.requality.core.IDeleteHandler;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.ui.dialogs.BigMessageDialog;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.ui.PlatformUI;

public class DeleteDocumentHandler extends AbstractHandler implements IDeleteHandler {
	private static final String WARN_LOCATIONS = "Selected Document (one or more) contains marked Locations.";
	private static final String WARN_DOCUMENTS = "Document and Document Folder deletion cannot be undone.";
	/**
	 * Set for each deleted document to whether it carried "_isUpdating", so it applies only to
	 * that deletion.
	 */
	private boolean isDocUpdating = false;
	/**
	 * Holds requirements that lost their last location during one process call. It is recreated
	 * only when process finds something to delete, so it is not valid before that.
	 */
	List<com.galdafen.requality.nodetypes.Requirement> reqs_to_delete;

	@Override
	public String titleOverride(List<TreeNode> nodes) {
		for (TreeNode node : nodes) {
			if (!"DocFolder".equals(node.getType())) {
				return null;
			}
		}
		return "Document Folder";
	}

	/**
	 * Adds the UUID of node and of its whole subtree to processed, depth first, without checking
	 * for duplicates.
	 */
	public void recUpdateProcessed(TreeNode node, List<UUID> processed) {
		processed.add(node.getUUId());
		for (UUID uid : node.getChildrenUUIds()) {
			TreeNode nde = node.getTreeDB().getNode(uid);
			recUpdateProcessed(nde, processed);
		}
	}

	/**
	 * Nodes already processed are skipped. A Document goes through deleteDocument. A DocFolder
	 * deletes its first child repeatedly until it has none, then deletes itself. Other node types
	 * are left untouched.
	 */
	private void recDelNode(TreeNode node, List<UUID> processed) {
		if (processed.contains(node.getUUId())) {
			return;
		}
		if (node instanceof Document) {
			deleteDocument((Document) node, processed);
		}
		if (node instanceof DocFolder) {
			while (node.sizeChildren() > 0) {
				recDelNode(node.getChild(0), processed);
			}
			node.delete();
			return;
		}
	}

	private void deleteDocument(Document doc, List<UUID> processed) {
		// The flag must be set before removeLocationsFromRequirement, which reads it to decide
		// whether _transferStatus is cleared on requirements.
		isDocUpdating = doc.getAttribute("_isUpdating") != null;
		if (isDocUpdating) {
			doc.removeAttribute("_isUpdating");
			doc.saveAttributes();
		}
		removeLocationsFromRequirement(doc, processed);
		TreeDB db = doc.getTreeDB();
		DocFolder folder = (DocFolder) db.getNode(com.galdafen.requality.nodetypes.Document.getTypeRootQId());
		// When this document carried the marker, the first other document found with it under the
		// document root also has it cleared. This document's own marker was removed and saved
		// above.
		if (isDocUpdating) {
			Document anotherDoc = findStarredDoc(folder, db);
			if (anotherDoc != null) {
			anotherDoc.removeAttribute("_isUpdating");
			anotherDoc.saveAttributes();
		}
	}

	doc.delete();
	}
	/**
	 * Searches the children in iteration order, descending into each subfolder as it is met, and
	 * returns the first Document with _isUpdating set, or null. db is only passed along.
	 */
	public Document findStarredDoc (DocFolder folder, TreeDB db ) {
		Iterator<TreeNode> it = folder.iterator();
		while (it.hasNext()) {
			TreeNode next = (TreeNode) it.next();
			if (next instanceof DocFolder) {
				Document found = findStarredDoc((DocFolder) next, db);
				if (found != null) return found;
			}
			if (next instanceof Document) {
				Document doc2 = (Document) next;
				if (doc2.getAttribute("_isUpdating") != null) {
					return doc2;
				}
		}

	}
		return null;

}
	/**
	 * True if any document in this folder or its nested folders has at least one location. An
	 * empty folder gives false.
	 */
	private boolean folderHasDocumentWithLocation(DocFolder folder) {
		if (folder.sizeChildren() == 0) {
			return false;
		}
		for (int i = 0; i < folder.sizeChildren(); i++) {
			TreeNode node = folder.getChild(i);
			if (node instanceof DocFolder && folderHasDocumentWithLocation((DocFolder) node)) {
				return true;
			}
			if (node instanceof Document) {
				Document doc = (Document) node;
				if (doc.sizeLocations() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	private void removeLocationsFromRequirement(Document doc, List<UUID> processed) {
		TreeDB db = doc.getTreeDB();
		// The qualified ids of the document's direct children form the set of location ids to
		// detach.
		Set<String> locQIds = new HashSet<String>();
		for (int i = 0; i < doc.sizeChildren(); i++) {
			locQIds.add(doc.getChild(i).getQualifiedId());
		}
		
		// For a document marked as updating, every requirement in the whole tree loses
		// _transferStatus. It is saved only where the attribute existed.
		if( isDocUpdating ){
			DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(db.getRootNode());
			Iterator<TreeNode> it = dftw.iterator();
			while (it.hasNext()) {
				TreeNode tn = it.next();
				if (tn.getType().equals("Requirement")) {
					Requirement req = (Requirement) tn;
					if (req.getAttribute("_transferStatus") != null){
						req.removeAttribute("_transferStatus");
						req.saveAttributes();
					}
					
				}
			}
		}
		

		for (String lid : locQIds) {
			for (Requirement node : Location.getRequirementsFor(doc.getTreeDB(), lid)) {
				if (processed.contains(node.getUUId())) {
					continue;
				}
				if (node.getType().equals("Requirement")) {
					ArrayList<Location> removeLocations = new ArrayList<Location>();
					Requirement req = (Requirement) node;
					for (Location loc : req.getLocations()) {
						if (locQIds.contains(loc.getQualifiedId())) {
							removeLocations.add(loc);
						}
					}
					for (Location loc : removeLocations) {
						req.removeLocation(loc.getQualifiedId());
						// Each removed location is marked processed so later steps skip it.
						processed.add(loc.getUUId());
						// Queues the requirement once it has no locations left, no children other
						// than Comment nodes, is not queued yet, and may be deleted. For example,
						// 3 children of which 3 are comments gives 0 and passes.
						if (req.getChildrenUUIds().size()-req.getSortedChildren("Comment").length==0 && !reqs_to_delete.contains(req) && req.getLocationQIds().size()==0 && req.getTreeDB().getTreeLogic().canBeDeleted(req)) {
							reqs_to_delete.add(req);
						}
					}
					
					req.saveAttributes();
				}
			}

		}

	}

	@Override
	public boolean isSuitableFor(TreeNode tn) {
		if (!(tn.getType().equals("Document")
				|| tn.getType().equals("DocFolder"))) {
			return false;
		}
		return true;
	}

	@Override
	public void process(List<TreeNode> nodes, List<UUID> processed, boolean multi) throws ExecutionException {
		// The first pass only counts suitable, deletable, unprocessed nodes. With none, nothing is
		// deleted and reqs_to_delete is not reset.
		int todelete = 0;
		for (TreeNode node : nodes) {
			if (processed.contains(node.getUUId())) {
				continue;
			}
			if (isSuitableFor(node) && node.getTreeDB().getTreeLogic().canBeDeleted(node)) {
				todelete++;
			}
		}
		if (todelete == 0) {
			return;
		}reqs_to_delete = new LinkedList<com.galdafen.requality.nodetypes.Requirement>();
		for (TreeNode node : nodes) {
			if (processed.contains(node.getUUId())) {
				continue;
			}
			if (!node.getTreeDB().getTreeLogic().canBeDeleted(node)) {
				continue;
			}
			if (node instanceof DocFolder) {
				List<UUID> toprocess = new ArrayList<UUID>();
				// Subtree UUIDs are collected before the delete but added to processed only
				// afterwards. Otherwise recDelNode would find its own node already processed and
				// return.
				recUpdateProcessed(node, toprocess);
				recDelNode(node, processed);
				processed.addAll(toprocess);
			}
			if (node instanceof Document) {
				List<UUID> toprocess = new ArrayList<UUID>();
				recUpdateProcessed(node, toprocess);
				deleteDocument((Document) node, processed);
				processed.addAll(toprocess);
			}
		}
        // Clears the workbench undo history for this context, matching the warning that the
        // deletion cannot be undone.
        IUndoContext context = PlatformUI.getWorkbench().getOperationSupport().getUndoContext();
        PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().dispose(context, true, true, true);
		// No prompt is shown when storage is a TransactionStorage. Otherwise the queued names are
		// listed one per line, and the trailing newline is cut.
		if (reqs_to_delete.size()>0 && !(reqs_to_delete.get(0).getTreeDB().getStorage() instanceof TransactionStorage)) {
			String strList = "";
			for (com.galdafen.requality.nodetypes.Requirement req:reqs_to_delete) {
				strList += req.getUserFriendlyName() + "\n";
			}
			if (strList.length()>0) strList = strList.substring(0,strList.length()-1);
			// Texts follow the count: 1 gives "Delete Requirement" and "has", while 2 gives
			// "Delete Requirements" and "have".
			if (BigMessageDialog.open(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Delete Requirement"+(reqs_to_delete.size()>1?"s":""), "Requirement"+(reqs_to_delete.size()==1?"":"s"), strList, (reqs_to_delete.size()>1?" have":" has")+" no locations, delete?")) {
				
				TreeDB db = reqs_to_delete.get(0).getTreeDB();
				// Runs only if the transaction starts. Requirements already processed are skipped,
				// and each deleted one adds its subtree to processed.
				if (db.startTransaction("Delete Requirement"+(reqs_to_delete.size()>1?"s":""), true)) {
					for (com.galdafen.requality.nodetypes.Requirement req:reqs_to_delete) {
						if (processed.contains(req.getUUId())) {
							continue;
						}
						recUpdateProcessed(req, processed);
						req.delete();
					}
					db.commit();
				}
			}
		}
	}

	@Override
	public String[] getWarnings(List<TreeNode> nodes) {
		// The TreeSet drops repeats and sorts the texts, so any selection yields at most the two
		// warnings.
		Set<String> warns = new TreeSet<String>();
		for (TreeNode node : nodes) {
			if ("DocFolder".equals(node.getType())) {
				warns.add(WARN_DOCUMENTS);
				if (folderHasDocumentWithLocation((DocFolder) node)) {
					warns.add(WARN_LOCATIONS);
				}
			}
			if ("Document".equals(node.getType())) {
				warns.add(WARN_DOCUMENTS);
				if (((Document) node).sizeLocations() > 0) {
					warns.add(WARN_LOCATIONS);
				}
			}
		}
		return warns.toArray(new String[0]);
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		return null;
	}

}
