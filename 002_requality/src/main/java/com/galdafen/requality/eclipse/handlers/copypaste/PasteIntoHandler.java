/*
 * Pastes the node descriptors held by CopyPasteHelper into the tree under a target parent, and
 * enables the command only when exactly one node is selected and every copied node can be created
 * in it. execute hands the selected node to pasteNodes, which validates every descriptor, warns
 * about id conflicts, then creates the nodes inside one tree transaction, ordered after an anchor
 * node. resetLocationNames then repairs the Location references of pasted Requirements. pasteNodes
 * may return null, an error message String, Status.CANCEL_STATUS or the array of created nodes,
 * depending on the outcome and on the skip flags.
 */
package com.galdafen.requality.eclipse.handlers.copypaste;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.operations.CopyPasteHelper;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class PasteIntoHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<TreeNode> selected = SelectionManager.getOne().getSelectedNodes();
		if (selected != null && selected.size() == 1) {
			return pasteNodes(selected.get(0), null, true, false, false, false);		
		}
		return null;
	}
	
	private boolean find (List<NodeDesc> nodes, String id) {
		for (NodeDesc node : nodes) {
			if (node.getId().equals(id)) 
				return true;
		}
		return false;
	}
	
	/**
	 * Builds a generated id from RequalityCLI.getNextId for the node's type in the parent, with a
	 * null prefix; the original id and the source list do not affect the result.
	 */
	private String getNewName (NodeDesc node, List<NodeDesc> sourceNodes, TreeNode parent) {
		String newId = node.getId();
		return RequalityCLI.getNextId(parent, node.getType(), null);
	}
	
	public Object pasteNodes (TreeNode parent, boolean copyTree) {
		return pasteNodes(parent, null, copyTree, false, false, false);
	}

	/**
	 * lastnode is the anchor after which pasted nodes are indexed; when null it is chosen here.
	 * With skipDialogs set, failures come back as message strings instead of error dialogs.
	 */
	public Object pasteNodes (TreeNode parent, TreeNode lastnode, boolean copyTree, boolean skipTransaction, boolean skipDialogs, boolean autoRename) {
		List<NodeDesc> sourceNodes = null;
		if (!CopyPasteHelper.getInstance().isEmpty()) {
			Activator activator = Activator.getDefault();
			Shell shell = null;
			if (activator != null) {shell = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();}
			// Without a running plugin there is no workbench to show dialogs on, so every message
			// is returned as a string instead.
			if (activator == null) skipDialogs = true;
			TreeLogic logic = parent.getTreeDB().getTreeLogic();
			sourceNodes = CopyPasteHelper.getInstance().getNodes();
			List<com.galdafen.requality.core.NodeDesc> toCopy = new ArrayList<com.galdafen.requality.core.NodeDesc>();
			
			// if some node fits only into the grandparent, paste next to the selected node instead
			TreeNode startParent = parent;
			if (lastnode==null) for (NodeDesc node : sourceNodes) {
				if (!logic.canBeChildOf(node.getType(), parent) && logic.canBeChildOf(node.getType(), parent.getParent(true))) {
					lastnode = startParent; 
					parent = startParent.getParent(true); 
					break;
				}
			}

			// Default anchor: the last sorted child, so pasted nodes are appended at the end.
			if (lastnode == null && parent.sizeChildren() > 0) {
				lastnode = parent.getSortedChildren()[parent.sizeChildren() - 1];
			}
			String torename = "";
			String pluralSuffix = (sourceNodes.size() > 1) ? "s" : "";
			int cnt = 0;
			// Counts copied nodes per type, for example two TestPurpose nodes map to 2, which
			// makes the leaf-error messages below use the plural.
			SortedMap<String, Integer> cntMap = new TreeMap<String, Integer>();
			for (NodeDesc node : sourceNodes) {
				if (!cntMap.containsKey(node.getType())) {
					cntMap.put(node.getType(), 0);
				}
				cntMap.put(node.getType(), cntMap.get(node.getType()) + 1);
			}
			// First pass validates only and creates nothing, so a rejected node aborts the paste
			// before any change is made.
			for (NodeDesc node : sourceNodes) 
			{				
				try {
					if (logic.canBeCreatedInExc(node.getType(), parent)) {
						TreeNode old = parent.findChild(node.getId());
						// Auto-renamable types are renamed silently later, so only the other types
						// are listed in the conflict warning.
						if (old != null && !logic.isAutoRenamable(node.getType())) {
							torename += old.getId() + ", ";
							cnt++;
						}
						toCopy.add(node);
					} else {
						if (!skipDialogs) {
							MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Paste Element" + pluralSuffix, "Element " + node.getId() + " cannot be copied to " + parent.getUserFriendlyName());
							return null;
						} else {
							return "Element " + node.getId() + " cannot be copied to " + parent.getUserFriendlyName();
						}
					}
				} catch (ITreeLogic.PastingIntoLeafException pileEx) {
					if (node != null) {
						if (node.getType().equals("TestPurpose")) {
							if (!skipDialogs) {
								MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Paste Element" + pluralSuffix, "Can't paste" 
										+ " Test Purpose" + (cntMap.get(node.getType()) > 1 ? "s" : "") + " in " + parent.getTypeLabel() + " with non-Test Purpose child");
								return null;
							} else {
								return "Can't paste" + " Test Purpose" + ((cntMap.get(node.getType()) > 1) ? "s" : "") + " in " + parent.getTypeLabel() + " with non-Test Purpose child";
							}
								
						} else if (!skipDialogs) {
							MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Paste Element" + pluralSuffix, "Can't paste " 
									+ CoreUtils.splitWords(node.getType()) + (!node.getType().endsWith("s") ? ((cntMap.get(node.getType()) > 1) ? "s" : "") : "") + " in " + parent.getTypeLabel() + " with Test Purpose child");
							return null;
						} else {	
							return "Can't paste " + CoreUtils.splitWords(node.getType()) + ((!node.getType().endsWith("s")) ? ((cntMap.get(node.getType()) > 1) ? "s" : "") : "") + " in " + parent.getTypeLabel() + " with Test Purpose child";
						}
							
					} else {
						return null;
					}
				}
			}
	
			String purposes = "";
			String adds = (cnt > 1) ? "s" : "";
			byte purpcnt = 0;
			if (!torename.equals("")) {
				// The substring drops the trailing ", ", so with "A, B, " and cnt 2 this reads
				// "Elements with ids A, B already exist".
				purposes += "\n- Element" + adds + " with id" + adds + " " + torename.substring(0, torename.length() - 2) + " already exist" + (adds.equals("") ? "s" : "") + " in " + parent.getUserFriendlyName() + ".";
				purpcnt++;
			}
			boolean askrename = true;
			// Looks for two copied nodes sharing an id; the first duplicate found ends the search,
			// because one message covers them all.
			for (int i = 0; i < toCopy.size() && askrename; i++) {
				if (!logic.isAutoRenamable(toCopy.get(i).getType())) {
					for (int j = i + 1; j < toCopy.size(); j++) {
						if (toCopy.get(i).getId().equals(toCopy.get(j).getId()) && !logic.isAutoRenamable(toCopy.get(i).getType())) {
							purposes += "\n- " + "Selection contains elements with same ids.";
							purpcnt++;
							// Adding 2 makes the "Conflicting element" wording below plural, since
							// at least two nodes clash.
							cnt += 2;
							askrename = false;
							break;
						}
					}
				}
			}
			adds = (cnt > 1) ? "s" : "";
			
			// Conflicts only need confirming interactively; with autoRename set or dialogs
			// skipped, the renaming goes ahead without asking.
			if ((!purposes.equals("")) && !autoRename && !skipDialogs) {
				boolean c = MessageDialog.openConfirm(shell, "Paste Element" + pluralSuffix, "Copied element" + (pluralSuffix.equals("") ? " has" : (pluralSuffix +" have")) + " id conflict" + (purpcnt > 1 ? "s" : "") + ":\n" + purposes + "\n" +
			"\nConflicting element" + adds + " will be renamed. If you still want to proceed click OK, otherwise click Cancel.");
				if (!c) {
					return Status.CANCEL_STATUS;
				}
			} 
			
			if (!skipTransaction && !parent.getTreeDB().startTransaction("Paste Element" + pluralSuffix, true)) {
				return Status.CANCEL_STATUS;
			}
			
			boolean anchorWasLastChild = false;
			// Recorded before any insertion: if the anchor is the last child, each next node is
			// indexed after whatever is last at that moment.
			if (parent.sizeChildren() > 0 && lastnode == parent.getSortedChildren()[parent.sizeChildren() - 1]) {
				anchorWasLastChild = true;
			}
			
			List<TreeNode> list = new ArrayList<TreeNode>();
			for(int i = 0; i < toCopy.size(); i++)
			{
				NodeDesc nodeDesc = toCopy.get(i);
				String newId = null;
				// Only an id the parent rejects is replaced; valid ids are kept as they are.
				if (!logic.isChildIdValid(parent, nodeDesc.getId())) {
					if (logic.isAutoRenamable(nodeDesc.getType())) {
						if (nodeDesc.getType().equals("Comment")) newId = RequalityCLI.getNextId(parent, nodeDesc.getType(), "Comment ");
						else newId = RequalityCLI.getNextId(parent, nodeDesc.getType(), null);
					} else {
						// the id conflicts with an existing one, so it gets a generated id
						newId = getNewName(nodeDesc, toCopy, parent);
					}
				} 
				
				String oldid = nodeDesc.getId();
				// The descriptor id is changed only for this creation and restored below, so the
				// clipboard content stays reusable for later pastes.
				if (newId != null) nodeDesc.setId(newId);
				if (!parent.getTreeDB().getTreeLogic().canBeCreatedIn(nodeDesc.getType(), nodeDesc.getId(), parent)) {
					// Nodes created earlier in this loop are undone by the rollback when this
					// method owns the transaction.
					if (!skipTransaction) parent.getTreeDB().rollback();
					if (!skipDialogs) {
						MessageDialog.openError(shell, "Paste Element" + pluralSuffix, "Selected elements cannot be pasted together.");
						return Status.CANCEL_STATUS;
					}
					return "Selected elements cannot be pasted together.";
				}	

				if (nodeDesc.getAttributes().get("_index") != null) {
					// Recomputes the ordering index so that the node follows the current anchor
					// instead of keeping its copied position.
					nodeDesc.setAttribute(new AttributeDefinition(nodeDesc.getUUId(), "_index", AttributeType.STRING, Index.getNextIndex(nodeDesc.getType(), parent, lastnode, nodeDesc.getType().equals("TestStep")).toString()));
				}

				TreeNode newnode = nodeDesc.createNode(parent.getTreeDB(), parent.getUUId(), Boolean.valueOf(true), Boolean.valueOf(false));
				resetLocationNames(newnode);
				// Moves the anchor forward, so several pasted nodes keep their clipboard order.
				if (anchorWasLastChild && parent.sizeChildren() > 0) {
					lastnode = parent.getSortedChildren()[parent.sizeChildren() - 1];
				} else {
					lastnode = newnode;
				}

				nodeDesc.setId(oldid);

				list.add(newnode);
			
			}
			if (!skipTransaction)
			{
				parent.getTreeDB().commit();
			}
			
			return list.toArray(new TreeNode[0]);
		}
		return null;
	}
	
	/**
	 * Walks the pasted subtree depth first; for each Requirement it resolves every location
	 * reference and resets that Location's label. References that throw while being resolved or
	 * cast are collected, removed after the loop, and the attributes are saved only when something
	 * was removed.
	 */
	private void resetLocationNames (TreeNode root) {
		for (TreeNode node : new DeepFirstTreeWalker(root)) {
			if (node.getType().equals("Requirement")) {
				List<String> toremove = new LinkedList<String>();
				for (ReferenceValue rv : ((Requirement) node).getLocationQIds()) {
					String s = String.valueOf(rv.getRaw());
					try {
						((Location) node.getTreeDB().getNode(s)).resetLabel();
					} catch (Exception e) {
						toremove.add(s);
					} 
				}
				for (String s : toremove) {
					((Requirement) node).removeLocation(s);
				}
				if (!toremove.isEmpty()) node.saveAttributes();
			}
		}
	}
	
	/**
	 * Enables the command only when exactly one node is selected, the clipboard is not empty and
	 * every copied type can be created in that node.
	 */
	public boolean checkInto () {
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		if (nodes == null || nodes.size() != 1) return false;
		TreeNode target = nodes.get(0);
		
		if (CopyPasteHelper.getInstance().isEmpty()) return false;
		List<NodeDesc> sourceNodes = CopyPasteHelper.getInstance().getNodes();
		TreeLogic logic = target.getTreeDB().getTreeLogic();
		for (NodeDesc nd : sourceNodes) {
			if (!logic.canBeCreatedIn(nd.getType(), target)) {
				return false;
			}
		}
		return true;
	}
	
	public boolean isEnabled() {
		return checkInto();
	}
}
