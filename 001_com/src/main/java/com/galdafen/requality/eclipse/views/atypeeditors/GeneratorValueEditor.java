/*
 * Dialog cell editor for an attribute's value generator; the cell shows the generator type, and
 * clicking opens a resizable dialog hosting AttributeGeneratorPanel. openDialogBox reads the data
 * of the table's first selected row. If that data is an Attribute, it derives the read-only flag
 * from the attribute's origin and takes the generator from the definition's
 * GeneratorValueProvider; other data is treated as the generator itself. When there is no
 * generator, a new BY_FORMULA generator is created. The generator and ro fields carry this state
 * into the dialog, and OK returns the panel's generator.
 */
package com.galdafen.requality.eclipse.views.atypeeditors;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.attribute.valueproviders.GeneratorValueProvider;
import com.galdafen.requality.eclipse.views.properties.AttributeGeneratorPanel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;

public class GeneratorValueEditor extends DialogCellEditor{
    private static final String TITLE = "Attribute value generator";
    /**
     * Its UUID is compared with an attribute's origin, and it is passed to the panel as context.
     */
    private TreeNode node;
    /**
     * Set by openDialogBox just before the dialog opens, then read by createDialogArea.
     */
    private AttributeGenerator generator;
    private boolean ro = false;
    
    public GeneratorValueEditor(TreeNode node, Composite table, int style) {
        super(table, style);
        this.node = node;
    }

    @Override
    protected void updateContents(Object value) {
        // The cell text is the generator type, and a null value clears the cell.
        super.updateContents(value == null ? null :(((AttributeGenerator)value).getGeneratorType()));
    }
    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
        
        // Assumes the editor's parent is a Table with at least one selected row; only the first
        // selected row is used.
        Object o = ((Table)cellEditorWindow.getParent()).getSelection()[0].getData();
        Attribute a = null;
        if (o instanceof Attribute){
            a = (Attribute)o;
            // An attribute whose origin is another node is treated as inherited and edited
            // read-only.
            ro = !a.getOrigin().equals(node.getUUId()); 
            // Cleared so that an attribute without a generator-based value provider falls through
            // to a newly created generator.
            o = null;
            if (a.getDefinition().getValueProvider() instanceof GeneratorValueProvider)
                o = ((GeneratorValueProvider)a.getDefinition().getValueProvider()).getGenerator();
        }
        generator = (AttributeGenerator)o;
        if (generator == null){
            // Null row data gives neither an attribute nor a generator, so there is nothing to
            // edit.
            if (a == null) throw new RuntimeException("attribute and generator are null");
            Map<String, TypedValue> map = new HashMap<String, TypedValue>();
            map.put("generator_type", new TypedValue(AttributeType.STRING, "BY_FORMULA"));
            // Default generator: a random UUID and a single property, generator_type, set to the
            // string BY_FORMULA.
            generator = new AttributeGenerator(UUID.randomUUID(), map);
        }
        
        GeneratorDialog ld = new GeneratorDialog(cellEditorWindow.getShell(), ro);
        // Cancel returns null, which DialogCellEditor treats as no new value, so the cell keeps
        // its previous contents.
        if (ld.open() == Window.OK) return ld.getResult();
        else return null;
    }
    
    /**
     * Pairs a value with a numeric id; toString shows an empty string for a null value.
     */
    protected class ValueItem{
        private Object value;
        private double ind = 0;
        
        public ValueItem(Object val, double id) {
            value = val;
            ind = id;
        }
        
        public Object getValue() {return value;    }
        public String toString() {return value == null ? "" : value.toString();}
        public void setValue(Object newValue) {value = newValue;}
        public double getId() {return ind;}
        public void setId(double id) {ind = id;}
        /**
         * Equality needs the same id and the very same value object, compared by reference rather
         * than by content.
         */
        public boolean equals(Object obj) {if (!(obj instanceof ValueItem)) return false; else return ((ValueItem)obj).getId() == getId() && ((ValueItem)obj).getValue() == getValue();}
     }
    
    private class GeneratorDialog extends Dialog{
        public AttributeGeneratorPanel panel;
        private boolean readonly;
        
        public GeneratorDialog(Shell shell, boolean ro) {
            super(shell);
            readonly = ro;
            setShellStyle(getShellStyle() | SWT.RESIZE);
        }
        public Object getResult() { return panel.getGenerator();}
        protected Control createDialogArea(Composite parent) {
            Composite container = createClientContainer(parent, 1);
            GridData gd = new GridData(GridData.FILL_BOTH);
            // The width hint of 600 pixels sets the dialog's initial width, and FILL_BOTH lets the
            // panel grow with the resizable shell.
            gd.widthHint = 600;
            container.setLayoutData(gd);
            panel = new AttributeGeneratorPanel(container, readonly);
            // The panel receives the node, the chosen or new generator, and the read-only flag
            // computed in openDialogBox.
            panel.setIterator(node, generator, readonly);
            
            // repack the dialog whenever the panel changes size
            panel.getControl().addControlListener(new ControlListener(){
                public void controlMoved(ControlEvent e) { }
                public void controlResized(ControlEvent e) { getShell().pack();}});
            
            getShell().setText(TITLE);
            getShell().setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_ELEMENTS"));            
            return container;
        }
        /**
         * One grid column per span, with 10-pixel margins and 2-pixel vertical spacing.
         */
        private Composite createClientContainer(Composite parent, int span) {
            Composite container = new Composite(parent, SWT.NONE);
            container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            GridLayout layout = new GridLayout();
            layout.marginHeight = 10;
            layout.marginWidth = 10;
            layout.verticalSpacing = 2;
            layout.numColumns = span;
            container.setLayout(layout);
            return container;
        }
        protected void okPressed() {
            // Moves focus onto the panel before closing, so controls that apply their edits when
            // they lose focus do so before getResult reads the generator.
            panel.getControl().forceFocus();
            super.okPressed();}
    }
}
