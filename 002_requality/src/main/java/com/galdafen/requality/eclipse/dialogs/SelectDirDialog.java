/*
 * Shows a folder tree under a given root directory and lets the user pick one folder, create a
 * subfolder or delete an empty one. The tree is filled lazily: a folder item with subfolders gets
 * one dummy child so it shows an expand arrow, and the tree listener replaces the children with
 * real folders when the item expands. When a start path is given, the root is expanded once at
 * open in select mode. That walk follows the folders whose path is a prefix of the start path and
 * records the matching item. Tree selection, double click, Enter and the Make button all work on
 * the shared tree, selectedItem and selectedDir fields, and getResult returns selectedDir.
 */
package com.galdafen.requality.eclipse.dialogs;

import java.io.File;
import java.io.FileFilter;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class SelectDirDialog extends org.eclipse.jface.dialogs.Dialog {
	
	private static final int TREE_WIDTH = 250;
	private static final int TREE_HEIGHT = 300;
	private static final String TITLE = "Folder Selection";
	
	private File root = null;
	private String path = "";
	/**
	 * True only until the first expansion handled by treeLink; while it is true, createSubtree
	 * follows path down to find the item to preselect.
	 */
	private boolean select = true;
	/**
	 * Item matched to path during the initial expansion; createDialogArea selects it in the tree.
	 */
	private TreeItem selectedItem = null;
	/**
	 * Result of the dialog, set by the path match at open and then by each tree selection.
	 */
	private File selectedDir = null;
	private Tree tree = null;
	private Text makeText = null;
	private Button makeBut = null;
	
	/**
	 * Keeps only directories, so files never appear in the tree.
	 */
	protected static FileFilter directoryFilter = new FileFilter() {
	    public boolean accept(File f) {
	    	return f.isDirectory();
	    }
	};
	
	/**
	 * listFiles gives null when dir is not a readable directory; an empty array is returned
	 * instead, so callers can loop over the result and test its length without a null check.
	 */
	private static File[] listDirs(File dir) {
		File[] dirs = dir.listFiles(directoryFilter);
		return dirs != null ? dirs : new File[0];
	}
	private TreeListener treeLink = new TreeListener() {

		// Replaces the children of rootItem, the dummy node included, with one item per
		// subdirectory of rootDir. With select true, a child whose path is a prefix of path is
		// either the target (exact match, stored in selectedItem and selectedDir) or is filled and
		// expanded recursively. Example: root /a and path /a/b/c first fill /a/b, then match
		// /a/b/c.
		public void createSubtree(final TreeItem rootItem, File rootDir, boolean select) {
			if (rootItem != null) {
				rootItem.removeAll();
				if (rootDir != null) {
					// add dirs
					for (File child : listDirs(rootDir)) {
						final TreeItem item = new TreeItem(rootItem, SWT.NONE);
						item.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));
						item.setText(child.getName());
						item.setData(child);
						// An item count of 1 adds an empty placeholder child, so the expand arrow
						// appears without reading deeper levels from disk.
						if (listDirs(child).length > 0)
							item.setItemCount(1); // dummy node
						
						String dirPath = child.getPath();
						if (select) {
							if (path.startsWith(dirPath)) {
								if (path.equals(dirPath)) {
									// select this file
									selectedItem = item; 
									selectedDir = child;
								} else {
									createSubtree(item, child, select);
									item.setExpanded(true);
								}
							}
						}
					}
				}
			} 
		}		
		
		public void treeCollapsed(TreeEvent e) {
		}


		// Runs on every expansion, including those fired by hand from the Space and Delete keys;
		// the children are rebuilt from disk each time.
		public void treeExpanded(TreeEvent e) {
			if (e.item instanceof TreeItem) {
				final TreeItem rootItem = (TreeItem)e.item;
				if (rootItem.getData() instanceof File) {
					File rootDir = (File)rootItem.getData();
					createSubtree(rootItem, rootDir, select);
					// Only the first expansion searches for path; later ones just list folders.
					select = false;
				}
			}
		}		

	};

	private SelectionListener selectList = new SelectionListener() {

		public void widgetDefaultSelected(SelectionEvent e) {
			
		}

		// Keeps selectedDir in step with the tree selection; an item without File data leaves it
		// unchanged.
		public void widgetSelected(SelectionEvent e) {
			if (e.item instanceof TreeItem) {
				TreeItem item = (TreeItem)e.item;
				if (item.getData() instanceof File) {
					selectedDir = (File)item.getData();
				}
			}
		}

	};
	
	private MouseListener mouseList = new MouseListener() {

		// A double click on an item accepts the dialog with the current selectedDir; a click on
		// empty space does nothing.
		public void mouseDoubleClick(MouseEvent e) {
			TreeItem item = tree.getItem(new Point(e.x, e.y));
			if (item != null) {
				okPressed();
			}
		}

		public void mouseDown(MouseEvent e) {
			
		}

		public void mouseUp(MouseEvent e) {
			
		}
		
	};
	
	private KeyListener keyList = new KeyListener() {

		// Space toggles expansion, Enter accepts, Insert moves focus to the cleared folder name
		// field, and Delete removes selected empty folders after a confirmation.
		public void keyPressed(KeyEvent e) {
			if (e.keyCode == SWT.SPACE) {
				TreeItem[] items = tree.getSelection();
				if (items.length > 0) {
					TreeItem item = items[0];
					if (!item.getExpanded()) {
						item.setExpanded(true);
						// Expanding from code fires no SWT.Expand event, so one is sent by hand to
						// make treeLink load the real children.
						Event ev = new Event();
						ev.item = item;
						tree.notifyListeners(SWT.Expand, ev);
					} else {
						item.setExpanded(false);
					}
				}
			}
			if (e.keyCode == SWT.CR) {
				okPressed();
			}
			if (e.keyCode == SWT.INSERT) {
				makeText.setFocus();
				makeText.setText("");
			}
			if (e.keyCode == SWT.DEL) {
				if (tree.getSelectionCount() > 0) {
					String mes;
					TreeItem[] sels = tree.getSelection();
					if (sels.length > 1)
						mes = "Are you sure you want to remove these folders?";
					else
						mes = "Are you sure you want to delete this folder?";
					
					if (MessageDialog.openQuestion(getShell(), TITLE, mes)) {
						for (TreeItem sel : sels) {
							if (sel.getData() instanceof File) {
								File dir = (File)sel.getData();
								// The root folder is never deleted, and only folders with no
								// entries at all, files included, are removed.
								if (dir.exists() && !dir.equals(root)) {
									if (dir.listFiles().length == 0) {
										dir.delete();
										// Re-expanding the parent makes treeLink rebuild its
										// children from disk, which drops the item of the deleted
										// folder.
										TreeItem parent = sel.getParentItem();
										if (parent != null) {				
											parent.setExpanded(true);
											Event ev = new Event();
											ev.item = parent;
											tree.notifyListeners(SWT.Expand, ev);
										}
									} else {
										mes = "The folder must be empty.";
										MessageDialog.openInformation(getShell(), TITLE, mes);
									}
								}
							}
						}	
					}
				}
			}
		}

		public void keyReleased(KeyEvent e) {
			
		}
		
	};
	
	/**
	 * A null path is kept as the empty string, which turns off preselection.
	 */
	public SelectDirDialog(Shell shell, File root, String path) {
		super(shell);
		// Set the root
		this.root = root;
		if (path != null)
			this.path = path;
	}
	
	public File getResult() {
		return selectedDir;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {		
		Composite container = createClientContainer(parent, 1, -1);
		
		Label commentLabel = new Label(container, SWT.NONE);
		commentLabel.setText("Select a folder:");
		commentLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true) );
		
		tree = new Tree(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tree.setLayoutData(new GridData(TREE_WIDTH, TREE_HEIGHT));
		tree.addTreeListener(treeLink);
		tree.addSelectionListener(selectList);
		tree.addMouseListener(mouseList);
		tree.addKeyListener(keyList);
		
		// Add the root item
		if (root != null) {
			if (root.isDirectory()) {
				final TreeItem rootItem = new TreeItem(tree, SWT.NONE);
				rootItem.setText(root.getName());
				rootItem.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));
				rootItem.setData(root);
				// The root gets the dummy child only when it has subdirectories, so an empty root
				// shows no expand arrow.
				if (root.exists() && root.listFiles(directoryFilter).length > 0)
					rootItem.setItemCount(1);
				
				if (path.length() > 0) {
					// Expand & select the needed item
					rootItem.setExpanded(true);
					Event e = new Event();
					e.item = rootItem;
					e.widget = tree;
					treeLink.treeExpanded(new TreeEvent(e));
					if (selectedItem != null)
						tree.setSelection(selectedItem);
				}
				
			}
		}
		
		// Create dir
		Composite mkDir = createClientContainer(container, 3, 0);
		Label makeLabel = new Label(mkDir, SWT.NONE);
		makeLabel.setText("Folder:");
		
		// Enter in the folder name field acts like clicking Make.
		KeyListener makeKey = new KeyListener() {

			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					if (makeText.isFocusControl())
						makeBut.notifyListeners(SWT.Selection, new Event());
				}
			}

			public void keyReleased(KeyEvent e) {
				
			}		
			
		};
		
		makeText = new Text(mkDir, SWT.BORDER);
		makeText.setLayoutData(new GridData(180, SWT.DEFAULT));
		makeText.addKeyListener(makeKey);
		
		SelectionListener makeClick = new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				
			}

			// Creates the typed folder under the first selected item; nothing happens with no
			// selection, an empty name or a name that already exists. The item is added only if
			// mkdirs left a directory, and it gets no dummy child because the new folder is empty.
			public void widgetSelected(SelectionEvent e) {
				String name = makeText.getText();
				if ((tree.getSelectionCount() > 0) && (name.length() > 0)) {
					TreeItem sel = tree.getSelection()[0];
					if (sel.getData() instanceof File) {
						File parent = (File)sel.getData();
						File child = new File(parent, name);
						if (!child.exists()) {
							child.mkdirs();
							if (child.isDirectory()) {
								TreeItem item = new TreeItem(sel, SWT.NONE);
								item.setText(child.getName());
								item.setData(child);
								item.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));
								tree.setFocus();
							}
						}
					}
				}
			}
			
		};
		
		makeBut = new Button(mkDir, SWT.NONE); 
		makeBut.setText("Make");
		makeBut.addSelectionListener(makeClick);
		
		getShell().setText(TITLE);				
		getShell().setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT));
		
		return container;
	}

	/**
	 * A negative step gives the default margin of 10 pixels on both axes; otherwise step is the
	 * margin. Example: step 0 gives the new folder row no margin.
	 */
	protected Composite createClientContainer(final Composite parent, final int span, final int step) {
		Composite container = new Composite(parent, SWT.NONE);
		
		GridLayout l = new GridLayout();		
		if (step < 0)
			l.marginHeight = 10;
		else
			l.marginHeight = step;
		if (step < 0)
			l.marginWidth = 10;
		else
			l.marginWidth = step;
		l.verticalSpacing = 2 ;
		l.numColumns = span;
		container.setLayout(l);
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Neither button is made the default, so Enter is left to the key listeners of the tree
		// and the name field.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}	
	
}
