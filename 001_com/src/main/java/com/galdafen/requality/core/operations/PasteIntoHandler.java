/*
 * Pastes the node descriptions held by the CopyPasteHelper singleton into a tree node, and tells
 * whether such a paste is allowed. pasteNodes first checks the clipboard against the target:
 * virtual-node recursion, whether each type may be placed there, and test-purpose leaf conflicts.
 * It then collects id conflicts and may ask for confirmation, and inside a transaction recreates
 * each node, renaming clashing ids, assigning a fresh _index and resetting linked locations. A
 * failure returns a message string, an empty clipboard returns null, and success returns the new
 * nodes. showError and showConfirm are overridable hooks; here they do nothing or always confirm.
 * checkInto and isEnabled run the type and recursion checks without touching the tree.
 */
package com.galdafen.requality.core.operations;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

public class PasteIntoHandler {

	/**
	 * Pastes only when exactly one target is selected, otherwise returns null; transaction and
	 * dialogs stay enabled.
	 */
	public Object execute(List<TreeNode> parent) {
		if (parent != null && parent.size() == 1) {
			return pasteNodes(parent.get(0), null, true, false, false, false);
		} else {
			return null;
		}
	}


	protected void showError(String title, String message) {
	}

	
	protected boolean showConfirm(String title, String desc) {
		
			return true;
	}
	

	/**
	 * Ignores the source list and asks RequalityCLI for the next id of the node's type under
	 * parent; subclasses may override the naming.
	 */
	public String getNewName(NodeDesc node, List<NodeDesc> sourceNodes, TreeNode parent) {
		String newId;
		
		newId = RequalityCLI.getNextId(parent, node.getType(), null);
		
		return newId;

	}


	public Object pasteNodes(TreeNode parent, boolean copyTree) {
		return pasteNodes(parent, null, copyTree, false, false, false);
	}

