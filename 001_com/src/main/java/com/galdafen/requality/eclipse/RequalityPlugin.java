/*
 * Static entry point of the Eclipse plug-in for browser-engine detection, extension lookups and
 * finding open editors. initBrowserEngines probes Mozilla and WebKit by creating a throwaway SWT
 * Browser and stores the result per engine in browser_engines_state. It then picks BROWSER_TYPE
 * from the user's preference or a fallback order. Every public browser getter runs that detection
 * first, so callers can ask for data in any order. Node types and checkers are read once from
 * their extension points and cached in static fields. The editor lookups walk workbench pages to
 * find a ReqMarker or JSEditor that already shows a given qualified id.
 */
package com.galdafen.requality.eclipse;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.checkers.IChecker;
import com.galdafen.requality.core.descriptors.NodeTypeDescriptor;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.eclipse.core.EclipseCheckerContainer;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.eclipse.ui.editors.JSEditor;
import com.galdafen.requality.eclipse.views.RequalityPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class RequalityPlugin {

    /**
     * The WebKit browser style (SWT.WEBKIT), the key of the WebKit engine next to SWT.MOZILLA.
     */
    public static final int WEBKIT = SWT.WEBKIT;

    /**
     * Cache for getAdditionalTypes; null means the extension registry has not been read yet.
     */
    private static Map<String, NodeTypeDescriptor> nodeTypes = null;

    /**
     * Engine style chosen by initBrowserEngines, one of SWT.NONE, SWT.MOZILLA or WEBKIT; it stays
     * 0 until detection has run.
     */
    private static int BROWSER_TYPE = 0;

    // The plug-in ID
    public static final String ID = "com.galdafen.requality";

    /**
     * Becomes true only after a run that had an active workbench window, so runs without a window
     * are repeated on the next call.
     */
    private static boolean enginesInitiated = false;

    /**
     * Display names keyed by SWT style; SWT.NONE maps to the "Not supported" entry.
     */
    private static SortedMap<Integer, String> browser_engines = new TreeMap<Integer, String>();

    /**
     * Probe state per engine: 2 means the probe was skipped, 1 means a Browser was created, and 0
     * means creation failed or could not be tried.
     */
    private static SortedMap<Integer, Short> browser_engines_state = new TreeMap<Integer, Short>();

    /**
     * Points SWT at a XULRunner folder shipped in the org.mozilla.xulrunner bundle, if that bundle
     * is installed; FileLocator.toFileURL extracts the entry to disk when needed so it has a real
     * file path.
     */
    private static void initXULRunner() {
        String bundleName = "org.mozilla.xulrunner";
        Bundle bundle = Platform.getBundle(bundleName);
        if (bundle != null) {
            Enumeration<URL> resourceUrl = bundle.findEntries(".", "xulrunner",
                    false);
            if (resourceUrl != null) {
                try {
                    URL fileUrl = FileLocator.toFileURL(resourceUrl
                            .nextElement());
                    File file = new File(fileUrl.toURI());
                    System.setProperty("org.eclipse.swt.browser.XULRunnerPath",
                            file.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Initiate list of supported browsers
     */
    public static void initBrowserEngines() {
        if (enginesInitiated)
            return;
        try {
            // The preference is read before probing because the probe blocks below overwrite it
            // temporarily.
            int selected = RequalityPreferences.getSelectedBrowserEngine();

            try {
                initXULRunner();
            } catch (Exception e) {
                RLogger.logInfo(CoreUtils.getTrace(e));
            }

            browser_engines.put(SWT.NONE, "Not supported"); //$NON-NLS-1$

            IWorkbenchWindow window = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow();

            try {
                // This runs after initXULRunner, so a ./xulrunner directory found through
                // Activator overrides the bundle's path in the same system property.
                URI uri = Activator.getUrl("./xulrunner"); //$NON-NLS-1$
                if (uri != null) {
                    File xulDirectory = new File(uri);
                    if (xulDirectory.exists())
                        System.setProperty(
                                "org.eclipse.swt.browser.XULRunnerPath", xulDirectory.getAbsolutePath()); //$NON-NLS-1$
                }
            } catch (IOException e) {
                RLogger.logInfo(CoreUtils.getTrace(e));
            }

            /* Check Mozilla */
            try {
                browser_engines_state.put(SWT.MOZILLA, (short) 2);
                browser_engines.put(SWT.MOZILLA, "Mozilla engine"); //$NON-NLS-1$
                // A marker file exists only while the probe runs; if the process never reaches
                // f.delete(), the file stays behind, and later runs skip the probe and leave the
                // state at 2 unless Mozilla is the selected engine.
                File f = new File("./mozilla"); //$NON-NLS-1$
                int old = selected;
                // While probing, the stored preference is -1; the saved value is written back
                // after the marker is deleted.
                RequalityPreferences.setSelectedBrowserEngine(-1);
                if (!f.exists() || (selected == SWT.MOZILLA)) {
                    try {
                        browser_engines_state.put(SWT.MOZILLA, (short) 0);
                        f.createNewFile();

                        // Without a workbench window there is no Shell to host a test Browser, so
                        // the state stays 0.
                        if (window != null)
                            browser_engines_state.put(SWT.MOZILLA,
                                    isBrowserAvailable(SWT.MOZILLA,
                                            window.getShell()));
                        f.delete();
                        RequalityPreferences.setSelectedBrowserEngine(old);
                    } catch (Exception e) {
                        RLogger.logInfo(CoreUtils.getTrace(e));
                    }
                }
            } catch (IllegalStateException e) {
            }

            /* Check WEBKIT */

            try {
                browser_engines_state.put(WEBKIT, (short) 2);
                browser_engines.put(WEBKIT, "Webkit engine"); //$NON-NLS-1$
                File f = new File("./webkit"); //$NON-NLS-1$
                int old = selected;
                // WebKit follows the same marker-file scheme as Mozilla under ./webkit, but here
                // the preference is cleared only when the probe actually runs.
                if (!f.exists() || (selected == WEBKIT)) {
                    RequalityPreferences.setSelectedBrowserEngine(-1);
                    browser_engines_state.put(WEBKIT, (short) 0);
                    try {
                        f.createNewFile();

                        if (window != null)
                            browser_engines_state.put(WEBKIT,
                                    isBrowserAvailable(WEBKIT, window.getShell()));
                        f.delete();
                        RequalityPreferences.setSelectedBrowserEngine(old);
                    } catch (Exception e) {
                    }
                }
            } catch (IllegalStateException e) {
            }

            // Setup selected or default browser
            BROWSER_TYPE = SWT.NONE;
            // The user's choice wins only if its probe returned 1; e.g. selected = SWT.MOZILLA
            // with state 2 (probe skipped) falls through to the defaults below.
            if ((selected > -1) && browser_engines_state.containsKey(selected)
                    && (browser_engines_state.get(selected) == (short) 1)) {
                BROWSER_TYPE = selected;
            } else {
                if (window == null) {
                    BROWSER_TYPE = SWT.NONE;
                } else {
                    // Mozilla is tried before WebKit; if neither probe returned 1, BROWSER_TYPE
                    // stays SWT.NONE.
                    if (browser_engines_state.get(SWT.MOZILLA) == (short) 1)
                        BROWSER_TYPE = SWT.MOZILLA;
                    else if (browser_engines_state.get(WEBKIT) == (short) 1)
                        BROWSER_TYPE = WEBKIT;
                }
            }
            // Detection counts as done only when a window was available, because without one no
            // engine could be probed.
            enginesInitiated = (window == null) ? false : true;
        } catch (IllegalStateException e) {
            // may be called on UI-less instance
            BROWSER_TYPE = SWT.NONE;
        }
    }

    public static EclipseTracker getTreesTracker() {
        return EclipseTracker.getTracker();
    }

    /**
     * Returns 1 if a Browser of the given style can be built under parent and 0 if SWT throws
     * SWTError; the test Browser is disposed at once, and the error trace is logged at info level.
     */
    private static short isBrowserAvailable(int type, Composite parent) {
        try {
            Browser browser = new Browser(parent, type);
            browser.dispose();
            return (short) 1;
        } catch (SWTError error) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            error.printStackTrace(pw);
            pw.close();
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            RLogger.logInfo(baos.toString());
        }
        return (short) 0;
    }

    /**
     * Searches every page of every workbench window for a ReqMarker editor whose document has the
     * qualified id docQId, and returns null if none matches or any exception occurs.
     */
    public static IEditorReference findMarkEditorForDocument(String docQId)
            throws PartInitException {
        try {
            IWorkbench w = PlatformUI.getWorkbench();
            if (w == null)
                return null;
            List<String> tempresult = new ArrayList<String>();
            for (IWorkbenchWindow ww : PlatformUI.getWorkbench()
                    .getWorkbenchWindows()) {
                for (IWorkbenchPage page : ww.getPages()) {
                    for (IEditorReference eRef : page.getEditorReferences()) {
                        // getEditor(false) checks the type without restoring the editor; only
                        // matching ReqMarker editors are restored with getEditor(true) so their
                        // document can be read.
                        if (eRef.getEditor(false) instanceof ReqMarker) {
                            ReqMarker marker = (ReqMarker) eRef.getEditor(true);
                            TreeDB db = marker.getDocument().getTreeDB();
                            if (db.isVirtual()) {
                                db = Instantiator.getRootTree(db);
                            }
                            if (marker.getDocument().getQualifiedId()
                                    .equals(docQId)) {
                                return eRef;
                            }
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static IEditorReference findJSEditorForNode(String nodeQId,
            IProject project) throws PartInitException, CoreException {
        // Unlike findMarkEditorForDocument, this looks only at the active page of the active
        // window.
        IEditorReference[] eRefs = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getActivePage()
                .getEditorReferences();
        for (IEditorReference eRef : eRefs) {
            if (eRef.getEditor(false) instanceof JSEditor) {
                JSEditor jsEditor = (JSEditor) eRef.getEditor(true);
                if (jsEditor.getEditorInput() instanceof NodeEditorInput) {
                    NodeEditorInput editorInput = (NodeEditorInput) jsEditor
                            .getEditorInput();
                    IResource res = EclipseTracker
                            .getResourceByNode(editorInput.getStorage()
                                    .getNode());
                    // A match needs the node's resource to belong to the given project and the
                    // node's qualified id to equal nodeQId, so equal ids in other projects are
                    // skipped.
                    if ((res != null) && (project.equals(res.getProject())) &&
                            editorInput.getStorage().getNode()
                                    .getQualifiedId().equals(nodeQId))
                        return eRef;
                }
            }
        }
        return null;
    }

    /**
     * Returns the node types contributed to the com.galdafen.requality.nodetype extension point,
     * keyed by their name attribute and built only on the first call.
     */
    public static Map<String, NodeTypeDescriptor> getAdditionalTypes() {
        if (nodeTypes == null) {
            nodeTypes = new HashMap<String, NodeTypeDescriptor>();
            IExtensionRegistry reg = Platform.getExtensionRegistry();
            IConfigurationElement[] configurationElements = reg
                    .getConfigurationElementsFor("com.galdafen.requality.nodetype");
            for (IConfigurationElement conf : configurationElements) {
                try {
                    // The typeclass object is created only to obtain its Class for the descriptor;
                    // if two contributions share a name, the later one replaces the earlier one in
                    // the map.
                    TreeNode nt = (TreeNode) conf
                            .createExecutableExtension("typeclass");
                    nodeTypes.put(
                            conf.getAttribute("name"),
                            new NodeTypeDescriptor(conf.getAttribute("name"),
                                    nt.getClass(),
                                    conf.getAttribute("icon"),
                                    conf.getContributor().getName()));
                } catch (Exception e) {
                    // A contribution that fails to load is skipped, so the map holds only the
                    // types that could be created.
                    e.printStackTrace();
                }
            }
        }
        return nodeTypes;
    }

    private static EclipseCheckerContainer checkers = null;

    /**
     * Builds the checker container once from the com.galdafen.requality.checker extension point;
     * contributions that fail to instantiate are printed and left out.
     */
    public static EclipseCheckerContainer getCheckers() {
        if (checkers == null) {
            checkers = new EclipseCheckerContainer();
            IExtensionRegistry reg = Platform.getExtensionRegistry();
            IConfigurationElement[] configurationElements = reg
                    .getConfigurationElementsFor("com.galdafen.requality.checker");
            for (IConfigurationElement conf : configurationElements) {
                try {
                    IChecker checker = (IChecker) conf
                            .createExecutableExtension("class");
                    checkers.addChecker(checker);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return checkers;
    }

    /**
     * The getters below run detection first and return the static maps themselves, so changes made
     * by callers affect later reads.
     */
    public static SortedMap<Integer, String> getBrowserEngineNames() {
        initBrowserEngines();
        return browser_engines;
    }

    /**
     * Running detection first makes sure the XULRunner path property is set before SWT creates the
     * Browser; style is passed through unchanged.
     */
    public static Browser newBrowser(Composite parent, int style) {
        initBrowserEngines();
        return new Browser(parent, style);
    }

    public static SortedMap<Integer, Short> getBrowserEnginesState() {
        initBrowserEngines();
        return browser_engines_state;
    }

    public static int getBrowserType() {
        initBrowserEngines();
        return BROWSER_TYPE;
    }
}
