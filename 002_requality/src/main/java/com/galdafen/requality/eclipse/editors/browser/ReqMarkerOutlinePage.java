/*
 * Outline page that shows a Document as a tree, using ReqMarkerOutlineContentProvider and the
 * decorating workbench label provider. Double-clicking runs the OpenNode command, undo and redo
 * follow the ReqMarker's undo context, and property requests get a tabbed property sheet. setInput
 * may come before or after createControl: the Document is kept in a field and pushed to the viewer
 * once one exists.
 */
package com.galdafen.requality.eclipse.editors.browser;

import com.galdafen.requality.nodetypes.Document;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.operations.UndoRedoActionGroup;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class ReqMarkerOutlinePage extends ContentOutlinePage implements ITabbedPropertySheetPageContributor, IAdaptable {
	private Document input;
	private ReqMarker reqMarker;	
	
	/**
	 * The handler service comes from the part that is active at click time, and the command runs
	 * with no trigger event; failures are only printed.
	 */
	private IDoubleClickListener doubleClickListener = new IDoubleClickListener() {
		
		@Override
		public void doubleClick(DoubleClickEvent event) {
			IHandlerService handlerService = PlatformUI.getWorkbench().
                    getActiveWorkbenchWindow().
                    getActivePage().
                    getActivePart().
                    getSite().
                    getService(IHandlerService.class);
			try {
				handlerService.executeCommand("com.galdafen.requality.commands.OpenNode", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};

	public ReqMarkerOutlinePage(ReqMarker reqMarker) {
		this.reqMarker = reqMarker;
	}

	public void createControl(Composite parent) {
		super.createControl(parent);
		getTreeViewer().setContentProvider(
				new ReqMarkerOutlineContentProvider());
		getTreeViewer().setLabelProvider(new LabelProvider() {
			// If the shared provider is null, labels and images fall back to LabelProvider's
			// defaults.
			ILabelProvider lp = WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider();

			
			public String getText(Object element) {
				// String elements are shown as they are, without decoration.
				if (element instanceof String) return (String) element;
				if (lp!=null)
					return lp.getText(element);
				else
					return super.getText(element);
			}
			public Image getImage(Object element) {
				if (lp!=null)
					return lp.getImage(element);
				else
					return super.getImage(element);
			}
		});
		// Applies any input stored by setInput before the control existed.
		getTreeViewer().setInput(input);
		getTreeViewer().addDoubleClickListener(doubleClickListener);
	    // The undo/redo handlers use the active part's site, while the actions go into this page's
	    // own action bars.
	    IWorkbenchPartSite site = PlatformUI.getWorkbench().
	        getActiveWorkbenchWindow().
	        getActivePage().
	        getActivePart().
	        getSite();
	    
	    UndoRedoActionGroup undoRedoActionGroup = new UndoRedoActionGroup(site, reqMarker.getUndoContext(), true);
	    undoRedoActionGroup.fillActionBars(getSite().getActionBars());
		
	}

	/**
	 * Anything other than a Document or null fails the cast; the viewer is updated only after
	 * createControl has run.
	 */
	public void setInput(Object input) {
		this.input = (Document) input;
		if (getTreeViewer() != null)
			getTreeViewer().setInput(input);
	}

	public void refresh() {
		// syncExec blocks callers on other threads until the refresh is done; the refresh is
		// skipped if the control was never created or is disposed.
		getSite().getShell().getDisplay().syncExec(new Runnable() {
			public void run() {
				if (getControl() != null && !getControl()
						.isDisposed())
					getTreeViewer().refresh();
			}
		});
	}

	public void dispose() {
		super.dispose();
	}

	@Override
	public String getContributorId() {
		return "com.galdafen.requality.views.RequalityPropertyContributor";
	}
	
	/**
	 * Each property sheet request gets a new tabbed page keyed by getContributorId; other types go
	 * to the platform adapter manager.
	 */
	public Object getAdapter(Class required) {
		if (required == IPropertySheetPage.class) {
			return new TabbedPropertySheetPage(this);
		} else return Platform.getAdapterManager().getAdapter(this, required); 
	}
	
	
	
}
