/*
 * Wizard page for choosing a file or directory on the local file system, either by typing a path
 * or by picking it in a tree rooted at the file-system roots. The tree shows readable directories
 * and files whose extension is in the allowed set. The constructor, leaving the text field and a
 * tree selection all route the path through setTargetPath. setTargetPath keeps the text field, the
 * stored "filePath" setting, the tree selection, an optional outside listener and the error status
 * in step. updateStatus marks the page complete only when it clears the error message.
 */
package com.galdafen.requality.eclipse.wizards;

import java.io.File;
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

public class ExternalFileSelectionPage extends WizardPage {
	/**
	 * Optional outside listener, set through setChangeListener; setTargetPath sends it a selection
	 * holding the chosen File once the tree exists.
	 */
	private ISelectionChangedListener listener;
	private Text filePath;
	/**
	 * Null until createControl runs; setTargetPath and getSelectedResource test it to tell whether
	 * the controls exist yet.
	 */
	private TreeViewer nodeTree = null;
	/**
	 * Allowed extensions without the leading dot, compared with getExtension's result; when the
	 * constructor gets null the set is empty and the tree lists only directories.
	 */
	private Set<String> extensions;
	private String targetPath;

	/**
	 * The "filePath" key is read by the constructor and written by setTargetPath, which resets it
	 * to an empty string when the path is cleared.
	 */
	private DialogSettings settings;

	/**
	 * Content provider over java.io.File objects; child lists are read from disk again on every
	 * call.
	 */
	public class FileTreeContentProvider implements ITreeContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		/**
		 * The roots array is returned as is, so roots are not filtered; any other input is taken
		 * as a File and listed unfiltered.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof File[])
				return (Object[]) inputElement;
			File file = (File) inputElement;
			return file.listFiles();
		}

		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof File) {
				File dir = (File) parentElement;
				return getShownChildren(dir);
			}
			return null;
		}

		private Object[] getShownChildren(File parentElement) {
			List<File> result = new LinkedList<File>();
			// An unreadable directory gives an empty array instead of being listed.
			if (parentElement.canRead()) {
				// The && terms bind tighter than ||, so a child is kept when it is a non-hidden
				// readable directory or a regular file whose extension is in the set; with
				// {"reqif"}, "a.reqif" is kept and "a.txt" and "README" are not.
				for (File file : parentElement.listFiles())
					if (file != null && !file.isHidden() && file.canRead()
							&& file.isDirectory() || file.isFile()
							&& extensions.contains(getExtension(file.getName())))
						result.add(file);
			}

			return result.toArray();
		}

		/**
		 * Only IResource elements report a parent, so for the File elements of this tree the
		 * result is null.
		 */
		public Object getParent(Object element) {
			if (element instanceof IResource)
				return ((IResource) element).getParent();

			return null;
		}

		/**
		 * A directory is expandable only if getShownChildren finds at least one child to display,
		 * which lists the directory on each call.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof File && ((File) element).isDirectory()) {
				if (getShownChildren((File) element).length > 0) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}
	}

	public ExternalFileSelectionPage(DialogSettings selection,
			String[] extensions) {
		super("fileSelection");
		setTitle("Select Element");
		setDescription("Please select element from listed tree.");

		settings = selection;
		if (extensions == null)
			this.extensions = Collections.emptySet();
		else
			this.extensions = new HashSet<String>(Arrays.asList(extensions));
		String path = selection.get("filePath");
		if (path == null
				|| path.equals("")
				|| ResourcesPlugin.getWorkspace().getRoot()
						.getFile(Path.fromOSString(path)) == null) {
			// filePath is still null here, so setTargetPath(null) skips its clearing branch and
			// sets WRONG_PATH itself.
			setTargetPath(null);
			updateStatus(WRONG_PATH);
		} else {
			// With no controls yet, setTargetPath ends with WRONG_PATH or "node tree is not
			// initiated"; the next line replaces either with no error.
			setTargetPath(path);
			updateStatus(null);
		}
	}

	/**
	 * Returns the text after the last dot: "spec.reqif" gives "reqif", "a.tar.gz" gives "gz",
	 * "name." gives "", and a name without a dot gives null.
	 */
	public String getExtension(String name) {
		String ext = null;

		int dotIndex = name.lastIndexOf(".");

		if (dotIndex > -1) {
			ext = name.substring(dotIndex + 1);
		}

		return ext;
	}

	protected ILabelProvider getLabelProvider() {
		return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider();
	}

