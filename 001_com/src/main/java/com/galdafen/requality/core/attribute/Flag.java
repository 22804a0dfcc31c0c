/*
 * Flag bit constants; each is a distinct power of two, so they occupy separate bits.
 */
package com.galdafen.requality.core.attribute;

public class Flag
{
    public static byte VIRTUAL=1;
    public static byte HIDDEN=4;
    public static byte READ_ONLY=8;
}
