/*
 * Base for child iterators attached to a virtual master node that build that node's children from
 * a chosen target. toAttributeString appends the child iterator kind as an ordinal after the
 * parent class's string. fromAttributeString and getOne parse such a string back and pick the
 * subclass. checkTarget screens a candidate target for recursion, reuse and subclass rules, and
 * returns a message for the first problem found or null.
 */
package com.galdafen.requality.core.nodeiterators;

import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.Iterator;
import java.util.UUID;

/**
 * Requality Children Iterator Specialization
 */
public abstract class RequalityChildIterator extends RequalityIterator {
 

	/**
	 * List of all types of child iterators
	 * 
	 */
	public enum RequalityChildIteratorType {
		REUSE_CARTESIAN, BASEREQ
	}

	protected RequalityChildIteratorType chitype;

	public String toAttributeString() {
		// Example: parent string S with BASEREQ gives "S|1".
		return super.toAttributeString() + "|" + Integer.toString(chitype.ordinal());
	}

	public static RequalityChildIterator fromAttributeString(UUID uuId, TreeNode node, String s) {
		RequalityIteratorType rtype = RequalityIteratorType.ATTRIBUTE;
		if (s != null && !s.equals("")) {
			String a = "";
			// The text before the first '|' is the iterator type ordinal. An optional
			// "UUID:<uuid>" segment after it replaces uuId, and the rest goes to getOne. Example:
			// "1|UUID:<uuid>|0" gives type 1, that uuId and remainder "0".
			if (s.indexOf("|") > -1) {
				a = s.substring(0, s.indexOf("|"));
				s = s.substring(s.indexOf("|") + 1);

				if (!s.isEmpty()&&s.startsWith("UUID:")) {
					String ss = s.substring(5,s.length());
					int pos = ss.indexOf("|");
					int end = pos==-1?s.length():pos;
					if(end>0){
						uuId= UUID.fromString(ss.substring(0, end));
					}
					if(pos>-1){						
						s = ss.substring(end+1);
					}
				}

			} else {
				a = s;
			}
			if (a.equals(""))
				a = "0";
			// A non-numeric or out-of-range ordinal throws here, outside the try, so the exception
			// reaches the caller; only getOne failures become null.
			rtype = RequalityIteratorType.values()[Integer.parseInt(a)];
		}
		try {
			return getOne(uuId, node,  rtype, s);
		} catch (Exception e) {
			return null;
		}
	}

	public RequalityChildIterator(UUID uuId, UUID masterUUId, RequalityIteratorType rtype,String attributeString) {
		super(uuId, masterUUId, rtype);
		String a="0";
		// Only a '|' after the first character sets chitype from the leading ordinal; otherwise
		// chitype stays null and getChildIteratorType reports REUSE_CARTESIAN.
		if (attributeString.indexOf("|") > 0) {
			a = attributeString.substring(0, attributeString.indexOf("|"));
			this.chitype = RequalityChildIteratorType.values()[Integer.parseInt(a)];

		} else {
			a = attributeString;
			if (a.equals("")) {
				a = "0";
			}
		}
	}
 
	/**
	 * Null when the master is missing or is not a VirtualNode.
	 */
	public VirtualNode getInstancerMaster(TreeDB db) { 
		TreeNode m = getMaster(db);
		if(m instanceof VirtualNode){
			return (VirtualNode)m;
		}
		return null;
	}

	public RequalityChildIteratorType getChildIteratorType() {
		return chitype == null ? RequalityChildIteratorType.REUSE_CARTESIAN : chitype;
	}

	/**
	 * Zero when the master has no target; otherwise the subclass's own count.
	 */
	public int getItemsCount(TreeDB treeDB) {
		if (this.getInstancerMaster(treeDB).getTarget() == null) {
			return 0;
		}
		return this.getCount(treeDB);
	}

	public abstract int getCount(TreeDB treeDB);

	public abstract void updateChildren(TreeDB treeDB);

	/**
	 * The first field is the child iterator ordinal, with empty meaning 0 for REUSE_CARTESIAN; the
	 * text after '|' goes to the subclass. Example: "1|abc" builds a BaseReqChildIterator with
	 * "abc".
	 */
	public static RequalityChildIterator getOne(UUID uuId, TreeNode node, RequalityIteratorType rtype, String uuIds) { 
		String astr = null;
		if (uuIds.indexOf("|") > -1) {
			astr = uuIds.substring(0, uuIds.indexOf("|"));
		} else {
			astr = uuIds;
		}
		if (astr == null || astr.equals("")) {
			astr = "0";
		}
		Integer i = Integer.parseInt(astr);
		if (uuIds.indexOf("|") > -1) {
			uuIds = uuIds.substring(uuIds.indexOf("|") + 1);
		} else {
			uuIds = "";
		}
		switch (RequalityChildIteratorType.values()[i.intValue()]) {
		case REUSE_CARTESIAN:
			return new ReuseRequalityChildIterator(uuId, node.getUUId(), uuIds);
		case BASEREQ:
			return new BaseReqChildIterator(uuId,node.getUUId(),uuIds);
		}
		return null;
	}

	protected abstract String checkPossibleTarget(TreeNode newtarget);

	public String checkTarget(TreeNode newtarget) {
		if(newtarget==null){
			return "Target is not set";
		}
		TreeNode mnode = newtarget.getTreeDB().getNode(this.getMasterUUId());
		// The appended '/' makes the prefix test match whole segments, so "a/b" is not a prefix of
		// "a/bc". This catches a target equal to the master or above it; the next test catches one
		// inside the master.
		if ((mnode.getQualifiedId()+"/").startsWith(newtarget.getQualifiedId()+"/")) {
			return "Target on '" + newtarget.getUserFriendlyName() + "' causes recursion";

		}
		if ((newtarget.getQualifiedId()+"/").startsWith(mnode.getQualifiedId()+"/")) {
			return "Cannot select elements being already reused by altering virtual node";
		}
		String s = checkPossibleTarget(newtarget);
		if(s!=null){
			return s;
		}
		// Walks the whole target subtree depth first; any VirtualNode there whose target is
		// already the master is reported as recursion.
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(newtarget);
		Iterator<TreeNode> it = dftw.iterator();
		while (it.hasNext()) {
			TreeNode nod = it.next();
			if (nod.getType().equals("VirtualNode")) {
				TreeNode targ = ((VirtualNode) nod).getTarget();
				if (targ != null&&mnode.equals(targ)) {
					return "Target on '" + newtarget.getUserFriendlyName() + "' causes recursion";
				}
			}
		}
		return null;
	}

	/**
	 * Returns no listener here; subclasses may override this method.
	 */
	public INodeChangeListener getMasterListener(){
		return null;
	}

	public void updateDependencies(TreeDB treeDB){
    	//Do nothing
	}

}
