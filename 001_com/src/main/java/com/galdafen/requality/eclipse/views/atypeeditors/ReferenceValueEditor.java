/*
 * Edits a reference value in a table cell through a modal link dialog. openDialogBox reads the
 * data of the table's first selected row and opens LinkDialog on that value's raw text. On OK it
 * wraps the edited text in a new ReferenceValue that keeps the old type and key. Inside the
 * dialog, the expression field, three radio buttons and a tree of the project's nodes stay in
 * step: typing resolves the text to nodes and guesses its form, while picking a node or a radio
 * button rewrites the text in the chosen form. The shared updating flag stops each of these
 * updates from setting off the other.
 */
package com.galdafen.requality.eclipse.views.atypeeditors;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.eclipse.ui.cnf.RequalitySorter;
import com.galdafen.requality.eclipse.views.RequalityContentProvider;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ReferenceValueEditor extends DialogCellEditor {

    /**
     * Set while one listener writes the text or the tree selection, so the listener on the other
     * widget returns early instead of overwriting the change. Both listeners and updateXpath share
     * it, and each sets it back to false before returning.
     */
    private boolean updating = false;
    /**
     * The node whose attribute is edited. Its TreeDB supplies the dialog's tree root, the link
     * resolver and the node lookups.
     */
    private TreeNode node;

    public ReferenceValueEditor(TreeNode node, Composite table, int style) {
        super(table, style);
        this.node = node;
    }

    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
        // Assumes the cell editor's parent is a Table with at least one selected row. The type of
        // that row's data decides how the current value is found below.
        Object o = ((Table) cellEditorWindow.getParent()).getSelection()[0].getData();
        ReferenceValue val = null;

        if (o instanceof ReferenceValue) {
            val = (ReferenceValue) o;
        } else if (o instanceof Attribute) {
            // For an Attribute row, the attribute's value must itself be a ReferenceValue, or this
            // cast fails.
            val = (ReferenceValue) ((Attribute) o).getValue();
        } else {
            // Any other row is taken as a list item. An absent item, or one without a value,
            // starts from an empty REFERENCE value with no key.
            ListValueEditor.ValueItem vi = (ListValueEditor.ValueItem) o;
            if (vi != null && vi.getValue() != null) {
                val = (ReferenceValue) vi.getValue();
            } else {
                val = new ReferenceValue(AttributeType.REFERENCE, "", null);
            }
        }
        LinkDialog ld = new LinkDialog(cellEditorWindow.getShell(), val);
        // On OK the edited text becomes the raw part of a new value, which keeps the type and key
        // of the value being edited.
        if (ld.open() == Dialog.OK) {
            // Return the new value
            return new ReferenceValue(val.getType(), ld.getResult(), val.getKey());
        }
        // If cancel button pressed, return null.
        return null;
    }

    /**
     * Modal dialog for the reference text. Its result is xpathvalue, the trimmed text of the
     * expression field as it was last modified.
     */
    private class LinkDialog extends Dialog {

        private Text xpath;

        /**
         * Current expression. It starts as the raw text of the edited value and is updated on
         * every edit, including edits made by updateXpath.
         */
        private String xpathvalue;
        private Text err;
        private TreeViewer nodeTree;
        /**
         * Reference form: 0 none, 1 UUID, 2 qualified id, 3 user-visible name. updateXpath writes
         * the selected node in this form and does nothing while it is 0.
         */
        private int choice;

        // UUID-shaped reference
        private Pattern pdirect = Pattern.compile("\\w\\w\\w\\w\\w\\w\\w\\w-\\w\\w\\w\\w-\\w\\w\\w\\w-\\w\\w\\w\\w-\\w\\w\\w\\w\\w\\w\\w\\w\\w\\w\\w\\w");
        // Qualified path under /Requirements
        private Pattern ppath = Pattern.compile("(\\/Requirements(?:\\/(?:[\\wа-яА-Я])*)*)");

        private Button byElementButton;
        private Button byPathButton;
        private Button byUVNameButton;

        public LinkDialog(Shell shell, ReferenceValue value) {
            super(shell);
            // The raw value must be non-null here; its string form is the initial expression.
            xpathvalue = value.getRaw().toString();
            setShellStyle(getShellStyle() | SWT.RESIZE);
        }

        public Object getResult() {
            return xpathvalue;
        }

        @Override
        protected Control createDialogArea(Composite parent) {

            // create a composite with standard margins and spacing
            Composite container = createClientContainer(parent, 1);
            container.setLayoutData(new GridData(GridData.FILL_BOTH));

            // Zero-margin panel stacking the radio row, the advanced-settings checkbox and the
            // hidden advanced panel.
            Composite topPanel = new Composite(container, SWT.NONE);
            GridLayout gl = new GridLayout(1, false);
            gl.marginWidth = 0;
            gl.marginHeight = 0;
            topPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            topPanel.setLayout(gl);

            Composite checkcom = new Composite(topPanel, SWT.NONE);
            checkcom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            checkcom.setLayout(new GridLayout(3, false));

            byElementButton = new Button(checkcom, SWT.RADIO);
            byPathButton = new Button(checkcom, SWT.RADIO);
            byUVNameButton = new Button(checkcom, SWT.RADIO);

            SelectionListener check = new SelectionListener() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Recomputes the form from the radio buttons. If several were selected the
                    // last check would win; with none selected it stays 0, and updateXpath does
                    // nothing.
                    choice = 0;
                    if (byElementButton.getSelection()) {
                        choice = 1;
                    }
                    if (byPathButton.getSelection()) {
                        choice = 2;
                    }
                    if (byUVNameButton.getSelection()) {
                        choice = 3;
                    }
                    updateXpath();
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                }

            };
            byElementButton.setText("By element");
            byElementButton.addSelectionListener(check);
            byPathButton.setText("By path");
            byPathButton.addSelectionListener(check);
            byUVNameButton.setText("By UVName");
            byUVNameButton.addSelectionListener(check);

            // Checkbox that shows or hides the advanced panel, which holds the expression field
            // and the error log.
            final Button b = new Button(topPanel, SWT.CHECK);
            b.setText("Advanced settings");

            final Composite c = new Composite(topPanel, SWT.NONE);
            c.setVisible(false);
            // A 0x0 size hint keeps the hidden panel from taking space until the checkbox is
            // ticked.
            c.setLayoutData(new GridData(0, 0));
            c.setLayout(new GridLayout(1, true));
            b.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (b.getSelection()) {
                        c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                    } else {
                        c.setLayoutData(new GridData(0, 0));
                    }
                    c.setVisible(b.getSelection());
                    // Re-packing the shell resizes the dialog to fit the panel being shown or
                    // hidden.
                    c.getShell().pack();
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                }
            });

            Label valueLabel = new Label(c, SWT.WRAP);
            valueLabel.setText("Expression:");
            valueLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, true));

            xpath = new Text(c, SWT.NONE);
            xpath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            valueLabel = new Label(c, SWT.NONE);
            valueLabel.setText("Error log:");
            valueLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, true));

            // Read-only log that modifyText fills with project-lookup and resolve errors. Its
            // height is fixed at 100 pixels.
            err = new Text(c, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.heightHint = 100;
            err.setLayoutData(gd);

            nodeTree = new TreeViewer(container);

            GridData ld = new GridData(GridData.FILL_BOTH);
            ld.heightHint = 400;
            ld.widthHint = 300;
            nodeTree.getControl().setLayoutData(ld);
            nodeTree.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
            nodeTree.setComparator(new RequalitySorter());
            nodeTree.setAutoExpandLevel(2);
            nodeTree.setComparator(new RequalitySorter());
            nodeTree.setContentProvider(new RequalityContentProvider(true));
            // The tree shows the edited node's whole TreeDB from its root node, expanded two
            // levels.
            nodeTree.setInput(node.getTreeDB().getRootNode());

            nodeTree.addSelectionChangedListener(new ISelectionChangedListener() {
                @Override
                public void selectionChanged(SelectionChangedEvent event) {
                    // Returns when modifyText set the selection, so resolving typed text does not
                    // rewrite that text.
                    if (updating) {
                        return;
                    }
                    updating = true;
                    // Change selection-xpath link
                    if (choice == 0) {
                        // If no form has been chosen yet, a tree pick defaults to the UUID form
                        // and ticks its radio button.
                        choice = 1;
                        byElementButton.setSelection(true);
                    }
                    updateXpath();
                    updating = false;
                }
            });

            xpath.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    // The text is stored before the updating check, so text written by updateXpath
                    // still becomes the dialog's result.
                    xpathvalue = xpath.getText().trim();
                    if (updating) {
                        return;
                    }
                    // Clears the form; it is worked out again below from the shape of the text.
                    choice = 0;
                    err.setText("");
                    updating = true;
                    try {
                        // Text before "::" names a project; for example, "Proj :: /Requirements/A"
                        // gives "Proj". An unknown project is logged, but resolving still runs.
                        int pos = xpathvalue.indexOf("::");
                        if (pos > -1) {
                            String name = xpathvalue.substring(0, pos).trim();
                            if (name != null) {
                                TreeDB db = ResManager.getManager().getTreeDB(name);
                                if (db == null) {
                                    err.setText("Project '" + name + "' is not found!");
                                }
                            }
                        }
                        // Resolves the text against the edited node's TreeDB with the QID, UV,
                        // UUID and XPATH flags. Every resolved node is selected in the tree; if
                        // none resolve, the selection is cleared.
                        List<TreeNode> nde = node.getTreeDB().getLinkResolver()
                                .getNotDisposedResolvePath(node, null, node.getTreeDB(), xpathvalue, Path.QID | Path.UV | Path.UUID | Path.XPATH);
                        if (nde != null && nde.size() > 0) {
                            nodeTree.setSelection(new StructuredSelection(nde));
                        } else {
                            nodeTree.setSelection(new StructuredSelection());
                        }
                    } catch (Exception ee) {
                        // Any resolve failure is shown in the error log instead of escaping the
                        // listener.
                        err.setText(ee.toString());
                    }

                    byElementButton.setSelection(false);
                    // Text that wholly matches five hyphen-separated groups of 8-4-4-4-12 word
                    // characters selects the UUID form.
                    if (pdirect.matcher(xpathvalue).matches()) {
                        byElementButton.setSelection(true);
                        choice = 1;
                    }
                    byPathButton.setSelection(false);
                    // Text that is a whole path under /Requirements selects the qualified-path
                    // form.
                    if (ppath.matcher(xpathvalue).matches()) {
                        byPathButton.setSelection(true);
                        choice = 2;
                    }
                    byUVNameButton.setSelection(false);
                    try {
                        // The user-visible-name check is skipped for path-shaped and UUID-shaped
                        // text, so a qualified path or UUID keeps its own mode.
                        if (choice != 2 && choice != 1) {
                            // The name form is chosen only if getNode finds a node for the text. A
                            // lookup exception leaves choice at 0.
                            TreeNode on = node.getTreeDB().getNode(xpathvalue, Path.QID | Path.UV | Path.UUID | Path.XPATH);
                            if (on != null) {
                                byUVNameButton.setSelection(true);
                                choice = 3;
                            }
                        }
                    } catch (Exception e1) {
                    }
                    updating = false;
                }
            });

            if (xpathvalue != null) {
                // Setting the text after every listener is attached runs modifyText once. The
                // dialog therefore opens with the matching node selected and its form detected.
                xpath.setText(xpathvalue);
            }

            getShell().setText("Link editor");
            getShell().setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_ELEMENTS"));

            return container;
        }

        /**
         * Rewrites the expression from the first selected tree node, in the current form. It does
         * nothing when the selection is empty or no form is set. Setting the text fires
         * modifyText, which stores the new value but, because updating is set, does not re-resolve
         * or reset the form.
         */
        protected void updateXpath() {
            if (nodeTree.getSelection().isEmpty() || choice == 0) {
                return;
            }
            updating = true;
            // This local node is the selected tree node and shadows the edited node field.
            TreeNode node = (TreeNode) ((StructuredSelection) nodeTree.getSelection()).getFirstElement();
            if (choice == 1) {
                xpath.setText(node.getUUId().toString());
            } else if (choice == 2) {
                xpath.setText(node.getQualifiedId());
            } else {
                xpath.setText(node.getUserVisibleName(true));
            }
            updating = false;
        }

        /**
         * Creates and returns the SWT control for the customized body of this
         * dialog. This implementation creates a composite with standard margins
         * and spacing.
         * 
         * @param parent
         *            the parent composite to contain the dialog area
         * @param span
         *            the span of created composite
         * @return the new composite used as the dialog area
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
    }
}
