/*
 * Text cell editor for float attributes, with a shared validator that accepts Float objects or
 * strings that parse as a float.
 */
package com.galdafen.requality.eclipse.views.atypeeditors;

import com.galdafen.requality.core.attribute.AttributeType;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;

public class FloatValueEditor extends RequalityTextValueEditor{
    /**
     * The validator is stateless and static, so every instance of this editor shares it.
     */
    static final ICellEditorValidator validator = new ICellEditorValidator() {
        @Override
        public String isValid(Object value) {
            if (value instanceof Float) return null;
            String s = value.toString();
            // A single leading minus is removed before parsing, so the error text shows the value
            // without it; for example "-abc" is reported as 'abc'.
            if (s.startsWith("-")) s = s.substring(1);
            try {
                Float.parseFloat(s);
                return null;
            } catch (NumberFormatException nfe){
                return "Value '"+s+"' cannot be parsed as float";
            }
        }
    };
    
    public FloatValueEditor(Composite parent, int style) {
        super(parent, style);
        setValidator(validator);
    }
    
    @Override
    protected AttributeType getAttributeType() {return AttributeType.FLOAT;    }
}
