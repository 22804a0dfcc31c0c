/*
 * Shows a document node's HTML page in an embedded browser as a workbench editor and links text
 * locations in that page to requirement nodes in a tree database. init finds the document (from a
 * node input or a workspace file) and, when a database is known, registers tree, transaction and
 * tracker listeners. createPartControl builds the browser, registers functions the page script
 * calls, and loads the document's HTML. Tree events that concern this document are posted to the
 * UI thread, where they either refresh the page's locations and the outline or close the editor.
 * Saves, undo and redo run as script commands scheduled on the browser, and the selFlag and
 * ignoreSetLocation flags keep selection moving between page, outline and explorer from looping
 * back.
 */
package com.galdafen.requality.eclipse.editors.browser;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.DefaultTreeChangeListener;
import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.SharedConsts;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeChangeEvent;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.valueproviders.HtmlValueProvider;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.core.transaction.ChangeResource;
import com.galdafen.requality.core.transaction.ITransactionListener;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.handlers.copypaste.EclipseCopyHandler;
import com.galdafen.requality.eclipse.handlers.copypaste.EclipsePasteHandler;
import com.galdafen.requality.eclipse.ui.editors.ISearchProvider;
import com.galdafen.requality.eclipse.ui.editors.UniEditor;
import com.galdafen.requality.eclipse.views.documents.ProcessorData;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.operations.UndoRedoActionGroup;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.w3c.dom.DOMException;

