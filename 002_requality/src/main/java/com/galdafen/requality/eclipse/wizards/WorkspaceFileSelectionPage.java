/*
 * Presents the workspace as a tree of projects, folders and files filtered by extension, next to a
 * text field holding a workspace path, and keeps the field, the tree, the page status and the
 * "filePath" entry of a shared DialogSettings in step. The constructor seeds the path from the
 * settings, and createControl builds the widgets and replays that path into them. Tree selections
 * go through NodeSelectionListener into select, and typed text goes through focus loss; both end
 * in setTargetPath. setTargetPath checks that the path names an existing file, stores it, notifies
 * the optional external listener and mirrors it back into the tree. Until createControl has run,
 * filePath and nodeTree are null and setTargetPath skips every widget update.
 */
package com.galdafen.requality.eclipse.wizards;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Wizard page for selecting a workspace file, showing only files with the given extensions.
 */

public class WorkspaceFileSelectionPage extends WizardPage {
    /**
     * Optional external listener set through setChangeListener; it is told of each path that
     * setTargetPath accepts while the tree exists.
     */
    private ISelectionChangedListener listener;
    private Text filePath;
    private TreeViewer nodeTree = null;
    /**
     * Extensions without the dot, compared against IFile.getFileExtension; the constructor makes
     * this non-null, possibly empty.
     */
    private Set<String> extensions;
    /**
     * OS-string form of the last path that passed validation in setTargetPath; createControl
     * replays it into the new widgets.
     */
    private String targetPath;

    /**
     * Settings store shared with the caller; its key "filePath" holds the last valid path, or an
     * empty string once the path has been cleared.
     */
    private DialogSettings sett;

    /**
     * ContentProvider class for browsing files in the workspace
     */

    public class FileTreeContentProvider implements ITreeContentProvider {
        public void dispose() {
        }

        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        }

        /**
         * The roots are all workspace projects, whatever the input is, including closed ones,
         * which then list no children because they are not accessible.
         */
        public Object[] getElements(final Object inputElement) {
            return ResourcesPlugin.getWorkspace().getRoot().getProjects();
        }

        public Object[] getChildren(final Object parentElement) {
            if (parentElement instanceof IContainer) {
                final IContainer c = (IContainer) parentElement;
                return getShownChildren(c);
            } else
                return null;
        }

        /**
         * Keeps every visible, accessible container and only those files whose extension is in the
         * set. For example, with extensions {"req"} a folder, a.req and b.txt give the folder and
         * a.req; a file with no extension has a null extension and is hidden.
         */
        private Object[] getShownChildren(IContainer parentElement) {
            final List<IResource> rl = new LinkedList<IResource>();
            try {
                if (parentElement.isAccessible()) {
                    for (final IResource r : parentElement.members()) {
                        if (r != null && !r.isHidden() && r.isAccessible()
                                && (!(r instanceof IFile) || extensions.contains(((IFile) r).getFileExtension()))) {
                            rl.add(r);
                        }
                    }
                }
            } catch (CoreException e) {
                // When listing the members fails, the error is only printed and an empty array is
                // returned.
                e.printStackTrace();
            }
            return rl.toArray();
        }

        public Object getParent(final Object element) {
            if (element instanceof IResource)
                return ((IResource) element).getParent();
            else
                return null;
        }

