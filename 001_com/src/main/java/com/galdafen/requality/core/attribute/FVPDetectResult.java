/*
 * Pairs a value provider with a flag byte, widened to int when stored; both fields are public and
 * mutable.
 */
package com.galdafen.requality.core.attribute;

import com.galdafen.requality.core.attribute.valueproviders.IValueProvider;

public class FVPDetectResult
{
    public IValueProvider valueProvider;
    public int flag;
    
    public FVPDetectResult(IValueProvider vp, byte flag)
    {
        this.valueProvider=vp;
        this.flag=flag;
    }
}
