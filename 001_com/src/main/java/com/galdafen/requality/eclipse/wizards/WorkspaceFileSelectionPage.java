/*
 * Lets the user pick one workspace file whose extension is in a given set, either by typing its
 * path or by selecting it in a tree of the workspace. The text field, the tree selection and the
 * saved dialog settings are kept in step through setTargetPath. It validates the path, stores it
 * under "filePath" and "fullPath", notifies an optional external listener and selects the file in
 * the tree. A tree selection feeds back through select into setTargetPath, and leaving the text
 * field does the same with the typed text. Error message and page completion go through
 * updateStatus.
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
 * Wizard page for selecting a workspace file with one of the given extensions
 */
public class WorkspaceFileSelectionPage extends WizardPage {
	/**
	 * External listener told of each accepted file; it is only called once the tree exists.
	 */
	private ISelectionChangedListener listener;
	private Text filePath;
	private TreeViewer nodeTree = null;
	/**
	 * Extensions as getFileExtension returns them, without the dot; empty when none are given, so
	 * then only containers show in the tree.
	 */
	private Set<String> extensions;
	/**
	 * When true, updateStatus still shows errors but always marks the page complete.
	 */
	private boolean optional = false; 

	/*
	 * Content provider to display all workspace contents accordingly with
	 * extensions
	 */
	public class FileTreeContentProvider implements ITreeContentProvider {
		public void dispose() {

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * The input is ignored and the roots are always the workspace's projects; closed ones
		 * appear with no children because getShownChildren skips inaccessible containers.
		 */
		public Object[] getElements(Object inputElement) {
			return ResourcesPlugin.getWorkspace().getRoot().getProjects();
		}

		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof IContainer) {
				IContainer c = (IContainer) parentElement;
				return getShownChildren(c);
			}
			return null;
		}

