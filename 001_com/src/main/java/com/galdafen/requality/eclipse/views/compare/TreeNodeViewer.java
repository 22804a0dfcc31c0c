/*
 * A single-pane viewer for the compare framework: one ElementViewPanel inside a one-column
 * composite, which getControl returns. The panel starts with a null node and with
 * setTransactionIgnore(false). setInput only records the object that getInput returns. The
 * reported selection is always a new empty one, setSelection has no effect, and refresh just
 * redraws the composite.
 */
package com.galdafen.requality.eclipse.views.compare;

import com.galdafen.requality.eclipse.views.properties.ElementViewPanel;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TreeNodeViewer extends Viewer {

    Composite core;

    ElementViewPanel evp;

    Object input;

    public TreeNodeViewer(Composite parent, CompareConfiguration config) {
        super();
        core = new Composite(parent, SWT.NONE);
        core.setLayout(new GridLayout(1, true));
        ElementViewPanel.getDefaultLabels();
        evp = new ElementViewPanel(core, 1, true);
        evp.setTreeNode(null);
        evp.setTransactionIgnore(false);
    }

    @Override
    public Control getControl() {
        return core;
    }

    @Override
    public Object getInput() {
        return input;
    }

    @Override
    public ISelection getSelection() {
        return new StructuredSelection();
    }

    @Override
    public void refresh() {
        core.redraw();

    }

    @Override
    public void setInput(Object input) {
        this.input = input;

    }

    @Override
    public void setSelection(ISelection selection, boolean reveal) {
    }

}
