/*
 * A wizard page for picking a file-system path, either by typing it into a text field or by
 * selecting it in a tree of files whose top level is File.listRoots(). Typed text, tree selections
 * and the saved dialog settings all go through setTargetPath. It mirrors the path into the text
 * field, stores it under "filePath" (and a workspace location under "fullPath"), notifies the
 * optional change listener and selects the matching tree node. The constructor can run it before
 * any control exists, so createControl runs it again once the tree is built. The page is complete
 * exactly when updateStatus was last given a null message.
 */
package com.galdafen.requality.eclipse.wizards;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

public class ExternalFileSelectionPage extends WizardPage {
	/**
	 * Feeds the tree straight from java.io.File: an array input becomes the top level, and a
	 * File's children are its listFiles() entries.
	 */
	public class FileTreeContentProvider implements ITreeContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof File) {
				File f = (File) inputElement;
				// listFiles() returns null for plain files and unreadable directories, so those
				// show as leaves instead of failing.
				if (f.listFiles() == null) {
					return new Object[0];
				}
				return f.listFiles();
			}
			if (inputElement instanceof File[]) {
				return (File[]) inputElement;
			}
			return new Object[0];
		}

		public Object[] getChildren(Object parentElement) {
			return getElements(parentElement);
		}

		/**
		 * Roots have no parent file, so they report null, as top-level elements must.
		 */
		public Object getParent(Object element) {
			if (element instanceof File) {
				return ((File) element).getParentFile();
			}
			return null;
		}

		/**
		 * Lists the directory to decide whether an expand arrow is shown, so each visible folder
		 * is read once for this check.
		 */
		public boolean hasChildren(Object element) {
			if (element == null) {
				return false;
			}
			if (element instanceof File) {
				return getElements(element).length > 0;
			}
			return false;
		}
	}

	private ISelectionChangedListener listener;
	private Text filePath;
	private TreeViewer nodeTree = null;
	private Set<String> extensions;
	private String targetPath;
	private DialogSettings settings;

	/**
	 * A null extension array becomes an empty set. A null, empty or no longer existing saved
	 * path clears the target and leaves the page incomplete. Otherwise the path is restored
	 * before any control exists.
	 */
	public ExternalFileSelectionPage(DialogSettings selection, String[] extensions) {
		super("fileSelection");
		this.setTitle("Select Element");
		this.setDescription("Please select element from listed tree.");
		this.settings = selection;
		if (extensions == null) {
			this.extensions = Collections.emptySet();
		} else {
			this.extensions = new HashSet<String>(Arrays.asList(extensions));
		}
		// The saved path must still exist on disk to be restored; anything else wipes both stored
		// keys through setTargetPath(null).
		String savedPath = settings.get("filePath");
		if ((savedPath == null) || savedPath.equals("")
				|| !new File(savedPath).exists()) {
			setTargetPath(null);
			updateStatus(WRONG_PATH);
		} else {
			setTargetPath(savedPath);
			// With no tree yet, setTargetPath ends by reporting that the node tree is not built,
			// so this call clears that message and marks the page complete.
			updateStatus(null);
		}
	}

	/**
	 * Takes the text after the last dot, e.g. "a.b.txt" gives "txt", "name." gives "" and "README"
	 * gives null.
	 */
	public String getExtension(String name) {
		int p = name.lastIndexOf(".");
		if (p > -1)
			return name.substring(p + 1);
		return null;
	}

	protected ILabelProvider getLabelProvider() {

		return new ILabelProvider() {

			@Override
			public void removeListener(ILabelProviderListener listener) {

			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {

			}

			@Override
			public void addListener(ILabelProviderListener listener) {

			}

			@Override
			public String getText(Object element) {
				if (element instanceof File) {
					File f = (File) element;
					return f.getName();
				} else {
					return null;
				}
			}

			@Override
			public Image getImage(Object element) {
				return null;
			}
		};
	}

	public void createControl(Composite parent) {
		// The page starts out complete here, whatever the constructor decided, until a later
		// updateStatus call changes it.
		setPageComplete(true);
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
			public void focusLost(FocusEvent e) {
				// Clears any old error first, so setTargetPath can set a fresh status for the
				// typed text.
				dialogChanged();
				setTargetPath(filePath.getText());
			}

			public void focusGained(FocusEvent e) {
			}
		});

		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;

		nodeTree = new TreeViewer(container, SWT.NONE);
		nodeTree.getControl().setLayoutData(gd);
		nodeTree.setContentProvider(new FileTreeContentProvider());
		nodeTree.setLabelProvider(this.getLabelProvider());
		// The input is the File[] of roots, which getElements returns as is; the roots' children
		// come from listFiles.
		nodeTree.setInput(File.listRoots());
		// Level 2 opens the roots so their direct children are visible at once.
		nodeTree.setAutoExpandLevel(2);

		nodeTree.addSelectionChangedListener(new NodeSelectionListener());
		nodeTree.getTree().addMouseListener(mouseList);
		nodeTree.getTree().addKeyListener(keyList);
		// Re-applies the path restored in the constructor, now that the tree exists and the node
		// can be selected.
		if (targetPath != null) {
			this.setTargetPath(targetPath);
		}

		filePath.setFocus();
		setControl(container);
	}

	public boolean canSelectNode() {
		if (filePath != null && ResourcesPlugin.getWorkspace().getRoot()
				.getFile(org.eclipse.core.runtime.Path.fromOSString(this.filePath.getText())) != null) {
			return true;
		}
		return false;
	}

	private MouseListener mouseList = new MouseListener() {

		public void mouseDoubleClick(MouseEvent e) {
			@SuppressWarnings("unused")
			TreeItem item = nodeTree.getTree().getItem(new Point(e.x, e.y));
		}

		public void mouseDown(MouseEvent e) {
		}

		public void mouseUp(MouseEvent e) {
		}

	};
	private KeyListener keyList = new KeyListener() {

		public void keyPressed(KeyEvent e) {

			// Space toggles the expansion of the selected tree item
			if (e.keyCode == SWT.SPACE) {
				TreeItem[] items = nodeTree.getTree().getSelection();

				if (items.length > 0) {
					TreeItem item = items[0];
					if (!item.getExpanded()) {
						item.setExpanded(true);
						Event e1 = new Event();
						e1.item = item;
						nodeTree.getTree().notifyListeners(SWT.Expand, e1);
					} else
						item.setExpanded(false);
				}

			}

		}

		public void keyReleased(KeyEvent e) {
		}

	};

	private final class NodeSelectionListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// Each selection change goes through select, so clicking a node updates the text field
			// and the settings.
			TreeSelection ts = (TreeSelection) event.getSelection();
			Object[] sel = ts.toArray();
			select(sel);

		}
	}

	public void select(Object[] obj) {
		// Exactly one File must be selected; e.g. two selected files, or none, clear the path and
		// show WRONG_PATH.
		if ((obj == null) || (obj.length != 1) || !(obj[0] instanceof File)) {
			setTargetPath(null);
			updateStatus(WRONG_PATH);
		} else {
			setTargetPath(((File) obj[0]).getAbsolutePath());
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

	public String getContainerName() {
		return filePath.getText();
	}

	private static String WRONG_PATH = "Path is not exists or target to non-File resource";

	public IResource getModifiedResource() {
		return ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(getContainerName()));
	}

	public void setTargetPath(String input) {
		// A null path blanks the field and both stored keys but leaves the status untouched;
		// callers set it themselves.
		if (input == null) {
			if (filePath != null) {
				filePath.setText("");
			}
			settings.put("filePath", "");
			settings.put("fullPath", "");
			return;
		}
		if (filePath != null) {
			// Writing only when the text differs avoids resetting the field while the user is
			// editing it.
			if (!filePath.getText().equals(input))
				filePath.setText(input);
		}

		try {
			String path = input;
			// A path that does not exist keeps the typed text but is not stored, and the page is
			// marked incomplete.
			if (!new File(path).exists()) {
				this.updateStatus(WRONG_PATH);
				return;
			}
		} catch (Exception e) {
			this.updateStatus(WRONG_PATH);
			return;
		}

		// Any exception here, including a null location, is ignored, so "fullPath" keeps its
		// earlier value while "filePath" is still updated.
		try {
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(Path.fromPortableString(input));
			settings.put("fullPath", file.getLocation().toString());
		} catch (Exception e) {
		}

		settings.put("filePath", input);
		if (nodeTree != null) {
			if (listener != null) {
				listener.selectionChanged(new SelectionChangedEvent(nodeTree, new StructuredSelection(new File(input))));
			}
			// The selection is set only when it differs. setSelection fires NodeSelectionListener,
			// which calls setTargetPath again, and that second call finds a matching selection and
			// stops.
			TreeSelection ts = (TreeSelection) this.nodeTree.getSelection();
			if (ts == null || ((File) ts.getFirstElement()) == null
					|| !((File) ts.getFirstElement()).getAbsolutePath().equals(input)) {
				nodeTree.setSelection(new StructuredSelection(new File(input)), true);
			}
			updateStatus(null);
		} else {
			// Reached only before createControl, so the page stays incomplete until the tree is
			// built.
			updateStatus("node tree is not initiated");
		}
	}

	public void setChangeListener(ISelectionChangedListener ncl) {
		listener = ncl;
	}

	/**
	 * Reads the tree's current selection rather than the text field, so typed paths count only
	 * once they have been selected in the tree.
	 */
	public File getSelectedResource() {
		if (nodeTree == null) {
			return null;
		}
		StructuredSelection ss = (StructuredSelection) nodeTree.getSelection();
		if (!(ss.getFirstElement() instanceof File)) {
			return null;
		} else {
			return (File) ss.getFirstElement();
		}
	}
}
