/*
 * Asks for a new file name and a target folder, showing workspace projects and their non-hidden
 * folders in a tree. Choosing a folder fills the name field with an id proposed by getNextId from
 * the numbered files already there. Every edit of the name is checked against existing members and
 * id rules, toggling the OK button and an error decoration. The last name that passed, with the
 * extension appended, is what getResultFileName returns.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.tools.RequalityCLI;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class CreateFileDialog extends TreeViewerDialog<IFolder> {
	/**
	 * Scans the folder's files for a number string from RequalityCLI.getNumberStringFromId and
	 * keeps the extension-less name of the file with the highest number; ties go to the later
	 * member because the test is >=. Example: members numbered 003 and 007 leave newId "007" and
	 * fullNewId set to the 007 file's base name. Numbers that do not parse as int are skipped.
	 */
	private String getNextId( IFolder f ) throws CoreException {
		String newId = "000";
		String fullNewId = "000";
		boolean found = false;
		for( int i = 0; i < f.members().length; i++ ) {
			IResource ir = f.members()[i];
			if( ir instanceof IFile ) {
				IFile file = (IFile)ir;
				String number = RequalityCLI.getNumberStringFromId(file.getName());
				if( number != null ) { 
					try {
						if( Integer.parseInt(number) >= Integer.parseInt(newId) ) {
							fullNewId = file.getFullPath().removeFileExtension().lastSegment();
							newId = number;
							found = true;
						}
					} catch ( NumberFormatException e ) {
					
					}
				}
			}
		}
		// Without any numbered file the seed is the folder name plus "-000". The name is then
		// passed to incLastNumberInString until no member named it plus extension exists, so the
		// proposal never matches an existing file.
		if( !found )
			fullNewId = f.getName()+"-"+fullNewId;
		do {
			fullNewId = RequalityCLI.incLastNumberInString(fullNewId);
		} while( f.findMember(fullNewId+extension) != null );
		return fullNewId;
	}

	/**
	 * When a folder other than selectedNode is chosen, it is selected and the name field is
	 * refilled with getNextId for selectedNode, which fires the name validation. Choosing the same
	 * folder again keeps the typed name, and a CoreException leaves the field as it was; updateUI
	 * runs on every selection event.
	 */
	private final class FolderSelectionListener implements ISelectionChangedListener {
    	
    	CreateFileDialog cf;
    	public FolderSelectionListener( CreateFileDialog cfd ) {
    		cf = cfd;
    	}
    	
        public void selectionChanged(SelectionChangedEvent event) {
            TreeSelection ts = (TreeSelection)event.getSelection();
            if( ts.getFirstElement() instanceof IFolder &&
                !ts.getFirstElement().equals(selectedNode) )  {
                select(ts.getFirstElement());
                try {
                    fileName.setText(cf.getNextId(selectedNode));
                } catch (CoreException e) {
                }
            }
            updateUI();
        }       
    }
   
    /**
     * Pixel size hints for the folder tree's layout data.
     */
    private static int TREE_WIDTH = 250;
    private static int TREE_HEIGHT = 300;

    protected String newNodeType = null;
    protected Text fileName;
    /**
     * Last name that passed validation, extension included; an invalid edit keeps the previous
     * value, and it stays null until some name passes.
     */
    protected String lastCorrectId = null;
    
    /**
     * Appended as-is to the typed name, both for the existence check and for the result.
     */
    private String extension;
	private String title;
    
	@Override
    public int open() {
    	
        return super.open();
    }
	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}
	public String getResultFileName() {
		return lastCorrectId;
	}
    /**
     * Builds the header with the name field and its error decoration, then the folder tree whose
     * listeners drive the name proposal.
     */
    protected Control createDialogArea(Composite parent) {
        Composite container = createClientContainer(parent,1);
        header = new Composite(container,SWT.NONE);
        header.setLayout(new GridLayout(2,false));
        header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label l = new Label(header,SWT.NONE);
        l.setText("File Name:");
        fileName = new Text(header,SWT.SINGLE);
        fileName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final ControlDecoration fileNameDecorator = new ControlDecoration(fileName, SWT.LEFT | SWT.TOP);
		FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
		fileNameDecorator.setImage(fieldDecoration.getImage());
		fileName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String s = fileName.getText();
				String err = null;
				// Checks run in order and a later failure overwrites an earlier message, so the
				// shown text is the last failing check. A null selectedNode counts as a conflict,
				// so no name is accepted before a folder is chosen.
				if( s == null || selectedNode == null || selectedNode.findMember(s+extension) != null )
					err = "File with name "+fileName.getText() + " already exists";
				try {
					if( !TreeLogic.isIdValidExc(s) )
						err = "File name " + s + " is not valid";
				} catch( ITreeLogic.IdEmpty ie ) {
					err = "File name is empty";
				} catch( ITreeLogic.IdContainsWrongChars wc ) {
					err = "File name " + s + " contains wrong character - '"+wc.getWrongCharacter()+"'";
				}
				// The OK button does not exist yet while the dialog area is still being built,
				// hence the null check.
				if( getButton(IDialogConstants.OK_ID) != null ) 
					if( err != null ) { 
						getButton(IDialogConstants.OK_ID).setEnabled(false);
					} else {
						getButton(IDialogConstants.OK_ID).setEnabled(true);
					}
				if( err != null ) {
					fileNameDecorator.setDescriptionText(err);
					fileNameDecorator.show();
				} else {
					lastCorrectId = s+extension;
					fileNameDecorator.hide();
				}
			}
		});
        Label commentLabel = new Label(container, SWT.NONE);
        String labelString = "Select a folder:";
        commentLabel.setText(labelString);
        commentLabel.setLayoutData(new GridData(GridData.BEGINNING,              
                GridData.VERTICAL_ALIGN_BEGINNING, true, true));
        nodeTree = new TreeViewer(container);
        nodeTree.getControl().setLayoutData(
                new GridData(TREE_WIDTH,TREE_HEIGHT));
        nodeTree.setLabelProvider(getLabelProvider());
        nodeTree.setAutoExpandLevel(2);

        nodeTree.setContentProvider(getContentProvider());
		nodeTree.addSelectionChangedListener(new FolderSelectionListener(this));
		nodeTree.getTree().addMouseListener(mouseList);
		nodeTree.getTree().addKeyListener(keyList);
        // getElements ignores this input and returns the workspace's projects.
        nodeTree.setInput(ResourcesPlugin.getWorkspace()); 
        getShell().setText(getTitle());
        getShell().setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_ELEMENTS"));

        refresh();
        return container;
    }
    /**
     * Only projects and their non-hidden folders appear, never files; the selection listener
     * reacts to folders only, so choosing a project proposes no name.
     */
    protected ITreeContentProvider getContentProvider() {
        ITreeContentProvider prov = new ITreeContentProvider() {
            public void dispose() {
            }
            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput) {
            }
            public Object[] getElements(Object inputElement) {
                return ResourcesPlugin.getWorkspace().getRoot().getProjects();
            }
            // Returns null for anything that is not a project or folder, and also when listing
            // members throws, after printing the stack trace.
            public Object[] getChildren(Object parentElement) {
                if( parentElement instanceof IProject ) {
                    IProject projects = (IProject)parentElement;
                    try {
						List<Object> mems = new ArrayList<Object>();
						for( IResource ir: projects.members() )
							if( (ir instanceof IFolder) && !((IFolder)ir).isHidden() )
								mems.add( ir );
						return mems.toArray();
					} catch (CoreException e) {
						e.printStackTrace();
					}
                }
                if( parentElement instanceof IFolder ) {	
                    IFolder ifolder = (IFolder)parentElement;
                    try {
						List<Object> mems = new ArrayList<Object>();
						for( IResource ir: ifolder.members() )
							if( (ir instanceof IFolder) && !((IFolder)ir).isHidden() )
								mems.add( ir );
						return mems.toArray(); 
					} catch (CoreException e) {
						e.printStackTrace();
					}
                }
                return null;
            }
            public Object getParent(Object element) {
                if( element instanceof IProject ) {
                    IProject projects = (IProject)element;
                    return projects.getParent();
                }
                if( element instanceof IFolder ) {
                    IFolder folder = (IFolder)element;
                    return folder.getParent();
                }
                return null;
            }
            // Calls getChildren, so each check lists the element's members; a null or empty result
            // means no expand arrow.
            public boolean hasChildren(Object element) {
                Object[] child = getChildren(element);
                if( child==null ) return false;
                if( child.length > 0 ) 
                    return true;
                return false;
            }
        
        };
        return prov;
    }

	/**
	 * The title is shown in the shell text when the dialog area is created.
	 */
	public CreateFileDialog( String extension, String title, Shell shell ) {
		super(shell);
		this.extension = extension;		
		this.title = title;
	}
	public String getTitle() {
		return title;
	}

}
