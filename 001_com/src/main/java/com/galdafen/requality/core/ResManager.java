package com.galdafen.requality.core;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import com.galdafen.requality.report.Template;

/**
 * Entry point to the projects (TreeDBs) of the running host. It hands every call to the trees
 * tracker in use: the Eclipse plug-in sets its workspace tracker with setTreesTracker, while the
 * command line and the services open a folder of projects with getManager(String[]), which uses a
 * FilesTracker when no tracker has been set.
 */
public class ResManager {

	/**
	 * Shared by all manager calls: set by the host, or set to a FilesTracker by
	 * getManager(String[]) when still null.
	 */
	private static IResTracker treesTracker = null;
	private static ResManager manager = null;

	private ResManager() {
	}

	public static synchronized void setTreesTracker(IResTracker tracker) {
		treesTracker = tracker;
	}

	public static synchronized ResManager getManager() {
		if (manager == null)
			manager = new ResManager();
		return manager;
	}

	/**
	 * config holds the workspace folder and the templates folder, as paths or as file URIs. The
	 * tracker is set before it is initialised, because loading the trees already reaches the
	 * manager.
	 */
	public static synchronized ResManager getManager(String[] config) {
		// A tracker the host set earlier is kept; only its init runs with the new config.
		if (treesTracker == null)
			treesTracker = new FilesTracker();
		String[] params = new String[config.length];
		for (int i = 0; i < config.length; i++)
			params[i] = toURI(config[i]);
		ResManager rm = getManager();
		treesTracker.init(params);
		return rm;
	}

	/**
	 * A string that already is an absolute URI is kept; any other one is taken as a file path.
	 * A trailing slash is dropped, since the tracker appends "/" and the project name.
	 */
	private static String toURI(String location) {
		if (location == null)
			return null;
		String uri = null;
		try {
			URI u = new URI(location);
			// a one-letter scheme is a Windows drive, not a URI scheme
			if (u.isAbsolute() && u.getScheme().length() > 1)
				uri = location;
		} catch (URISyntaxException e) {
		}
		if (uri == null)
			uri = new File(location).toPath().toAbsolutePath().normalize().toUri().toString();
		// Path.toUri ends an existing directory with "/"; the loop trims it but stops at a slash
		// that directly follows a scheme, as in ":/" or "://".
		while (uri.endsWith("/") && !uri.endsWith(":/") && !uri.endsWith("://"))
			uri = uri.substring(0, uri.length() - 1);
		return uri;
	}

	private IResTracker getTracker() {
		return treesTracker;
	}

	/**
	 * Without a tracker no tree is registered: the lookups find nothing and there is no cache to
	 * clear. A tree opened straight from its folder (as the command line converter does) then
	 * has no name here.
	 */
	public TreeDB[] getTreeDBs() {
		if (getTracker() == null)
			return new TreeDB[0];
		return getTracker().getTreeDBs();
	}

	public TreeDB getTreeDB(String name) {
		if (getTracker() == null)
			return null;
		return getTracker().getTreeDB(name);
	}

	public String getName(TreeDB db) {
		if (getTracker() == null)
			return null;
		return getTracker().getName(db);
	}

	public TreeDB createProject(String name) {
		// Precondition: a tracker is set; unlike the lookups, createProject and remove have no
		// null guard.
		return getTracker().createProject(name);
	}

	public void remove(String name) {
		getTracker().remove(name);
	}

	/**
	 * The project folder as a URI string. Without a tracker it is the folder of the tree's
	 * storage.
	 */
	public String getLocation(TreeDB db) {
		if (getTracker() == null)
			return db.getStorage().getRootStorage().getLocation().toUri().toString();
		return getTracker().getLocation(db);
	}

	/**
	 * The report templates the tracker knows by id; null without a tracker.
	 */
	public Map<String, Template> getReportTemplates() {
		if (getTracker() == null)
			return null;
		return getTracker().getReportTemplates();
	}

	public void clearCache(TreeDB db) {
		if (getTracker() != null)
			getTracker().clearCache(db);
	}

	public void reOpen(TreeDB db) {
		if (getTracker() != null)
			getTracker().reOpen(db);
	}

	/**
	 * Without a tracker (a tree opened straight from its folder, as the command line converter
	 * does) the working directory holds the cross-project cache.
	 */
	public java.nio.file.Path getGlobalCacheLocation() {
		if (getTracker() == null)
			return new File("").getAbsoluteFile().toPath();
		return getTracker().getGlobalCacheLocation();
	}
}
