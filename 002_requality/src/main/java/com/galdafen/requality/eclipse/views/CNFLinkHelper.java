/*
 * Navigator link helper that links nothing: it maps no editor input to a selection, and activating
 * an editor from a selection does nothing.
 */
package com.galdafen.requality.eclipse.views;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.navigator.ILinkHelper;

public class CNFLinkHelper implements ILinkHelper {

   @Override
   public IStructuredSelection findSelection(IEditorInput anInput) {
      return null;
   }

   @Override
   public void activateEditor(IWorkbenchPage aPage, IStructuredSelection aSelection) {
   }
}
