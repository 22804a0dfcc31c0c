/*
 * Manages the plug-in's lifetime and shared state inside the Eclipse workbench. start sets the
 * shared instance, then loads reference acronyms, version-control clients, project tracking and
 * attribute generators, and finally registers a workspace listener that keeps tracking in step
 * with projects being opened, closed, deleted or created. Between UI parts it holds the current
 * node selection, grouped by node type, tells registered listeners of each change and refreshes
 * the delete command. Most other methods read contributions from the extension registry, some
 * cached after first use and some rescanned on every call, and resolve bundle paths and the image
 * registry.
 */
package com.galdafen.requality.eclipse;

import com.galdafen.requality.core.IDeleteHandler;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.nodeiterators.IAttributeGenerator;
import com.galdafen.requality.documents.IDocumentProcessor;
import com.galdafen.requality.eclipse.core.IUIStateChangeListener;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.eclipse.cvs.CVSManager;
import com.galdafen.requality.eclipse.cvs.CVSSourcePlugin;
import com.galdafen.requality.eclipse.cvs.ICVSClient;
import com.galdafen.requality.eclipse.handlers.NewElementHandler;
import com.galdafen.requality.eclipse.natures.ReqCatalogue;
import com.galdafen.requality.eclipse.reports.ITemplatePathSource;
import com.galdafen.requality.eclipse.views.documents.DocumentProcessor;
import com.galdafen.requality.eclipse.views.properties.ProjectProperties;
import com.galdafen.requality.eclipse.wizards.DocWizard;
import com.galdafen.requality.report.IReportDataSource;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.report.TemplateFile;
import com.galdafen.requality.tests.ICoverageStorageSource;
import com.galdafen.requality.tests.ITestGenerator;
import com.galdafen.requality.tests.ITestGeneratorsProvider;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.internal.registry.ConfigurationElementHandle;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.galdafen.requality";
    /**
     * Extension point IDs read through the platform extension registry; EXTENSION_NAME_HANDLERS is
     * the workbench's own handlers point, which is scanned for this plug-in's handler classes.
     */
    public static final String EXTENSION_NAME_DOC_PROCESSOR = "com.galdafen.requality.document.processor";
    public static final String EXTENSION_NAME_REFERENCE_ACR = "com.galdafen.requality.referencerename";
    public static final String EXTENSION_NAME_REPORT = "com.galdafen.requality.report";
    public static final String EXTENSION_NAME_TEST_GENERATORS = "com.galdafen.requality.testgenerator";
    public static final String EXTENSION_NAME_TEST_GENERATORS_PROVIDER = "com.galdafen.requality.testgeneratorprovider";
    public static final String EXTENSION_NAME_NODE_TYPES = "com.galdafen.requality.nodetype";
    public static final String EXTENSION_NAME_CHECKERS = "com.galdafen.requality.checker";
    public static final String EXTENSION_NAME_COVERAGE_SOURCES = "com.galdafen.requality.coveragesource";
    public static final String EXTENSION_NAME_ATTRIBUTE_GENERATORS = "com.galdafen.requality.attributegenerator";	
    public static final String EXTENSION_NAME_HANDLERS = "org.eclipse.ui.handlers";
	
    /**
     * Hands the id-to-generator map, built or taken from cache by
     * loadAttributeGeneratorsDescriptions, to AttributeGenerator; start calls it after the tracker
     * has been set up.
     */
    private void initAttributeGenerators() {
    	AttributeGenerator.initGenMap(loadAttributeGeneratorsDescriptions());
	}

    // The shared instance  
    private static Activator plugin;
    /**
     * Created on first call to getCVSManager.
     */
    private CVSManager cvclManager;
    
    
	/**
	 * Team provider ID mapped to the clients contributed for it, in registry order;
	 * getSVCClientForTeamProvider hands out the first one.
	 */
	private Map<String, List<ICVSClient>> supportMap = new HashMap<String, List<ICVSClient>>();
	/**
	 * Becomes true only after every step of start has finished; if any step throws, it stays
	 * false.
	 */
	private boolean loaded = false;

    /**
     * super.start runs first so the bundle is usable, and the shared instance is set before the
     * init steps so code they reach can use getDefault; the resource listener is added last, once
     * projects already open have been tracked.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // Cleared first so isStarted reports false for the whole of a repeated start.
        loaded = false;
		super.start(context);
        plugin = this;
        DocumentProcessor.eclipseGUI = true;
        loadReferenceAcronyms();
        initCVSClients();
        initTracker();
        initAttributeGenerators();
        ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener);
        loaded = true;
    }
    
    public boolean isStarted() {
    	return loaded;
    }
  
    /**
     * For each cvsprovider element the "cvcloveransvc" class is instantiated; if it is a
     * CVSSourcePlugin, getInstanceOfSVCClient is called once per supported team provider ID and
     * the result appended under that ID. Elements of any other type are ignored, and an exception
     * from one element is swallowed so the remaining elements still load.
     */
    private void initCVSClients() throws Exception {
        IConfigurationElement[] extns = Platform.getExtensionRegistry().getConfigurationElementsFor("com.galdafen.requality.cvsprovider");
        for (IConfigurationElement e : extns) {
            try {
                final Object extension = e.createExecutableExtension("cvcloveransvc");
                if (extension != null && (extension instanceof CVSSourcePlugin)) {
                    final List<String> tpList = ((CVSSourcePlugin) extension).getSupportedTeamProvidersIDList();
                    final Iterator<String> lIt = tpList.iterator();
                    while (lIt.hasNext()) {
                        final String teamProviderID = lIt.next();
                        // The first client for an ID creates its list; later ones, from other
                        // extensions, are appended behind it.
                        if (supportMap.containsKey(teamProviderID)) {
                            final List<ICVSClient> supp = supportMap.get(teamProviderID);
                            supp.add(((CVSSourcePlugin)extension).getInstanceOfSVCClient());
                        } else {
                            final List<ICVSClient> value = new ArrayList<ICVSClient>();
                            value.add(((CVSSourcePlugin)extension).getInstanceOfSVCClient());
                            supportMap.put(teamProviderID, value);
                        }
                    }
                }
            } catch (Exception ex) {
                //РЕФАКТОРИТЬ ЭТУ ШТУКУ !!!
            }
        }    
    }
    
    // returns the shared instance
    public static Activator getDefault() {
        return plugin;
    }

    // ***************************************************************************
    // ui events
    // ***************************************************************************
    private List<IUIStateChangeListener> listeners = new ArrayList<IUIStateChangeListener>();
    /**
     * Current selection, keyed by node type; setActiveNodes replaces it whole, and every node it
     * holds has nodeRemListener attached.
     */
    private Map<String, List<TreeNode>> activeNodes = new HashMap<String, List<TreeNode>>();
    
    /**
     * Wraps the node in a one-element list, so the whole selection becomes just this node, filed
     * under its own getType value.
     */
    public synchronized void setActiveNode(TreeNode node, String type) {
        final LinkedList<TreeNode> nodes = new LinkedList<TreeNode>();
        nodes.add(node);
        setActiveNodes(nodes);
    }
    
    /**
     * Asks the active window's command service to refresh UI elements bound to the standard delete
     * command so their state follows the new selection; it does nothing when there is no active
     * window.
     */
    private void updateDeleteInMenu() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if( window != null ) {
        	ICommandService commandService = (ICommandService) window.getService(ICommandService.class);
        	if( commandService != null ) 
        		commandService.refreshElements("org.eclipse.ui.edit.delete", null);
        }
	}

	/**
	 * Attached to every selected node. When one is deleted it drops out of the selection and its
	 * parent is selected in its place, filed under the parent's type.
	 */
	private INodeChangeListener nodeRemListener = new INodeChangeListener() {

		public void deleted(TreeNode source) {
			// This is the live selection map; it is changed in place and then passed to
			// setActiveNodes, which builds a new map before copying these entries, so the passed
			// object is not the one it clears.
			Map<String, List<TreeNode>> map = getActiveNodes();
			if( source == null ) return;
			if( map.containsKey(source.getType()))
				map.get(source.getType()).remove(source);
			// A failed parent lookup is swallowed and the selection is still republished without
			// the parent; a disposed parent returns early, leaving the deleted node removed but no
			// listener notified.
			try {
				TreeNode node = source.getTreeDB().getNode(source.getParentUUId());
				if( node.isDisposed() )  return;
				if( !map.containsKey(node.getType())) map.put(node.getType(), new ArrayList<TreeNode>());
				map.get(node.getType()).add(node);
			} catch (Exception e) { 
			}
			setActiveNodes(map);
			
		}

		public void moved(TreeNode source, TreeNode oldParent, TreeNode newParent) {
		}

		public void attributeChange(TreeNode source, String what) {
		}

	}; 
	
    /**
     * Groups the nodes by getType into a TreeMap, so types come out sorted while each list keeps
     * input order. Example: [a(Req), b(Test), c(Req)] gives {Req:[a, c], Test:[b]}.
     */
    private synchronized void setActiveNodes(List<TreeNode> lnodes) {
    	Map<String, List<TreeNode>> nodes = new TreeMap<String, List<TreeNode>>();
    	for (TreeNode node : lnodes) {
    		if( !nodes.containsKey(node.getType()))
    			nodes.put(node.getType(), new LinkedList<TreeNode>());
    		nodes.get(node.getType()).add(node);
		}
    	setActiveNodes(nodes);
    }

	/**
	 * Detaches the delete listener from each previous node that is not disposed, stores the
	 * caller's own lists in a fresh map, attaches the listener to every new node, then notifies UI
	 * listeners and refreshes delete. Listeners run while this object's lock is held.
	 */
	public synchronized void setActiveNodes(Map<String, List<TreeNode>> nodes) {
		for (String s : activeNodes.keySet()) {
			for (TreeNode node : activeNodes.get(s)) {
				if( !node.isDisposed() )
					node.removeGuiChangeListener(nodeRemListener);
			}
		}
		activeNodes = new HashMap<String, List<TreeNode>>();
		// Flattened in the key order of the given map; from the list overload that is sorted type
		// order, e.g. all Req nodes before all Test nodes.
		List<TreeNode> allNodes = new ArrayList<TreeNode>();
		for (String s : nodes.keySet()) {
			activeNodes.put(s, nodes.get(s));
			allNodes.addAll(nodes.get(s));
			for (TreeNode node : nodes.get(s)) {
				node.addGuiChangeListener(nodeRemListener);
			}
		}
        for (IUIStateChangeListener listener : listeners) {
            listener.newActiveNodes(allNodes);
        }
        updateDeleteInMenu();
	}

    /**
     * Returns the internal map itself, not a copy; the delete listener depends on this to edit the
     * selection in place, and other callers changing it alter the selection without any
     * notification.
     */
    public synchronized Map<String, List<TreeNode>> getActiveNodes() {
        return activeNodes;
    }

    public synchronized List<TreeNode> getActiveNodes(String type) {
        // Null when no node of this type is selected.
        return activeNodes.get(type);
    }

    /**
     * Duplicates are allowed, so a listener added twice is notified twice; ArrayList.add always
     * returns true.
     */
    public synchronized boolean addChangeListener(IUIStateChangeListener listener) {
        return listeners.add(listener);
    }

    public synchronized boolean removeChangeListener(IUIStateChangeListener listener) {
        return listeners.remove(listener);
    }
    
    /**
     * Maps each element's Reference_name to its Name_Acronym; if two elements give the same name,
     * the later one in registry order wins.
     */
    private void loadReferenceAcronyms() {
        // Get configuration registry       
        final Map<String, String> referenceAcronyms = new HashMap<String, String>();
        final IExtensionRegistry reg = Platform.getExtensionRegistry();
        
        // Search for configuration elements for the "com.galdafen.requality.referencerename" extension point
        for (IConfigurationElement conf : reg.getConfigurationElementsFor(EXTENSION_NAME_REFERENCE_ACR)) {
        	referenceAcronyms.put(conf.getAttribute("Reference_name"), conf.getAttribute("Name_Acronym"));
        }
        ProjectProperties.setGlobalRenames(referenceAcronyms);
    }

	/**
	 * Null until the first getNewElementHandlers call, then kept for the plug-in's lifetime.
	 */
	private Set<NewElementHandler> newehandlers = null;

    /**
     * Instantiates every handlers contribution's class to test whether it is a NewElementHandler;
     * for a match, the set receives the instance from a second createExecutableExtension call. A
     * CoreException is printed and that element skipped.
     */
    public Set<NewElementHandler> getNewElementHandlers() {
    	
    	if( newehandlers == null ) {
	    	newehandlers = new HashSet<NewElementHandler>();
	        final IExtensionRegistry reg = Platform.getExtensionRegistry();
	        
	        // Search for configuration elements for the "org.eclipse.ui.handlers" extension point
	        for (IConfigurationElement conf : reg.getConfigurationElementsFor(Activator.EXTENSION_NAME_HANDLERS)) {
				try {
					IHandler ih = (IHandler)conf.createExecutableExtension("class");
					if( ih instanceof NewElementHandler)
						newehandlers.add((NewElementHandler)conf.createExecutableExtension("class"));
				} catch (CoreException e) {
					e.printStackTrace();
				}
	        }
    	}
    	return newehandlers;
    }

	/**
	 * Filled by loadReportTemplatesDescriptors and keyed by template id; entries survive later
	 * scans unless getRenewedReportTemplates replaces the map.
	 */
	private Map<String, Template> reportTemplates = new HashMap<String, Template>();
	/**
	 * Null until first requested; a TreeMap keyed by handler class name, so iteration follows name
	 * order.
	 */
	private SortedMap<String, IDeleteHandler> deleteHandlers;

	/**
	 * Starting from an empty map makes templates whose folders are gone disappear, which a plain
	 * getReportTemplates rescan would keep.
	 */
	public Map<String, Template> getRenewedReportTemplates() {
		this.reportTemplates = new HashMap<String,Template>();
		return getReportTemplates();
	}
	
	public SortedMap<String, IDeleteHandler> getDeleteHandlers() {
		if( deleteHandlers == null ) {
			loadDeleteHandlers();
		}
		return deleteHandlers;
	}
	
    /**
     * Rescans on every call, merging into the existing map; the returned read-only view wraps the
     * current map, so after a later getRenewedReportTemplates an old view still shows the old map.
     */
    public Map<String, Template> getReportTemplates() {
    	loadReportTemplatesDescriptors();
        return Collections.unmodifiableMap(reportTemplates);
    }

    /**
     * Keeps only valid ConfigurationElementHandle elements whose commandId is the standard delete
     * command and whose class is an AbstractHandler implementing IDeleteHandler, keyed by the
     * class attribute, so two contributions of one class leave the later. A ClassCastException is
     * silently skipped, and other failures are printed.
     */
    private void loadDeleteHandlers() {
    	deleteHandlers = new TreeMap<String, IDeleteHandler>();
        final IExtensionRegistry reg = Platform.getExtensionRegistry();
        
        for (IConfigurationElement conf : reg.getConfigurationElementsFor(EXTENSION_NAME_HANDLERS)) {
        	try {
        		if( conf instanceof ConfigurationElementHandle ) {
        			try{
        				if( conf.isValid() && conf.getAttribute("commandId") != null
        						&& conf.getAttribute("commandId").equals("org.eclipse.ui.edit.delete") ) {
        					AbstractHandler ah = (AbstractHandler) conf.createExecutableExtension("class");
        					if( ah != null && (ah instanceof IDeleteHandler)) {
        						deleteHandlers.put(conf.getAttribute("class"), (IDeleteHandler)ah); 
        					}
        				}
        			} catch (ClassCastException ce) { 
        			}
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * Creates a new handler for each contribution bound to the given command, then returns null if
	 * the active window's command service reports the command as undefined; otherwise it returns
	 * the array, which is empty when nothing is contributed. It needs an active workbench window.
	 */
	public IHandler[] getCommandHandlers(String command) {
    	List<IHandler> handlers = new ArrayList<IHandler>();
        final IExtensionRegistry reg = Platform.getExtensionRegistry();
        
        for (IConfigurationElement conf : reg.getConfigurationElementsFor(EXTENSION_NAME_HANDLERS)) {
        	if( !conf.getAttribute("commandId").equals(command) ) continue;
			try {
				handlers.add((IHandler) conf.createExecutableExtension("class"));
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		ICommandService cmdService = (ICommandService)PlatformUI.getWorkbench()
        .getActiveWorkbenchWindow()
        .getService(ICommandService.class);
        Command comm = cmdService.
        getCommand(command);
        if(!comm.isDefined())
        	return null;
        return handlers.toArray(new IHandler[0]);
	}
    
    /**
     * Works in three passes: collect roots (the bundled "templates" folder plus each templatePath
     * provider's directory), create a Template for each direct subfolder holding template.xml,
     * then give matching TemplateFiles their dataProvider data sources. Ids found later replace
     * earlier ones, so a provider folder can override a bundled template with the same id.
     */
    private void loadReportTemplatesDescriptors() {
        List<String> tplPaths = new ArrayList<String>();  
        try {
	  		 // If the bundled folder cannot be resolved, the error is printed and only provider
	  		 // roots are scanned.
	  		 tplPaths.add(Activator.getPath("templates"));
			} catch (IOException e) {
			e.printStackTrace();
		} 
        final IExtensionRegistry reg = Platform.getExtensionRegistry();
        for (IConfigurationElement conf : reg.getConfigurationElementsFor(EXTENSION_NAME_REPORT)) {
        	try {
        		if (conf.getName().equals("templatePath")) {
    			   ITemplatePathSource tplPath = (ITemplatePathSource)conf.createExecutableExtension("provider");
    			   String path = tplPath.getPath();
    			   // A provider path that is null or not an existing directory is dropped.
    			   if (path != null && new File(path).isDirectory()) tplPaths.add(path);
        		} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        for (String path : tplPaths) {
			File tplPath = new File(path);
			for (String tplFolder : tplPath.list()) {
				if (new File(tplPath + File.separator + tplFolder + File.separator + "template.xml").exists()) {
					Template template = new Template(tplPath + File.separator + tplFolder);
					reportTemplates.put(template.getId(), template);
				}
			}
		}
        for (IConfigurationElement conf : reg.getConfigurationElementsFor(EXTENSION_NAME_REPORT)) {
			// A dataProvider whose templateId is unknown is ignored; each TemplateFile whose path
			// equals ftlName gets its own newly created data source.
			if (conf.getName().equals("dataProvider")) {
			    String tId = conf.getAttribute("templateId");
			    String ftlName = conf.getAttribute("ftlName");
			    if (reportTemplates.containsKey(tId)) {
				    Template tpl = reportTemplates.get(tId);
				    for (TemplateFile t : tpl.getTemplates()) 
					   if (t.getTemplatePath().equals(ftlName)) {
						   try {
							IReportDataSource dataObject = (IReportDataSource) conf.createExecutableExtension("dataSource");
							t.setDataObject(dataObject);
						} catch (CoreException e) {
							e.printStackTrace();
						}
					}
			    } 
			} 
		}	
    }

    /**
     * TreeSet order comes from TestGeneratorDescriptor's compareTo, and TreeSet.add keeps the
     * existing element when compareTo reports equal.
     */
    private SortedSet<TestGeneratorDescriptor> generators = new TreeSet<TestGeneratorDescriptor>();

    /**
     * Rescans into the same set on every call, so whether re-created descriptors pile up or are
     * kept out depends on that compareTo.
     */
    public SortedSet<TestGeneratorDescriptor> getTestGenerators() {
    	loadTestGeneratorsDescriptors();
        return Collections.unmodifiableSortedSet(generators);
    }

    /**
     * Reads two sources: each testgenerator element is wrapped with its id and name, and each
     * provider element adds the descriptors it returns, with a null array ignored. A failing
     * element is printed and skipped.
     */
    public void loadTestGeneratorsDescriptors() {
        final IExtensionRegistry reg = Platform.getExtensionRegistry();
        for (IConfigurationElement conf : reg.getConfigurationElementsFor(EXTENSION_NAME_TEST_GENERATORS)) {
	        try {
		        final ITestGenerator docProc= (ITestGenerator) conf.createExecutableExtension("class");
		        if( docProc != null )
		        	generators.add(new TestGeneratorDescriptor(
		        			conf.getAttribute("id"), conf.getAttribute("name"), docProc));
	        } catch (Exception e) { 
	        	e.printStackTrace();
	        }
        }  
        for (IConfigurationElement conf : reg.getConfigurationElementsFor(EXTENSION_NAME_TEST_GENERATORS_PROVIDER)) {
	        try {
		        final ITestGeneratorsProvider docProc= (ITestGeneratorsProvider) conf.createExecutableExtension("class");
		        if( docProc != null ) {
		        	TestGeneratorDescriptor[] desc = docProc.getDescriptors();
		        	if( desc != null )
		        		generators.addAll(Arrays.asList(desc));
		        }
			} catch (Exception e) {
	        	e.printStackTrace();
			}
        }
    }

    private SortedSet<DocumentProcessorDescriptor> processors = new TreeSet<DocumentProcessorDescriptor>();

    /**
     * Rescans into the same sorted set on every call, with the same TreeSet rules as the test
     * generators.
     */
    public SortedSet<DocumentProcessorDescriptor> getProcessors() {
    	loadDocumentProcessorDescriptors();
        return Collections.unmodifiableSortedSet(processors);
    }

    
    /**
     * The processor class must load or the element is skipped with a printed error; the wizard is
     * optional, and if it fails to instantiate, the descriptor gets a null wizard.
     */
    public void loadDocumentProcessorDescriptors() {
        final IExtensionRegistry reg = Platform.getExtensionRegistry();
        for (IConfigurationElement conf : reg.getConfigurationElementsFor(EXTENSION_NAME_DOC_PROCESSOR)) {
	        try {
		        final IDocumentProcessor docProc= (IDocumentProcessor) conf.createExecutableExtension("class");
		        DocWizard wiz = null;
		        try {
		        	wiz = (DocWizard)conf.createExecutableExtension("wizard");
		        } catch (Exception e) { 
		        }
		        processors.add(new DocumentProcessorDescriptor(
		        		conf.getAttribute("id"), conf.getAttribute("name"), docProc, wiz));
	        } catch (Exception e) { 
	        	e.printStackTrace();
	        }
        }  
    }

    /**
     * getResource also searches fragments, and FileLocator.toFileURL gives a file-system URL,
     * extracting the resource to a cache when the bundle is packed; the bundle must be started and
     * the resource must exist.
     */
    public static String getPath(String path) throws IOException {
		return FileLocator.toFileURL(getDefault().getBundle().getResource(path)).getFile();
	}

   
    
    public String getJSToolsPath() {
    	String path = null;
		try {
			// getEntry looks only in this bundle, not in fragments; an IOException is printed and
			// null returned.
			path = FileLocator.toFileURL(getBundle().getEntry("jstools")).getFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return path;
    }

    public static ImageDescriptor getImageDescriptor(String pluginId, String path) {
        return imageDescriptorFromPlugin(pluginId, path);
    } 
    
    public static ImageDescriptor getImageDescriptor(String pid) {
        return imageDescriptorFromPlugin(Activator.PLUGIN_ID, pid);
	}

	@Override
	protected ImageRegistry createImageRegistry() {
    	ImageRegistry imgreg = super.createImageRegistry();
        Map<String, NodeTypeDescriptor> types = RequalityPlugin.getAdditionalTypes();
        for (String n : types.keySet()) {
        	NodeTypeDescriptor desc = RequalityPlugin.getAdditionalTypes().get(n);
        	if (desc.getIcon() != null)
		        imgreg.put("nodetype." + n, getImageDescriptor(desc.getPluginId(), RequalityPlugin.getAdditionalTypes().get(n).getIcon()));
        	else
		        imgreg.put("nodetype." + n, getImageDescriptor(desc.getPluginId(), "icons/galdafen.png"));
		}
        File f = null;
        try {
			// A failure to turn the folder into a file URI is printed and the overlay icons are
			// skipped.
			f = new File(FileLocator.toFileURL(Platform.getBundle(PLUGIN_ID).getEntry("icons/overlays")).toURI());
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        if (f != null && f.exists()) {
        	for (File file : f.listFiles()) {
        		try {
			        // A file overlay.png here is registered under the key
			        // "icons/overlays/overlay.png".
			        imgreg.put("icons/overlays/" + file.getName(), getImageDescriptor("icons/overlays/" + file.getName()));
        		} catch (Exception e) {
        			imgreg.dispose();
        		}
			}
        }
        imgreg.put("nodetype.NodeType", getImageDescriptor("icons/nodetypes/NodeType.png"));
        imgreg.put("nodetype.default", getImageDescriptor("icons/galdafen.png"));
        imgreg.put("arrowup", getImageDescriptor("icons/uparrow.png"));
        imgreg.put("arrowdown", getImageDescriptor("icons/downarrow.png"));
        imgreg.put("green_dot", getImageDescriptor("icons/green_dot.png"));
        imgreg.put("red_dot", getImageDescriptor("icons/red_dot.png"));
        imgreg.put("yellow_dot", getImageDescriptor("icons/yellow_dot.png"));
		return imgreg;
		
	}
    
    //tracker                ----------------------------------------------------
    public static TreesTracker tracker = TreesTracker.getTracker();
    /**
     * For PRE_CLOSE and PRE_DELETE the event's resource is the project concerned, which allows the
     * cast; both stop tracking, with a different flag for close and delete. Any POST_CHANGE starts
     * tracking each open catalogue project not yet tracked, which covers projects created, opened
     * or given the nature.
     */
    private IResourceChangeListener resourceChangeListener =
        new IResourceChangeListener() {
        public void resourceChanged(IResourceChangeEvent event) {
        	if( event.getType() == IResourceChangeEvent.PRE_CLOSE ) {
        		tracker.stopTracking((IProject)event.getResource(), false);
        		return;
        	} 
        	if (event.getType() == IResourceChangeEvent.PRE_DELETE) {
        		tracker.stopTracking((IProject)event.getResource(), true);
        		return;
        	}
        	if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
        		IProject [] newProjects = getNewProjects();
        		for (IProject proj : newProjects) {
        	        tracker.trackProject(proj);
        		}
        		return;
        	}
        }
    };
	/**
	 * Built on the first loadAttributeGeneratorsDescriptions call, then reused.
	 */
	private HashMap<String, IAttributeGenerator> attributeGeneratorsMap;
	/**
	 * Static and loaded together on first use by getCoverageSource or getCoverageSourceNames.
	 */
	private static Map<String, CoverageStorageSourceDescriptor> coverageInputMethods;
    private static Map<String, String> coverageIdToName;
	
    
	/**
	 * Set difference between the open catalogue projects in the workspace and the open projects of
	 * tracked trees. Example: open catalogue projects A and B with only A tracked gives [B]; a
	 * tracked but closed project is returned again once reopened.
	 */
	private static IProject[] getNewProjects() {
		TreesTracker tracker = TreesTracker.getTracker();
		Set<IProject> openProjects = new HashSet<IProject>();
		for (TreeDB tree : tracker.getTrees()) {
			if (tracker.getProject(tree).isOpen())
				openProjects.add(tracker.getProject(tree));
		}
		Set<IProject> curProjects = new HashSet<IProject>();
		for (IProject proj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if(isInterestingProject(proj))
				curProjects.add(proj);
		}
		Set<IProject> result = new HashSet<IProject>(curProjects);
		result.removeAll(openProjects);
		return result.toArray(new IProject[0]);
	}
	
	/**
	 * isOpen is checked first because isNatureEnabled throws CoreException for a closed project;
	 * any CoreException is printed and counts as not interesting.
	 */
	private static boolean isInterestingProject(IProject proj) {
		try {
			if(!proj.isOpen())
				return false;
			if(proj.isNatureEnabled(ReqCatalogue.ID))
				return true;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Collects first and tracks after, skipping projects already tracked, so running start again
	 * does not track a project twice.
	 */
	private static void initTracker() throws CoreException {
		LinkedList<IProject> reqProjects = new LinkedList<IProject>();
		for (IProject changedProject : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (Activator.isInterestingProject(changedProject))		
				reqProjects.add(changedProject);
		}
		for (IProject changedProject : reqProjects) {
			if( !TreesTracker.getTracker().isTracking(changedProject) )
				TreesTracker.getTracker().trackProject(changedProject);
		}
	}

	/**
	 * Turns a file-system path into a URL through its URI.
	 */
	public static Object getUrl(String path) throws IOException {
		File f = new File(path);       
		return FileLocator.toFileURL(f.toURI().toURL());		        
	}

	/**
	 * Null when no coverage source has this id; otherwise getStorageInput is called again on every
	 * request.
	 */
	public static ICoverageStorageSource getCoverageSource(String type ) {
		if(coverageInputMethods == null)
			loadCoverageInputMethods();
		if(coverageInputMethods.get(type) == null) return null;
		return coverageInputMethods.get(type).getStorageInput();
	}

	/**
	 * Both maps are rebuilt together; an element whose class fails to instantiate is printed and
	 * left out of both.
	 */
	private static void loadCoverageInputMethods() {
		coverageInputMethods = new HashMap<String, CoverageStorageSourceDescriptor>();
		coverageIdToName = new HashMap<String, String>();
        final IExtensionRegistry reg = Platform.getExtensionRegistry();
        for (IConfigurationElement conf : reg.getConfigurationElementsFor(EXTENSION_NAME_COVERAGE_SOURCES)) {
	        try {
		        final ICoverageStorageSource st = (ICoverageStorageSource) conf.createExecutableExtension("class");
		        final String id = conf.getAttribute("id");
		        coverageInputMethods.put(id, new CoverageStorageSourceDescriptor(
		        		id, conf.getAttribute("name"), st));
		        coverageIdToName.put(id, conf.getAttribute("name"));
	        } catch (Exception e) { 
	        	e.printStackTrace();
	        }
        }  		
	}

	/**
	 * Returns the shared map itself, keyed by coverage source id.
	 */
	public Map<String, String> getCoverageSourceNames() {
		if(coverageIdToName == null)
			loadCoverageInputMethods();
		return coverageIdToName;
	}

	public static IProject getProjectByName(String name) {
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot wr = ws.getRoot();
		// The workspace returns a handle whether or not a project of that name exists.
		IProject p = wr.getProject(name);
		return p;
	}

	/**
	 * A later element with the same id replaces an earlier one; a failing element is printed and
	 * skipped.
	 */
	public  Map<String, IAttributeGenerator> loadAttributeGeneratorsDescriptions() {
		if( attributeGeneratorsMap == null) {
			attributeGeneratorsMap = new HashMap<String, IAttributeGenerator>();
	        final IExtensionRegistry reg = Platform.getExtensionRegistry();
	        for (IConfigurationElement conf : reg.getConfigurationElementsFor(EXTENSION_NAME_ATTRIBUTE_GENERATORS)) {
		        try {
			        final IAttributeGenerator st = (IAttributeGenerator) conf.createExecutableExtension("class");
			        final String id = conf.getAttribute("id");
			        attributeGeneratorsMap.put(id, st);
		        } catch (Exception e) { 
		        	e.printStackTrace();
		        }
	        }  
		}
		return attributeGeneratorsMap;
	}
	
	
	/**
	 * Builds an event holding the given parameters, no command and the handler service's current
	 * evaluation state, then calls the handler directly; it needs an active workbench window.
	 */
	public static void executeCommand(IHandler h, Map params) throws ExecutionException {
		IHandlerService hndlrService = (IHandlerService) PlatformUI
        .getWorkbench().getActiveWorkbenchWindow()
        .getService(IHandlerService.class);
		
		ExecutionEvent e = new ExecutionEvent(params, null,
			    hndlrService.getCurrentState());
		h.execute(e);
	}
	
	/**
	 * Length of the common leading run of characters, 0 if either string is null or empty.
	 * Example: "/ws/ab" and "/ws/ac" give 5.
	 */
	private int maxFirstSubstring(String first, String second) 
	{
		if (first == null || second == null) 
		  return 0;		  
		if (first.length() == 0 || second.length() == 0) 
		  return 0;
	    int fl = first.length();		
	    int sl = second.length();
	    int s = 0;		
		for (s = 0; (s < Math.min(sl, fl) ) && ( first.charAt(s) == second.charAt(s) ); s++);
		return s;
	}

	/**
	 * Rewrites fname relative to proj's location as "./" followed by one "../" per remaining
	 * projPath component past the common prefix, then the rest of fname. Fewer than 2 shared
	 * leading characters means no useful common root, so fname is returned unchanged. The common
	 * prefix is cut back to the last whole path component, so it never ends inside a folder name.
	 */
	public String getProjectRelatedPath(String fname, IProject proj) {
		String projPath = proj.getLocation().toOSString();	
		int s = maxFirstSubstring(fname, projPath);
		if (s > 0) {
			// The prefix is kept when it ends at a separator or at the end of both paths;
			// otherwise it is cut back to just after the last separator. Example: project
			// "/ws/proj", file "/ws/project2/a" gives 8, cut to 4.
			boolean projEnd = s == projPath.length() || projPath.charAt(s) == File.separatorChar;
			boolean fileEnd = s == fname.length() || fname.charAt(s) == File.separatorChar;
			if (!(projEnd && fileEnd) && projPath.charAt(s - 1) != File.separatorChar)
				s = projPath.lastIndexOf(File.separatorChar, s - 1) + 1;
		}
		// Example: project "/ws/proj", file "/tmp/x" share only "/", so s is 1 and the name comes
		// back unchanged.
		if ( s < 2 ) return fname; //returns the full name 	
		// One level for the unmatched tail of projPath plus one per further separator. Example:
		// project "/ws/a/b", file "/ws/c": s is 4, the separator at 5 adds a level, upcount is 2,
		// result "./../../c".
		int pos = projPath.indexOf(File.separator, s);
		int upcount = projPath.length() > s ? 1 : 0;
		for (; pos > -1; pos = projPath.indexOf(File.separator, pos+1))
			upcount++;
		StringBuilder sb = new StringBuilder("./");
		for(int i = 0; i < upcount; i++) { sb.append("../"); }
		String end = fname.substring(s);
		// Removes a doubled separator; with '/' as separator, project "/ws/proj" and file
		// "/ws/proj/src/a" give upcount 0, end "/src/a" and result "./src/a".
		if(sb.charAt(sb.length()-1) == File.separatorChar && end.length() > 0 
				&& end.charAt(0) == File.separatorChar ) end = end.substring(1);	
		sb.append(end);		
		return sb.toString();
	}

    /**
     * Returns the first client registered for the provider, or null when there is none.
     */
    public ICVSClient getSVCClientForTeamProvider(String id) {
		if (!supportMap.containsKey(id) || supportMap.get(id).size() == 0) return null;
		return supportMap.get(id).get(0);		
	}

	public CVSManager getCVSManager() {
		// Created on first request and reused after that.
		if(cvclManager == null)
			cvclManager = new CVSManager();
		return cvclManager;
	}
}
