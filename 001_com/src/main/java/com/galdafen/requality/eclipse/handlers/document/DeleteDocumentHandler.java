/*
 * Deletes Document and DocFolder nodes and cleans up the requirements that point at their
 * locations. process deletes folders depth-first and runs each document deletion inside a change
 * row. It adds each removed subtree's UUIDs to the shared processed list, so later nodes in the
 * same call are skipped. While a document is deleted, requirement references to its Location
 * children are removed, and requirements left without locations are gathered in reqs_to_delete.
 * After all deletions the workbench undo history is cleared, and the user is asked whether to
 * delete those requirements in one transaction.
 */
package com.galdafen.requality.eclipse.handlers.document;

import com.galdafen.requality.core.IDeleteHandler;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.eclipse.ui.dialogs.BigMessageDialog;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.Collection;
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

/**
 * delete document or document folder
 *
 */
public class DeleteDocumentHandler extends AbstractHandler implements IDeleteHandler{

	private final static String WARN_LOCATIONS = "Selected Document (one or more) contains marked Locations.";
	private final static String WARN_DOCUMENTS = "Document and Document Folder deletion cannot be undone.";
	
	/**
	 * Set for each deleted document to whether it carried "_isUpdating", so it applies only to
	 * that deletion.
	 */
	private boolean isDocUpdating= false;
	
	/**
	 * Created anew by process once at least one node is deletable; removeLocationsFromRequirement
	 * appends to it, so deleteDocument and recDelNode must run only after process has set it.
	 */
	List<Requirement> reqs_to_delete;

	/**
	 * Returns "Document Folder" only when every node is a DocFolder; an empty list also yields it
	 * because the loop never runs, and any other type gives null.
	 */
	@Override
	public String titleOverride(List<TreeNode> nodes) {
		for (TreeNode node: nodes) {
			if (!"DocFolder".equals(node.getType())) return null;
		}
		return "Document Folder";
	}


	/**
	 * Adds the node and all its work descendants in pre-order, e.g. a folder holding two documents
	 * adds three UUIDs.
	 */
	public void recUpdateProcessed(TreeNode node,List<UUID> processed){
		processed.add(node.getUUId());
		for (UUID uid:node.getWorkChildrenUUIDs()){
			TreeNode nde= node.getTreeDB().getNode(uid);			
			recUpdateProcessed(nde, processed);
		}
		
		
	}
	/**
	 * Nodes already in processed are left alone. A DocFolder is emptied by always taking child 0,
	 * so the loop ends only when each recursive call removes that child, and the folder itself is
	 * deleted last.
	 */
	private void recDelNode(TreeNode node,List<UUID> processed){		
		if (processed.contains(node.getUUId())) return;
		if (node instanceof Document){
			deleteDocument((Document)node, processed);
		}
		if (node instanceof DocFolder){
			while (node.sizeWorkChildren()>0){	
				recDelNode(node.getWorkChild(0),processed);
		
			}
			node.delete();
		}
		
	}
	
