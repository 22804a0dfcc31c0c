/*
 * Supplies Common Navigator context-menu actions and the Open handler for requirement trees. init
 * stores the viewer site, and fillContextMenu needs that site for its selection provider, so init
 * must run first. An enabled import action goes into "group.new". Each enabled document-processor
 * action goes into "group.generate" and writes its output to System.out. fillActionBars binds
 * OpenAction to the navigator's Open action id.
 */
package com.galdafen.requality.eclipse.ui.cnf;

import com.galdafen.requality.core.descriptors.DocumentProcessorDescriptor;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.views.actions.OpenAction;
import com.galdafen.requality.eclipse.views.actions.documents.DocumentProcessorAction;
import com.galdafen.requality.eclipse.views.actions.documents.ImportAction;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonViewerSite;

public class CNFActionProvider extends CommonActionProvider {

    private ICommonViewerSite site;
    
    
    @Override
    public void init(ICommonActionExtensionSite aSite) {
        site = aSite.getViewSite();
        super.init(aSite);
    }

    public CNFActionProvider() {
        super();
    }

    @Override
    public void fillContextMenu(IMenuManager manager) {
        super.fillContextMenu(manager);
        
        final ISelectionProvider provider = site.getSelectionProvider();
        
        ImportAction docImport = new ImportAction(provider);
        if (docImport.isEnabled()) {
            manager.appendToGroup("group.new", docImport);
        }
        
        // One action is built per registered processor descriptor. Each action decides from the
        // current selection whether it is enabled, and disabled ones are left out of the menu.
        for (DocumentProcessorDescriptor procDesc : Activator.getDefault().getProcessors()) {
            DocumentProcessorAction docProc = 
                    new DocumentProcessorAction(procDesc, provider, System.out);
            if (docProc.isEnabled()) {
                manager.appendToGroup("group.generate", docProc);
            }
        }
    }
    
    @Override public void fillActionBars(IActionBars actionBars) {
        super.fillActionBars(actionBars);
        actionBars.setGlobalActionHandler("org.eclipse.ui.navigator.Open", new OpenAction());
    } 
}
