/*
 * Base for generator iterators, each identified by a type and a UUID, with equality decided by
 * that UUID alone. A static registry maps each iterator type to a class, and getOne builds an
 * instance by reflection through a (UUID, UUID, String) constructor. fromAttributeString parses
 * strings of the form toAttributeString writes and hands what remains to getOne.
 */
package com.galdafen.requality.core.nodeiterators;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class RequalityIterator
{

    protected Map<TreeNode,Set<String>> dependencies=new HashMap<TreeNode,Set<String>>();
    
    protected RequalityIteratorType type;

    protected UUID genuid;

    /**
     * Only ATTRIBUTE and CHILD are registered; other types reach getOne with no class and give
     * null.
     */
    private static Map<RequalityIteratorType,Class<? extends RequalityIterator>> types=new HashMap<RequalityIteratorType,Class<? extends RequalityIterator>>();

    static
    {
        types.put(RequalityIteratorType.ATTRIBUTE,AttributeGenerator.class);
        types.put(RequalityIteratorType.CHILD, ReuseRequalityChildIterator.class);
    }
    
    public RequalityIterator(UUID uid,RequalityIteratorType tp) {
        type=tp;
        genuid=uid;
    }

    public RequalityIteratorType getType()
    {
        return type;
    }
    
    public String toString() {
        return "type: "+type+" target: ";
    }
    
    /**
     * Two iterators are equal when their genuids match or both are null.
     */
    public boolean equals(Object obj) {
        if (super.equals(obj))
          return true;
        if(!(obj instanceof RequalityIterator))
            return false;
        RequalityIterator it=(RequalityIterator)obj;
        return (genuid!=null&&genuid.equals(it.genuid))||(genuid==null&&it.genuid==null);
    }
    
    /**
     * A non-empty string with no '|' makes substring throw, and the outer catch returns null; an
     * empty or null string keeps type ATTRIBUTE and a null uid.
     */
    public static RequalityIterator fromAttributeString(UUID it,String s) {
        RequalityIteratorType nit=RequalityIteratorType.ATTRIBUTE;
        try {
            UUID uid=null;
            if (s==null||s.equals("")) {
            } else {
              nit=RequalityIteratorType.values()[Integer.parseInt(s.substring(0,s.indexOf("|")))];  
              s=s.substring(s.indexOf("|")+1);
              if(!s.isEmpty()&&s.startsWith("UUID:")) {
                String ts=s.substring(5,s.length());
                int t=ts.indexOf("|");
                int end=(t!=-1?t:ts.length());
                if(end>0)
                  uid=UUID.fromString(ts.substring(0,end));
                if(t>-1)
                  s=ts.substring(end+1);
              }
            }
            try {
                return getOne(uid,it,nit,s);
            } catch (Exception e) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    public String toAttributeString() {
        // With a null genuid the result ends in "UUID:" with nothing after it, which
        // fromAttributeString reads back as a null uid.
        return Integer.toString(type.ordinal())+"|"+(genuid!=null?"UUID:"+genuid:"UUID:");
    }
    
    public static RequalityIterator getOne(UUID guid, UUID it, RequalityIteratorType nit)
    {
        return getOne(guid,it, nit, "");
    }

    /**
     * Any failure, such as an unregistered type, a missing matching constructor or a constructor
     * that throws, prints the stack trace and returns null.
     */
    public static RequalityIterator getOne(UUID guid,UUID it, RequalityIteratorType nit, String s)
    {
        try
        {
            return ((Class<? extends RequalityIterator>) types.get(nit)).getConstructor(UUID.class,UUID.class,String.class).newInstance(guid,
                it, s);
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

}