	/**
	 * lastnode is the sibling after which new indexes are computed; null lets the method derive
	 * it.
	 */
	public Object pasteNodes(TreeNode parent, TreeNode lastnode, boolean copyTree, boolean skipTransaction,
			boolean skipDialogs, boolean autoRename) {

		List<NodeDesc> sourceNodes = null;
		if (CopyPasteHelper.getInstance().isEmpty()) {
			return null;
		}
		TreeLogic l = parent.getTreeDB().getTreeLogic();
	
		sourceNodes = CopyPasteHelper.getInstance().getNodes();
		List<NodeDesc> toCopy = new ArrayList<NodeDesc>();
		TreeNode par = parent;
		String generalsstring = sourceNodes.size() != 1 ? "s" : "";

		if(recFoundWrong(parent, sourceNodes)){
			if (!skipDialogs) {
				showError("Paste Element" + generalsstring,
						"Copied elements contains VirtualNode that will cause recursion if added to " + parent.getUserVisibleName(false));
			}
			return "Copied elements contains VirtualNode that will cause recursion if added to " + parent.getUserVisibleName(false);
		}
		
		// If a copied type cannot live under the target but can under its work parent, the paste
		// moves one level up and the target becomes the node the copies follow; the first such
		// node decides.
		if (lastnode == null) {
			for (NodeDesc node : sourceNodes) {
				if (!l.canBeChildOf(node.getType(), parent) && l.canBeChildOf(node.getType(), parent.getWorkParent())) {
					lastnode = par;
					parent = par.getWorkParent();
					break;
				}
			}
		}

		// Otherwise the pasted nodes follow the last shown child.
		if (lastnode == null && parent.sizeShownChildren() > 0)
			lastnode = parent.getSortedShownChildren()[parent.sizeShownChildren() - 1];

		String toRename = "";
		int cnt = 0;

		// Counts copied nodes per type so messages can pluralise, e.g. two TestPurpose nodes
		// produce "Test Purposes".
		SortedMap<String, Integer> cntMap = new TreeMap<>();
		for (NodeDesc node : sourceNodes) {
			if (!cntMap.containsKey(node.getType())) {
				cntMap.put(node.getType(), 0);
			}
			cntMap.put(node.getType(), cntMap.get(node.getType()) + 1);
		}

		// canBeCreatedInExc throws PastingIntoLeafException when test purposes and other children
		// would be mixed; any refusal aborts before a node is created.
		for (NodeDesc node : sourceNodes) {
			try {
				if (l.canBeCreatedInExc(node.getType(), parent)) {
					TreeNode old = parent.findWorkChild(node.getId());
					// Same-id children are reported only for types that are not auto-renamable;
					// cnt drives the plural wording.
					if (old != null && !l.isAutoRenamable(node.getType())) {
						toRename = toRename + old.getId() + ", ";
						cnt++;
					}
					toCopy.add(node);
				} else {
					if (!skipDialogs) {
						showError("Paste Element" + generalsstring,
								"Element " + node.getId() + " cannot be copied to " + parent.getUserVisibleName(false));
					}
					return "Element " + node.getId() + " cannot be copied to " + parent.getUserVisibleName(false);
				}
			} catch (ITreeLogic.PastingIntoLeafException e) {
				if (node.getType().equals("TestPurpose")){
					if (!skipDialogs) {
						showError("Paste Element" + generalsstring,
								"Can't paste Test Purpose" + (cntMap.get(node.getType()) > 1 ? "s" : "")
								+ " in " + parent.getTypeLabel() + " with non-Test Purpose child");					
					}
					
					return "Can't paste Test Purpose" + (cntMap.get(node.getType()) > 1 ? "s" : "")
							+ " in " + parent.getTypeLabel() + " with non-Test Purpose child";
				} else {
					if (!skipDialogs) {
						showError("Paste Element" + generalsstring,
								"Can't paste " + CoreUtils.splitWords(node.getType())
								+ (!node.getType().endsWith("s") && cntMap.get(node.getType()) > 1 ? "s" : "")
								+ " in " + parent.getTypeLabel() + " with Test Purpose child");
					}
					
					return "Can't paste " + CoreUtils.splitWords(node.getType())
					+ (!node.getType().endsWith("s") && cntMap.get(node.getType()) > 1 ? "s" : "")
					+ " in " + parent.getTypeLabel() + " with Test Purpose child";
				}
			}

		}
		String parentName = parent.getUserVisibleName(true);
		if (parentName.equals(""))
			parentName = parent.getQualifiedId().substring(0, parent.getQualifiedId().indexOf("/"));

		String purposes = "";
		String adds = cnt > 1 ? "s" : "";
		byte purpcnt = 0;

		// The substring drops the trailing ", " left by the id accumulation.
		if (!toRename.equals("")) {
			purposes = purposes + "\n" + "- Element" + adds + " with id" + adds + " "
					+ toRename.substring(0, toRename.length() - 2) + " already exist" + (adds.equals("") ? "s" : "")
					+ " in " + parent.getUserVisibleName(true) + ".";
			purpcnt++;
		}

		// Looks for duplicate ids inside the selection among non-auto-renamable types; it is
		// reported once, and cnt += 2 forces plural wording.
		boolean askrename = true;
		for (int i = 0; i < toCopy.size() && askrename; i++) {
			if (!l.isAutoRenamable(toCopy.get(i).getType())) {
				for (int j = i + 1; j < toCopy.size(); j++) {
					if (toCopy.get(i).getId().equals(toCopy.get(j).getId())
							&& !l.isAutoRenamable(toCopy.get(i).getType())) {
						purposes = purposes + "\n- Selection contains elements with same ids.";
						purpcnt++;
						cnt += 2;
						askrename = false;
						break;
					}
				}
			}
		}

		adds = cnt > 1 ? "s" : "";

		// Confirmation is asked only for conflicts with neither autoRename nor skipDialogs set;
		// cancelling returns before any transaction is opened.
		if (!purposes.equals("")) {
			if (!autoRename && !skipDialogs) {
				if (!showConfirm("Paste Element" + generalsstring,
						"Copied element"
								+ (generalsstring.equals("") ? " has" : (generalsstring + " have"))
								+ " id conflict"
								+ (purpcnt > 1 ? "s" : "")
								+ ":\n"
								+ purposes + "\n\n" + "Conflicting element" + adds
								+ " will be renamed. If you still want to proceed click OK, otherwise click Cancel.")) {
					return "Copy was interrupted - id conflict";
				}

			}
		}

		// A false return means a transaction is already open; the paste refuses to nest.
		if (!skipTransaction) {
			if (!parent.getTreeDB().startTransaction("Paste Element" + generalsstring, true)) {
				// already started transaction - this is not allowed
				return "Some transaction was already started";
			}
		}

		// When inserting at the end, lastnode keeps following the last shown child; otherwise it
		// becomes each newly created node, so successive indexes follow one another.
		boolean flaglast = false;
		if (parent.sizeShownChildren() > 0 && lastnode == parent.getSortedShownChildren()[parent.sizeShownChildren() - 1]) {
			flaglast = true;
		}
	
		List<TreeNode> list = new ArrayList<TreeNode>();

		for (int i = 0; i < toCopy.size(); i++) {
			NodeDesc nodeDesc = toCopy.get(i);
			String newId = null;
			// Only ids rejected by isChildIdValid are replaced; Comment nodes get ids built with
			// the "Comment " prefix.
			if (!l.isChildIdValid(parent, nodeDesc.getId())) {
				if (l.isAutoRenamable(nodeDesc.getType())) {
					if (nodeDesc.getType().equals("Comment")) {
						newId = RequalityCLI.getNextId(parent, nodeDesc.getType(), "Comment ");
					} else {
						newId = RequalityCLI.getNextId(parent, nodeDesc.getType(), null);
					}
				} else {
					newId = getNewName(nodeDesc, toCopy, parent);
				}
			}
			// The description gets the new id only while its node is created and is restored
			// afterwards, so the clipboard keeps its original ids for later pastes.
			String oldid = nodeDesc.getId();
			if (newId != null) {
				nodeDesc.setId(newId);
			}
			// The transaction is rolled back only when this method opened it, so no partial paste
			// remains.
			if (!parent.getTreeDB().getTreeLogic().canBeCreatedIn(nodeDesc.getType(), nodeDesc.getId(), parent)) {
				if (!skipTransaction) {
					parent.getTreeDB().rollback();
				}
				if (!skipDialogs) {
					showError("Paste Element" + generalsstring, "Selected elements cannot be pasted together.");
				}
				return "Selected elements cannot be pasted together.";
			}

			// Nodes carrying an _index receive a new hidden local one from Index.getNextIndex,
			// computed from type, parent and lastnode, with a TestStep flag.
			if (nodeDesc.getAttributes().get("_index") != null) {
				nodeDesc.setAttribute(new AttributeDefinition(nodeDesc.getUUId(), "_index", AttributeAvailability.LOCAL,
						new ConstValueProvider(AttributeType.STRING,
								Index.getNextIndex(nodeDesc.getType(), parent, lastnode,
										nodeDesc.getType().equals("TestStep")).toString()),
						Flag.HIDDEN));
			}

			TreeNode newnode = nodeDesc.createNode(parent.getTreeDB(), parent.getUUId(), true, false);
			resetLocationNames(newnode);
			if (flaglast && parent.sizeShownChildren() > 0)
				lastnode = parent.getSortedShownChildren()[parent.sizeShownChildren() - 1];
			else
				lastnode = newnode;
			nodeDesc.setId(oldid);
			list.add(newnode);
		}

		if (!skipTransaction)
			parent.getTreeDB().commit();
		return list.toArray(new TreeNode[] {});

	}