	private void deleteDocument(Document doc, List<UUID> processed) {
		
		// The flag is read and the attribute removed before findStarredDoc runs, so the search
		// below cannot return this same document.
		isDocUpdating=doc.attrs().getAttribute("_isUpdating")!=null;
		if (isDocUpdating){
			doc.attrs().removeAttribute("_isUpdating");
			doc.commitAttributes();
		}	

		// delete locations from requirements
		removeLocationsFromRequirement(doc,processed);	
		TreeDB db = doc.getTreeDB();
		DocFolder folder = (DocFolder)db.getNode(Document.getTypeRootQId(), Path.QID);
		if (isDocUpdating){
			// The search starts at the root folder of all documents; at most one other flagged
			// document loses its flag per deletion.
			Document anotherDoc = findStarredDoc(folder,db);
			if (anotherDoc!=null) {
				anotherDoc.attrs().removeAttribute("_isUpdating");
				anotherDoc.commitAttributes();
			}
		}
				
		doc.delete();
	}
	/**
	 * Sub-folders are searched before the entries that follow them, and the first Document
	 * carrying "_isUpdating" is returned; null if there is none.
	 */
	public Document findStarredDoc(DocFolder folder, TreeDB db){
		for (Iterator<TreeNode> it = folder.workIterator(); it.hasNext();) {
			TreeNode next = it.next();
			if (next instanceof DocFolder){
				Document found = findStarredDoc((DocFolder)next,db);
				if (found!=null){
					return found;
				}
			}
			if (next instanceof Document){
				Document doc = (Document)next;
				if (doc.attrs().getAttribute("_isUpdating")!=null){
					return doc;
				}
			}

		}
		return null;
	}
	/**
	 * True as soon as a Document at any depth has at least one location; an empty folder returns
	 * false at once.
	 */
	private boolean folderHasDocumentWithLocation(DocFolder folder) {
		if (folder.sizeWorkChildren() == 0)
			return false;
		
		for (int i = 0; i < folder.sizeWorkChildren(); i++){
			TreeNode node = folder.getWorkChild(i);
			if (node instanceof DocFolder){
				if (folderHasDocumentWithLocation((DocFolder)node)){
					return true;
				}
			}
			if (node instanceof Document){
				Document doc = (Document) node;
				if (doc.sizeLocations() > 0)
					return true;
			}
		}
		return false;
	}
	private void removeLocationsFromRequirement(Document doc,List<UUID> processed) {
		TreeDB db = doc.getTreeDB();
		// UUIDs of the document's direct work children, matched against the first resolved UUID of
		// each requirement location reference.
		Set<UUID> locQIds = new HashSet<UUID>();

		for (int i = 0; i < doc.sizeWorkChildren(); i++){
			locQIds.add(doc.getWorkChild(i).getUUId());
		}
		// Only for a document that was being updated does a walk of the whole tree clear
		// "_transferStatus" from Requirement nodes and commit them.
		if (isDocUpdating){
			DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(db.getRootNode(), true, true, false);
			for (Iterator<TreeNode> it = dftw.iterator(); it.hasNext();) {
				TreeNode tn = it.next();
				if (!tn.getType().equals("Requirement") && !"TextNode".equals(tn.getTreeDB()))continue;
				Requirement req = (Requirement)tn;
					if (req.attrs().getAttribute("_transferStatus")!=null){
						req.attrs().removeAttribute("_transferStatus");
						req.commitAttributes();
					}
			}
		}
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(doc.getTreeDB().getNode(Requirement.getTypeRootQId(), Path.QID));
		ArrayList<Location> removeLocations = new ArrayList<Location>();
		for (Iterator<TreeNode> it = dftw.iterator(); it.hasNext();) {
			TreeNode node = it.next();
			// Requirements already handled in this call, or disposed by an earlier deletion, are
			// skipped.
			if (processed.contains(node.getUUId())) continue;

			if (node.isDisposed())continue;
			if (!"Requirement".equals(node.getType()) && !"TextNode".equals(node.getTreeDB()))continue;
			Collection<ReferenceValue> locs = ((Requirement)node).getLocationQIds();
			
			// process all requirement nodes with locations
			boolean process = false;
			if (locs != null && !locs.isEmpty()){
				for (ReferenceValue s : locs) {
					// References that fail to resolve are ignored, so they never match and stay on
					// the requirement.
					if (!s.hasErrorsOnResolve(node.attrs())){
						UUID[] uids =s.getNodeUUIDs(node.attrs());						
						if(locQIds.contains(uids[0])){
							process=true;
							removeLocations.add((Location)node.getTreeDB().getNode(uids[0]));
						}
					}
				}
				
				
				Requirement req = (Requirement)node;
				if (!removeLocations.isEmpty())
					for (Location loc:removeLocations){
						req.removeLocation(loc);
						// Each removed Location's UUID goes into processed, so later passes skip
						// it.
						processed.add(loc.getUUId());
					}
				if (process ){
					// A requirement qualifies when all its work children are Comments (2 children,
					// 2 of them Comments, gives 0). It must also not be listed yet, have no
					// location references left, and be deletable by the tree logic.
					if ((req.getWorkChildrenUUIDs().size() - req.getWorkChildren("Comment").length)==0 
							&& !reqs_to_delete.contains(req)&& req.getLocationQIds().size()==0 && req.getTreeDB().getTreeLogic().canBeDeleted(req)) {
						reqs_to_delete.add(req);
					}
					req.commitAttributes();
				}
			}
		}
		
	}
	
