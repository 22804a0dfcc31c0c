/*
 * Adds a checkbox to a context menu that shows whether the selected project's build spec contains
 * the checkers builder, and toggles it. The item appears only for an open project that has the
 * ReqCatalogue nature. fill takes the first tree-selected element from getSelectedObject, scans
 * the build spec for the builder name, and creates a SWT.CHECK item. The item's listener then adds
 * the builder or removes it, and writes the description back to the project. The listener acts on
 * the state captured when the menu was filled; it does not re-read the spec.
 */
package com.galdafen.requality.eclipse.ui.cnf;

import com.galdafen.requality.eclipse.natures.ReqCatalogue;

import java.util.ArrayList;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Context-menu item that shows and toggles whether the project's build spec holds the
 * "com.galdafen.requality.checkers" builder.
 */
public class AddCheckerBuilder extends ContributionItem {

  public AddCheckerBuilder() { }

  public AddCheckerBuilder(String id) {
    super(id);
  }

/**
 * Adds no item when the selection is not an IProject, the project is closed or lacks the nature,
 * or reading its description throws.
 */
public void fill(Menu menu, int index) {
    
    Object obj = getSelectedObject();
    if(!(obj instanceof IProject)) 
          return;
    final IProject proj = (IProject)obj;    
    boolean found = false;
        
    
    try {
        // isOpen is tested first, so a closed project is dropped before its natures are queried.
        if(!proj.isOpen() || proj.getNature(ReqCatalogue.ID) == null)
            return;
        
        IProjectDescription desc;
            desc = proj.getDescription();
        
        ICommand[] commands = desc.getBuildSpec();
    
        // Only the builder name is compared, and a match at any position marks the item as
        // checked.
        for(int i = 0; i < commands.length; ++i)
            if(commands[i].getBuilderName().equals("com.galdafen.requality.checkers")) {
                found = true;
                break;
    }
    } catch (CoreException e) {
        e.printStackTrace();
        return;
    }
    
    final MenuItem hasChecher = new MenuItem(menu, SWT.CHECK, index);
    hasChecher.setText("Enable Checkers");
    // This is a final copy for the anonymous listener. It freezes the state seen at menu-fill
    // time.
    final boolean hasBuilder = found;
    hasChecher.setSelection(hasBuilder);
    hasChecher.addSelectionListener(new SelectionListener() {

        public void widgetSelected(SelectionEvent e) {
            try {
                IProjectDescription desc;
                desc = proj.getDescription();
                
                ICommand[] commands = desc.getBuildSpec();
                
                // The new command goes first, ahead of the existing builders. For example, the
                // spec [A, B] becomes [checkers, A, B].
                if(!hasBuilder) {
                        ICommand command = desc.newCommand();
                        command.setBuilderName("com.galdafen.requality.checkers");
                        ICommand[] newCommands = new ICommand[commands.length + 1];
                        System.arraycopy(commands, 0, newCommands, 1, commands.length);
                        newCommands[0] = command;
                        desc.setBuildSpec(newCommands);
                        proj.setDescription(desc,null);
                    } else {
                        // Every command with the checkers name is dropped, so duplicate entries
                        // all go together.
                        ArrayList<ICommand> newCommandsList = new ArrayList<ICommand>();
                        for(ICommand cmd : commands)
                            if(!cmd.getBuilderName().equals("com.galdafen.requality.checkers")) 
                                newCommandsList.add(cmd);
                        desc.setBuildSpec(newCommandsList.toArray(new ICommand[0]));
                        proj.setDescription(desc,null);
                        
                    }
                
            } catch (CoreException e1) {
                e1.printStackTrace();
            }
            
        }

        public void widgetDefaultSelected(SelectionEvent e) {
            
        }
        
    });
    
}

    /**
     * Returns null when there is no active window, the selection is not an ITreeSelection, or it
     * is empty. Otherwise it returns only the first element, so a multi-selection acts on its
     * first item.
     */
    private Object getSelectedObject() {
        IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if(activeWorkbenchWindow == null) 
            return null;
        ISelection selection = activeWorkbenchWindow.getSelectionService().getSelection();
        if(!(selection instanceof ITreeSelection)) 
            return null;
        ITreeSelection selected = (ITreeSelection)selection;
        if(selected.isEmpty()) 
            return null;
        return selected.getFirstElement();
    }

}
