/*
 * One enumeration entry: a value with a comment, both changeable through setters. Equality depends
 * on the value alone and ignores the comment, and an EnumValue also equals a bare object that
 * equals its value.
 */
package com.galdafen.requality.core.attribute;

public class EnumValue implements Cloneable
{
    protected Object val;
    protected String comm;

    public EnumValue(Object value, String comment)
    {
        this.val = value;
        this.comm = comment;
    }

    public Object getValue()
    {
        return val;
    }

    public String getComment()
    {
        return comm;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof EnumValue))
        {
            // For an argument that is not an EnumValue, null matches a null value; otherwise the
            // argument's own equals is tested against the stored value.
            return ((obj == null) && (val == null)) || ((obj != null) && obj.equals(val));
        }
        else
        {
            EnumValue ev = (EnumValue) obj;
            return ((ev.val == null) && (val == null)) || ((ev.val != null) && ev.val.equals(val));
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        return new EnumValue(val, comm);
    }

    public void setValue(Object value)
    {
        this.val = value;
    }

    public void setComment(String c)
    {
        this.comm = c;
    }

    /**
     * Copies the value and comment into an applied form tied to the given type and enum name.
     */
    public AppliedEnumValue createApplied(AttributeType at,String enumName)
    {
        return new AppliedEnumValue(val, comm, at, enumName);
    }
}