	@Override
	public boolean isSuitableFor(TreeNode tn) {
		return tn.getType().equals("Document") || tn.getType().equals("DocFolder");
	}

	@Override
	public void process(List<TreeNode> nodes, List<UUID> processed,boolean multi) throws ExecutionException {
		// The first pass only counts nodes that are unprocessed, of a handled type and deletable;
		// with a count of zero nothing is touched.
		int todelete=0;
		for (TreeNode node:nodes){
			if (processed.contains(node.getUUId())) continue;
			if (!isSuitableFor(node)) continue;
			if (!node.getTreeDB().getTreeLogic().canBeDeleted(node)) continue;
			todelete++;
		}
		if (todelete== 0) return;
		
		reqs_to_delete=new LinkedList<Requirement>();
		for (TreeNode node:nodes){
			if (processed.contains(node.getUUId())) continue;
			if (!node.getTreeDB().getTreeLogic().canBeDeleted(node)) continue;
			if (node instanceof DocFolder){
				List<UUID> toprocess = new ArrayList<UUID> ();
				// Subtree UUIDs are gathered before deletion, while the children can still be
				// reached. They are added to processed only afterwards, because recDelNode returns
				// at once for a node already in processed.
				recUpdateProcessed(node, toprocess);
				
				recDelNode(node, processed);
				processed.addAll(toprocess);
			}
			if (node instanceof Document){

				// The change row is closed in finally, even if the deletion throws.
				node.getTreeDB().startChangeRow ();
				try{
					List<UUID> toprocess = new ArrayList<UUID> ();
					recUpdateProcessed(node, toprocess);
					deleteDocument((Document)node,processed);
					processed.addAll(toprocess);
				}finally{
					node.getTreeDB().stopChangeRow ();
				}
			}
		}
		
		// Clears the workbench undo context's history, matching the warning that these deletions
		// cannot be undone.
		IUndoContext context = PlatformUI.getWorkbench().getOperationSupport().getUndoContext();
		PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().dispose(context, true,true, true);
		// The prompt appears only when requirements were collected and the database is not already
		// in a transaction.
		if (reqs_to_delete.size() > 0 && !reqs_to_delete.get(0).getTreeDB().inTransaction()) {
			String strList = "";
			for (Requirement req : reqs_to_delete) {
				strList += req.getUserVisibleName(true) + "\n";
			}
			// Drops the trailing newline, so two requirements give "A\nB".
			if (strList.length() > 0) strList = strList.substring(0,
					strList.length() - 1);

			// Wording follows the count. One requirement reads "Delete Requirement" and
			// "Requirement has no locations, delete?"; three read "Delete Requirements" and
			// "Requirements have no locations, delete?".
			if (BigMessageDialog.open(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell(),"Delete Requirement"
									+ (reqs_to_delete.size() > 1 ? "s" : ""),"Requirement"+ (reqs_to_delete.size()==1?"":"s"),strList,
									(reqs_to_delete.size() > 1 ? " have" : " has") + " no locations, delete?")){
				TreeDB db = reqs_to_delete.get(0).getTreeDB();

				if (db.startTransaction("Delete Requirement"
						+ (reqs_to_delete.size() > 1 ? "s" : ""), true)) {
					// Requirements already processed are skipped, and each one deleted first has
					// its subtree marked processed. If the transaction cannot start, none are
					// deleted.
					for (Requirement req : reqs_to_delete)
						if (!processed.contains(req.getUUId())){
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
		// The TreeSet collapses messages repeated across nodes and sorts them, so the documents
		// warning precedes the locations warning.
		Set<String> warns = new TreeSet<String>();
		for (TreeNode node: nodes) {
			if ("DocFolder".equals(node.getType())) {
				warns.add(WARN_DOCUMENTS);
				if (folderHasDocumentWithLocation((DocFolder)node)){
					warns.add(WARN_LOCATIONS);
				}
			}
			if ("Document".equals(node.getType())) {
				warns.add(WARN_DOCUMENTS);
				if (((Document)node).sizeLocations()>0){
					warns.add(WARN_LOCATIONS);
				}
			}
		}
		return warns.toArray(new String[0]);
	}

	/**
	 * Does nothing; deletion is driven through process and the other IDeleteHandler methods.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		return null;
	}


}
