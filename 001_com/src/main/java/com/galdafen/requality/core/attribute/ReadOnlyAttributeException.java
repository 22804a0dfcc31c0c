/*
 * Unchecked exception whose message names the attribute key that cannot be changed.
 */
package com.galdafen.requality.core.attribute;

public class ReadOnlyAttributeException extends RuntimeException
{
    private static final long serialVersionUID = 8296774140256111635L;

    public ReadOnlyAttributeException(String key)
    {
        super("Attribute " + key + " is read only and cannot be changed");
    }
}
