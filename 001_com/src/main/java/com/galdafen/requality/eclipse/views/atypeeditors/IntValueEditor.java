/*
 * Text cell editor for integer attributes, with a shared validator that accepts Integer objects or
 * strings that parse as a Java int.
 */
package com.galdafen.requality.eclipse.views.atypeeditors;

import com.galdafen.requality.core.attribute.AttributeType;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;

public class IntValueEditor extends RequalityTextValueEditor{
    /**
     * The validator is stateless and static, so every instance of this editor shares it.
     */
    static final ICellEditorValidator validator = new ICellEditorValidator() {
        @Override
        public String isValid(Object value) {
            if (value instanceof Integer) return null;
            String s = value.toString();
            try {
                // parseInt accepts an optional sign but rejects decimals and out-of-range values;
                // "-7" passes, while "12.5" and "3000000000" fail.
                Integer.parseInt(s);
                return null;
            } catch (NumberFormatException nfe){
                return "Value '"+s+"' cannot be parsed as integer";
            }
        }
    };
    
    public IntValueEditor(Composite parent, int style) {
        super(parent, style);
        setValidator(validator);
    }
    
    @Override
    protected AttributeType getAttributeType() {return AttributeType.INT;    }
}
