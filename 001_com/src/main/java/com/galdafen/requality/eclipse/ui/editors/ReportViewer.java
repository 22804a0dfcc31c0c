/*
 * Shows a generated report for one report node in an embedded browser and keeps the editor tied to
 * that node. init resolves the node from the NodeEditorInput, chooses a template and builds the
 * page URL in href; createPartControl then loads href, registers functions the page's JavaScript
 * can call, and subscribes the node-change and tree-state listeners, which dispose removes again.
 * The listeners close the editor, or reopen and refresh the report, through asyncExec on the
 * display thread. The editor is its own selection provider, and its selection is always the report
 * node, announced after init, after each page load and on each focus. findText and
 * getSelectionText run their script in the browser directly.
 */
package com.galdafen.requality.eclipse.ui.editors;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.handlers.copypaste.EclipseCopyHandler;
import com.galdafen.requality.eclipse.handlers.copypaste.EclipsePasteHandler;
import com.galdafen.requality.eclipse.handlers.report.OpenReportHandler;
import com.galdafen.requality.nodetypes.ReportData;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.tests.TestDialogProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.util.URIUtil;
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
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class ReportViewer extends EditorPart implements ISelectionProvider, ISearchProvider {
    public static String ID = "com.galdafen.requality.editors.browser.ReportViewer";
    private ReportData rdata;
    private Browser browser;
    /**
     * URL of the report page built in init; when it stays null, createPartControl loads nothing
     * and registers neither the callbacks nor the listeners.
     */
    private String href;

    /**
     * Closes this editor when the project of its node is deleted or its tree database is closed;
     * open events are ignored. Closing is queued with asyncExec, so it runs later on the UI thread
     * and not inside the notification.
     */
    ITreeStateListener treeStateListener = new ITreeStateListener() {
        public void open(TreeDB db) {
        }

        public void delete(IProject proj) {
            // Projects are compared through the workspace resource of the report node, so deleting
            // any other project leaves the editor open.
            if (EclipseTracker.getResourceByNode(rdata).getProject().equals(proj)) {
                getSite().getShell().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        getEditorSite().getPage().closeEditor(ReportViewer.this, false);
                    }
                });
            }
        }

        public void close(TreeDB db) {
            if (rdata.getTreeDB().equals(db)) {
                getSite().getShell().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        getEditorSite().getPage().closeEditor(ReportViewer.this, false);
                    }
                });
            }
        }
    };

    /**
     * Reacts only to removal of the report node and to changes of its template attributes; moves
     * and resource changes are ignored.
     */
    INodeChangeListener nodeChangeListener = new INodeChangeListener() {
        @Override
        public void moved(TreeNode source, TreeNode oldParent,
                          boolean inner) {
        }

        public void attributeChange(TreeNode node, String what,
                                    Attribute oldValue) {

            // Only "_template_id" and "_undefined" matter, and only for the node this editor
            // shows; any other change does nothing.
            if (what.equals("_template_id")
                    || what.equals("_undefined")) {
                if (!rdata.getQualifiedId().equals(node.getQualifiedId())) {
                    return;
                }
                // Re-resolves the template from the node's current id. Without a template, the
                // file name comes from the URL-encoded "_last_generated" attribute, and an error
                // dialog appears only when an id is set but unknown; with a template, its first
                // entry names the output file.
                Template tpl = Activator.getDefault().getReportTemplates().get(rdata.getTemplateId());
                String path = null;
                if (tpl == null) {
                    if (rdata.getTemplateId() != null) {
                        MessageDialog.openError(
                                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                "Report generation",
                                "Report template '" + rdata.getTemplateId()
                                        + "' for this report is not avalible.");
                    }
                    path = CoreUtils.URLEncode(
                            node.attrs().
                                    getStringAttributeValue("_last_generated"));
                } else {
                    path = tpl.getTemplates().get(0).getOutputFileName(node.getTreeDB());
                }
                // The file is looked up in the report folder: if it exists the report is reopened
                // and the browser reloaded, otherwise the editor closes.
                IResource res = OpenReportHandler.getReportFolder((ReportData) node).
                        getFile(Path.fromOSString(URI.create(path).toString()));

                if (res.exists()) {
                    getSite().getShell().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            OpenReportHandler.openReport(rdata);
                            // The queued task runs later, so the browser may already be disposed
                            // by then.
                            if (!browser.isDisposed()) {
                                browser.refresh();
                            }
                        }
                    });
                } else {
                    getSite().getShell().getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            getEditorSite().getPage().closeEditor(ReportViewer.this, false);
                        }
                    });

                }
            }
        }

        public void deleted(TreeNode source) {
            // Matches by UUID, not by the qualified id that attributeChange compares.
            if (source.getUUId().equals(rdata.getUUId())) {
                getSite().getShell().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        getEditorSite().getPage().closeEditor(ReportViewer.this, false);
                    }
                });
            }
        }

        @Override
        public void fireNodeResourceChange(TreeNode treeNode, String resName, Moment m, boolean safe) {
        }

        @Override
        public void attributesChange(TreeNode source,
                                     ChangesSet<Attribute> what) {
            // A batched change becomes a single attributeChange call that always passes
            // "_template_id", even when only "_undefined" changed; attributeChange treats both
            // names alike and rereads the node's current template id, so the outcome is the same.
            if (what.contains("_template_id")
                    || what.contains("_undefined")) {
                attributeChange(source, "_template_id", what.getOld("_template_id"));
            }

        }
    };

    private String reportName;

    public void doSave(IProgressMonitor monitor) {
    }

    public void doSaveAs() {
    }

    /**
     * Runs before createPartControl and fills rdata, reportName and href. The input must be a
     * NodeEditorInput whose node is a ReportData, or the casts throw ClassCastException. The
     * checked exceptions are only printed, which can leave href null so that no page is loaded.
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
        try {
            rdata = ((ReportData) ((NodeEditorInput) input).getStorage().getNode());
            reportName = rdata.getId();
            Template tpl = Activator.getDefault().getReportTemplates().get(rdata.getTemplateId());
            URI savePath = rdata.getSaveDir();
            // Template choice: with an id set but not registered, href points at the last
            // generated file when "_last_generated" exists, and only then is the error shown; with
            // no id at all, the requirements report template is taken as the default, so href is
            // built below.
            if (tpl == null) {
                if (rdata.getTemplateId() != null) {
                    String lastGen = rdata.attrs().getStringAttributeValue("_last_generated");
                    if (lastGen != null) {
                        href = Activator.getUrl(new URI(savePath
                                + "/" + URIUtil.encodeQuery(lastGen))).toString();
                        MessageDialog.openError(
                                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                "Report generation",
                                "Report template '"
                                        + rdata.getTemplateId()
                                        + "' for this report is not avalible.");
                    }
                } else {
                    tpl = Activator.getDefault().getReportTemplates().get("com.galdafen.requality.reports.requirements");
                }
            }
            if (tpl != null) {
                // href is the save directory, a slash and the query-encoded output file name of
                // the first template entry, turned into a URL by Activator.getUrl; for example a
                // name "a b.html" is appended as "a%20b.html".
                href = Activator.getUrl(new URI(savePath
                        + "/" + URIUtil.encodeQuery(tpl.getTemplates().get(0).getOutputFileName(rdata.getTreeDB()).toString()))).toString();
            }
        } catch (CoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // Listeners registered at this point get the report node as selection; ones added later
        // get it after each page load and on focus.
        getSite().setSelectionProvider(this);
        fireSelectionChange();
    }

    public boolean isDirty() {
        return false;
    }

    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * For property pages, returns a tabbed page bound to the fixed contributor id. For
     * IContributedContentsView, the returned object selects the report node in the explorer view
     * when that view is open in the active page and returns that view, or returns null otherwise.
     * Other adapters go to EditorPart.
     */
    @SuppressWarnings("restriction")
    @Override
    public Object getAdapter(Class required) {
        if (required == IPropertySheetPage.class) {
            TabbedPropertySheetPage sheet = new TabbedPropertySheetPage(new ITabbedPropertySheetPageContributor() {
                public String getContributorId() {
                    return "com.galdafen.requality.views.RequalityPropertyContributor";
                }
            });
            return sheet;
        } else if (required.equals(IContributedContentsView.class)) {
            return new IContributedContentsView() {
                public IWorkbenchPart getContributingPart() {
                    IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.galdafen.requality.views.RequalityExplorer");
                    if (part != null && part.getSite() != null) {
                        part.getSite().getSelectionProvider().setSelection(new StructuredSelection(rdata));
                        return part;
                    }
                    return null;
                }
            };
        }
        return super.getAdapter(required);
    }

    /**
     * Escapes a value for use inside a JavaScript string literal delimited by the given quote.
     */
    private static String escapeJsString(Object value, char quote) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the ones added for quotes and line breaks are not
        // doubled. Example with quote '"': a"b\ becomes a"b\\ and then a\"b\\.
        return String.valueOf(value).replace("\\", "\\\\").replace(String.valueOf(quote), "\\" + quote)
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Creates the browser and binds the copy and paste handlers to this site. Only when init
     * produced href does it load the page, add the JavaScript callbacks and subscribe the two
     * listeners.
     */
    public void createPartControl(Composite parent) {
        setPartName("Report: " + reportName);
        browser = RequalityPlugin.newBrowser(parent, RequalityPlugin.getBrowserType());
        //multiple copy/paste support
        IHandlerService handlerService = getSite().getService(IHandlerService.class);
        handlerService.activateHandler(org.eclipse.ui.IWorkbenchCommandConstants.EDIT_COPY, new EclipseCopyHandler());
        handlerService.activateHandler(IWorkbenchCommandConstants.EDIT_PASTE, new EclipsePasteHandler());

        if (href != null) {
            browser.setUrl(href);
            // Each completed page load announces the report node as the selection again.
            browser.addProgressListener(new ProgressListener() {
                public void completed(ProgressEvent event) {
                    fireSelectionChange();
                }

                public void changed(ProgressEvent event) {
                }
            });
            // Each BrowserFunction below can be called by name from the page's JavaScript, with
            // its arguments in an Object array in call order. findText takes the text,
            // case-sensitive, backwards and wrap-around; the three flags are inserted into the
            // script as their string form.
            new BrowserFunction(browser, "findText") {
                // callback to provide JavaScript <-> Java communication
                @Override
                public Object function(Object[] arguments) {
                    return browser.evaluate("return window.find( \"" + escapeJsString(arguments[0], '"') + "\", " + arguments[1] + ", " + arguments[2] + ", " + arguments[3] + ", false, false, false)");
                }
            };
            new BrowserFunction(browser, "getSelectionText") {
                // callback to provide JavaScript <-> Java communication
                @Override
                public Object function(Object[] arguments) {
                    return browser.evaluate("var selection = window.getSelection();" +
                            "var text = \"\";" +
                            "for( i = 0; i < selection.rangeCount; i++ ){" +
                            "    text += selection.getRangeAt(i).toString();" +
                            "}" +
                            "return text;");
                }
            };
            // Passes the first argument as a string to the test creation dialog, together with the
            // report's tree database and the active window's shell.
            new BrowserFunction(browser, "callAddTest") {
                // callback to provide JavaScript <-> Java communication
                @Override
                public Object function(Object[] arguments) {
                    return TestDialogProvider.fireTestCreation(rdata.getTreeDB(), (String) arguments[0], PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
                }
            };
            // Looks the node up by qualified id or UV path in this report's tree database. It
            // returns false when the node is missing or on any error; otherwise it makes the node
            // the only active node of its type, passing the same map as both arguments with the
            // editor as source, and returns true.
            new BrowserFunction(browser, "selectNode") {
                // callback to provide JavaScript <-> Java communication
                @Override
                public Object function(Object[] arguments) {
                    String qid = (String) arguments[0];
                    try {
                        TreeNode node = rdata.getTreeDB().getNode(qid, com.galdafen.requality.core.Path.QID | com.galdafen.requality.core.Path.UV);
                        if (node == null) return false;
                        Map<String, List<TreeNode>> sel = new HashMap<String, List<TreeNode>>();
                        sel.put(node.getType(), new ArrayList<TreeNode>());
                        sel.get(node.getType()).add(node);
                        SelectionManager.getOne().setActiveNodes(sel, sel, com.galdafen.requality.core.EventSource.EDITOR);
                    }catch(Exception e){
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }
            };
            new BrowserFunction(browser, "openEditor") {
                // callback to provide JavaScript <-> Java communication
                @Override
                public Object function(Object[] arguments) {
                    try {
                        String path = (String) arguments[0];
                        if (path.startsWith("file:")) {
                            URI uri = URI.create(path);
                            // Editor choice for a file: the registry default for the path, else
                            // the first editor listed for it, else the default for *.txt; if none
                            // exists, nothing opens.
                            IEditorDescriptor desc = (PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(path));
                            if (desc == null) {
                                IEditorDescriptor[] d = PlatformUI.getWorkbench().getEditorRegistry().getEditors(path);
                                if (d != null && d.length > 0) {
                                    desc = d[0];
                                }
                            }
                            if (desc == null) {
                                desc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor("*.txt");
                            }
                            if (desc != null) {
                                return IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), uri, desc.getId(), true);
                            }
                        } else {
                            if (path.startsWith("requality://")) {
                                path = path.substring("requality://".length());
                                String projname = path.substring(0, path.substring(1).indexOf("/") + 1);
                                IProject proj = Activator.getProjectByName(projname);
                                if (proj == null) {
                                    return null;
                                }
                                TreeDB db = EclipseTracker.getTracker().getTree(proj);
                                if (db == null) return null;
                                try {
                                    TreeNode node = db.getNode(path.substring(projname.length()), com.galdafen.requality.core.Path.QID | com.galdafen.requality.core.Path.UV | com.galdafen.requality.core.Path.UUID);
                                    if (node == null) return null;
                                    return openEditor(node);
                                } catch (Exception e) {
                                    // Here a lookup error returns true, while in the branch for
                                    // plain paths below it returns null.
                                    return true;
                                }

                            } else {
                                TreeNode node = null;
                                try {
                                    node = rdata.getTreeDB().getNode(path, com.galdafen.requality.core.Path.QID | com.galdafen.requality.core.Path.UV | com.galdafen.requality.core.Path.UUID);
                                } catch (Exception e) {
                                    return null;
                                }
                                if (node == null) return null;
                                return openEditor(node);
                            }

                        }
                    } catch (PartInitException e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            };
            rdata.addChangeListener(nodeChangeListener);
            EclipseTracker.getTracker().addListener(treeStateListener);
        }
    }

    /**
     * Finds or opens the editor for a node and brings it to the top. Test purposes, comments, test
     * steps and locations open in an input built from their work parent and the node; documents go
     * to the marker editor found by qualified id, and all other nodes to the universal editor
     * found by qualified id and project. An editor that is already open is reused; otherwise one
     * is opened without being activated. Returns null when opening fails.
     */
    protected IEditorPart openEditor(TreeNode node) {
        String type = node.getType();
        NodeEditorInput input = new NodeEditorInput(node);
        if (type.equals("TestPurpose") || type.equals("Comment")
                || type.equals("TestStep") || type.equals("Location")) {
            input = new NodeEditorInput(node.getWorkParent(), node);
        }
        String editorid = "com.galdafen.requality.editors.UniEditor";
        try {

            if (node.getType().equals("Document")) {
                editorid = "com.galdafen.requality.editors.browser.ReqMarker";
            }
            IEditorReference eref;
            // The identity comparison works because editorid only ever holds one of two string
            // literals, which Java interns.
            if (editorid == "com.galdafen.requality.editors.browser.ReqMarker") {
                input = new NodeEditorInput(node);
                eref = RequalityPlugin.findMarkEditorForDocument(node.getQualifiedId());
            } else {
                eref = RequalityPlugin.findJSEditorForNode(node.getQualifiedId(), EclipseTracker.getResourceByNode(node).getProject());
            }
            IEditorPart part;
            if (eref != null) {
                part = eref.getEditor(true);
            } else {
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                part = IDE.openEditor(page, input, editorid, false);
            }
            // Only the universal editor is told which node to select, because its input may name
            // the work parent instead of the node.
            if (editorid == "com.galdafen.requality.editors.UniEditor") {
                ((UniEditor) part).setSelectedNode(node);
            }
            part.getSite().getPage().bringToTop(part);

            return part;
        } catch (PartInitException e) {
            e.printStackTrace();
        } catch (CoreException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Unsubscribes both listeners before super.dispose, so node and tree events no longer reach
     * this editor.
     */
    @Override
    public void dispose() {
        rdata.removeChangeListener(nodeChangeListener);
        EclipseTracker.getTracker().removeListener(treeStateListener);
        super.dispose();
    }

    @Override
    public void setFocus() {
        // Regaining focus announces the report node again, so views that follow the selection
        // switch back to this report.
        browser.setFocus();
        fireSelectionChange();
    }

    /**
     * A listener added twice is notified twice, and one remove drops only its first copy.
     */
    private List<ISelectionChangedListener> selectionChangeListeners = new ArrayList<ISelectionChangedListener>();

    @Override
    public void addSelectionChangedListener(
            ISelectionChangedListener listener) {
        selectionChangeListeners.add(listener);

    }

    @Override
    public void removeSelectionChangedListener(
            ISelectionChangedListener listener) {
        selectionChangeListeners.remove(listener);
    }

    @Override
    public ISelection getSelection() {
        return new StructuredSelection(rdata);
    }

    /**
     * Ignored, because the selection is fixed to the report node.
     */
    @Override
    public void setSelection(ISelection selection) {
    }

    /**
     * Calls each registered listener synchronously, passing one new event that wraps the report
     * node.
     */
    private void fireSelectionChange() {
        ISelection sel = getSelection();
        SelectionChangedEvent event = new SelectionChangedEvent(this, sel);
        for (ISelectionChangedListener listener : selectionChangeListeners) {
            listener.selectionChanged(event);
        }
    }

    /**
     * Returns true only when the script yields Boolean.TRUE; a null or any other result from
     * evaluate counts as not found.
     */
    @Override
    public boolean findText(String aString, boolean aCaseSensitive, boolean aBackwards,
                            boolean aWrapAround) {
        // The script of the page's findText callback is run directly: a browser callback that
        // evaluates script itself dead-locks the WebKit2 browser (evaluate times out, null).
        // The page first gets one selection colour whether or not it has the focus (the find
        // dialog keeps it), as the document browser's edit.css gives it, so the found text shows.
        return Boolean.TRUE.equals(browser.evaluate("if (!document.getElementById('find_css')) document.head.insertAdjacentHTML('beforeend', "
                + "'<style id=find_css>::selection { background-color: #3584e4; color: #ffffff; }</style>'); "
                + "return window.find( \"" + escapeJsString(aString, '"') + "\", " + aCaseSensitive + ", "
                + aBackwards + ", " + aWrapAround + ", false, false, false)"));
    }

    @Override
    public String getSelectionText() {
        // The public form always returns the normalized text.
        return getSelectionText(true);
    }

    /**
     * With process false, returns the raw selected text. With true, it splits on newlines and
     * spaces and rejoins the tokens with single spaces, so "a\n  b c" becomes "a b c"; tabs and
     * carriage returns are kept. A null result from evaluate gives the empty string.
     */
    private String getSelectionText(boolean process) {
        // the script of the page's getSelectionText callback, run directly (see findText)
        String res = (String) browser.evaluate("var selection = window.getSelection();" +
                "var text = \"\";" +
                "for( i = 0; i < selection.rangeCount; i++ ){" +
                "    text += selection.getRangeAt(i).toString();" +
                "}" +
                "return text;");
        if (res == null) return "";
        if (!process) return res;
        StringTokenizer st = new StringTokenizer(res, "\n ");
        res = "";
        while (st.hasMoreTokens()) {
            if (!res.isEmpty()) res += " ";
            res += st.nextToken();
        }
        return res;
    }

}
