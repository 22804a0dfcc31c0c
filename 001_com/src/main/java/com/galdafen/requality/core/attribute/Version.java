/*
 * A version number that may be unset, held as a nullable Integer where null means unset. Set
 * versions sort in ascending order and all come before unset ones. The text form is the number or
 * "null", and parsing treats both "null" and "-2" as unset, matching getSInt, which reports unset
 * as -2.
 */
package com.galdafen.requality.core.attribute;

import java.util.Random;

public class Version implements Comparable<Version>
{
    // null -- version не задана вообще
    // x = x -- версия задана и равна x

    private Integer version;

    public static Version getUnset()
    {
        return new Version(null);
    }

    public Version()
    {
        this(null);
    }

    public Version(Integer v)
    {
        if (v == null) version = null;
        else version = v.intValue();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Version)
        {
            Integer l1 = this.version;
            Integer l2 = ((Version) obj).version;

            if ((l1 != null) && (l2 != null)) return l1.equals(l2);
            else return (l1 == null) && (l2 == null);
        }
        return false;
    }

    @Override
    public int compareTo(Version o)
    {
        if (o.version == null)
        {
            // A set version compared with an unset argument gives -1, so set versions sort first;
            // for example, 5 against unset gives -1 and unset against 5 gives 1.
            return this.version == null ? 0 : -1;
        }

        if (this.version == null)
        {
            return o.version == null ? 0 : 1;
        }
        return Long.compare(version.intValue(), o.version.intValue());
    }

    public Integer getInt()
    {
        if (this.version == null) return version;
        return version.intValue();
    }

    public long getSInt()
    {
        if (this.version == null) return -2;
        return version.intValue();
    }

    static Random r = new Random();

    public static Version getZero()
    {
        return new Version(0);
    }

    public static Version getMinusOne()
    {
        // Holds Integer.MIN_VALUE, which sorts below every other set version.
        return new Version(Integer.MIN_VALUE);
    }

    public static Version fromString(String s)
    {
        if (s.equals("null") || s.equals("-2")) return getUnset();

        try
        {
            return new Version(Integer.parseInt(s));
        }
        catch (Exception e)
        {
            // Unparseable text such as "abc" logs the stack trace and yields an unset version
            // instead of throwing.
            e.printStackTrace();
            return getUnset();
        }
    }

    @Override
    public String toString()
    {
        return this.version == null ? "null" : this.version.toString();
    }

    public boolean isUnset()
    {
        return version == null;
    }

    public void inc()
    {
        if (isUnset()) throw new RuntimeException("Call for increment of unset version");
        // Unboxes, adds one and reboxes; at Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
        this.version++;
    }

    @Override
    public Version clone()
    {
        if (this.version != null)
            return new Version(new Integer(this.version.intValue()));
        else return getUnset();
    }

    public void setInt(Integer v)
    {
        if ((v == null) && (this == getUnset())) throw new RuntimeException("Attempt to set undefined value");
        // Passing null makes this version unset.
        if(v==null) version=null;
        else
            this.version = new Integer(v.intValue());
    }
}
