/*
 * Base for iterators that supply a virtual node's children from its target node. Its attribute
 * string is the parent's string followed by the child iterator kind's ordinal, and
 * fromAttributeString and getOne parse such strings back and pick the subclass from that ordinal.
 * checkTarget runs the shared recursion checks on a proposed target before the subclass check in
 * checkPossibleTarget. Subclasses supply counting and child updating; the listener, dependency and
 * needUpdate hooks do nothing here.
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
 * Подбирает элементы для генерации разного типа.
 */
public abstract class RequalityChildIterator extends RequalityIterator
{

    /**
     * Ordinals are stored in attribute strings, so reordering these constants changes what saved
     * strings mean.
     */
    public static enum RequalityChildIteratorType {REUSE_CARTESIAN,BASEREQ};
    
    protected RequalityChildIteratorType chitype;

    
    /**
     * For BASEREQ the suffix is "|1", as BASEREQ is the second constant.
     */
    @Override
    public String toAttributeString() {
        return super.toAttributeString()+"|"+Integer.toString(chitype.ordinal());
    }
    
    /**
     * Tracing "1|UUID:<g>|1": p is "1", the UUID is taken from <g>, s becomes "1", and getOne
     * builds a BASEREQ iterator. Any exception from getOne, including one caused by a null s,
     * gives null.
     */
    public static RequalityChildIterator fromAttributeString(UUID uid,TreeNode it,String s) {
        RequalityIteratorType nit=RequalityIteratorType.ATTRIBUTE;
        if (s==null||s.equals("")) {
        } else {
          String p="";
          if(s.indexOf("|")>-1) {
            p=s.substring(0,s.indexOf("|"));
            s=s.substring(s.indexOf("|")+1);
            if(!s.isEmpty()&&s.startsWith("UUID:")) {
              String ts=s.substring(5,s.length());
              int t=ts.indexOf("|");
              int end=(t!=-1?t:ts.length());
              // "UUID:" with nothing after it keeps the uid passed in.
              if(end>0)
                uid=UUID.fromString(ts.substring(0,end));
              if(t>-1)
                s=ts.substring(end+1);
            }
          } else {
            p=s;
          }
          if(p.equals(""))
            p="0";
          nit=RequalityIteratorType.values()[Integer.parseInt(p)];
        }
        try {
            return getOne(uid,it,nit,s);
        } catch (Exception e) {
            return null;
          }
    }
    
    /**
     * chitype is read only when a '|' comes after the first character of s; otherwise it stays
     * null.
     */
    public RequalityChildIterator(UUID master,UUID guid,RequalityIteratorType tp,String s) {
        super(guid,tp);
        String tp2="0";
        if(s.indexOf("|")>0) {
           tp2=s.substring(0,s.indexOf("|"));
           chitype=RequalityChildIteratorType.values()[Integer.parseInt(tp2)];
        } else {
           tp2=s;
           if(tp2.equals(""))
              tp2="0";
        }
    }


    /**
     * A null chitype is reported as REUSE_CARTESIAN.
     */
    public RequalityChildIteratorType getChildIteratorType() {
        if(chitype==null)
            return RequalityChildIteratorType.REUSE_CARTESIAN;
        return chitype;
    }

    public int getItemsCount(VirtualNode master,TreeDB db) {
        if(master.getTarget()==null)
            return 0;
        else
            return getCount(master,db);
    }

    public abstract int getCount(VirtualNode master,TreeDB db);
    
    public abstract boolean updateChildren(VirtualNode master,TreeDB db);

    /**
     * The number before the first '|' picks the subclass, and the rest becomes the constructor
     * string, or "" when there is no '|': "0|x" builds a ReuseRequalityChildIterator with "x". A
     * non-numeric or out-of-range number throws to the caller.
     */
    public static RequalityChildIterator getOne(UUID guid,TreeNode it, RequalityIteratorType nit, String s)
    {
        String cl=null;
        if(s.indexOf("|")>-1)
           cl=s.substring(0,s.indexOf("|"));
        else
           cl=s;
        if (cl==null||cl.equals(""))
          cl="0";
        Integer i=Integer.parseInt(cl);
        if(s.indexOf("|")>-1)
           s=s.substring(s.indexOf("|")+1);
        else
           s="";
        switch (RequalityChildIteratorType.values()[i])
        {
            case BASEREQ:
                return new BaseReqChildIterator(guid,it.getUUId(), s);
            case REUSE_CARTESIAN:
                return new ReuseRequalityChildIterator(guid,it.getUUId(), s);
            default:
                return null;
        }
    }
    
    /**
     * Returns an error message or null, checking in order: missing target, master inside target,
     * target inside master, the subclass rule, then any virtual node under the target that points
     * back at the master.
     */
    public String checkTarget(VirtualNode master,TreeNode newtarget) {
        if(newtarget==null)
          return "Target is not set";
        TreeNode mnode=(TreeNode)master;
        // Appending "/" makes the prefix test match whole path segments: master "r/a/b" falls
        // under target "r/a", but "r/ab" does not.
        if((mnode.getQualifiedId()+"/").startsWith(newtarget.getQualifiedId()+"/"))
          return "Target on '"+newtarget.getUserVisibleName(true)+"' causes recursion";
        if((newtarget.getQualifiedId()+"/").startsWith((mnode.getQualifiedId()+"/")))
          return "Cannot select elements being already reused by altering virtual node";
        String s=checkPossibleTarget(master,newtarget);
        if(s!=null)
          return s;
        // Walks the target's whole subtree depth first.
        DeepFirstTreeWalker dftw=new DeepFirstTreeWalker(newtarget,true,true,false);
        Iterator<TreeNode> it=dftw.iterator();
        while(it.hasNext()) {
          TreeNode nod=it.next();
          if(nod.getType().equals("VirtualNode")) {
            TreeNode targ=((VirtualNode)nod).getTarget();
            if(targ!=null&&mnode.equals(targ))
              return "Target on '"+newtarget.getUserVisibleName(true)+"' causes recursion";
          }
        }
        return null;
    }

    protected abstract String checkPossibleTarget(VirtualNode master,TreeNode newtarget);

    public INodeChangeListener getMasterListener(VirtualNode virtualNode)
    {
        return null;
    }

    public void updateDependencies(VirtualNode master,TreeDB db)
    {
        
    }

    public boolean needUpdate(VirtualNode virtualNode)
    {
        return false;
    }

}