	/**
	 * Walks the pasted subtree and, for each Requirement, calls resetRelated on the first node its
	 * location reference resolves to; references with resolve errors are skipped and exceptions
	 * are swallowed so the paste goes on.
	 */
	private void resetLocationNames(TreeNode root) {
		for(TreeNode node: new DeepFirstTreeWalker(root, false, false, true, true, true)) {
			if (node.getType().equals("Requirement")) {
				for (ReferenceValue s: ((Requirement)node).getLocationQIds() )
				{
					try {
						if (s.hasErrorsOnResolve(node.attrs()))
						continue;
						((Location)s.getNodes(node.attrs())[0]).resetRelated();} catch (Exception e) {}
						
				}
			}
		}
	}
	

	/**
	 * Requires exactly one target and a non-empty clipboard; unlike pasteNodes it does not fall
	 * back to the target's work parent.
	 */
	public boolean checkInto(List<TreeNode> nodes) {
		if (nodes != null && nodes.size() == 1) {
			TreeNode target = nodes.get(0);
			if (CopyPasteHelper.getInstance().isEmpty()) {
				return false;
			}
			List<NodeDesc> sourceNodes = CopyPasteHelper.getInstance().getNodes();
			TreeLogic l = target.getTreeDB().getTreeLogic();
			for (NodeDesc node : sourceNodes) {
				if (!l.canBeCreatedIn(node.getType(), target)) {
					return false;
				}
			}
			if(recFoundWrong(target, sourceNodes)){
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when a copied VirtualNode's _target is the target or one of its ancestors. Example:
	 * target "A/B" gives "A/B/", and a _target "A" gives "A/", a prefix, so true; the trailing
	 * slash keeps "A/Bc/" from matching "A/B/".
	 */
	private boolean recFoundWrong(TreeNode target, Collection<NodeDesc> sourceNodes){
		String qid = target.getQualifiedId() + "/";
		for(NodeDesc nd: sourceNodes){
			if(nd.getType().equals("VirtualNode") && nd.getAttributes().get("_target")!=null){
				// The _target raw value is read as a UUID string.
				String targ = nd.getAttributes().get("_target").getRawValue().getValue().toString();
				if(targ != null){
					TreeNode ntarg = target.getTreeDB().getNode(UUID.fromString(targ));
					if(ntarg != null && qid.startsWith(ntarg.getQualifiedId() + "/")){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public boolean isEnabled(List<TreeNode> nodes) {
		return checkInto(nodes);
	}

}
