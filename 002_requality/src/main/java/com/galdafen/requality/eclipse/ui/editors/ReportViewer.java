/*
 * An editor part that shows a generated report in an embedded browser for one `ReportData` node.
 * `init` reads the node from a `NodeEditorInput`, picks the report template and computes `href`,
 * the URL of the output file. `createPartControl` loads that URL, exposes three
 * JavaScript-callable functions, and subscribes to node and tree events. `dispose` unsubscribes.
 * The listeners close the editor when the report node, its tree or its project disappears, and
 * reload the report when its template changes. The part is its own selection provider, always
 * offering the report node. It notifies listeners on `init`, when a page finishes loading, and on
 * focus.
 */
package com.galdafen.requality.eclipse.ui.editors;

import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.handlers.copypaste.EclipseCopyHandler;
import com.galdafen.requality.eclipse.handlers.copypaste.EclipsePasteHandler;
import com.galdafen.requality.eclipse.handlers.report.OpenReportHandler;
import com.galdafen.requality.nodetypes.ReportData;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.report.TemplateFile;
import com.galdafen.requality.tests.TestDialogProvider;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class ReportViewer extends EditorPart implements ISelectionProvider {

	/**
	 * Not final, unlike the other editors' IDs.
	 */
	public static String ID = "com.galdafen.requality.editors.browser.ReportViewer";
	/**
	 * Assigned in `init` and read by every listener and browser function afterwards.
	 */
	private ReportData rdata;

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Template resolution. If the node's template id is null, the requirements template is used.
	 * If the id is set but unknown, an error is shown and `href` points at the `_last_generated`
	 * file in the save directory. A known template (or the fallback) makes `href` the save
	 * directory plus the first template file's output name. For example, save dir "out" and output
	 * "report.html" give the URL of "out/report.html".
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		try {
			// Requires a `NodeEditorInput` whose stored node is a `ReportData`. Anything else
			// fails these casts.
			rdata = (ReportData) ((NodeEditorInput) input).getStorage().getNode();
			reportName = rdata.getId();
			Template tpl = Activator.getDefault().getReportTemplates().get(rdata.getTemplateId());
			String savePath = rdata.getSaveDir();
			if (tpl == null) {
				if (rdata.getTemplateId() != null) {
					String lastGen = (String) rdata.getAttributeValue("_last_generated");
					// With an unknown template and no `_last_generated` value, `href` stays null,
					// and `createPartControl` shows an empty browser.
					if (lastGen != null) {
						href = Activator.getUrl(savePath + File.separator + lastGen).toString();
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								"Report generation",
								"Report template '" + rdata.getTemplateId() + "' for this report is not avalible.");
					}
				} else {
					tpl = Activator.getDefault().getReportTemplates().get("com.galdafen.requality.reports.requirements");
				}
			}

			if (tpl != null)
				href = Activator
						.getUrl(savePath + File.separator + tpl.getTemplates().get(0).getOutputFileName())
						.toString();
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Registers this part as the site's selection provider, so workbench views read the report
		// node through `getSelection`.
		getSite().setSelectionProvider(this);
		fireSelectionChange();
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Supplies a tabbed property sheet under the Requality contributor id. The
	 * contributed-contents adapter points at the Requality explorer view and, as a side effect,
	 * selects the report node in it.
	 */
	@Override
	public Object getAdapter(Class required) {
		if (required == IPropertySheetPage.class) {
			TabbedPropertySheetPage sheet = new TabbedPropertySheetPage(new ITabbedPropertySheetPageContributor() {

				@Override
				public String getContributorId() {
					return "com.galdafen.requality.views.RequalityPropertyContributor";
				}

			});
			return sheet;
		} else if (required.equals(IContributedContentsView.class)) {
			IContributedContentsView view = new IContributedContentsView() {
				@Override
				public IWorkbenchPart getContributingPart() {
					IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.findView("com.galdafen.requality.views.RequalityExplorer");
					if (part != null)
						part.getSite().getSelectionProvider().setSelection(new StructuredSelection(rdata));
					return part;
				}
			};
			return view;
		}

		return super.getAdapter(required);
	}

	private Browser browser;

	@Override
	public void createPartControl(Composite parent) {
		setPartName("Report: " + reportName);
		browser = RequalityPlugin.newBrowser(parent, RequalityPlugin.getBrowserType());

		// Copy and paste commands are routed to the Requality handlers while this editor is
		// active.
		IHandlerService handlerService = (IHandlerService) getSite().getService(IHandlerService.class);
		handlerService.activateHandler(ActionFactory.COPY.getCommandId(), new EclipseCopyHandler());
		handlerService.activateHandler(ActionFactory.PASTE.getCommandId(), new EclipsePasteHandler());

		// Everything below, including the listener registrations, happens only when `init` found a
		// report file URL.
		if (href != null) {
			browser.setUrl(href);

			browser.addProgressListener(new ProgressListener() {

				public void changed(ProgressEvent event) {

				}

				// The selection is re-announced after each page load.
				public void completed(ProgressEvent event) {
					fireSelectionChange();
				}

			});

			// JavaScript `callAddTest(x)`: passes the string argument and the report's tree to
			// `TestDialogProvider`, and returns that result to the page.
			@SuppressWarnings("unused")
			BrowserFunction addDefect = new BrowserFunction(browser, "callAddTest") {

				@Override
				public Object function(Object[] arguments) {
					return TestDialogProvider.fireTestCreation(rdata.getTreeDB(), (String) arguments[0],
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
				}
			};

			// JavaScript `selectNode(qid)`: looks the id up in the report's tree. It returns false
			// if the node is missing or the lookup throws. Otherwise it makes the node the active
			// one, as a map from its type to a one-element list, and returns true.
			@SuppressWarnings("unused")
			BrowserFunction selectNode = new BrowserFunction(browser, "selectNode") {

				@Override
				public Object function(Object[] arguments) {
					String qid = (String) arguments[0];
					try {
						TreeNode node = rdata.getTreeDB().getNode(qid);
						if (node == null)
							return Boolean.FALSE;
						Map<String, List<TreeNode>> sel = new HashMap<String, List<TreeNode>>();
						sel.put(node.getType(), new ArrayList<TreeNode>());
						sel.get(node.getType()).add(node);
						Activator.getDefault().setActiveNodes(sel);
					} catch (Exception e1) {
						e1.printStackTrace();
						return Boolean.FALSE;
					}
					return Boolean.TRUE;
				}
			};

			@SuppressWarnings("unused")
			BrowserFunction openTestdoc = new BrowserFunction(browser, "openEditor") {

				@Override
				public Object function(Object[] arguments) {
					try {
						String path = (String) arguments[0];
						if (path.startsWith("file:")) {
							Path.fromPortableString((String) arguments[0]);
							URI uri = URI.create(path);
							IEditorDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry()
									.getDefaultEditor(path);
							if (desc == null) {
								IEditorDescriptor[] d = PlatformUI.getWorkbench().getEditorRegistry().getEditors(path);
								if (d != null && d.length > 0)
									desc = d[0];
							}
							if (desc == null)
								desc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor("*.txt");
							if (desc != null)
								return IDE.openEditor(
										PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), uri,
										desc.getId(), true);
							else
								return null;
						} else if (path.startsWith("requality://")) {
							path = path.substring("requality://".length());
							String projname = path.substring(0, path.substring(1).indexOf("/") + 1);
							IProject proj = Activator.getProjectByName(projname);
							if (proj == null)
								return null;
							TreeDB db = TreesTracker.getTracker().getTree(proj);
							if (db == null)
								return null;
							try {
								TreeNode node = db.getNode(path.substring(projname.length()));
								if (node == null)
									return null;
								IEditorPart part = openEditor(node);
								return part;
							} catch (Exception e1) {
								return Boolean.TRUE;
							}
						} else {

							TreeNode node = null;
							try {
								node = rdata.getTreeDB().getNode(path);
								if (node == null)
									return null;
							} catch (Exception e) {
								return null;
							}
							IEditorPart part = openEditor(node);
							return part;
						}

					} catch (PartInitException e) {
						e.printStackTrace();
					}
					return null;
				}
			};

			// Registered only when a report was loaded, and removed again in `dispose`.
			rdata.addChangeListener(nodeChangeListener);
			TreesTracker.getTracker().addListener(treeStateListener);

		}
	}

	/**
	 * Opens the editor for a node and brings it to the top. Test purposes, comments, test steps
	 * and locations open through their parent, with the node passed as the second input argument.
	 * Documents use the ReqMarker editor. All other types use `UniEditor`. An already open editor
	 * for the node is reused; otherwise a new one is opened without activation. Returns null if
	 * opening fails.
	 */
	protected IEditorPart openEditor(TreeNode node) {
		String type = node.getType();
		NodeEditorInput input = new NodeEditorInput(node);
		if (type.equals("TestPurpose") || type.equals("Comment") || type.equals("TestStep")
				|| type.equals("Location")) {
			input = new NodeEditorInput(node.getParent(), node);
		}

		String editorid = "com.galdafen.requality.editors.UniEditor";
		try {
			if (node.getType().equals("Document"))
				editorid = "com.galdafen.requality.editors.browser.ReqMarker";
			IEditorPart part = null;
			IEditorReference eref;
			if (editorid == "com.galdafen.requality.editors.browser.ReqMarker") {
				input = new NodeEditorInput(node);
				eref = RequalityPlugin.findMarkEditorForDocument(node.getQualifiedId());
			} else
				eref = RequalityPlugin.findJSEditorForNode(node.getQualifiedId(),
						TreesTracker.getResourceByNode(node).getProject());
			if (eref != null) {
				part = eref.getEditor(true);
			} else {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				part = IDE.openEditor(page, input, editorid, false);
			}
			// In a `UniEditor` the node is also selected inside the editor, which matters when a
			// parent's editor was opened for a child type.
			if (editorid == UniEditor.ID)
				((UniEditor) part).setSelection(node);
			part.getSite().getPage().bringToTop(part);
			return part;
		} catch (PartInitException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void dispose() {
		// Unsubscribes before the part goes away, so later node or tree events do not reach a
		// disposed editor.
		rdata.removeChangeListener(nodeChangeListener);
		TreesTracker.getTracker().removeListener(treeStateListener);
		super.dispose();
	}

	/**
	 * Each activation re-announces the report node as the selection.
	 */
	@Override
	public void setFocus() {
		browser.setFocus();
		fireSelectionChange();
	}

	/**
	 * Set by `init`. Null means no report file could be located.
	 */
	private String href;
	private String reportName;

	/**
	 * Closes this editor without saving when the report's project is deleted or its tree is
	 * closed. `syncExec` runs the close on the display thread and waits for it.
	 */
	ITreeStateListener treeStateListener = new ITreeStateListener() {

		@Override
		public void open(TreeDB db) {
		}

		@Override
		public void delete(IProject proj) {
			if (TreesTracker.getResourceByNode(rdata).getProject().equals(proj)) {
				getSite().getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						getEditorSite().getPage().closeEditor(ReportViewer.this, false);
					}
				});
			}
		}

		@Override
		public void close(TreeDB db) {
			if (rdata.getTreeDB().equals(db)) {
				getSite().getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						getEditorSite().getPage().closeEditor(ReportViewer.this, false);
					}
				});
			}
		}
	};

	INodeChangeListener nodeChangeListener = new INodeChangeListener() {

		@Override
		public void deleted(TreeNode source) {

			// Nodes are matched by UUID, so only deletion of this exact report node closes the
			// editor.
			if (source.getUUId().equals(rdata.getUUId())) {
				getSite().getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						getEditorSite().getPage().closeEditor(ReportViewer.this, false);
					}
				});
			}
		}

		// Only a change of `_template_id` or `_undefined` on this same report node counts. The
		// output path is recomputed: the first template's output name, or the save dir plus
		// `_last_generated` when the template is unknown. If that file exists in the report
		// folder, the report is reopened and the browser refreshed; otherwise the editor closes.
		@Override
		public void attributeChange(TreeNode node, final String what) {
			if (what.equals("_template_id") || what.equals("_undefined")) {
				if (!rdata.getQualifiedId().equals(node.getQualifiedId()))
					return;
				Template tpl = Activator.getDefault().getReportTemplates().get(rdata.getTemplateId());
				String path = null;
				if (tpl == null) {
					if (rdata.getTemplateId() != null) {
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								"Report generation",
								"Report template '" + rdata.getTemplateId() + "' for this report is not avalible.");
					}
					path = ((ReportData) node).getSaveDir() + File.separator
							+ (String) node.getAttributeValue("_last_generated");
				} else
					path = tpl.getTemplates().get(0).getOutputFileName();
				IResource res = OpenReportHandler.getReportFolder((ReportData) node)
						.getFile(org.eclipse.core.runtime.Path.fromOSString(path));
				if (res.exists()) {
					getSite().getShell().getDisplay().syncExec(new Runnable() {
						public void run() {
							OpenReportHandler.openReport(rdata);
							if (!browser.isDisposed())
								browser.refresh();
						}
					});
				} else {
					getSite().getShell().getDisplay().syncExec(new Runnable() {
						public void run() {
							getEditorSite().getPage().closeEditor(ReportViewer.this, false);
						}
					});
				}
			}
		}

		@Override
		public void moved(TreeNode source, TreeNode oldParent, TreeNode newParent) {
		}
	};

	/**
	 * Notified in registration order. A listener added twice is called twice.
	 */
	private List<ISelectionChangedListener> selectionChangeListeners = new ArrayList<ISelectionChangedListener>();

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangeListeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangeListeners.remove(listener);
	}

	// the selection is always the report data node
	@Override
	public ISelection getSelection() {
		return new StructuredSelection(rdata);
	}

	/**
	 * Ignored: the selection cannot be changed from outside.
	 */
	@Override
	public void setSelection(ISelection selection) {
	}

	/**
	 * Delivers the event synchronously on the calling thread to every registered listener.
	 */
	private void fireSelectionChange() {
		ISelection sel = getSelection();
		SelectionChangedEvent event = new SelectionChangedEvent(this, sel);
		for (ISelectionChangedListener listener : selectionChangeListeners) {
			listener.selectionChanged(event);
		}
	}

}