	public void createControl(Composite parent) {
		setPageComplete(true);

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

		// Leaving the field first clears the error and then validates the typed text, so an empty
		// or nonexistent path ends with WRONG_PATH shown.
		filePath.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				dialogChanged();
				setTargetPath(filePath.getText());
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
		// getElements returns this roots array directly, and auto-expand level 2 opens each root
		// to show its first level.
		nodeTree.setInput(File.listRoots());
		nodeTree.setAutoExpandLevel(2);

		nodeTree.addSelectionChangedListener(new NodeSelectionListener());
		nodeTree.getTree().addMouseListener(mouseList);
		nodeTree.getTree().addKeyListener(keyList);
		if (targetPath != null) {
			setTargetPath(targetPath);
		}

		filePath.setFocus();
		setControl(container);
	}

	/**
	 * True when the text field exists and the workspace root yields a file handle for its text
	 * read as an OS path.
	 */
	public boolean canSelectNode() {
		if (filePath != null
				&& ResourcesPlugin.getWorkspace().getRoot()
						.getFile(Path.fromOSString(filePath.getText())) != null)
			return true;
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

	private KeyListener keyList = new KeyListener() {
		@Override
		public void keyPressed(KeyEvent e) {
			// Space toggles the first selected item; setExpanded alone raises no Expand event, so
			// one is sent by hand to let the TreeViewer build the child items.
			if (e.keyCode == SWT.SPACE) {
				TreeItem[] items = nodeTree.getTree().getSelection();
				if (items.length > 0) {
					TreeItem item = items[0];
					if (!item.getExpanded()) {
						item.setExpanded(true);
						Event event = new Event();
						event.item = item;
						nodeTree.getTree().notifyListeners(SWT.Expand, event);
					} else {
						item.setExpanded(false);
					}
				}
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}
	};

	/**
	 * Shared error text; passing it to updateStatus also marks the page incomplete.
	 */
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

	/** Метод, вызываемый при выборе элементов нашего дерева. */
	public void select(Object[] obj) {
		// Exactly one File must be selected, and a directory qualifies too; otherwise
		// setTargetPath(null) only clears the field and setting, so the status comes from the
		// following line.
		if (obj == null || obj.length != 1 || !(obj[0] instanceof File)) {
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

	/**
	 * A null message clears the error and completes the page; any text is shown and blocks
	 * finishing.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	public String getContainerName() {
		return filePath.getText();
	}

	/**
	 * Reads the text as a workspace path through findMember, which gives null when no such
	 * resource exists.
	 */
	public IResource getModifiedResource() {
		return ResourcesPlugin.getWorkspace().getRoot()
				.findMember(new Path(getContainerName()));
	}

	/**
	 * Null clears both the field and the stored setting and leaves the status unchanged. For a
	 * missing file, WRONG_PATH is set and the path is neither stored nor selected.
	 */
	public void setTargetPath(String input) {
		if (input == null && filePath != null) {
			filePath.setText("");
			settings.put("filePath", "");
			return;
		}

		if (filePath != null && !(filePath.getText().equals(input)))
			filePath.setText(input);
		// Any exception thrown while checking existence counts as a missing file: WRONG_PATH is
		// set and nothing is stored.
		try {
			String p = input;
			if (p == null || !(new File(p).exists())) {
				updateStatus(WRONG_PATH);
				return;
			}
		} catch (Exception e) {
			updateStatus(WRONG_PATH);
			return;
		}
		settings.put("filePath", input);

		// The listener hears of the new path before the tree selection changes, and only once the
		// tree has been built.
		if (nodeTree != null && listener != null) {
			listener.selectionChanged(new SelectionChangedEvent(nodeTree,
					new StructuredSelection(new File(input))));
		}

		// Setting the tree selection fires NodeSelectionListener, which calls select and so
		// setTargetPath again with the absolute path; this equality check lets that second call
		// find the selection already matching and stop instead of recursing.
		if (nodeTree != null) {
			TreeSelection ts = (TreeSelection) nodeTree.getSelection();
			if (ts == null || ts.getFirstElement() == null
					|| !(((File) ts.getFirstElement()).getAbsolutePath()
					.equals(input)))
				nodeTree.setSelection(new StructuredSelection(new File(input)),
						true);
			updateStatus(null);
		} else {
			// Without the tree the page stays incomplete with this message.
			updateStatus("node tree is not initiated");
		}
	}

	public void setChangeListener(ISelectionChangedListener newListener) {
		listener = newListener;
	}

	/**
	 * Returns null if the tree is not built yet or the first selected element is not a File.
	 */
	public File getSelectedResource() {
		if (nodeTree == null)
			return null;
		StructuredSelection ss = (StructuredSelection) nodeTree.getSelection();
		if (!(ss.getFirstElement() instanceof File))
			return null;
		return (File) ss.getFirstElement();
	}
}
