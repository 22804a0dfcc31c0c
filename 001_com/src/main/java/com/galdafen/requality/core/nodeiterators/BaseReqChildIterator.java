/*
 * Keeps a virtual node's clone children in step with the work children of its target node.
 * updateChildren maps each existing clone back to the node it was cloned from, clones each target
 * child that has no clone yet, and removes clones whose source child is gone, all between
 * startChangeRow and stopChangeRow on the virtual tree database. It records the concatenated child
 * UUIDs, and needUpdate compares them with the target's current children to decide whether another
 * update is due. checkPossibleTarget rejects a target when any of its children's types may not sit
 * under the master's work parent.
 */
package com.galdafen.requality.core.nodeiterators;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.instancer.TreeInstancer;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BaseReqChildIterator extends RequalityChildIterator
{
   
    // Concatenated UUIDs of the target's children seen at the last update
    private String lastChistr=null;

    
    /**
     * chitype is set after the super call, so it is always BASEREQ, whatever the super constructor
     * parsed from s.
     */
    public BaseReqChildIterator(UUID guid, UUID mast, String s)
    {
       super(guid,mast,RequalityIteratorType.CHILD,s);
       chitype=RequalityChildIteratorType.BASEREQ;
    }

    /**
     * Dereferences the target without a check; getItemsCount returns 0 for a null target before
     * reaching this.
     */
    public int getCount(VirtualNode master,TreeDB db) {
        return master.getTarget().sizeWorkChildren();
    }


    /**
     * Returns true only if at least one clone was added or removed, and false when there is no
     * target.
     */
    public boolean updateChildren(VirtualNode master,TreeDB db) {
        if(master.getTarget()==null)
          return false;
        VirtualNode im=master;
        TreeDB vdb=Instantiator.getExistVirtualTreeDB(db,im.getVRoot());
        TreeInstancer ti=vdb.getVStorage();
        vdb.startChangeRow();
        try {
          List<UUID> ids=new ArrayList<UUID>(master.getTarget().getWorkChildrenUUIDs());
          List<UUID> cloneids=new ArrayList<UUID>();
          List<UUID> oldClones=new ArrayList<UUID>(ti.getChildren(im.getUUId()));
          Map<UUID,UUID> idToUID=new HashMap<UUID,UUID>();
          // Keyed by clone parent, so each target child can find its clone; clones with no clone
          // parent are left out of the map and are never removed here.
          for(UUID uid:oldClones) {
            UUID cp=ti.getCloneParent(uid);
            if(cp!=null)
              idToUID.put(cp,uid);
          }
          boolean res=false;
          StringBuffer chistr=new StringBuffer();
          for(int i=0;i<getItemsCount(master,db);i++) {
            TreeNode chi=db.getNode(ids.get(i));
            chistr.append(chi.getUUId());
            String newId=chi.getId();
            // Removing the entry marks that clone as still in use, so anything left in idToUID
            // after the loop is stale.
            UUID exId=idToUID.remove(chi.getUUId());
            if(exId==null) {
              res=true;
              UUID uid=UUID.randomUUID();
              Map<String,AttributeDefinition> attrs=new HashMap<String,AttributeDefinition>();
              // The new clone goes under the master and takes the child's own id as its new id.
              uid=ti.cloneUUID(db,uid,chi,master.getUUId(),newId,null,attrs);
            }
          }
          // Stored so that needUpdate reports no change until the target's children differ; for
          // children A then B the string is A's UUID followed by B's.
          String chistrstr=chistr.toString();
          if(lastChistr==null||!chistrstr.equals(lastChistr)) {
            lastChistr=chistrstr;
          }
          
          // Leftover entries are clones whose source is no longer a child of the target.
          if(idToUID.size()>0)
            res=true;
          for(UUID remvd:idToUID.values())
            ti.remove(remvd);
          return res;
        } finally {
          vdb.stopChangeRow();
        }
    }
    
    /**
     * Returns a message for the first child whose type cannot be placed under the master's work
     * parent, or null when all fit or there are no children.
     */
    @Override
    protected String checkPossibleTarget(VirtualNode master,TreeNode newtarget) {
        TreeNode par=master.getWorkParent();
        TreeLogic ti=master.getTreeDB().getTreeLogic();
        for(TreeNode node:newtarget.getWorkChildren()) {
          if(!ti.canBeChildOf(node.getType(),par))
            return "'"+par.getUserVisibleName(true)+"' cannot be child of '"+node.getUserVisibleName(true)+"'";
        }
        return null;
    }
    
    /**
     * True before the first update, because lastChistr is still null, and whenever the children
     * change in set or order: A,B then B,A gives different strings.
     */
    public boolean needUpdate(VirtualNode virtualNode) {
        TreeNode targ=virtualNode.getTarget();
        if (targ==null)
          return false;
        StringBuffer sb=new StringBuffer();
        for(UUID uid:targ.getWorkChildrenUUIDs())
            sb.append(uid.toString());
        if(lastChistr==null||!sb.toString().equals(lastChistr))
            return true;
        return false;
    }
    
    
}
