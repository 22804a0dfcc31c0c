/*
 * Plug-in activator that wires the requirements tool into the Eclipse workbench and serves as the
 * registry for everything contributed through extension points. start runs the setup in a fixed
 * order: project tracking, logging, shared hooks, reference renames, version-control clients,
 * project tracking, attribute generators, external tool paths, the workspace listener, the
 * selection listener and the workbench part listeners. Most extension lookups load on first use
 * and cache their results in fields, but report templates, test generators and document processors
 * are reloaded from the registry on every get call. A resource change listener keeps project
 * tracking in step with projects being opened, closed, deleted or created, and stop halts each
 * tracked tree's task.
 */
package com.galdafen.requality.eclipse;

import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.IDeleteHandler;
import com.galdafen.requality.core.LoggerSource;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.SharedConsts;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.descriptors.CoverageStorageSourceDescriptor;
import com.galdafen.requality.core.descriptors.DocumentProcessorDescriptor;
import com.galdafen.requality.core.descriptors.NodeTypeDescriptor;
import com.galdafen.requality.core.descriptors.TestGeneratorDescriptor;
import com.galdafen.requality.core.nodeiterators.IAttributeGenerator;
import com.galdafen.requality.core.selection.IUIStateChangeListener;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.documents.IDocumentProcessor;
import com.galdafen.requality.eclipse.api.EclipseAPI;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.cvs.CVSManager;
import com.galdafen.requality.eclipse.cvs.CVSSourcePlugin;
import com.galdafen.requality.eclipse.cvs.ICVSClient;
import com.galdafen.requality.eclipse.handlers.NewElementHandler;
import com.galdafen.requality.eclipse.handlers.location.CommonRemoveLocation;
import com.galdafen.requality.eclipse.handlers.report.GenerateReportHandler;
import com.galdafen.requality.eclipse.natures.ReqCatalogue;
import com.galdafen.requality.eclipse.views.documents.DocumentProcessor;
import com.galdafen.requality.eclipse.views.properties.ProjectReferenceProperties;
import com.galdafen.requality.eclipse.wizards.DocWizard;
import com.galdafen.requality.report.IReportDataSource;
import com.galdafen.requality.report.ITemplatePathSource;
import com.galdafen.requality.report.StatisticManager;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.report.TemplateFile;
import com.galdafen.requality.tests.ICoverageStorageSource;
import com.galdafen.requality.tests.ITestGenerator;
import com.galdafen.requality.tests.ITestGeneratorsProvider;
import com.galdafen.requality.tools.IMMagic;
import com.galdafen.requality.tools.Inkscape;
import com.galdafen.requality.tools.LibreCLI;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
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
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.progress.WorkbenchJob;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.galdafen.requality";

	// ---------------EXTENSION POINTS-------------

	public static final String EXTENSION_NAME_DOC_PROCESSOR = "com.galdafen.requality.document.processor";
	/**
	 * extension name for external referenced IDs renaming
	 */
	public static final String EXTENSION_NAME_REFERENCE_ACR = "com.galdafen.requality.referencerename";

	public static final String EXTENSION_NAME_REPORT = "com.galdafen.requality.report";

	/**
	 * extension point name for test generator
	 */
	public static final String EXTENSION_NAME_TEST_GENERATORS = "com.galdafen.requality.testgenerator";
	/**
	 * extension point name for test generators provider
	 */
	public static final String EXTENSION_NAME_TEST_GENERATORS_PROVIDER = "com.galdafen.requality.testgeneratorprovider";
	/**
	 * extension point name for additional node types
	 */
	public static final String EXTENSION_NAME_NODE_TYPES = "com.galdafen.requality.nodetype";

	/**
	 * Extension point for Checkers
	 */
	public static final String EXTENSION_NAME_CHECKERS = "com.galdafen.requality.checker";

	/**
	 * extension point name for Test coverage information source
	 */
	public static final String EXTENSION_NAME_COVERAGE_SOURCES = "com.galdafen.requality.coveragesource";

	/**
	 * extension point name attribute generator
	 */
	public static final String EXTENSION_NAME_ATTRIBUTE_GENERATORS = "com.galdafen.requality.attributegenerator";

	public static final String EXTENSION_NAME_HANDLERS = "org.eclipse.ui.handlers";
	// The shared instance
	private static Activator plugin;

	/**
	 * This method loads all the attribute generators from extensions
	 */
	private void initAttributeGenerators() {
		// Hands the cached generator map to AttributeGenerator; because
		// loadAttributeGeneratorsDescriptions caches, later callers receive this same map
		// instance.
		AttributeGenerator.initGenMap(loadAttributeGeneratorsDescriptions());
	}

	/**
	 * Created lazily by getCVSManager; stays null until the first call.
	 */
	private CVSManager cvclManager;

	@Override
	public void stop(BundleContext context) throws Exception {
		// Each tracked tree's task is halted before the bundle itself stops, so no tree keeps
		// working against a stopped plug-in.
		for (final TreeDB db : EclipseTracker.getTracker().getTrees())
			EclipseTracker.getTracker().getRepTask(db).halt();
		super.stop(context);
	}

	/**
	 * Logger that forwards messages to the Eclipse workbench logger service.
	 *
	 */
	private class ELogger extends RLogger {
		/**
		 * Null when the workbench offers no Logger service; every log method below then drops its
		 * message silently.
		 */
		Logger logger;
		{
			// Instance initializer runs on each new ELogger, so a logger created too early can
			// pick up the service once it becomes available.
			logger = PlatformUI.getWorkbench().getService(Logger.class);
		}

		@Override
		public void lI(final String s) {
			if (logger != null)
				logger.info(s);
		}

		@Override
		public void lE(final String s) {
			if (logger != null)
				logger.error(s);
		}

		@Override
		public void lD(final String s) {
			if (logger != null)
				logger.debug(s);
		}

	}

	/**
	 * Maps a team provider id to every client registered for it, in the order the extensions were
	 * read; filled only by initCVSClients.
	 */
	private Map<String, List<ICVSClient>> supportMap = new HashMap<String, List<ICVSClient>>();

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/**
	 * Set to true only after every step up to the workspace listener has succeeded; an exception
	 * in start leaves it false.
	 */
	private boolean loaded = false;

	@Override
	public void start(BundleContext context) throws Exception {
		try {
			// Registered before super.start so ResManager already has its tracker when anything
			// else in start needs it.
			initTreesTracker();

			loaded = false;
			super.start(context);
			// Must precede initCLIs, which reads the preference store through getDefault and would
			// otherwise see null.
			plugin = this;
			RLogger.loggerS = new LoggerSource() {
				ELogger el = null;

				@Override
				public RLogger getLogger() {
					// Rebuilds the logger while its workbench Logger is missing, so messages
					// logged after the workbench service appears are no longer dropped.
					if (el == null || el.logger == null)
						el = new ELogger();

					return el;
				}
			};

			initSharedConsts();
			initAPI();
			DocumentProcessor.eclipseGUI = true;
			loadReferenceAcronyms();
			initCVSClients();

			initTracker();
			initAttributeGenerators();
			initCLIs();

			// Attached only after the initial tracking in initTracker, so projects already open at
			// startup are not handled twice through POST_CHANGE.
			ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener);
			loaded = true;
			// Each change of active nodes from the GENERAL source makes the workbench re-query the
			// delete command's UI elements, so their enabled state follows the selection.
			SelectionManager.getOne().addChangeListener(EventSource.GENERAL, new IUIStateChangeListener() {
				@Override
				public void newActiveNodes(final List<TreeNode> nodes) {
					updateDeleteInMenu();
				}
			});

			initPartListener();
		} catch (final Exception e) {
			// Every startup failure ends here; the plug-in then stays half initialised and
			// isStarted reports false.
			e.printStackTrace();
		}

	}

	public void initAPI() {
		EclipseAPI.init();
	}

	private void initPartListener() {
		// Listener registration needs the UI thread, so it is deferred into a WorkbenchJob rather
		// than done inside start.
		final WorkbenchJob initJob = new WorkbenchJob("init pl") {
			@Override
			public IStatus runInUIThread(final IProgressMonitor monitor) {

				// Covers windows opened later; pages of those windows receive the part listener
				// both here and through pageListener as new pages open.
				getWorkbench().addWindowListener(new IWindowListener() {

					@Override
					public void windowOpened(IWorkbenchWindow window) {
						window.addPageListener(pageListener);

						for (final IWorkbenchPage p : window.getPages())
							if (p != null)
								p.addPartListener(partListener);
					}

					@Override
					public void windowDeactivated(IWorkbenchWindow window) {
					}

					@Override
					public void windowClosed(IWorkbenchWindow window) {
						// Only the page listener is removed; part listeners stay on the window's
						// pages until those pages close.
						window.removePageListener(pageListener);
					}

					@Override
					public void windowActivated(IWorkbenchWindow window) {
					}
				});
				// Windows that already exist when the job runs get no windowOpened event, so they
				// are wired up here; while the workbench is still starting, the window listener is
				// left to handle them.
				if (!getWorkbench().isStarting()) {
					for (final IWorkbenchWindow w : getWorkbench().getWorkbenchWindows()) {
						w.addPageListener(pageListener);
						for (final IWorkbenchPage p : w.getPages())
							if (p != null)
								p.addPartListener(partListener);
					}
				}

				return Status.OK_STATUS;
			}
		};
		initJob.schedule();
	}

	/**
	 * Keeps partListener attached to each page for as long as that page is open.
	 */
	IPageListener pageListener = new IPageListener() {

		@Override
		public void pageOpened(final IWorkbenchPage page) {
			page.addPartListener(partListener);
		}

		@Override
		public void pageClosed(final IWorkbenchPage page) {
			page.removePartListener(partListener);
		}

		@Override
		public void pageActivated(final IWorkbenchPage page) {
		}
	};
	/**
	 * Only activation matters: it tells SelectionManager which kind of view is now the source of
	 * selection events.
	 */
	IPartListener2 partListener = new IPartListener2() {

		@Override
		public void partVisible(final IWorkbenchPartReference partRef) {
		}

		@Override
		public void partOpened(final IWorkbenchPartReference partRef) {

		}

		@Override
		public void partInputChanged(final IWorkbenchPartReference partRef) {

		}

		@Override
		public void partHidden(final IWorkbenchPartReference partRef) {

		}

		@Override
		public void partDeactivated(final IWorkbenchPartReference partRef) {

		}

		@Override
		public void partClosed(final IWorkbenchPartReference partRef) {

		}

		@Override
		public void partBroughtToTop(final IWorkbenchPartReference partRef) {

		}

		@Override
		public void partActivated(final IWorkbenchPartReference partRef) {
			// Checks run in order on substrings of the part id, so the first match wins; an id
			// containing both "Editor" and "Properties" maps to EDITOR, and any unmatched part
			// maps to GENERAL.
			if (partRef.getId().contains("RequalityExplorer"))
				SelectionManager.getOne().setSource(EventSource.EXPLORER);
			else if (partRef.getId().contains("Outline") || partRef.getId().contains("Editor")
					|| partRef.getId().contains("Marker"))
				SelectionManager.getOne().setSource(EventSource.EDITOR);
			else if (partRef.getId().contains("RequalityLinksExplorer"))
				SelectionManager.getOne().setSource(EventSource.LCNF);
			else if (partRef.getId().contains("Properties"))
				SelectionManager.getOne().setSource(EventSource.PROPERTIES);
			else
				SelectionManager.getOne().setSource(EventSource.GENERAL);

		}
	};

	private void initTreesTracker() {
		ResManager.setTreesTracker(EclipseTracker.getTracker());
	}

	private void initSharedConsts() {
		// Registers UI implementations with core code so that core operations can reach report
		// statistics, location removal and report generation without depending on this plug-in.
		SharedConsts.statManClass = StatisticManager.class;
		CommonRemoveLocation.init(new CommonRemoveLocation());
		com.galdafen.requality.core.operations.GenerateReportHandler.init(new GenerateReportHandler());
	}

	private void initCLIs() {
		// Each tool is started with its stored preference path plus a callback that copies the
		// tool's current path back into the same preference key; when the callback runs is up to
		// the tool class.
		IPreferenceStore pref = getDefault().getPreferenceStore();
		String path = pref.getString("com.galdafen.requality.librepath");
		LibreCLI.init(path, new Runnable() {
			public void run() {
				String val = LibreCLI.getDefault().getPath();
				pref.setValue("com.galdafen.requality.librepath", val);

				LibreCLI.getDefault().setPath(val);
			}
		});
		path = pref.getString("com.galdafen.requality.magick");
		IMMagic.init(path, new Runnable() {
			public void run() {
				String val = IMMagic.getDefault().getPath();
				pref.setValue("com.galdafen.requality.magick", val);

				IMMagic.getDefault().setPath(val);
			}
		});
		path = pref.getString("com.galdafen.requality.inkscape");
		Inkscape.init(path, new Runnable() {
			public void run() {
				String val = Inkscape.getDefault().getPath();
				pref.setValue("com.galdafen.requality.inkscape", val);

				Inkscape.getDefault().setPath(val);
			}
		});
	}

	/**
	 * True only once start got past the workspace listener registration without an exception.
	 */
	public boolean isStarted() {
		return loaded;
	}

	private void initCVSClients() throws Exception {
		// Each CVSSourcePlugin contribution registers one client per team provider id it supports;
		// a team provider can end up with several clients, and getSVCClientForTeamProvider uses
		// the first.
		final IConfigurationElement[] extns = Platform.getExtensionRegistry()
				.getConfigurationElementsFor("com.galdafen.requality.cvsprovider");

		// for each supported team provider register the plugin's client
		for (final IConfigurationElement e : extns) {
			try {
				// The executable attribute is named "cvcloveransvc"; contributions must use that
				// exact attribute name.
				Object o = e.createExecutableExtension("cvcloveransvc");
				if (o != null && o instanceof CVSSourcePlugin) {
					List<String> tpList = ((CVSSourcePlugin) o).getSupportedTeamProvidersIDList();

					for (Iterator<String> lIt = tpList.iterator(); lIt.hasNext();) {

						final String teamProviderID = lIt.next();

						if (supportMap.containsKey(teamProviderID)) {
							List<ICVSClient> supp = supportMap.get(teamProviderID);
							// getInstanceOfSVCClient is called once for each provider id, so every
							// list entry comes from its own call.
							supp.add(((CVSSourcePlugin) o).getInstanceOfSVCClient());
						} else {
							List<ICVSClient> value = new ArrayList<>();
							value.add(((CVSSourcePlugin) o).getInstanceOfSVCClient());

							supportMap.put(teamProviderID, value);
						}
					}
				}

			} catch (final Exception e1) {
			}

		}
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Needs an active window; with none, nothing is refreshed.
	 */
	private void updateDeleteInMenu() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			ICommandService commandService = window.getService(ICommandService.class);
			if (commandService != null) {
				commandService.refreshElements("org.eclipse.ui.edit.delete", null);
			}
		}
	}

	/**
	 * Loads external referenced IDs renaming options from extension
	 * "com.galdafen.requality.referencerename"
	 */
	private void loadReferenceAcronyms() {
		// Maps each reference name to its acronym; if two contributions use the same reference
		// name, the one read last wins.
		final Map<String, String> referenceAcronyms = new HashMap<String, String>();

		final IExtensionRegistry reg = Platform.getExtensionRegistry();
		final IConfigurationElement[] configurationElements = reg
				.getConfigurationElementsFor(EXTENSION_NAME_REFERENCE_ACR);
		for (final IConfigurationElement conf : configurationElements) {
			referenceAcronyms.put(conf.getAttribute("Reference_name"), conf.getAttribute("Name_Acronym"));
		}

		ProjectReferenceProperties.setGlobalRenames(referenceAcronyms);
	}

	/**
	 * Null until the first getNewElementHandlers call, then holds the cached set, which may be
	 * empty.
	 */
	private Set<NewElementHandler> newehandlers = null;

	public Set<NewElementHandler> getNewElementHandlers() {
		// Built once from all org.eclipse.ui.handlers contributions, keeping only handlers that
		// are NewElementHandler instances; later plug-in changes are not picked up.
		if (newehandlers == null) {
			newehandlers = new HashSet<NewElementHandler>();
			final IExtensionRegistry reg = Platform.getExtensionRegistry();
			final IConfigurationElement[] configurationElements = reg.getConfigurationElementsFor(EXTENSION_NAME_HANDLERS);
			for (final IConfigurationElement conf : configurationElements) {
				try {
					final IHandler ih = (IHandler) conf.createExecutableExtension("class");
					// The handler is created a second time for the instance that is stored, so the
					// stored object differs from the one just tested.
					if (ih instanceof NewElementHandler)
						newehandlers.add((NewElementHandler) conf.createExecutableExtension("class"));
				} catch (final CoreException e) {
				}
			}
		}
		return newehandlers;
	}

	/**
	 * Template id to template; getReportTemplates fills it again on each call, so entries from
	 * earlier loads remain unless getRenewedReportTemplates is used.
	 */
	private Map<String, Template> reportTemplates = new HashMap<String, Template>();
	private SortedMap<String, IDeleteHandler> deleteHandlers;

	public Map<String, Template> getRenewedReportTemplates() {
		// Starting from an empty map drops templates whose folders have disappeared since the last
		// load.
		reportTemplates = new HashMap<String, Template>();
		return getReportTemplates();
	}

	public SortedMap<String, IDeleteHandler> getDeleteHandlers() {
		// Loaded once, on first access.
		if (deleteHandlers == null)
			loadDeleteHandlers();
		return deleteHandlers;
	}

	public Map<String, Template> getReportTemplates() {
		loadReportTemplatesDescriptors();
		// Reloads on every call, so a newly added template folder appears without a restart;
		// callers receive a read-only view.
		return Collections.unmodifiableMap(reportTemplates);
	}

	private void loadDeleteHandlers() {
		// A TreeMap keyed by the handler's class attribute, so handlers come out sorted by class
		// name and two contributions naming the same class keep only the last.
		deleteHandlers = new TreeMap<String, IDeleteHandler>();

		final IExtensionRegistry reg = Platform.getExtensionRegistry();
		final IConfigurationElement[] configurationElements = reg.getConfigurationElementsFor(EXTENSION_NAME_HANDLERS);
		for (final IConfigurationElement conf : configurationElements) {
			try {
				try {
					// Only handlers bound to the standard delete command and implementing
					// IDeleteHandler are collected.
					if (conf.isValid() && conf.getAttribute("commandId") != null
							&& conf.getAttribute("commandId").equals("org.eclipse.ui.edit.delete")) {
						final AbstractHandler ah = (AbstractHandler) conf.createExecutableExtension("class");
						if (ah != null && ah instanceof IDeleteHandler) {
							deleteHandlers.put(conf.getAttribute("class"), (IDeleteHandler) ah);
						}
					}
				}
				catch(ClassCastException cce) {

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public IHandler[] getCommandHandlers(String command) {
		// Collects a fresh handler instance for each contribution bound to the given command id.
		List<IHandler> handlers = new ArrayList<IHandler>();
		final IExtensionRegistry reg = Platform.getExtensionRegistry();
		final IConfigurationElement[] configurationElements = reg.getConfigurationElementsFor(EXTENSION_NAME_HANDLERS);
		for (final IConfigurationElement conf : configurationElements) {
			if(conf.getAttribute("commandId").equals(command)) {
				try {
					handlers.add((IHandler) conf.createExecutableExtension("class"));
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
		// Needs an active workbench window to reach the command service.
		ICommandService cmdService = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getService(ICommandService.class);
		Command comm = cmdService.getCommand(command);
		// If the command itself is not defined, the collected handlers are discarded and null is
		// returned rather than an empty array.
		if (!comm.isDefined())
			return null;
		return handlers.toArray(new IHandler[] {});
	}

	/**
	 * Loads report templates descriptors from extensions
	 */
	private void loadReportTemplatesDescriptors() {

		// The bundle's own templates folder is searched first, then directories named by
		// templatePath contributions; a later folder whose template has the same id replaces an
		// earlier one.
		List<String> tplPaths = new ArrayList<String>();

		try {
			tplPaths.add(getPath("templates"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		final IExtensionRegistry reg = Platform.getExtensionRegistry();

		final IConfigurationElement[] configurationElements = reg.getConfigurationElementsFor(EXTENSION_NAME_REPORT);
		for (final IConfigurationElement conf : configurationElements) {
			try {
				if (conf.getName().equals("templatePath")) {
					final ITemplatePathSource tplPath = (ITemplatePathSource) conf.createExecutableExtension("provider");
					final String path = tplPath.getPath();
					// A provider path that is null or not a directory is ignored.
					if (path != null && new File(path).isDirectory()) {
						tplPaths.add(path);
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		for (final String path : tplPaths) {
			final File tplPath = new File(path);
			// Only subfolders that contain a template.xml become templates; other entries are
			// ignored.
			for (String tplFolder : tplPath.list()) {
				String tplPathUri = tplPath.toURI().toString();
				if (new File(URI.create(tplPathUri + "/" + tplFolder + "/template.xml")).exists()) {
					Template template = new Template(tplPathUri + '/' + tplFolder);
					reportTemplates.put(template.getId(), template);
				}
			}
		}

		// The second pass depends on the map being filled: dataProvider contributions attach a
		// data source to the template file whose path equals ftlName inside the template with id
		// templateId; unknown ids are ignored.
		for (final IConfigurationElement conf : configurationElements) {
			if (conf.getName().equals("dataProvider")) {
				String tId = conf.getAttribute("templateId");
				String ftlName = conf.getAttribute("ftlName");
				if (reportTemplates.containsKey(tId)) {
					Template tpl = reportTemplates.get(tId);
					for (TemplateFile t : tpl.getTemplates()) {
						if (t.getTemplatePath().equals(ftlName))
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
	 * Descriptors are kept sorted; a TreeSet keeps one element from each group that compares
	 * equal.
	 */
	private SortedSet<TestGeneratorDescriptor> generators = new TreeSet<TestGeneratorDescriptor>();

	/**
	 * returns unmodifiable sorted set of tests generators descriptors
	 *
	 * @return unmodifiable sorted set of tests generators descriptors
	 */
	public SortedSet<TestGeneratorDescriptor> getTestGenerators() {
		// Reloads on every call; the set is never cleared, so a reload only adds, and entries
		// comparing equal to existing ones are not added again.
		loadTestGeneratorsDescriptors();
		return Collections.unmodifiableSortedSet(generators);
	}

	/**
	 * Loads tests generators descriptors from extensions
	 */
	public void loadTestGeneratorsDescriptors() {
		final IExtensionRegistry reg = Platform.getExtensionRegistry();
		// Direct test generator contributions come first, then providers that each supply whole
		// arrays of descriptors.
		IConfigurationElement[] configurationElements = reg.getConfigurationElementsFor(EXTENSION_NAME_TEST_GENERATORS);
		for (final IConfigurationElement conf : configurationElements) {
			try {
				final ITestGenerator docProc = (ITestGenerator) conf.createExecutableExtension("class");
				if (docProc != null) {
					generators.add(new TestGeneratorDescriptor(conf.getAttribute("id"), conf.getAttribute("name"), docProc));
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		configurationElements = reg.getConfigurationElementsFor(EXTENSION_NAME_TEST_GENERATORS_PROVIDER);
		for (final IConfigurationElement conf : configurationElements) {
			try {
				final ITestGeneratorsProvider docProc = (ITestGeneratorsProvider) conf.createExecutableExtension("class");
				if (docProc != null) {
					TestGeneratorDescriptor[] desc = docProc.getDescriptors();
					// A provider returning null contributes nothing.
					if (desc != null)
						generators.addAll(Arrays.asList(desc));
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	private SortedSet<DocumentProcessorDescriptor> processors = new TreeSet<DocumentProcessorDescriptor>();

	/**
	 * Returns the reference to processors list.
	 *
	 * @return the reference to processors list
	 */
	public SortedSet<DocumentProcessorDescriptor> getProcessors() {
		// Reloaded each call into the same sorted set, as with test generators.
		loadDocumentProcessorDescriptors();
		return Collections.unmodifiableSortedSet(processors);
	}

	/**
	 * Loads documents processors descriptors from registered extensions
	 */
	public void loadDocumentProcessorDescriptors() {
		final IExtensionRegistry reg = Platform.getExtensionRegistry();
		final IConfigurationElement[] configurationElements = reg.getConfigurationElementsFor(EXTENSION_NAME_DOC_PROCESSOR);
		for (final IConfigurationElement conf : configurationElements) {
			try {
				final IDocumentProcessor docProc = (IDocumentProcessor) conf.createExecutableExtension("class");
				// The wizard attribute is optional; if it is missing or fails to load, the
				// descriptor is built with a null wizard.
				DocWizard wiz = null;
				try {
					wiz = (DocWizard) conf.createExecutableExtension("wizard");
				} catch (final Exception e) {
				}
				processors.add(new DocumentProcessorDescriptor(conf.getAttribute("id"), conf.getAttribute("name"), docProc, wiz));
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static String getPath(String path) throws IOException {
		// FileLocator.toFileURL turns a bundle resource URL into a file URL, extracting the
		// resource to disk if needed, so the result can be used as a plain file system path.
		URL res = FileLocator.toFileURL(getDefault().getBundle().getResource(path));
		if (res == null)
			return null;
		else
			return res.getFile();
	}


	public String getJSToolsPath() {
		String path = null;
		try {
			// Returns null if the jstools entry cannot be resolved to a file.
			path = FileLocator.toFileURL(getBundle().getEntry("jstools")).getFile();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;

	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 *
	 * @param pluginId
	 *            the plug-in ID
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String pluginId, String path) {
		return imageDescriptorFromPlugin(pluginId, path);
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	@Override
	protected ImageRegistry createImageRegistry() {
		// Adds an icon under "nodetype.<name>" for each additional node type, falling back to the
		// generic icon when none is declared, then one entry for each overlay file and a fixed set
		// of common icons.
		ImageRegistry imgreg = super.createImageRegistry();
		Map<String, NodeTypeDescriptor> types = RequalityPlugin.getAdditionalTypes();
		for (final String n : types.keySet()) {
			final NodeTypeDescriptor desc = RequalityPlugin.getAdditionalTypes().get(n);
			if (desc.getIcon() != null)
				imgreg.put("nodetype." + n,
						getImageDescriptor(desc.getPluginId(), RequalityPlugin.getAdditionalTypes().get(n).getIcon()));
			else
				imgreg.put("nodetype." + n, getImageDescriptor(desc.getPluginId(), "icons/galdafen.png"));
		}
		File f = null;
		try {
			// The overlays folder is resolved to a real directory so its files can be listed; if
			// that fails, f stays null and no overlays are registered.
			f = new File(FileLocator.toFileURL(Platform.getBundle(PLUGIN_ID).getEntry("icons/overlays")).toURI());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (f != null && f.exists()) {
			final File[] files = f.listFiles();
			for (final File file : files) {
				try {
					// Overlay keys are the bundle-relative path, e.g. a file star.png becomes
					// "icons/overlays/star.png".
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

	/**
	 * Static reference shared by the resource listener's callbacks.
	 */
	public static EclipseTracker tracker = EclipseTracker.getTracker();

	private IResourceChangeListener resourceChangeListener = new IResourceChangeListener() {
		/**
		 * Represents reaction on resource change event.
		 *
		 * @param event
		 */
		@Override
		public void resourceChanged(final IResourceChangeEvent event) {
			if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
				// A closing project stops being tracked with false, a deleted one with true; the
				// flag tells stopTracking which of the two cases it is handling.
				Activator.tracker.stopTracking((IProject) event.getResource(), false);
			} else if (event.getType() == IResourceChangeEvent.PRE_DELETE) {
				Activator.tracker.stopTracking((IProject) event.getResource(), true);
			} else if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
				// try to add new projects to interesting projects
				final IProject[] newProjects = getNewProjects();
				// Tracking runs later on the UI thread, outside the resource change notification; a
				// project whose tree was opened meanwhile (e.g. by EclipseTracker.createProject) is
				// skipped, so it is not tracked twice.
				if (newProjects.length > 0)
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							for (final IProject proj : newProjects)
								if (Activator.tracker.getTree(proj) == null)
									Activator.tracker.trackProject(proj);
						}
					});
			}
			// Refresh untracked interesting projects before a build
			if (event.getType() == IResourceChangeEvent.PRE_BUILD) {
				// Refreshes each interesting project that is not yet tracked from disk before the
				// build starts.
				final IProject[] newProjects = getNewProjects();
				for (IProject proj : newProjects)
					try {
						proj.refreshLocal(IResource.DEPTH_INFINITE, null);
					} catch (CoreException e) {
						e.printStackTrace();
					}
			}
		}
	};

	/**
	 * Cache for loadAttributeGeneratorsDescriptions; null until its first call.
	 */
	private HashMap<String, IAttributeGenerator> attributeGeneratorsMap;

	/**
	 * Filled together with coverageIdToName by loadCoverageInputMethods and shared across all
	 * instances.
	 */
	private static Map<String, CoverageStorageSourceDescriptor> coverageInputMethods;

	private static Map<String, String> coverageIdToName;

	private static IProject[] getNewProjects() {
		// Returns open catalogue projects minus projects of tracked trees that are still open;
		// e.g. catalogues A and B open with only A tracked gives [B].
		final EclipseTracker tracker = EclipseTracker.getTracker();
		final Set<IProject> openProjects = new HashSet<IProject>();
		for (final TreeDB tree : tracker.getTrees())
			if (tracker.getProject(tree).isOpen())
				openProjects.add(tracker.getProject(tree));
		final Set<IProject> curProjects = new HashSet<IProject>();
		for (final IProject proj : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			if (isInterestingProject(proj))
				curProjects.add(proj);
		// select those open project that are not tracked (need to track)
		Set<IProject> result = new HashSet<IProject>(curProjects);
		result.removeAll(openProjects);
		return result.toArray(new IProject[] {});
	}

	private static boolean isInterestingProject(IProject proj) {
		try {
			// The open check must come first because isNatureEnabled throws CoreException for a
			// closed project.
			if (proj.isOpen() == false)
				return false;
			// Only requirement catalogues are "interesting projects"
			if (proj.isNatureEnabled(ReqCatalogue.ID))
				return true;
			// Open projects without the catalogue nature are not tracked.
			return false;
		} catch (CoreException e) {
			e.printStackTrace();
			// A project whose nature cannot be read is treated as not interesting.
			return false;
		}
	}

	/**
	 * Method tracks all the open projects
	 *
	 * @throws CoreException
	 */
	private static void initTracker() throws CoreException {
		// Collects every interesting project first, then tracks only those the tracker does not
		// already track.
		final LinkedList<IProject> reqProjects = new LinkedList<IProject>();
		for (final IProject changedProject : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (isInterestingProject(changedProject))
				reqProjects.add(changedProject);
		}
		for (final IProject changedProject : reqProjects) {
			if (EclipseTracker.getTracker().isTracking(changedProject) == false)
				EclipseTracker.getTracker().trackProject(changedProject);
		}
	}

	/**
	 * Returns URI of given relative path
	 *
	 * @param path
	 *            relative path
	 * @return URI of this relative path
	 * @throws IOException
	 */
	public static URI getUrl(String path) throws IOException {
		// File.toURI makes a relative path absolute against the working directory before
		// FileLocator resolves it.
		File f = new File(path);
		return Activator.getUrl(f.toURI());
	}

	/**
	 * Returns the file URI that FileLocator resolves for the given URI
	 *
	 * @param uri
	 *            absolute URI
	 * @return resolved file URI, or null if it cannot be converted
	 * @throws IOException
	 */
	public static URI getUrl(URI uri) throws IOException {
		try {
			// Returns null when the resolved URL cannot be converted back into a URI.
			return FileLocator.toFileURL(uri.toURL()).toURI();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Affords accessible Map of coverage ids -> descriptors
	 *
	 * @return single accessible Map of coverage ids -> descriptors
	 */
	public static Map<String, CoverageStorageSourceDescriptor> getCoverageSources() {
		// Loaded on first use; callers receive the shared mutable map itself.
		if (coverageInputMethods == null)
			Activator.loadCoverageInputMethods();
		return Activator.coverageInputMethods;

	}

	/**
	 * Affords coverage source implementation for given id
	 *
	 * @param id
	 *            coverage source ID
	 * @return implementation of coverage source
	 */
	public static ICoverageStorageSource getCoverageSource(String id) {
		if (coverageInputMethods == null)
			Activator.loadCoverageInputMethods();
		// An unknown id returns null rather than throwing.
		if (coverageInputMethods.get(id) == null)
			return null;

		return coverageInputMethods.get(id).getStorageInput();
	}

	// Load all possible coverage input methods
	private static void loadCoverageInputMethods() {
		// Both maps are replaced together; a contribution that fails to load appears in neither.
		coverageInputMethods = new HashMap<String, CoverageStorageSourceDescriptor>();
		Activator.coverageIdToName = new HashMap<String, String>();
		final IExtensionRegistry reg = Platform.getExtensionRegistry();
		final IConfigurationElement[] configurationElements = reg
				.getConfigurationElementsFor(EXTENSION_NAME_COVERAGE_SOURCES);
		for (final IConfigurationElement conf : configurationElements) {
			try {
				final ICoverageStorageSource st = (ICoverageStorageSource) conf.createExecutableExtension("class");
				final String id = conf.getAttribute("id");
				coverageInputMethods.put(id,
						new CoverageStorageSourceDescriptor(id, conf.getAttribute("name"), st));
				coverageIdToName.put(id, conf.getAttribute("name"));

			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the map of coverage source names.
	 *
	 * @return map of coverage source names
	 */
	public Map<String, String> getCoverageSourceNames() {
		// Testing only the name map is enough because both maps are always loaded together.
		if (Activator.coverageIdToName == null)
			Activator.loadCoverageInputMethods();

		return Activator.coverageIdToName;
	}

	public static IProject getProjectByName(String teamProjectName) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		// getProject returns a handle even when no such project exists; callers must check exists
		// themselves.
		IProject project = root.getProject(teamProjectName);
		return project;
	}

	/**
	 * Loads attribute generators from extensions into attributeGeneratorsMap
	 * on first call
	 *
	 * @return map of attribute generator ids to generators
	 */
	public Map<String, IAttributeGenerator> loadAttributeGeneratorsDescriptions() {

		// Filled from the registry on the first call only; later calls return the same map even if
		// contributions change.
		if (attributeGeneratorsMap == null) {
			attributeGeneratorsMap = new HashMap<String, IAttributeGenerator>();

			final IExtensionRegistry reg = Platform.getExtensionRegistry();
			final IConfigurationElement[] configurationElements = reg
					.getConfigurationElementsFor(EXTENSION_NAME_ATTRIBUTE_GENERATORS);
			for (final IConfigurationElement conf : configurationElements) {
				try {
					IAttributeGenerator generator = (IAttributeGenerator) conf.createExecutableExtension("class");
					final String id = conf.getAttribute("id");
					// Generators are keyed by their id attribute; a later contribution with the
					// same id replaces an earlier one.
					attributeGeneratorsMap.put(id, generator);

				} catch (final Exception e) {
					e.printStackTrace();
				}

			}
		}
		return attributeGeneratorsMap;

	}

	public static void executeCommand(IHandler h, Map<?, ?> params) throws ExecutionException {
		// Needs an active window; the event carries the given parameters, no trigger, and the
		// handler service's current evaluation context.
		final IHandlerService hndlrService = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getService(IHandlerService.class);
		h.execute(new ExecutionEvent(params, null, hndlrService.getCurrentState()));
	}

	/**
	 * This function returns maximum substring of <strong>first</strong>
	 * substring which starts with first characters and fully included to string
	 * <strong>second</strong>
	 *
	 * @param first
	 * @param second
	 * @return length of the common prefix
	 */
	private int maxFirstSubstring(String first, String second) {
		// Returns the length of the shared prefix, e.g. "abcd" and "abxy" give 2; it is 0 when
		// either string is null or empty.
		int s = 0;

		if (first == null || second == null || first.length() == 0 || second.length() == 0)
			return s;
		int fl = first.length();
		int sl = second.length();
		for (s = 0; s < Math.min(sl, fl); s++) {
			if (first.charAt(s) != second.charAt(s)) {
				break;
			}
		}
		return s;
	}

	/**
	 * This function creates relative path for @fname to be included in
	 * relatively to project location
	 *
	 * @param fname
	 * @param proj
	 * @return
	 */
	public String getProjectRelatedPath(String fname, IProject proj) {
		String projPath = proj.getLocationURI().toString();
		// e.g. fname "file:/ws/other/a.txt" and project "file:/ws/proj" share "file:/ws/", so s =
		// 9.
		int s = maxFirstSubstring(fname, projPath);
		// The prefix is cut back to the last whole path segment shared by both.
		if (s > 0 && projPath.charAt(s - 1) != '/'
				&& !((s == projPath.length() || projPath.charAt(s) == '/')
						&& (s == fname.length() || fname.charAt(s) == '/')))
			s = projPath.lastIndexOf('/', s - 1) + 1;
		// With almost no shared prefix there is no common base, so the name is returned unchanged.
		if (s < 2)
			return fname;
		int pos = projPath.indexOf("/", s);
		// Counts the project path segments left after the shared prefix, each needing one "../";
		// for project "file:/ws/proj" and s = 9 that is 1.
		int upcount = (projPath.length() > s) ? 1 : 0;
		for (; pos > -1; pos = projPath.indexOf("/", pos + 1)) {
			upcount++;
		}
		StringBuilder sb = new StringBuilder("./");
		for (int i = 0; i < upcount; i++) {
			sb.append("../");
		}
		// Continuing the example, end is "other/a.txt" and the result is "./../other/a.txt"; a
		// file inside the project, "file:/ws/proj/a.txt", gets upcount 0 and becomes "./a.txt".
		String end = fname.substring(s);
		// Drops the leading slash of the rest so that the joint does not produce a double slash.
		if (sb.charAt(sb.length() - 1) == '/' && end.length() > 0 && end.charAt(0) == '/')
			end = end.substring(1);
		sb.append(end);
		return sb.toString();
	}

	public ICVSClient getSVCClientForTeamProvider(String teamProviderId) {
		// Returns the first client registered for the provider, or null when none is registered.
		if (supportMap.containsKey(teamProviderId) && supportMap.get(teamProviderId).size() != 0)
			return supportMap.get(teamProviderId).get(0);

		return null;
	}

	public CVSManager getCVSManager() {
		// Created on first request and reused after that.
		if (cvclManager == null)
			cvclManager = new CVSManager();
		return cvclManager;

	}
}
