/*
 * A BASEREQ child iterator that mirrors the raw children of the virtual master's target as clones
 * in the master's virtual storage. getCount reports the target's raw child count. updateChildren
 * clones each raw child, tags the clones from this pass with their position, and deletes every
 * other clone. checkPossibleTarget rejects a target that has any sorted child whose type may not
 * sit under the master's parent.
 */
package com.galdafen.requality.core.nodeiterators;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.instancer.TreeInstancer;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BaseReqChildIterator extends RequalityChildIterator {

	public BaseReqChildIterator(UUID uuId, UUID masterUUId, String attributeString) {
		// chitype is set after super, replacing any value that the constructor of the parent class
		// parsed from the attribute string.
		super(uuId, masterUUId, RequalityIteratorType.CHILD, attributeString); 
		this.chitype = RequalityChildIteratorType.BASEREQ; 
	}

	@Override
	public int getCount(TreeDB treeDB) { 
		return this.getInstancerMaster(treeDB).getTarget().sizeRawChildren(); 
	}

	@Override
	public void updateChildren(TreeDB treeDB) { 
		if (this.getInstancerMaster(treeDB).getTarget() == null) {
			return;
		}
		TreeInstancer storage = this.getInstancerMaster(treeDB).getVirtualStorage();
		// Pairs with stopChangeRow at the end; the clone, tag and delete steps run between the two
		// calls.
		this.getInstancerMaster(treeDB).getVirtualTreeDB().startChangeRow();
		List<UUID> ids = new ArrayList<UUID>(this.getInstancerMaster(treeDB).getTarget().getRawChildrenUUIDs());
		List<UUID> added = new ArrayList<UUID>();
		// Each raw child i is cloned by UUID under the master, with that child's id; getItemsCount
		// equals the raw child count here because the target is non-null.
		for (int i = 0; i < this.getItemsCount(treeDB); i++) {
			String newId = this.getInstancerMaster(treeDB).getTarget().getRawChild(i).getId();
			added.add(storage.cloneUUID(ids.get(i), this.getInstancerMaster(treeDB).getUUId(), newId));
		}
		List<UUID> uids = new ArrayList<UUID>(this.getInstancerMaster(treeDB).getClones(true));
		int ccount = uids.size();
		// Clones are walked from last to first; i is the position in the clone list, so position 0
		// gets __i "0" and __I "1".
		for (int i = ccount - 1; i >= 0; i--) {
			UUID uid = uids.get(i);
			TreeNode node = this.getInstancerMaster(treeDB).getVirtualTreeDB().getNode(uid);
			if (added.contains(uid)) {
				node.putAttribute(new Attribute(this.getMasterUUId(), AttributeType.STRING, "__i", Integer.toString(i)));
				node.putAttribute(new Attribute(this.getMasterUUId(), AttributeType.STRING, "__I", Integer.toString(i + 1)));
				node.saveAttributes();
			}
			else {
				// A clone not produced by this pass is removed from the virtual tree, from storage
				// and from the delta target.
				node.delete();
				storage.remove(uid, true);
				VirtualNode.getVirtualTreeDB(treeDB).getDeltaTarget().deleted(uid,true);
			}
		}
		this.getInstancerMaster(treeDB).getVirtualTreeDB().stopChangeRow();
	}

	@Override
	protected String checkPossibleTarget(TreeNode newtarget) { 
		TreeNode master = newtarget.getTreeDB().getNode(this.getMasterUUId());
		TreeNode parent = master.getParent();
		TreeLogic logic = this.getInstancerMaster(newtarget.getTreeDB()).getTreeDB().getTreeLogic();
		// The first child whose type may not be a child of the master's parent stops the check
		// with a message; null means all children passed.
		for (TreeNode node : newtarget.getSortedChildren()) {
			if (!logic.canBeChildOf(node.getType(), parent)) {
				return "'" + parent.getUserFriendlyName() + "' cannot be child of '" + node.getUserFriendlyName() + "'";
			}
		}
		return null;
	}

}