public class ReqMarker extends EditorPart implements
		ITabbedPropertySheetPageContributor, ISelectionProvider, ITransactionListener, ISaveablePart, ISearchProvider
{
	private static final String DEFAULT_BASE_ENCODING = "UTF-8";

	/**
	 * Editor ID of marker editor
	 */
	public static final String ID = "com.galdafen.requality.editors.browser.ReqMarker";

	/**
	 * Created in createPartControl, so it is null until the part control exists; methods that
	 * dereference it directly rely on that having happened.
	 */
	protected ReqDocBrowser browser;

	/**
	 * Set by init; stays null for a FileEditorInput whose file maps to no node, in which case no
	 * page is loaded and no listeners are attached.
	 */
	private Document doc;
	/**
	 * Kept apart from doc so pullBrowser can find or reopen the editor for this document by
	 * qualified id once this editor's browser is gone.
	 */
	private String docQId;
	
	@Override
	public String getSelectionText() 
	{
	    return browser.getSelectionText();
	}
	
	@Override
	public boolean findText(String aString, boolean aCaseSensitive, boolean aBackwards, boolean aWrapAround) 
	{
        return browser.findText(aString, aCaseSensitive, aBackwards, aWrapAround);
	}
	
	/**
	 * Uses the workbench-wide undo context from operation support, so the undo/redo actions filled
	 * in createPartControl and onFocusActions act on that shared history.
	 */
	public IUndoContext getUndoContext() 
	{
		return PlatformUI.getWorkbench().getOperationSupport()
				.getUndoContext();
	}
	
	public void openDocument(URL url) 
	{
		String path = url.toString();
		browser.setUrl(path);
	}

	public ReqDocBrowser getBrowser() 
	{
		return browser;
	}

	/**
	 * Only a NodeEditorInput sets db; a FileEditorInput leaves it null, and init then skips
	 * registering the tree, transaction and tracker listeners.
	 */
	private TreeDB db;
	/**
	 * Location passed to setTargetLocation when the page calls setInitialLocation; null opens the
	 * page with no target.
	 */
	private Location initialLocation;
	/**
	 * Compared with the project passed to dbStateListener.delete to decide whether to close.
	 */
	private IProject project;

	/**
	 * When false, the next outline selection event is ignored by locChangeListener, which then
	 * sets it back to true, so a suppression covers one event only.
	 */
	private boolean selFlag = true;
	
	/**
	 * Reacts to selection in the outline page (it is attached in getAdapter) by moving the
	 * browser's target to the chosen location.
	 */
	private ISelectionChangedListener locChangeListener = new ISelectionChangedListener() 
	{
		public void selectionChanged(SelectionChangedEvent event) 
		{
			if (browser != null && !browser.isDisposed() && selFlag) {
				IStructuredSelection s = (IStructuredSelection) event.getSelection();
				Object o = s.getFirstElement();
				if (o instanceof Location) {
					Location loc = (Location) s.getFirstElement();
					browser.setTargetLocation(loc);
					synchWithExplorer();
				} else if (o instanceof String) {
					String missid = o.toString();
					if (missid.startsWith("missing: "))
						missid = missid.substring("missing: ".length());
					browser.setTargetLocation(missid);
				}
			}
			selFlag = true;
		}
	};

	/**
	 * Reloads the location markers in the page and then the outline, skipping the outline once its
	 * control is disposed; callers reach it on the UI thread.
	 */
	private void nodeUpdate() 
	{
		browser.updateLocations();
		if (reqMarkerOutlinePage != null && !reqMarkerOutlinePage.getControl().isDisposed())
			reqMarkerOutlinePage.refresh();
	}

	/**
	 * Each event is passed through a ch* check against this document before anything is refreshed,
	 * so changes elsewhere in the tree cost nothing.
	 */
	private ITreeChangeListener treeChangeListener = new DefaultTreeChangeListener() 
	{
		// Posts to the display thread; when it runs, a disposed browser ends it, a database no
		// longer mapped to a project closes the editor without saving, and otherwise the page and
		// outline are refreshed.
		private void NodeUpdated(final UUID node) 
		{
			getSite().getShell().getDisplay().asyncExec(new Runnable() 
			{
				public void run() 
				{
					if (getBrowser().isDisposed())
						return;
					if (EclipseTracker.getTracker().getProject(db) == null) {
						getEditorSite().getPage().closeEditor(ReqMarker.this,	false);
					} else
						nodeUpdate();
				}
			});
		}

		// A deletion matters if it is this document, a Location whose work parent is this
		// document, or a Requirement whose _locations list names an id in this document's location
		// index map; each list entry is parsed with UUID.fromString, so an entry that is not a
		// UUID throws.
		private boolean chDeleted(TreeNode node) 
		{
			if (doc.getUUId().equals(node.getUUId())) 
				return true;
			if (node.getWorkParentUUID() != null
					&& node.getWorkParentUUID().equals(doc.getUUId())
					&& node.getType().equals("Location"))
				return true;
			if (node.getType().equals("Requirement") && node.attrs().containsKey("_locations")) 
			{
				Attribute a = node.attrs().getAttribute("_locations");
				if (a != null && a.getDefinition().getRawValue() != null
						&& a.getDefinition().getRawValue().getValue() != null) 
				{
					List<?> l = ((ListValue) a.getDefinition().getRawValue()
							.getValue()).getValues();
					for (Object o : l) {
						String s = o.toString();
						if (doc.getLocationIndexMap()
								.get(UUID.fromString(s)) != null)
							return true;
					}
				}
			}
			return false;
		}

		// Deleting the document itself closes the editor synchronously; since chDeleted is also
		// true then, a refresh is posted too, and it returns early if the browser has been
		// disposed by then.
		public void deleted(final TreeNode node) 
		{
			if (doc.getUUId().equals(node.getUUId())) 
			{
				getSite().getShell().getDisplay().syncExec(new Runnable() 
				{
					public void run() 
					{
						getEditorSite().getPage().closeEditor(ReqMarker.this, false);
					}
				});
			}
			if (chDeleted(node))
				NodeUpdated(node.getUUId());
		}

		public void moved(TreeNode node, TreeNode oldParent, TreeNode newParent) 
		{
			if (chMoved(node, oldParent, newParent))
				NodeUpdated(node.getUUId());
		}

		// Only the new parent is checked, so a Location counts when it moves into this document; a
		// move of the document itself always counts.
		private boolean chMoved(TreeNode node, TreeNode oldParent,	TreeNode newParent) 
		{
			if (doc.getUUId().equals(node.getUUId()))
				return true;
			if (newParent != null
					&& newParent.getUUId().equals(doc.getUUId())
					&& node.getType().equals("Location"))
				return true;
			return false;
		}

		// Any change to the document counts, but a change to one of its Locations counts only when
		// the attribute set contains _label.
		private boolean chChanged(TreeNode node, final ChangesSet<Attribute> what) 
		{
			if (doc.getUUId().equals(node.getUUId()))
				return true;
			if (node.getWorkParentUUID() != null
					&& node.getWorkParentUUID().equals(doc.getUUId())
					&& node.getType().equals("Location"))
				return what.contains("_label");
			return false;
		}

		public void changed(final TreeNode node, final ChangesSet<Attribute> what) 
		{
			if (chChanged(node, what))
				NodeUpdated(node.getUUId());
		}

		// Besides the document and its own Locations, a new Requirement counts when any of its
		// locations has this document as work parent.
		private boolean chCreated(TreeNode node) 
		{
			if (doc.getUUId().equals(node.getUUId()))
				return true;
			if (node.getWorkParentUUID() != null
					&& node.getWorkParentUUID().equals(doc.getUUId())
					&& node.getType().equals("Location"))
				return true;
			if ("Requirement".equals(node.getType())) 
			{
				Requirement r = (Requirement) node;
				for (TreeNode l : r.getLocations()) {
					if (l.getWorkParentUUID().equals( doc.getUUId()))
						return true;
				}
			}
			return false;
		}
		public void created(final TreeNode node) 
		{
			if (chCreated(node))
				NodeUpdated(node.getUUId());
		}

		// Batched events carry their details in getArguments: for DELETE index 2 is the Moment,
		// for CHANGE index 1 is the attribute ChangesSet, for MOVE indexes 1 and 2 are the old and
		// new parent.
		@Override
		public void changed(List<TreeNodeChangeEvent> changes) 
		{

			for (TreeNodeChangeEvent ce : changes) {
				switch (ce.getType()) {
				case CREATE:
					TreeNode node = ce.getTreeNodeTarget();
					if (chCreated(node))
						NodeUpdated(node.getUUId());
					break;
				case DELETE:
					// Delete events at Moment.BEFORE are skipped, so the node is handled at its
					// later notification.
					if (ce.getArguments()[2] != Moment.BEFORE)
					{
						TreeNode nd = ce.getTreeNodeTarget();
						if (nd!=null)
						{
							if (chDeleted(nd))
							{
								if (doc.getUUId().equals(nd.getUUId()) )
								{
									getSite().getShell().getDisplay().syncExec(new Runnable() 
									{
										public void run() 
										{
											getEditorSite().getPage().closeEditor(ReqMarker.this, false);
										}
								    });
								}
								else
									NodeUpdated(nd.getUUId());
								// The first relevant deletion ends handling of the whole list;
								// later events in the same batch are not examined.
								return;
							}
						}
						else
						{
							nd = ce.getTreeNodeTarget();
							if (nd != null && chDeleted(nd))
							{
								if (doc.getUUId().equals(nd.getUUId()) )
								{
									getSite().getShell().getDisplay().syncExec(new Runnable() 
									{
										public void run() 
										{
											getEditorSite().getPage().closeEditor(ReqMarker.this, false);
										}
								    });
								}
								else
									NodeUpdated(nd.getUUId());
							}
						}
					}
					break;
				case CHANGE:
					node = ce.getTreeNodeTarget();
					if (chChanged(node, (ChangesSet) ce.getArguments()[1]))
						NodeUpdated(node.getUUId());
					break;
				case MOVE:
					node = ce.getTreeNodeTarget();
					TreeNode par = (TreeNode) ce.getArguments()[1];
					TreeNode npar = (TreeNode) ce.getArguments()[2];
					if (chMoved(node, par, npar))
						NodeUpdated(node.getUUId());
					break;
				default:
				}
			}
		}

	};
	/**
	 * Created once, lazily, in getAdapter; every user checks for null and for a disposed control
	 * before touching it.
	 */
	private ReqMarkerOutlinePage reqMarkerOutlinePage;
	/** refreshes the page when the document's text changes; added in init, removed in dispose */
	private INodeChangeListener docChangeListener;

	/**
	 * Closes the editor when its own database is closed (compared by reference) or its project is
	 * deleted; open needs nothing.
	 */
	private ITreeStateListener dbStateListener = new ITreeStateListener() 
	{
		public void open(TreeDB db)
		{
			
		}

		public void close(TreeDB db) 
		{
			if (db != ReqMarker.this.db)
				return;
			getSite().getShell().getDisplay().syncExec(new Runnable() 
			{
				public void run() 
				{
					if (browser.isDisposed())
						return;
					getEditorSite().getPage().closeEditor(ReqMarker.this,false);
				}
			});
		}

		public void delete(IProject proj) 
		{
			if (ReqMarker.this.project.equals(proj)) 
			{
				getSite().getShell().getDisplay().syncExec(new Runnable() 
				{
					public void run()
					{
						getEditorSite().getPage().closeEditor(ReqMarker.this,false);
					}
				});
			}
		}
	};

	/**
	 * Guards setTargetLocation against re-entry: setFocus there can lead through onFocusActions
	 * and onSelectedLocationChangeByClick back into setTargetLocation, which then returns at once.
	 */
	private boolean ignoreSetLocation = false;

	/**
	 * Always moves the browser and outline to loc; with first true and loc not null it also
	 * publishes active nodes to the selection manager and focuses the editor.
	 */
	public void setTargetLocation(Location loc, boolean first) 
	{
		if (browser == null || ignoreSetLocation)
			return;
		ignoreSetLocation = true;
		try {
			browser.setTargetLocation(loc);
			if (reqMarkerOutlinePage != null && !reqMarkerOutlinePage.getControl().isDisposed()) {
				reqMarkerOutlinePage.refresh();
				StructuredSelection ss;
				if (loc != null)
					ss = new StructuredSelection(loc);
				else
					ss = new StructuredSelection();
				reqMarkerOutlinePage.setSelection(ss);
			}
			// Without a location there is no node to make active.
			if (first && loc != null) {
				Location l = loc;
				Requirement r = null;
				if (l != null) {
					// With explorer linking on and at least one requirement on the location, the
					// first requirement becomes the second active node; otherwise the location
					// fills both lists.
					Requirement[] rqs = l.getRequirements();
					if (isLinked() && rqs.length > 0)
						r = rqs[0];
				}
				List<TreeNode> act = new LinkedList<TreeNode>();
				List<TreeNode> act2 = new LinkedList<TreeNode>();
				act.add(l);
				if (r != null)
					act2.add(r);
				else
					act2.add(l);
				SelectionManager.getOne().setActiveNodes(act, act2, EventSource.EDITOR);
				setFocus();
			}
		} finally {
			// Reset in finally so an exception during targeting does not leave every later call
			// ignored.
			ignoreSetLocation = false;
		}
	}

	/**
	 * The page's serializeDocument result is stored as the document's resource together with
	 * jsData, which becomes the data of the resulting change; a null or empty result writes
	 * nothing, and errors are only printed.
	 */
	public void saveDocument(final String jsData) throws CoreException 
	{
		IJSCommand saveDocument = new IJSCommand() 
		{
			@Override
			public void onError(Exception e) 
			{
				e.printStackTrace();
			}

			@Override
			public void onComplete(Object result, ReqDocBrowser docBrowser) 
			{
				String htmlContent = (String) result;

				if (htmlContent != null && htmlContent.length() > 0) 
				{
					try {
						ByteArrayInputStream in = new ByteArrayInputStream(htmlContent.getBytes("UTF-8"));

						doc.setResourceContent(doc.getResourceName(), in, jsData);
						in.close();
						// Called only after a successful write.
						doc.resetUTI();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public String getJS() 
			{
				return "return serializeDocument();";
			}

			@Override
			public boolean isEvaluate() 
			{
				return true;
			}
		};
		pullBrowser().scheduleJSCommand(saveDocument);
	}

	/**
	 * Persists the last content reported by the browser through saveAction; the monitor counts a
	 * single unit.
	 */
	public void doSave(IProgressMonitor monitor) 
	{
		monitor.beginTask("save reqmarker", 1);
		saveAction();
		monitor.done();
	}

	/**
	 * isSaveAsAllowed returns false, so the workbench is not expected to offer Save As; a call
	 * throws.
	 */
	public void doSaveAs() 
	{
		throw new UnsupportedOperationException("Unexpected method call");
	}

	/**
	 * Accepts a NodeEditorInput for a Document or a Requirement, or a FileEditorInput mapped to a
	 * node through its resource. For a requirement with locations, the document of its first
	 * location opens, scrolled to that location; a requirement without locations is refused. A
	 * FileEditorInput leaves db null, so no tree, transaction or tracker listeners are registered
	 * for it.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException 
	{
		try 
		{
			// The site is set first because the listeners added later call getSite when events
			// arrive.
			setSite(site);
			Location initialLocation = null;
			if (input instanceof NodeEditorInput) 
			{
				NodeEditorInput docInput = (NodeEditorInput) input;
				if (!docInput.getStorage().getNode().getType()
						.equals("Document")
						&& !docInput.getStorage().getNode().getType()
								.equals("Requirement")) {
					throw new PartInitException("Wrong input type: "
							+ docInput.getStorage().getNode().getType());
				}
				
				if (docInput.getStorage().getNode() instanceof Requirement) 
				{
					Requirement req = (Requirement) docInput.getStorage().getNode();
					if (req.getLocations().size() > 0) 
					{
						// The document opened is the work parent of the requirement's first
						// location, and that location becomes the initial target.
						doc = (Document) req.getLocations().get(0).getWorkParent();
						initialLocation = req.getLocations().get(0);
					}
					else
					{
						throw new PartInitException("Requirement without locations: "
								+ req.getQualifiedId());
					}
				}
				else
				{	
					doc = (Document) docInput.getStorage().getNode();
					// The input's data must be a Location or null; null opens the document with no
					// target.
					initialLocation = (Location) docInput.getData();
				}				
				this.initialLocation = initialLocation;
				
				db = docInput.getStorage().getNode().getTreeDB();
				project = RequalityPlugin.getTreesTracker().getProject(db);
				docQId = doc.getQualifiedId();
			} 
			else if (input instanceof FileEditorInput) 
			{
				FileEditorInput fei = (FileEditorInput) input;
				project = fei.getFile().getProject();
				TreeNode node = EclipseTracker.getNodeByResource(fei.getFile());
				doc = (Document) node;
				if (doc != null) {
					docQId = doc.getQualifiedId();
				}
			}
		} catch (PartInitException e) {
			// Input errors propagate so the workbench refuses the editor, while a CoreException is
			// only printed and init continues with whatever fields were already set.
			throw e;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// Runs even when doc stayed null, so the editor still opens, with an empty page.
		setInput(input);

		if (doc != null) {
			setPartName(doc.getId());
			// The listener is kept in a field so dispose can remove the same instance.
			doc.addGuiChangeListener(docChangeListener = new INodeChangeListener() 
			{
				public void moved(TreeNode node, TreeNode oldParent,
						boolean internal) {
				}

				public void fireNodeResourceChange(TreeNode treeNode,
						String resName, Moment m, boolean inner) 
				{
					// Refreshes only after this document's own HTML resource has changed, not
					// before. Posted to the UI thread: the storage calls this while it holds its
					// lock, which the UI thread may be waiting for.
					if (treeNode.getUUId().equals(doc.getUUId()) && m == Moment.AFTER && resName.equals(doc.getResourceName())) 
					{
						getSite().getShell().getDisplay().asyncExec(new Runnable() 
						{
							public void run() 
							{
								if (!getBrowser().isDisposed())
									nodeUpdate();
							}
						});
					}
				}

				public void deleted(TreeNode source) 
				{

				}

				public void attributesChange(TreeNode source,
						ChangesSet<Attribute> what) {
				}

				public void attributeChange(TreeNode source, String what,
						Attribute old) {
				}
			});
		}

		// Without a database (the FileEditorInput path) no tree, transaction or tracker listeners
		// are added; dispose removes the tracker listener regardless.
		if (db == null)
			return;
		db.addGUIListener(treeChangeListener);
		db.addTransactionListener(this);
		EclipseTracker.getTracker().addListener(dbStateListener);
	}

	/**
	 * Answers false whenever the browser is missing, disposed or not ready, has no last content,
	 * or the content cannot be parsed; otherwise returns the result of comparing the stored DOM
	 * with the DOM parsed from that content.
	 */
	@Override
	public boolean isDirty() 
	{
		if (browser != null && !browser.isDisposed()) 
		{
			if (browser.isReady()) 
			{
				String html = browser.lastContent;
				if (html == null) {
					return false;
				}
				try {
					ByteArrayInputStream in = new ByteArrayInputStream(html.getBytes("UTF-8"));

					return doc.getDOM().isEqualNode(Document.loadDOM(in));
				} catch (DOMException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			} else
				return false;
		} else
			return false;
	}

	@Override
	public boolean isSaveAsAllowed() 
	{
		return false;
	}

	@Override
	public void createPartControl(Composite parent) 
	{
		// Binds the workbench undo and redo actions to this editor's action bars; onFocusActions
		// repeats this each time the editor gains focus.
		UndoRedoActionGroup undoRedoGroup = new UndoRedoActionGroup(getSite(), getUndoContext(), true);
		undoRedoGroup.fillActionBars(getEditorSite().getActionBars());

		parent.setLayout(new GridLayout(1, false));

		// A single-column grid holds one panel that fills both directions, and FillLayout makes
		// the browser fill that panel.
		Composite browserPanel = new Composite(parent, SWT.NONE);

		browserPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		browserPanel.setLayout(new FillLayout());

		browser = new ReqDocBrowser(browserPanel, SWT.NONE);

		IHandlerService handlerService = getSite().getService(IHandlerService.class);

		// Activated through this part's site service, so the copy and paste commands use these
		// handlers while this editor is active.
		handlerService.activateHandler("org.eclipse.ui.edit.copy", new EclipseCopyHandler());
		handlerService.activateHandler("org.eclipse.ui.edit.paste", new EclipsePasteHandler());
		
		browser.getWebBrowser().setMenu(createMenu());
		
		// Page script calls these functions by name. "setInitialLocation" selects the location
		// this editor was opened with. Both run after the call has returned: the page waits for a
		// function's result, so a script the browser ran meanwhile (they query the page) would block.
		new BrowserFunction(browser.getWebBrowser(), "setInitialLocation") 
		{
			public Object function(Object[] arguments) 
			{
				getSite().getShell().getDisplay().asyncExec(new Runnable() 
				{
					public void run() 
					{
						setTargetLocation(initialLocation, true);
					}
				});
				return null;
			}
		};
		
		// Called by the page when the user clicks into a location; the work is deferred like
		// setInitialLocation, since it queries the page for its selection.
		new BrowserFunction(browser.getWebBrowser(), "onSelectedLocationChangeByClick") 
		{
			public Object function(Object[] arguments) 
			{
				getSite().getShell().getDisplay().asyncExec(new Runnable() 
				{
					public void run() 
					{
						onSelectedLocationChangeByClick();
					}
				});
				return null;
			}
		};
		new BrowserFunction(browser.getWebBrowser(), "tryOpenInEditor")
		{
			// Normalizes a relative path: drops "/./", strips leading "../", then folds each
			// "segment/../"; for example "a/b/../c" has "../" at 4, the last "/" before 3 is at 1,
			// giving "a" + "/c" = "a/c", and "b/../c" has no "/" before its "../" so it becomes
			// "c".
			private String reworkPath(String uid) {
				uid = uid.replace("/./", "/");

				int point = uid.indexOf("../");
				while (point == 0) {
					uid = uid.substring("../".length());
					point = uid.indexOf("../", point);
				}

				while (point > -1) {
					int prep = uid.substring(0, point - 1).lastIndexOf("/");
					
					if (prep > -1)
						uid = uid.substring(0, prep) + uid.substring(point + 2);
					else
						// no parent folder before the "../": drop the leading segment
						uid = uid.substring(point + "../".length());
					point = uid.indexOf("../", prep > -1 ? prep : point);
				}
				return uid;
			}

			// Called by page script with the link target in args[0]. ".html" is mapped to
			// ".xhtml". The path is looked up first as given, then relative to the folder of this
			// document's qualified id. Returns true if a node was found; it is opened.
			public Object function(Object[] args) {
				// The folder part of this document's qualified id, e.g. "docs/spec.xhtml" gives
				// "docs"; the id is expected to contain a "/".
				String puid = doc.getQualifiedId();
				puid = puid.substring(0, puid.lastIndexOf("/"));

				String uid = args[0].toString().replace(".html", ".xhtml");
				String mark = null;
				// A "#" is treated as an anchor only when no "/" follows it, so "ch1.html#sec2"
				// looks up "ch1.xhtml" and later scrolls to "sec2".
				int sch = uid.indexOf("#");

				if (sch > -1 && uid.indexOf("/", sch) == -1) {
					mark = uid.substring(sch + 1);
					uid = uid.substring(0, sch);
				}
				// The lookup accepts the path forms selected by the Path flags; a miss is retried
				// after prefixing the document's folder.
				TreeNode node = doc.getTreeDB().getNode(reworkPath(uid), Path.QID| Path.UV | Path.UUID);

				if (node == null) {
					uid = puid + "/" + uid;
					node = doc.getTreeDB().getNode(reworkPath(uid),	Path.QID | Path.UV | Path.UUID);
				}
				if (node != null) {
					// Opened after the call has returned, as the functions above.
					final TreeNode target = node;
					final String tag = mark;
					getSite().getShell().getDisplay().asyncExec(new Runnable() {
						public void run() {
							IEditorPart part = openEditor(target);
							if (tag != null && part instanceof ReqMarker) {
								((ReqMarker) part).browser.scrollToTag(tag);
							}
						}
					});
					return true;
				}
				return false;
			}
		};
		
		// Keyboard shortcuts and right-click handling attach to the underlying browser widget so
		// they work inside the page.
		browser.getWebBrowser().addKeyListener(new BrowserKeyListener(browser));
		
		browser.getWebBrowser().addMouseListener(new BrowserMouseListener(browser));
		
		// A null document leaves the browser without a page; a malformed path is printed and the
		// page stays empty.
		if (doc != null) {
			URI openPath = doc.getHTMLPath();
			try {
				URL url = openPath.toURL();
				openDocument(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		// The editor itself supplies selections to the workbench; dispose clears this again.
		getSite().setSelectionProvider(this);
	}

	/**
	 * Stays false until a right button is released over the browser; menuAboutToShow adds no items
	 * while it is false, so the menu is filled only when opened by BrowserMouseListener.mouseUp.
	 */
	private boolean allow_popup_menu;
	
	final class BrowserKeyListener implements KeyListener
	{
		ReqDocBrowser browser;
		public BrowserKeyListener(ReqDocBrowser browser)
		{
			this.browser = browser;
		}
		public void keyReleased(KeyEvent e) 
		{
			if ((e.stateMask & SWT.CTRL) != 0) 
			{			
				if (e.keyCode == 'r')
					new AddSelectionToRequirement(ReqMarker.this).run();
				if (e.keyCode == 'd')
					new RemoveLocationFromRequirement(ReqMarker.this).run();	
				if (e.keyCode == 'i')
					browser.showBrowserInfo();
				if ((e.stateMask & SWT.SHIFT) != 0 && e.keyCode == 'c')
				{
					// Empty or null selection text leaves the clipboard unchanged.
					String textData = browser.getSelectionText(false);
					if (textData == null || textData.equals(""))
						return;
					Clipboard clipboard = new Clipboard(getSite().getShell().getDisplay());
				    TextTransfer textTransfer = TextTransfer.getInstance();
				    Transfer[] transfers = new Transfer[] {textTransfer};
				    Object[] data = new Object[] {textData};
				    clipboard.setContents(data, transfers, DND.CLIPBOARD);
				    // The SWT clipboard holds native resources and is disposed as soon as its
				    // contents have been set.
				    clipboard.dispose();
		    	}
			}
			if (e.keyCode == SWT.DEL)
				new RemoveLocationFromRequirement(ReqMarker.this).run();		
		}
		public void keyPressed(KeyEvent e) 
		{
			
		}
	}
	
	final class BrowserMouseListener implements MouseListener
	{
		ReqDocBrowser browser;
		public BrowserMouseListener(ReqDocBrowser browser)
		{
			this.browser = browser;
		}

		@Override
		public void mouseDoubleClick(MouseEvent e) 
		{
		}

		@Override
		public void mouseDown(MouseEvent e) 
		{
			// Right-button press closes the menu gate so the menu is not populated before the
			// release.
			if (e.button == 3)
			{
				allow_popup_menu=false;
			}
		}

		@Override
		public void mouseUp(MouseEvent e) 
		{
			if (e.button != 1)
			{
				if (e.button == 3)
				{
					allow_popup_menu=true;
					// The menu is shown explicitly on release of the right button, after the gate
					// has been opened.
					browser.getWebBrowser().getMenu().setVisible(true);
				}
			}			
		}		
	}

	
	/**
	 * Retargets this editor to the first location of the requirement selected in the explorer; no
	 * single requirement, or one without locations, leaves the target unchanged.
	 */
	protected void updateTargetRequirement() 
	{
		Requirement targetRequirement = getTargetRequirement();
		if (targetRequirement == null)
			return;
		List<Location> locationList = targetRequirement.getLocations();
		if (locationList.size()==0)
			return;
		Location location = locationList.get(0);
		setTargetLocation(location, true);
	}

	/**
	 * TestPurpose, Comment, TestStep and Location nodes open their work parent with the node as
	 * data, Documents open in this editor type, and everything else opens in UniEditor; an editor
	 * already open for the node is reused and brought to the front.
	 */
	protected IEditorPart openEditor(TreeNode node) 
	{
		String type = node.getType();
		NodeEditorInput input = new NodeEditorInput(node);
		if (type.equals("TestPurpose") || type.equals("Comment")	|| type.equals("TestStep") || type.equals("Location"))
			input = new NodeEditorInput(node.getWorkParent(), node);
		
		String editorid = "com.galdafen.requality.editors.UniEditor";
		try 
		{
			if (node.getType().equals("Document"))
				editorid = ReqMarker.ID;

			IEditorReference eref;
			// Reference comparison is enough here because editorid only ever holds one of the two
			// constant strings assigned above.
			if (editorid == ReqMarker.ID) 
			{
				input = new NodeEditorInput(node);
				eref = RequalityPlugin.findMarkEditorForDocument(node.getQualifiedId());
			} 
			else 
			{
				eref = RequalityPlugin.findJSEditorForNode(node.getQualifiedId(), EclipseTracker.getResourceByNode(node).getProject());
			}
			IEditorPart part;
			if (eref != null) 
			{
				part = eref.getEditor(true);
			} 
			else 
			{
				IWorkbenchPage page = PlatformUI.getWorkbench()	.getActiveWorkbenchWindow().getActivePage();

				part = IDE.openEditor(page, input, editorid, false);
			}
			if (editorid == "com.galdafen.requality.editors.UniEditor")
				((UniEditor) part).setSelectedNode(node);

			part.getSite().getPage().bringToTop(part);
			// After the other editor is shown, this editor is moved to the explorer's current
			// requirement.
			updateTargetRequirement();
			return part;

		} catch (PartInitException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * setRemoveAllWhenShown makes the listener rebuild the items on each opening, so they always
	 * reflect the current explorer selection and page location.
	 */
	private Menu createMenu() 
	{
		// Create menu manager.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() 
		{
			public void menuAboutToShow(IMenuManager manager) 
			{
				if (!allow_popup_menu)
					return;
				manager.add(new AddSelectionToRequirement(ReqMarker.this));
				
				Requirement req = getTargetRequirement();
	
				// Offers adding to the targeted requirement unless that is the requirement type
				// root.
				if (req != null && ! req.getQualifiedId().equals(Requirement.getTypeRootQId()))
				{
					manager.add(new AddSelectionToRequirement(ReqMarker.this, req));
				}
				// Either the database or the document is needed to find the requirement type root
				// used when nothing is targeted.
				if (db==null && doc==null)
				{
					throw new RuntimeException("DB is null!");
				}
				if (req==null)
					req = (Requirement) (db != null ? db : doc.getTreeDB()).getNode(Requirement.getTypeRootQId(), Path.QID);
				
				TreeLogic l = req.getTreeDB().getTreeLogic();
				// Creating a new child requirement needs the tree logic to allow it under req and
				// req to be neither virtual nor a VirtualNode.
				if (l.canBeChildOf("Requirement", req) && ! req.isVirtual() &&
						! "VirtualNode".equals(req.getType()))
				{
					manager.add(new AddSelectionToRequirement(ReqMarker.this, req, RequalityCLI.getNextId(req, "Requirement", null)));
				}
				String newName = browser.getSelectionText();
				
				Location loc = getSelectedLocation();
				
				// For a location the page reports as removable but not selectable, its description
				// replaces the selected text as the proposed name.
				if (loc != null && browser.isRemovable() && !browser.isSelectable() && loc.getDescription() != null)
					newName = loc.getDescription();
				
				newName = newName.trim();
				
				// The named variant needs a trimmed name of 1 to 127 characters; for example "
				// Intro " becomes "Intro", length 5, which qualifies.
				if (! req.isVirtual() && newName.length() > 0 && newName.length() < 128 && l.canBeChildOf("Requirement", req)) 
				{
					manager.add(new AddSelectionToRequirement(ReqMarker.this, req, RequalityCLI.getNextId(req, "Requirement", null), newName));
				}
				
				
				manager.add(new RemoveLocationFromRequirement(ReqMarker.this));
				
				
				if (CoreUtils.DEBUG_LEVEL > 0)
					manager.add(new Action("Show Version") 
					{
						@Override
						public void run() 
						{
							browser.showBrowserInfo();
						}
					});
				manager.add(new Action("Export Page...") 
				{
					@Override
					public void run() 
					{
						// The JS tools path is removed from the serialized page so its script and
						// style references point next to the exported file.
						String htmlContent = browser.serializeDocumentRaw();
				        htmlContent = htmlContent.replace(com.galdafen.requality.eclipse.Activator.getDefault().getJSToolsPath(), "");

				        DirectoryDialog dialog = new DirectoryDialog(getSite().getShell());
				        String path = dialog.open();
				        
				        if (path != null)
						{
							try 
							{
								// Scripts and styles are copied before the page is written; the
								// page file is named by the document id and written as UTF-8.
								copyPageFile(path + File.separator);
								Writer out = new BufferedWriter(new OutputStreamWriter(
								        new FileOutputStream(path + File.separator + doc.getId()), "UTF8"));
								out.write(htmlContent);
							    out.close();
							}
							catch (IOException e) 
							{
								e.printStackTrace();
							}
						}
				    }
					
					private void copyPageFile(String path) throws IOException 
					{
						String jsPath = com.galdafen.requality.eclipse.Activator.getDefault().getJSToolsPath();
						new File(path + File.separator + "jquery").mkdirs();
						ReqMarker.copyFile(new File(jsPath + File.separator + "jquery" + File.separator + "jquery.js"), new File(path + File.separator + "jquery" + File.separator + "jquery.js"));
						// jsPath is joined directly with file names here, which relies on the
						// tools path ending with a separator.
						ReqMarker.copyFile(new File(jsPath + "edit.js"), new File(path + "edit.js"));
						ReqMarker.copyFile(new File(jsPath + "edit.css"), new File(path + "edit.css"));
					}
				});
	
				// Marks the location under the selection as active in the page while the menu is
				// shown.
				if (loc != null)
					browser.activateLocation(loc.getUUId().toString());
			}
		});		
		Menu menu = menuMgr.createContextMenu(browser);
		return menu;
	}
	
    /**
     * Copies in 1024-byte chunks until read returns -1; both streams are closed in finally and any
     * I/O error is rethrown unchanged.
     */
    public static void copyFile(File in, File out) throws IOException 
    {
        FileInputStream fis  = new FileInputStream(in);
        FileOutputStream fos = new FileOutputStream(out);
        try 
        {
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) != -1) 
            {
                fos.write(buf, 0, i);
            }
        } 
        catch (IOException e) 
        {
            throw e;
        }
        finally 
        {
            fis.close();
            fos.close();
        }
    }
	
	/**
	 * Rebinds undo/redo for this editor and then brings the outline, explorer and target in line
	 * with the page's current selection.
	 */
	public void onFocusActions()
	{
		UndoRedoActionGroup undoRedoGroup = new UndoRedoActionGroup(getSite(), getUndoContext(), true);
		undoRedoGroup.fillActionBars(getEditorSite().getActionBars());
		
		onSelectedLocationChangeByClick();
	}
	
	@Override
	public void setFocus() 
	{
		// onFocusActions queries the page, so it runs only once the browser reports it is ready.
		browser.setFocus();
		if (browser.isReady())
			onFocusActions();		
	}

	public TreeDB getTreeDB() 
	{
		return db;
	}

	public Document getDocument() 
	{
		return doc;
	}

	/**
	 * With oid null a new random id is marked in the page, which returns the description and undo
	 * data (null aborts with null), and the page is saved with that undo data; with oid given the
	 * existing id is reused and its description read from the document. Returns the undo data
	 * (null when oid was given) and the new Location.
	 */
	public Object[] addSelectionTo(Requirement req, String oid) throws UnsupportedEncodingException, CoreException
	{
		UUID uid = UUID.randomUUID();
		if (oid != null)
			uid = UUID.fromString(oid);
		
		String locId = uid.toString();
		String desc = null;
		String undo = null;
		if (oid != null)
			locId = oid;
		else 
		{
			Object[] jsData = browser.createLocation(locId);
			if (jsData == null)
				return null;
			
			desc = (String) jsData[0];
			undo = (String) jsData[1];
			saveDocument(undo);
		}
		
		// The Location node is created under the same UUID the page used, so page marker and node
		// share an id.
		Location loc = doc.createLocation(uid);

		if (desc == null)
			desc = doc.getLocationsDescriptions().get(uid);

		doc.commitAttributes();

		List<File> added = new LinkedList<File>();
		// Images referenced by the description are processed into the document's resources folder;
		// the files listed in added go into the HTML value provider with the rewritten text.
		String val = RequalityCLI.updateImages(doc.getNodeResourcesPath(), desc, added);

		HtmlValueProvider hvp = new HtmlValueProvider(AttributeType.HTML, val, null, new File(doc.getNodeResourcesPath()), added);

		loc.setDDescription(hvp);
		loc.commitAttributes();
		
		// The requirement stores the location by UUID and is committed last, after the location
		// and its description exist.
		req.addLocation(loc.getUUId());
		req.commitAttributes();
		return new Object[] { undo, loc };
	}

	/**
	 * Removes every listener init may have added; the removals tolerate a null doc or db because
	 * those cases never registered them.
	 */
	public void dispose() 
	{
		if (doc != null)
			doc.removeGuiChangeListener(docChangeListener);
		if (db != null) 
		{
			db.removeGUIListener(treeChangeListener);
			db.removeTransactionListener(this);
		}
		EclipseTracker.getTracker().removeListener(dbStateListener);

		getSite().setSelectionProvider(null);

		super.dispose();
	}

	/**
	 * Writes the browser's last content as the document resource with no change data, and skips
	 * the write when the document has been disposed or there is no content.
	 */
	private void saveAction() 
	{
		if (doc != null)
			RLogger.logInfo("saving! " + doc.getQualifiedId());

		String htmlContent = getBrowser().lastContent;
		
		if (htmlContent != null && htmlContent.length() > 0) 
		{
			try {
				ByteArrayInputStream in = new ByteArrayInputStream(htmlContent.getBytes("UTF-8"));
				
				if (!doc.isDisposed())
					doc.setResourceContent(doc.getResourceName(), in, null);

				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Exactly one selected node that is a Requirement gives that requirement, an empty selection
	 * gives the requirement type root, and anything else gives null: [A] gives A, [A, folder]
	 * gives null, [] gives the root, [location] gives null.
	 */
	public Requirement getTargetRequirement() 
	{
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes(EventSource.EXPLORER);
		
		Requirement req = null;
		if (nodes==null)
			return null;
		
		for (TreeNode node : nodes)
		{
			if ("Requirement".equals(node.getType())) 
			{
				if (req == null)
					req = (Requirement) node;
				else
					return null;
			}
		}
		
		if (req == null && nodes.size() == 0)
		{
			req = (Requirement) doc.getTreeDB().getNode(Requirement.getTypeRootQId());
		}
		else
			if (nodes.size() != 1)
				return null;
					
		if (req != null)
			return req;
		else
			return null;
	}

	/**
	 * Maps the page's selection to this document's Location; null when the page reports no
	 * location id or the id is not in the document.
	 */
	public Location getHighlightLocation() 
	{
		String locId = browser.getLocationOnSelection();
		if (locId != null)
			return doc.getLocation(locId);
		else
			return null;
	}

	public Location getSelectedLocation() 
	{
		Location loc = null;
		String locId = browser.getLocationOnSelection();
		if (locId != null)
			loc = doc.getLocation(locId);
		return loc;
	}

	public void close(boolean save) 
	{
		// Writes the page content before asking the page to close, so a save request also persists
		// the browser's last content.
		if (save)
			saveAction();
		getSite().getPage().closeEditor(this, save);
	}

	/**
	 * The outline is created once, bound to this document and wired to locChangeListener; a new
	 * tabbed property page is returned on each call, contributed under getContributorId.
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class required) 
	{
		if (required.equals(this.getClass()))
			return this;
		if (required.equals(ITextEditor.class))
			return null;

		if (IContentOutlinePage.class.equals(required)) 
		{
			if (reqMarkerOutlinePage == null) 
			{
				reqMarkerOutlinePage = new ReqMarkerOutlinePage(this);
				reqMarkerOutlinePage.setInput(doc);
				reqMarkerOutlinePage.addSelectionChangedListener(locChangeListener);
			}
			return reqMarkerOutlinePage;
		}
		if (required == IPropertySheetPage.class)
			return new TabbedPropertySheetPage(this);

		if (required == IContributedContentsView.class) {
			// Names the Requirality explorer as the part whose contents this editor contributes
			// to, looked up in the active page at call time.
			return new IContributedContentsView() {
				public IWorkbenchPart getContributingPart() {
					return PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage()
							.findView("com.galdafen.requality.views.RequalityExplorer");
				}
			};
		}
		return super.getAdapter(required);
	}

	@Override
	public String getContributorId() 
	{
		return "com.galdafen.requality.views.RequalityPropertyContributor";
	}

	private List<ISelectionChangedListener> selectionChangeListeners = new ArrayList<ISelectionChangedListener>();
	
	/**
	 * Does nothing without a live outline: no location id fires the editor's selection and clears
	 * the outline, an unknown id only shows a "missing: " entry, and a known id updates outline,
	 * listeners, explorer and the target.
	 */
	public void onSelectedLocationChangeByClick()
	{
		if (reqMarkerOutlinePage != null && !reqMarkerOutlinePage.getControl().isDisposed())
		{
			// Set before the outline selection changes so that locChangeListener ignores the
			// selection made here instead of sending it back to the browser.
			selFlag = false;
			String locationId = browser.getLocationOnSelection();

			if (locationId == null || locationId.isEmpty()) 
			{
				fireSelectionChange();
				reqMarkerOutlinePage.setSelection(StructuredSelection.EMPTY);
			} 
			else 
			{
				Location location = doc.getLocation(locationId);

				if (location == null) 
				{
					reqMarkerOutlinePage.setSelection(new StructuredSelection("missing: " + locationId));
					return;
				}

				reqMarkerOutlinePage.setSelection(new StructuredSelection(location));
				selFlag = true;
				fireSelectionChange();
				synchWithExplorer();
				setTargetLocation(location, true);
			}
		}
	}
	
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) 
	{
		if (listener != null)
			selectionChangeListeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) 
	{
		if (listener != null)
			selectionChangeListeners.remove(listener);
	}

	/**
	 * While the page is ready the selection is the location under the page selection, a "missing:
	 * " string for an unknown id, or the document when no location is selected; before that the
	 * explorer's selection is passed through.
	 */
	@Override
	public ISelection getSelection() 
	{
		String locationId = null;
		if (browser.isReady()) 
		{
			locationId = browser.getLocationOnSelection();

			if (locationId != null) 
			{
				Location location = doc.getLocation(locationId);

				if (location != null) 
				{
					IStructuredSelection selection = new StructuredSelection( location );
					return selection;
				} 
				else 
				{
					return new StructuredSelection("missing: " + locationId);
				}
			} 
			else 
			{
				return new StructuredSelection(doc);
			}
		} 
		else 
		{
			ISelection selection = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getSelectionService()
					.getSelection("com.galdafen.requality.views.RequalityExplorer");
			return selection;
		}
	}

	@Override
	public void setSelection(ISelection selection) 
	{
		// Selections pushed from outside are only logged; the page does not change.
		RLogger.logInfo("setSelection: " + selection);
	}

	public void fireSelectionChange() 
	{
		// Listeners get the selection as computed by getSelection at the moment of firing.
		ISelection sel = getSelection();
		SelectionChangedEvent event = new SelectionChangedEvent(this, sel);
		for (ISelectionChangedListener listener : selectionChangeListeners) 
		{
			listener.selectionChanged(event);
		}
	}

	/**
	 * True only when the explorer view is open in the active page, is a CommonNavigator and has
	 * linking turned on.
	 */
	@SuppressWarnings("deprecation")
	public boolean isLinked() 
	{
		IViewPart view = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.galdafen.requality.views.RequalityExplorer");
		if (view instanceof CommonNavigator) 
		{
			CommonNavigator navigator = (CommonNavigator) view;
			return navigator.isLinkingEnabled();
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	public void synchWithExplorer() 
	{
		IViewPart view = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.galdafen.requality.views.RequalityExplorer");
		if (view instanceof CommonNavigator) 
		{
			CommonNavigator navigator = (CommonNavigator) view;
			// Records the explorer's linking state in the shared flag and sets linking again while
			// it is already on.
			SharedConsts.isNavigatorLinkingEnabled = navigator.isLinkingEnabled();
			if (navigator.isLinkingEnabled()) 
			{
				navigator.setLinkingEnabled(true);
			}
		}
	}

	/**
	 * jsData is inserted into the script as source text, so it must be a valid script expression;
	 * selection listeners are told on success and on failure, and true is returned as soon as the
	 * command is scheduled.
	 */
	public boolean redo(final String jsData) throws UnsupportedEncodingException, CoreException 
	{
		ReqDocBrowser docBrowser = pullBrowser();

		IJSCommand redo = new IJSCommand() 
		{
			@Override
			public void onError(Exception e) 
			{
				fireSelectionChange();
				e.printStackTrace();
			}

			@Override
			public void onComplete(Object result, ReqDocBrowser docBrowser) 
			{
				fireSelectionChange();
			}

			@Override
			public String getJS() 
			{
				return "return redoAction("+jsData+");";
			}

			@Override
			public boolean isEvaluate() 
			{
				return true;
			}
		};
		docBrowser.scheduleJSCommand(redo);
		return true; 
	}

	/**
	 * Mirrors redo with the page's undoAction; the result is logged on completion.
	 */
	public boolean undo(final String jsData)
			throws UnsupportedEncodingException, CoreException 
	{
		ReqDocBrowser docBrowser = pullBrowser();

		IJSCommand undo = new IJSCommand() 
		{
			@Override
			public void onError(Exception e) 
			{
				fireSelectionChange();
				e.printStackTrace();
			}

			@Override
			public void onComplete(Object result, ReqDocBrowser docBrowser) 
			{
				RLogger.logInfo("res " + result);
				fireSelectionChange();
			}

			@Override
			public String getJS() 
			{
				return "return undoAction("+jsData+");";
			}

			@Override
			public boolean isEvaluate() 
			{
				return true;
			}
		};
		docBrowser.scheduleJSCommand(undo);
		return true;
	}

	/**
	 * Created once and removed before each add, so the same browser never holds it twice.
	 */
	private FocusListener pullFocusListener;

	/**
	 * Returns a browser to run commands in: this editor's own, or, once it is disposed, the
	 * browser of an open editor for docQId or of a newly opened one, brought to the front and
	 * focused.
	 */
	private ReqDocBrowser pullBrowser() throws PartInitException 
	{
		ReqDocBrowser docBrowser = getBrowser();

		if (docBrowser.isDisposed()) 
		{		
			IEditorReference eref = RequalityPlugin.findMarkEditorForDocument(docQId);
			ReqMarker reqMarker;
			if (eref != null) {
				reqMarker = (ReqMarker) eref.getEditor(true);
			} 
			else 
			{
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				reqMarker = (ReqMarker) IDE.openEditor(page, this.getEditorInput(), ReqMarker.ID, false);
			}
			reqMarker.getSite().getPage().bringToTop(reqMarker);
			docBrowser = reqMarker.getBrowser();
		}

		docBrowser.setFocus();
		if (pullFocusListener == null)
			pullFocusListener = new FocusListener() 
		{
			@Override
			public void focusLost(FocusEvent e) 
			{
			}

			@Override
			public void focusGained(FocusEvent e) 
			{
				onFocusActions();				
			}
		};
		docBrowser.removeFocusListener(pullFocusListener);
		docBrowser.addFocusListener(pullFocusListener);
		return docBrowser;
	}

	/**
	 * A change of the document text made outside the page (a location removed through the tree
	 * writes Document.removeLocationRegions' data) is replayed through redoAction, so the page shows
	 * the stored text; the page leaves a change it already shows (its own edits) as it is.
	 */
	public void execute(TransactionStorage tStorage) {
		try {
			// Only ChangeResource operations for this document's resource with String data are
			// replayed.
			for (TransactionStorage.OperationData opData : tStorage.getLastOperationsData()) {
				if (opData.getOperation() instanceof ChangeResource) {
					ChangeResource op = (ChangeResource) opData.getOperation();
					if (isCurrentDocOp(op) && op.getData() instanceof String)
						redo((String) op.getData());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ProcessorData changes cannot be replayed in the page: the editor is closed, the document's
	 * DOM reloaded from storage and saved, and the editor reopened with the same input; other data
	 * goes to the page's redoAction.
	 */
	public void redo(TransactionStorage tStorage) 
	{
		try {
			for (TransactionStorage.OperationData opData : tStorage.getLastOperationsData()) 
			{
				if (opData.getOperation() instanceof ChangeResource) 
				{
					ChangeResource op = (ChangeResource) opData.getOperation();
					if (isCurrentDocOp(op)) 
					{
						Object op_data = op.getData();
						if (op_data instanceof ProcessorData) 
						{
							getEditorSite().getPage().closeEditor(this, false);
							doc.setXmlDoc(doc.loadDOM());
							doc.saveDOMFromXMLCache();
							IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
							IDE.openEditor(page, this.getEditorInput(), ReqMarker.ID, false);						
						} 
						else
							redo((String)op_data);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For ProcessorData the editor is closed and reopened so the page loads the restored resource;
	 * other data goes to the page's undoAction.
	 */
	public void undo(TransactionStorage tStorage) {
		try {
			for (TransactionStorage.OperationData opData : tStorage.getLastOperationsData()) {
				if (opData.getOperation() instanceof ChangeResource) {
					ChangeResource op = (ChangeResource) opData.getOperation();
					if (isCurrentDocOp(op)) {
						Object op_data = op.getData();
						if (op_data instanceof ProcessorData) {
							getEditorSite().getPage().closeEditor(this, false);

							IWorkbenchPage page = PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getActivePage();
							IDE.openEditor(page, this.getEditorInput(),
									ReqMarker.ID, false);							
						} else
							this.undo((String)op_data);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches a change by node UUID and by the document's resource name ending with the
	 * operation's name, e.g. "docs/a.xhtml" matches "a.xhtml"; changes without data never match.
	 */
	private boolean isCurrentDocOp(ChangeResource op) 
	{
		return op.getNodeUUID().equals(doc.getUUId())
				&& doc.getResourceName().endsWith(op.getResourceName())
				&& op.getData() != null;
	}

	public void _dispose() 
	{

	}

	public String getSelectedLocationId() 
	{
		return browser.getSelectedLocationId();
	}

	public Document getRootNode() 
	{
		return doc;
	}

	/**
	 * Same lookup as getSelectedLocation: null when the page has no location under its selection
	 * or the id is unknown to the document.
	 */
	public Location getLocationOnSelection() 
	{
		Location loc = null;
		String locId = browser.getLocationOnSelection();
		if (locId != null)
			loc = doc.getLocation(locId);
		return loc;
	}
}
