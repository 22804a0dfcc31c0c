/*
 * Read-only combo cell editor for boolean attribute values, where index 0 is "false" and index 1
 * is "true".
 */
package com.galdafen.requality.eclipse.views.atypeeditors;

import com.galdafen.requality.core.attribute.AttributeType;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class BoolValueEditor extends ComboBoxCellEditor{
    /**
     * Array order matters: a boolean maps to its index here, false to 0 and true to 1.
     */
    static final String[] values = new String[]{"false","true"};
    
    public BoolValueEditor(Composite parent, int style) {
        super(parent, values, style | SWT.READ_ONLY);
    }
    @Override
    protected Object doGetValue() {
        int ind = (Integer) super.doGetValue();
        // When nothing is selected the index is -1, and the value reads as "false". The value is
        // returned as a string, not a Boolean.
        return ind > -1 ? values[ind] : "false";
    }
    @Override
    protected void doSetValue(Object value) {
        if (value instanceof Boolean) 
            super.doSetValue(((Boolean)value) ? 1 : 0);
        if (value instanceof Integer) 
            super.doSetValue(value);
        // The value's text is parsed through the BOOL attribute type and mapped to index 1 or 0;
        // for example "true" selects index 1.
        super.doSetValue((Boolean)AttributeType.BOOL.fromString(value.toString()) ? 1 : 0);
    }
}