        /**
         * Runs the same filter as getChildren, so a folder that holds only non-matching files
         * shows no expand arrow.
         */
        public boolean hasChildren(final Object element) {
            if (element instanceof IContainer) {
                if (getShownChildren((IContainer) element).length > 0)
                    return true;
                else
                    return false;
            } else
                return false;
        }

    }

    /**
     * A null extensions array becomes an empty set, which hides every file and leaves only
     * containers. A missing or empty stored path starts the page in error. Otherwise the path is
     * applied and the error is cleared afterwards, because setTargetPath run before createControl
     * leaves a 'not initiated' status.
     */
    public WorkspaceFileSelectionPage(DialogSettings selection, String[] extensions) {
        super("fileSelection");
        setTitle("Select Element");
        setDescription("Please select element from listed tree.");
        this.sett = selection;

        if (extensions == null)
            this.extensions = Collections.emptySet();
        else
            this.extensions = new HashSet<String>(Arrays.asList(extensions));

        String p = selection.get("filePath");
        if (p == null || p.equals("") || ResourcesPlugin.getWorkspace().getRoot().getFile(Path.fromOSString(p)) == null) {
            setTargetPath(null);
            updateStatus(WRONG_PATH);
        } else {
            setTargetPath(Path.fromOSString(p));
            updateStatus(null);
        }
    }

    protected ILabelProvider getLabelProvider() {
        return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider();
    }

    /**
     * @see IDialogPage#createControl(Composite)
     */

    public void createControl(Composite parent) {
        // Carries the status left by the constructor into the page, so the page starts incomplete
        // when no stored path was found.
        setPageComplete(getErrorMessage() == null);
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        layout.numColumns = 2;
        layout.verticalSpacing = 9;
        Label label = new Label(container, SWT.NULL);
        label.setText("&Element id:");

        filePath = new Text(container, SWT.BORDER | SWT.SINGLE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        filePath.setLayoutData(gd);
        filePath.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                // Clears the error first, so the check inside setTargetPath alone decides the
                // final status for the typed text.
                dialogChanged();
                setTargetPath(Path.fromOSString(filePath.getText()));
            }

            @Override
            public void focusGained(FocusEvent e) {
            }
        });
        gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        nodeTree = new TreeViewer(container, SWT.NONE);
        nodeTree.getControl().setLayoutData(gd);
        nodeTree.setContentProvider(new FileTreeContentProvider());
        nodeTree.setLabelProvider(getLabelProvider());
        nodeTree.setInput(ResourcesPlugin.getWorkspace());
        nodeTree.setAutoExpandLevel(2);
        nodeTree.addSelectionChangedListener(new NodeSelectionListener());
        nodeTree.getTree().addMouseListener(mouseList);
        nodeTree.getTree().addKeyListener(keyList);

        // Replays the path stored by the constructor now that the text field and tree exist, so it
        // is selected and revealed in the tree.
        if (targetPath != null)
            setTargetPath(Path.fromOSString(targetPath));

        filePath.setFocus();
        setControl(container);
    }

    /**
     * Requires at least two segments, a project plus a name; for example "/proj/a.req" has two
     * segments, while "/proj" has one and fails.
     */
    public boolean canSelectNode() {
        if (filePath != null
                && Path.fromOSString(filePath.getText()).segmentCount() >= 2
                && ResourcesPlugin.getWorkspace().getRoot().getFile(Path.fromOSString(filePath.getText())) != null)
            return true;
        else
            return false;
    }

    private MouseListener mouseList = new MouseListener() {

        @Override
        public void mouseDoubleClick(MouseEvent e) {
            nodeTree.getTree().getItem(new Point(e.x, e.y));
        }

        @Override
        public void mouseDown(MouseEvent e) {
        }

        @Override
        public void mouseUp(MouseEvent e) {
        }

    };

    // Space toggles expansion of the selected tree item
    private KeyListener keyList = new KeyListener() {

        @Override
        public void keyPressed(KeyEvent e) {
            // Expanding an item by calling setExpanded sends no SWT.Expand event, so one is fired
            // by hand to let the TreeViewer create the item's children.
            if (e.keyCode == SWT.SPACE) {
                final TreeItem[] items = nodeTree.getTree().getSelection();
                if (items.length > 0) {
                    final TreeItem item = items[0];
                    if (!item.getExpanded()) {
                        item.setExpanded(true);
                        final Event e1 = new Event();
                        e1.item = item;
                        nodeTree.getTree().notifyListeners(SWT.Expand, e1);
                    } else
                        item.setExpanded(false);
                }
            }

        }

        @Override
        public void keyReleased(KeyEvent e) {

        }
    };

    /**
     * Forwards every tree selection change to select; the cast relies on TreeViewer reporting a
     * TreeSelection.
     */
    private final class NodeSelectionListener implements ISelectionChangedListener {
        @Override
        public void selectionChanged(SelectionChangedEvent event) {
            TreeSelection ts = (TreeSelection) event.getSelection();
            final Object[] sel = ts.toArray();
            select(sel);
        }
    }

    private static String WRONG_PATH = "Path is not exists or target to non-File resource";

    /**
     * Accepts exactly one IFile; an empty, multiple or container selection clears the path and
     * shows WRONG_PATH.
     */
    public void select(Object[] obj) {
        if (obj == null || obj.length != 1 || !(obj[0] instanceof IFile)) {
            setTargetPath(null);
            updateStatus(WRONG_PATH);
        } else {
            setTargetPath(((IFile) obj[0]).getFullPath());
            updateStatus(null);
        }
    }

    private void dialogChanged() {
        updateStatus(null);
    }

    private void updateStatus(String message) {
        setErrorMessage(message);
        setPageComplete(message == null);
    }

    /**
     * Returns the raw field text even when it failed validation, unlike getSelectedResource.
     */
    public String getContainerName() {
        return filePath.getText();
    }

    public IResource getModifiedResource() {
        // Resolves the text field rather than the tree; findMember yields null when no resource
        // exists at that path.
        return ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(getContainerName()));

    }

    /**
     * Order matters here: the text field is updated, then the file's existence is checked, and
     * only a passing path is stored in the settings and targetPath, sent to the listener and
     * mirrored into the tree. A failing path returns early with WRONG_PATH and leaves the old
     * stored value in place.
     */
    public void setTargetPath(IPath input) {

        if (input == null && filePath != null) {
            filePath.setText("");
            sett.put("filePath", "");
            return;
        }

        // Sets the text only when it differs, which avoids rewriting a field the user just typed.
        if (filePath != null && !filePath.getText().equals(input.toOSString()))
            filePath.setText(input.toOSString());

        // if wrong path
        try {
            IPath p = Path.fromOSString(input.toOSString());
            // Checks that a file exists at the path, so a path naming a folder or project is
            // rejected here.
            if (p == null || !ResourcesPlugin.getWorkspace().getRoot().getFile(p).exists()) {
                updateStatus(WRONG_PATH);
                return;
            }

        } catch (Exception e) {
            updateStatus(WRONG_PATH);
            return;
        }
        sett.put("filePath", input.toOSString());
        targetPath = input.toOSString();

        if (nodeTree != null && listener != null) {
            listener.selectionChanged(new SelectionChangedEvent(nodeTree, new StructuredSelection(ResourcesPlugin
                    .getWorkspace().getRoot().getFile(input))));
        }
        if (nodeTree != null) {
            final TreeSelection ts = ((TreeSelection) nodeTree.getSelection());
            // Moves the tree selection only when it points elsewhere. A tree selection change
            // comes back here through select, and this check ends that round trip.
            if (ts == null || (IResource) ts.getFirstElement() == null
                    || !((IResource) ts.getFirstElement()).getFullPath().equals(input))
                nodeTree.setSelection(new StructuredSelection(
                        ResourcesPlugin.getWorkspace().getRoot().getFile(input)), true);

            // The existence check has already passed at this point, so a non-empty field means the
            // page is complete.
            if (!filePath.getText().equals(""))
                updateStatus(null);
        } else {
            // Reached when called before createControl; the constructor overrides this status
            // right after the call.
            updateStatus("node tree is not initiated");
        }
    }

    public void setChangeListener(ISelectionChangedListener ncl) {
        listener = ncl;
    }

    /**
     * Reads the tree rather than the text field, and gives null when no tree exists yet or when
     * the first selected element is not a file.
     */
    public IFile getSelectedResource() {
        if (nodeTree == null)
            return null;
        StructuredSelection ss = ((StructuredSelection) nodeTree.getSelection());
        if (!(ss.getFirstElement() instanceof IFile))
            return null;
        else
            return (IFile) ss.getFirstElement();
    }
}
