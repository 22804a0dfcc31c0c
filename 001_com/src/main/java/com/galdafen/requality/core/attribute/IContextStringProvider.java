/*
 * Renders a value as text in the context of the given attribute storage.
 */
package com.galdafen.requality.core.attribute;

public interface IContextStringProvider
{
    String toString(AttributeStorage nodeAttr);
}