		/**
		 * Keeps visible, accessible members; containers always pass, files only when their
		 * extension is listed. A file with no extension has a null extension and is dropped unless
		 * null was in the given array. If members() throws, the list stays empty and the node
		 * shows as a leaf.
		 */
		private Object[] getShownChildren(IContainer parentElement) {

			List<IResource> rl = new LinkedList<IResource>();
			try {
				if (parentElement.isAccessible()) {
					for (IResource r : parentElement.members()) {
						// check is resource valid:
						if (r != null && !r.isHidden() && r.isAccessible()
								&& (!(r instanceof IFile) ||
								// and satisfying extensions providen
								extensions.contains(((IFile) r)
										.getFileExtension()))) {
							rl.add(r);
						}
					}
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
			return rl.toArray();
		}

		public Object getParent(Object element) {
			if (element instanceof IResource) {
				return ((IResource) element).getParent();
			}
			return null;
		}

		/**
		 * Lists and filters the members just to count them, so a folder whose files all fail the
		 * filter shows no expand arrow, while a folder holding only an empty subfolder still does.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof IContainer) {
				return getShownChildren((IContainer) element).length > 0;
			}
			return false;
		}

	}

	public WorkspaceFileSelectionPage(DialogSettings selection, String [] extensions) {
		super("fileSelection");
		setTitle("Select Element");
		setDescription("Please select element from listed tree.");
		// Stored before setTargetPath runs below, since that method writes into these settings.
		this.sett = selection;
		if (extensions==null)
			this.extensions = Collections.emptySet();
		else this.extensions = new HashSet<String>(Arrays.asList(extensions));
		
		// Neither the text field nor the tree exists yet, so setTargetPath only validates and
		// stores the path and ends by setting the "node tree is not initiated" error; the
		// updateStatus call after it overwrites that message in both branches.
		String p = selection.get("filePath");
		if (p!=null &&!p.equals("") && ResourcesPlugin.getWorkspace().getRoot().findMember(Path.fromOSString(p)) instanceof IFile) {
			this.setTargetPath(Path.fromOSString(p));
			updateStatus(null);
		} else {
			this.setTargetPath(null);			
			updateStatus(WRONG_PATH);
		}
	}

	protected ILabelProvider getLabelProvider() {
		return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider();
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */

	public void createControl(Composite parent) {

		this.setPageComplete(optional || targetPath != null);
		Composite container = new Composite(parent, SWT.NONE);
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

			public void focusGained(FocusEvent e) {
			}

			// Clears the error first so setTargetPath decides the final status: a path of an
			// existing file passes, anything else shows WRONG_PATH.
			public void focusLost(FocusEvent e) {
				dialogChanged();
				setTargetPath(Path.fromOSString(filePath.getText()));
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
		// Re-applies the restored path now that the widgets exist, filling the text field and
		// selecting the file in the tree.
		if (targetPath != null)
			setTargetPath(Path.fromOSString(targetPath));
		filePath.setFocus();
		setControl(container);
	}

	/**
	 * True only when the typed text names an existing workspace file; the extension filter is not
	 * applied here.
	 */
	public boolean canSelectNode() {
		if (filePath == null)
			return false;
		IPath p = Path.fromOSString(filePath.getText());
		if (!(ResourcesPlugin.getWorkspace().getRoot().findMember(p) instanceof IFile))
			return false;
		return true;
	}

	private MouseListener mouseList = new MouseListener() {

		public void mouseDoubleClick(MouseEvent e) {
			nodeTree.getTree().getItem(new Point(e.x, e.y));
		}

		public void mouseDown(MouseEvent e) {
		}

		public void mouseUp(MouseEvent e) {
		}
	};

	private KeyListener keyList = new KeyListener() {

		public void keyPressed(KeyEvent e) {
			// Expanding an item from code sends no SWT.Expand event, so one is sent by hand; the
			// viewer creates an item's children when it sees that event, and without it the item
			// would open empty.
			if (e.keyCode == SWT.SPACE) {
				TreeItem[] items = nodeTree.getTree().getSelection();
				if (items.length > 0) {
					TreeItem item = items[0];
					if (!item.getExpanded()) {
						item.setExpanded(true);
						// fake an actual expand event
						Event e1 = new Event();
						e1.item = item;
						nodeTree.getTree().notifyListeners(SWT.Expand, e1);
					} else {
						item.setExpanded(false);
					}
				}
			}
		}

		public void keyReleased(KeyEvent e) {

		}

	};
	private static String WRONG_PATH = "Path is not exists or target to non-File resource";

	private final class NodeSelectionListener implements
			ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			TreeSelection ts = (TreeSelection) event.getSelection();
			Object[] sel = ts.toArray();
			select(sel);
		}
	}

	public void select(Object[] obj) {
		// Accepts exactly one IFile; an empty, multiple or folder selection clears the stored path
		// and shows WRONG_PATH.
		if (obj == null || obj.length != 1 || !(obj[0] instanceof IFile)) {
			setTargetPath(null);
			updateStatus(WRONG_PATH);
			return;
		}
		setTargetPath(((IFile) obj[0]).getFullPath());
		updateStatus(null);
		
	}

	private void dialogChanged() {
		updateStatus(null);
	}

	/**
	 * A null message means valid: a required page is complete only then, an optional one always
	 * is.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		if (!optional)
			setPageComplete(message == null);
		else setPageComplete(true);
	}

	public String getContainerName() {
		return filePath.getText();
	}

	/**
	 * Resolved from the text field, so it reflects typed text even if that was never accepted;
	 * null when nothing in the workspace has that path.
	 */
	public IResource getModifiedResource() {
		IResource targetResource = ResourcesPlugin.getWorkspace().getRoot()
				.findMember(new Path(getContainerName()));

		return targetResource;
	}

	private String targetPath;
	private DialogSettings sett;

	/**
	 * Null input with the text field present clears the field and the saved "filePath" and leaves
	 * the status to the caller.
	 */
	public void setTargetPath(IPath input) {
		if (input == null && filePath != null) {
			filePath.setText("");
			sett.put("filePath", "");
			return;
		}

		String path = null;
		if (input != null)
			path = input.toPortableString();
		if (filePath != null && !filePath.getText().equals(path) && path != null) {
			filePath.setText(path);
		}

		// A path naming no existing file, or one that fails to parse, shows WRONG_PATH and returns
		// before anything is stored, so the previous targetPath and settings remain.
		try {
			if (path != null) {
				IPath p = Path.fromOSString(path);
				if (p == null
						|| !(ResourcesPlugin.getWorkspace().getRoot().findMember(p) instanceof IFile)) {
					updateStatus(WRONG_PATH);
					return;
				}
			}
		} catch (Exception e) {
			updateStatus(WRONG_PATH);
			return;
		}
		if (path != null) {
			IFile file = ResourcesPlugin.getWorkspace().getRoot()
					.getFile(Path.fromPortableString(path));
			// The file's location in the file system is saved next to its workspace path.
			sett.put("fullPath", file.getLocation().toString());
			sett.put("filePath", path);
			targetPath = path;
			if (nodeTree != null && listener != null) {
				listener.selectionChanged(new SelectionChangedEvent(nodeTree,
						new StructuredSelection(ResourcesPlugin.getWorkspace()
								.getRoot().getFile(input))));

			}

		}
		if (nodeTree != null) {
			TreeSelection ts = (TreeSelection) nodeTree.getSelection();
			// Selects the file only when the tree does not already show it; setSelection fires
			// NodeSelectionListener, which calls back into this method with the same path, and
			// this check ends that second call instead of looping.
			if (ts == null
					|| ((IResource) ts.getFirstElement()) == null
					|| !((IResource) ts.getFirstElement()).getFullPath()
							.equals(input)) {

				nodeTree.setSelection(new StructuredSelection(ResourcesPlugin
						.getWorkspace().getRoot().getFile(input)), true);
			}
			// This final call clears the status once the path has passed the check above, unless
			// the selection it caused found no such item in the tree and cleared the path.
			if (!filePath.getText().equals(""))
				updateStatus(null);
		} else {
			// Reached while the tree is not built yet, as from the constructor, which then
			// replaces this message.
			updateStatus("node tree is not initiated");
		}
	}

	public void setChangeListener(ISelectionChangedListener ncl) {
		this.listener = ncl;
	}

	/**
	 * Read from the tree selection, not the text field; null before createControl or when a folder
	 * is selected.
	 */
	public IFile getSelectedResource() {

		if (nodeTree == null)
			return null;
		StructuredSelection ss = (StructuredSelection) nodeTree.getSelection();
		if (!(ss.getFirstElement() instanceof IFile))
			return null;

		return (IFile) ss.getFirstElement();
	}

	public void setOptional(boolean value) {
		this.optional = value;
	}
}
