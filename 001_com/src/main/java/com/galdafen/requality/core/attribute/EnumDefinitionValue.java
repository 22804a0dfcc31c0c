/*
 * Holds an attribute type with an ordered list of EnumValue entries that defines an enumeration.
 * The list given to the constructor is used as is, so getValues, the iterator and addEnumValue all
 * change the caller's list. clone makes a new definition that shares the type and has a fresh
 * ArrayList of cloned entries.
 */
package com.galdafen.requality.core.attribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EnumDefinitionValue implements Iterable<EnumValue>,Cloneable
{
    private AttributeType type;
    
    private List<EnumValue> values;
    
    public AttributeType getType()
    {
        return type;
    }


    public List<EnumValue> getValues()
    {
        return values;
    }

    public EnumDefinitionValue(AttributeType atype,List<EnumValue> values)
    {
        this.type=atype;
        this.values=values;
    }

    @Override
    public Iterator<EnumValue> iterator()
    {
        return new Iterator<EnumValue>()
        {         
            int ind=0;
            @Override
            public void remove()
            {
                // Steps the index back before removing, so the element after the removed one is
                // not skipped by the next call to next.
                values.remove(--ind);                
            }           
            @Override
            public EnumValue next()
            {
                return values.get(ind++);
            }          
            @Override
            public boolean hasNext()
            {
                return ind<values.size();             
            }
        };        
    }


    /**
     * Since EnumValue.equals also accepts a bare value, an entry holding "red" matches both "red"
     * and another EnumValue holding "red".
     */
    public boolean containsValue(Object nowval)
    {
        for (EnumValue ev : values)
            if (ev.equals(nowval)) return true;
        
        return false;
    }

    public EnumValue addEnumValue(Object v,String c)
    {
        EnumValue ev=new EnumValue(v,c);
        if (values.add(ev)) return ev;
        else return null;
    }


    public void addEnumValue(EnumValue enumFromJSON)
    {
        this.values.add(enumFromJSON);        
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        EnumDefinitionValue edv=new EnumDefinitionValue(this.type, new ArrayList<EnumValue>());
        for (EnumValue ev : values)
        {
            edv.addEnumValue((EnumValue)ev.clone());
        }       
        return edv;
    }

}
