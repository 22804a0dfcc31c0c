/*
 * Shows the text of the file behind the selected tree node in a read-only monospaced viewer on a
 * tabbed properties page. A selection reaches setInput and is turned into a node. openNode then
 * posts openNodeSafe to the display thread, which moves the change and transaction listeners onto
 * the new target and loads the file's contents. Attribute changes reload the view at once, or,
 * inside a transaction, set transupdate so the transaction listener reloads once when the
 * transaction executes, is undone or redone. Deleting the target switches the section to its shown
 * parent.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.transaction.ITransactionListener;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class SourcePropertySection extends AbstractPropertySection {

    private FontRegistry fontRegistry;
    private TabbedPropertySheetPage page;

    public SourcePropertySection() {
        super();
        // The registry is tied to the workbench display; the "source" key registered next is what
        // createControls looks up for the viewer's font.
        fontRegistry = new FontRegistry(PlatformUI.getWorkbench().getDisplay());
        fontRegistry.put("source", new FontData[] { new FontData("Monospaced", 12, SWT.NORMAL) });
    }

    private TextViewer source;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        page = tabbedPropertySheetPage;
        parent.setLayout(new FillLayout());
        // Content is only ever replaced through setInput with a new Document, which triggers the
        // input listener below.
        source = new TextViewer(parent, SWT.MULTI | SWT.READ_ONLY);

        source.getControl().setFont(fontRegistry.get("source"));

        // Each new document can change the text size, so the viewer, its parent and the scrolled
        // page are re-packed and laid out to fit it.
        source.addTextInputListener(new ITextInputListener() {
            @Override
            public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput) {
            }

            @Override
            public void inputDocumentChanged(IDocument oldInput, IDocument newInput) {
                // Input can be set from a queued asyncExec, after the section's widgets have been
                // disposed.
                if (source.getControl().isDisposed()) {
                    return;
                }
                source.getControl().pack();
                source.getControl().redraw();
                source.getControl().getParent().pack();
                source.getControl().getParent().layout();
                // The page control is checked separately because it can be disposed apart from the
                // viewer.
                if (!page.getControl().isDisposed()) {
                    page.resizeScrolledComposite();
                }
            }
        });
    }

    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);
        // A selection that maps to no node leaves the current content and listeners in place.
        TreeNode node = TreeNodePropertiesTab.toTreeNode(selection);
        if (node == null) {
            return;
        }
        openNode(node);
    }

    private TreeNode target;

    // Set when a change arrives during a transaction; the view is refreshed once the transaction ends.
    private boolean transupdate = false;
    /**
     * Registered only on the current target; deleted compares UUIDs, so it reacts only to events
     * about that target.
     */
    INodeChangeListener ncl = new INodeChangeListener() {
        @Override
        public void deleted(TreeNode source) {
            if (target == null || !source.getUUId().equals(target.getUUId())) {
                return;
            }
            if (page.getControl().isDisposed()) {
                return;
            }
            // The redirect happens only while a tab is shown; any exception from the parent lookup
            // leaves the view as it is.
            if (page.getCurrentTab() != null) {
                try {
                    TreeNode par = target.getShownParentExc();
                    if (par != null) {
                        if (par.isDisposed()) {
                            // A disposed parent falls back to the tree's root node.
                            par = par.getTreeDB().getRootNode();
                        }
                        setInput(getPart(), new StructuredSelection(par));
                    } else {
                        setInput(getPart(), null);
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }

        @Override
        public void attributeChange(TreeNode source, String what, Attribute old) {
            if (page.getControl().isDisposed()) {
                return;
            }
            // Inside a transaction many changes may arrive, so only a flag is set and the reload
            // waits for the transaction listener.
            if (source.getTreeDB().inTransaction()) {
                transupdate = true;
            } else {
                openNode(source);
            }

        }

        @Override
        public void moved(TreeNode source, TreeNode oldParent, boolean internal) {
        }

        @Override
        public void attributesChange(TreeNode source, ChangesSet<Attribute> whats) {
            if (page.getControl().isDisposed()) {
                return;
            }
            if (source.getTreeDB().inTransaction()) {
                transupdate = true;
            } else {
                openNode(source);
            }
        }

		@Override
		public void fireNodeResourceChange(TreeNode treeNode,
				String resName, Moment m, boolean inner) {
			// do nothing
			
		}
    };

    /**
     * Each callback reloads the target at most once per transaction and clears the flag; with no
     * deferred change it does nothing.
     */
    ITransactionListener itl = new ITransactionListener() {
        @Override
        public void undo(TransactionStorage tStorage) {
            if (transupdate) {
                openNode(target);
                transupdate = false;
            }
        }

        @Override
        public void redo(TransactionStorage tStorage) {
            if (transupdate) {
                openNode(target);
                transupdate = false;
            }
        }

        @Override
        public void execute(TransactionStorage tStorage) {
            if (transupdate) {
                openNode(target);
                transupdate = false;
            }
        }

        @Override
        public void _dispose() {
        }
    };

    private void openNode(final TreeNode node) {
        // Deferred to the display's event loop so the SWT viewer is touched on the UI thread and
        // the caller returns before the file is read.
        getPart().getSite().getShell().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                openNodeSafe(TreeNodePropertiesTab.toRequirementOrNode(node));
            }
        });
    }

    private void openNodeSafe(TreeNode node) {
        // Listeners are detached first so they stay on one node only; with a null node this still
        // stops updates but keeps the old text.
        if (target != null) {
            target.removeGuiChangeListener(ncl);
            target.getTreeDB().removeTransactionListener(itl);
        }
        if (node == null) {
            return;
        }
        target = node;
        target.addGuiChangeListener(ncl);
        target.getTreeDB().addTransactionListener(itl);
        // The node's resource is cast to IFile.
        IFile f = (IFile) EclipseTracker.getResourceByNode(node);
        if (f != null && f.exists()) {
            int n = 0;
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                InputStream in = f.getContents();
                // Decoded with the file's own charset.
                Reader reader = new BufferedReader(new InputStreamReader(in, f.getCharset()));
                // Copies in 1024-char chunks; a 2500-char file reads 1024, 1024, 452, then -1 ends
                // the loop.
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }

                source.setInput(new Document(writer.toString()));
                in.close();
            } catch (Exception e) {
                // On a read failure the viewer keeps its previous document.
                e.printStackTrace();
            }
        } else {
            // A node without an existing file shows an empty document rather than the previous
            // text.
            source.setInput(new Document(""));
        }
    }
}
