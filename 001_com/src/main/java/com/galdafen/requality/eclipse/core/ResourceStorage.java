/*
 * Stores a tree of nodes in an Eclipse project, one JSON file per node. root.json at the project
 * root is the root node, and the children of a node "x" live in a folder "x" beside x.json; the
 * root's children live in "root". Attachments live in a sibling folder "x_resources". The nested
 * ResourceMap keeps a two-way UUID/IFile map and persists it in the cache storage under the root
 * UUID, so later starts can reload it without scanning. Each change is wrapped in an
 * IWorkspaceRunnable and run under a scheduling rule with the delta processor switched off.
 * Delta-target notifications run around each change.
 */
package com.galdafen.requality.eclipse.core;

import com.galdafen.requality.core.AbstractTreeStorage;
import com.galdafen.requality.core.CacheStorage;
import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.IUUIDsCached;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.HtmlValueProvider;
import com.galdafen.requality.eclipse.natures.ReqCatalogue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.json.JSONException;

/**
 * Two read-write locks guard the state: rwl for the storage's own operations and the ResourceMap's
 * lock for its maps. Every shown method that takes both takes the storage lock first.
 */
public class ResourceStorage extends AbstractTreeStorage implements IUUIDsCached {

	/**
	 * Returns the same DeltaProcessor as getDeltaProcessor, typed as the workspace listener
	 * interface.
	 */
	public IResourceChangeListener getResourceChangeListener() {
		return deltaProcessor;
	}

	public DeltaProcessor getDeltaProcessor() {
		return deltaProcessor;
	}

	/**
	 * A node whose id is "req1" keeps its attachments in the folder "req1_resources" next to
	 * req1.json.
	 */
	public static final String RESOURCE_POSTFIX = "_resources";

	private static final String ROOT_NODE_FILENAME = "root.json";

	private Map<UUID, Map<String, AttributeDefinition>> activeAttributesD = new HashMap<UUID, Map<String, AttributeDefinition>>();
	/**
	 * Attributes per node as last written by saveStorageAttributes. getStorageAttributes returns
	 * these without reading the file, and remove, clearCaches, clearCachedCache and
	 * forgetAttributes drop them.
	 */
	private Map<UUID, Map<String, AttributeDefinition>> activeAttributes = new HashMap<UUID, Map<String, AttributeDefinition>>();

	private IProject project;
	private UUID rootNodeUUID = null;
	/**
	 * Scheduling rule of the workspace run in progress. run combines it with the rule of any run
	 * nested inside that one.
	 */
	private ISchedulingRule activeRules = null;
	/**
	 * First thread that called runWithoutDeltaProc. No shown code resets it.
	 */
	private Thread activeThread = null;
	private DeltaProcessor deltaProcessor = null;

	/**
	 * The order matters. The CacheStorage must exist before getResourceMap() runs, because loading
	 * the map reads and writes cs. The field initializer has already built resourceMap before this
	 * body runs.
	 */
	public ResourceStorage(IProject project) {
		deltaProcessor = new DeltaProcessor(this);
		this.project = project;
		EclipseTracker.getTracker().assignTreeDB(project, this);
		cs = new CacheStorage(this, "");
		try {
			cs.getConnection();
			// Refreshes the cache file so the workspace tree matches what is on disk.
			project.getFile(".reqcache").refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// Triggers the first map build: either a load from the stored "_uuids" map or a full scan
		// of the project.
		getResourceMap();
	}

	/**
	 * Resolves the node's file through the map and returns the sibling folder "<id>_resources".
	 * The folder may not exist yet. Returns null when the UUID is not mapped.
	 */
	public IFolder getResourceFolder(UUID uuid) {
		readLock();
		IFolder resFolder = null;
		try {
			String id = getNodeId(uuid);
			IFile file = getResource(uuid);
			if (file == null)
				return null;
			resFolder = file.getParent().getFolder(new Path(id + RESOURCE_POSTFIX));
			return resFolder;
		} finally {
			boolean rl = true;
			boolean wl = false;
			if (rl)
				readUnlock();
			if (wl)
				writeUnlock();
		}
	}

	/**
	 * Memoized under the object monitor. Once root.json has been read, later calls return the
	 * stored UUID without touching the file.
	 */
	@Override
	public UUID getRootNode() {
		synchronized (this) {
			if (rootNodeUUID != null)
				return rootNodeUUID;
			readLock();
			try {

				IFile file = project.getFile(ROOT_NODE_FILENAME);
				// Nothing is stored when root.json is absent, so a later call checks the file
				// again.
				if (!file.exists())
					return null;

				rootNodeUUID = getUUId(file);
				return rootNodeUUID;
			} finally {
				readUnlock();
			}
		}
	}

	/**
	 * The root always yields "/". Any other node yields its file name without the extension. An
	 * unmapped UUID yields null.
	 */
	@Override
	public String getNodeId(UUID uuid) {
		readLock();
		try {
			if (uuid == null)
				return null;
			if (uuid.equals(getRootNode()))
				return "/";

			IFile file = getResource(uuid);
			if (file == null) {
				return null;
			}

			String jext = file.getFileExtension();
			String fileName = file.getName();
			// For "req1.json" the extension "json" has length 4, so 5 characters are dropped and
			// the result is "req1".
			return fileName.substring(0, fileName.length() - (jext.length() + 1));
		} finally {
			readUnlock();
		}
	}

	/**
	 * Returns the cached map for nodes saved in this session. Otherwise it parses the node's file,
	 * and an unmapped node yields an empty map.
	 */
	@Override
	public Map<String, AttributeDefinition> getStorageAttributes(UUID uuid) {
		readLock();
		try {
			if (activeAttributes.containsKey(uuid)) {
				return activeAttributes.get(uuid);
			}
			IFile file = getResource(uuid);
			if (file == null) {
				return new HashMap<String, AttributeDefinition>();
			}

			String nodeSource = readFile(file);

			try {
				Map<String, AttributeDefinition> mp = NodeMapper.getAttributes(uuid, nodeSource);
				activeAttributesD.put(uuid, mp);
				return mp;
			} catch (JSONException e) {
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				Map<String, AttributeDefinition> result = new HashMap<String, AttributeDefinition>();
				result.put("_description",
						new AttributeDefinition(uuid, "_description", AttributeAvailability.LOCAL,
								new HtmlValueProvider(AttributeType.HTML, stackTrace.toString()), Flag.HIDDEN));
				result.put("_type",
						new AttributeDefinition(uuid, "_type", AttributeAvailability.LOCAL, new ConstValueProvider(AttributeType.STRING, "ErrorNode"), Flag.HIDDEN));
				activeAttributesD.put(uuid, result);
				return result;
			}
		} finally {
			readUnlock();
		}

	}

	/**
	 * Runs under the storage write lock so no read sees a half-cleared state.
	 */
	@Override
	public void clearCaches() {
		writeLock();
		try {
			super.clearCaches();
			ResourceStorage rs = this;
			activeAttributes.clear();
			rs.clearAll();
			getCacheStorage().clearCached();
			// clearAll has set resinited to false, so the getResourceMap() call inside initRoot
			// rebuilds the whole map (reload or rescan) before the root is read again.
			rs.initRoot();
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Drops the attributes kept for the node since it was last read or saved, so the next read
	 * takes them from its file again (the file was changed outside the storage).
	 */
	public void forgetAttributes(UUID uuid) {
		writeLock();
		try {
			activeAttributes.remove(uuid);
		} finally {
			writeUnlock();
		}
	}

	@Override
	public UUID getParent(UUID uuid) {
		readLock();
		try {
			if (getResource(uuid) == null)
				return null;
			return getParent(getResource(uuid));
		} finally {
			readUnlock();
		}
	}

	/**
	 * Drops the node's entries from both this storage's cache and the shared CP cache, then
	 * deletes every marker on the node file and below it. A node without a mapped file only loses
	 * the cache entries.
	 */
	public void clearPersistent(UUID uuId) {
		this.getCacheStorage().clearCachedCache(uuId.toString());
		TreeDB.getCPCacheStorage().clearCachedCache(uuId.toString());
		IFile file = this.getResource(uuId);
		if (file == null)
			return;
		if (file.exists() && file.isAccessible()) {
			try {
				file.deleteMarkers(null, false, IResource.DEPTH_INFINITE);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Persistent values are stored as attributes of markers whose type is "com.galdafen.requality."
	 * + marker. The value comes from the first marker that carries the key. Returns null when the
	 * file is missing or inaccessible, or when no marker has the key.
	 */
	public String getPersistent(UUID uid, String marker, String key) {
		IFile file = this.getResource(uid);
		if (file != null) if (file.exists() && file.isAccessible()) {
			try {
				IMarker[] mrks = file.findMarkers("com.galdafen.requality." + marker, false, IResource.DEPTH_ZERO);
				for (IMarker mrk : mrks) {
					Object o = mrk.getAttribute(key);
					if (o != null) {
						String id = o.toString();
						if (id != null) return id;
					}
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads several keys from the markers of the given type on the node file. When two markers
	 * carry the same key, the later one in the array wins. Returns null when the file is unmapped,
	 * missing or inaccessible. Returns an empty map when no marker carries a key.
	 */
	public Map<String, String> getPersistents(UUID uid, String marker, Set<String> keys) {
		IFile file = this.getResource(uid);
		if (file == null) return null;
		if (file.exists() && file.isAccessible()) {
			try {
				IMarker[] mrks = file.findMarkers("com.galdafen.requality." + marker, false, IResource.DEPTH_ZERO);
				Map<String, String> ret = new HashMap<String, String>();
				for (IMarker mrk : mrks) {
					for (String key : keys) {
						Object o = mrk.getAttribute(key);
						if (o != null) {
							String id = o.toString();
							ret.put(key, id);
						}
					}
				}
				return ret;
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Writes the key into the first marker of type "com.galdafen.requality." + marker, creating
	 * that marker when none exists. Unmapped, missing or inaccessible files are skipped without
	 * notice.
	 */
	public void setPersistent(UUID uid, String marker, String key, String val) {
		IFile file = this.getResource(uid);
		if (file != null) {
			if (file.exists() && file.isAccessible()) {
				try {
					IMarker[] ms = file.findMarkers("com.galdafen.requality." + marker, false, IResource.DEPTH_ZERO);
					IMarker m = null;
					if (ms == null || ms.length < 1)
						m = file.createMarker("com.galdafen.requality." + marker);
					else
						m = ms[0];
					// join on the current thread with a timeout acts as a 100 ms sleep. The loop
					// waits until a freshly created marker reports that it exists.
					while (!m.exists())
						Thread.currentThread().join(100);
					m.setAttribute(key, val);
				} catch (CoreException ez) {
					ez.printStackTrace();
				} catch (InterruptedException ey) {
					ey.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes several keys into one marker of the given type, creating it if needed.
	 */
	public void setPersistents(UUID uid, String marker, Map<String, String> vals) {
		IFile file = this.getResource(uid);
		if (file != null) {
			if (file.exists() && file.isAccessible()) {
				try {
					IMarker[] ms = file.findMarkers("com.galdafen.requality." + marker, false, IResource.DEPTH_ZERO);
					IMarker m = null;
					if (ms == null || ms.length < 1)
						m = file.createMarker("com.galdafen.requality." + marker);
					else {
						m = ms[0];
						Set<String> ks = new HashSet<String>();
						if (m.getAttributes() != null)
							ks = new HashSet<String>(m.getAttributes().keySet());
						// setAttributes replaces the marker's whole attribute set. To keep
						// existing keys, every current key the caller did not supply is copied
						// into the caller's own map first. For example, marker {a=1,b=2} with vals
						// {b=5} ends as {a=1,b=5}.
						if (!ks.isEmpty()) {
							String[] allkeys = ks.toArray(new String[0]);
							Object[] allvals = m.getAttributes(allkeys);
							for (int i = 0; i < allkeys.length; i++) {
								String s = allkeys[i];
								if (s != null) {
									if (!vals.containsKey(s))
										vals.put(s, allvals[i].toString());
								}
							}
						}
					}
					while (!m.exists())
						Thread.currentThread().join(100);
					m.setAttributes(vals);
				} catch (CoreException ez) {
					ez.printStackTrace();
				} catch (InterruptedException ey) {
					ey.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Derives the parent from the folder layout. The file's folder name is the parent id, and the
	 * parent file sits one level up. Example: root/req1/req2.json leads to root/req1.json, and
	 * root/req1.json leads to root.json. A file directly in the project (root.json) has no parent.
	 */
	public UUID getParent(IFile file) {
		readLock();
		try {
			if (file.getParent().getType() == IResource.PROJECT) {
				return null;
			}
			String folderName = file.getParent().getName();
			String parentId = folderName.substring(0, folderName.length());
			IContainer parentFolder = file.getParent().getParent();
			IFile parentResource = parentFolder.getFile(new Path(parentId + ".json"));

			// When the parent file is gone from the workspace, for example during a move or
			// delete, the UUID still mapped to that path is used.
			if (!parentResource.exists()) {
				if (this.getResourceMap().inCache(parentResource))
					return this.getResourceMap().cacheGet(parentResource);
				return null;
			}

			return getUUId(parentResource);
		} finally {
			readUnlock();
		}

	}

	public boolean inCache(IFile f) {
		return getResourceMap().inCache(f);
	}

	public UUID getUUId(IFile file) {
		return getUUId(file, true);
	}

	/**
	 * With withcache true, a mapped file returns its UUID without any I/O. Otherwise the file is
	 * read and parsed, and the result is mapped.
	 */
	public UUID getUUId(IFile file, boolean withcache) {
		String ext = file.getFileExtension();
		// Any extension containing "json" passes here, but readFile then requires the exact
		// extension "json" and returns null otherwise.
		if (ext == null || (!ext.contains("json"))) return null;
		boolean hasp = false;
		if (withcache) if (getResourceMap().inCache(file)) return getResourceMap().cacheGet(file);

		try {
			// The read, the parse and the map update happen under the map's write lock as one
			// step. The lock is reentrant, so callers that already hold it, such as the scan, can
			// use this method.
			getResourceMap().writeLock();
			UUID uid = null;
			uid = getFileUUID(file);
			if (uid != null) {
				// save is false here, so cachePut only raises the changed flag. The stored
				// "_uuids" map is updated later by saveUUIDs.
				getResourceMap().cachePut(file, uid, true, false);
			}
			return uid;
		} finally {
			getResourceMap().writeUnlock();
		}
	}

	Job j = null;
	Stack<Object[]> toup = new Stack<Object[]>();

	/**
	 * Returns null, with a log entry, for an empty or unreadable file or for JSON that fails to
	 * parse.
	 */
	public UUID getFileUUID(IFile file) {
		try {
			String content = readFile(file);

			if (content == null || content.isEmpty()) {
				RLogger.logInfo("Empty file " + file.getFullPath().toString());
				return null;
			}
			return NodeMapper.getUUId(content);

		} catch (JSONException e) {
			RLogger.logError(CoreUtils.getTrace(e));
		}
		return null;
	}

	/**
	 * Lists the .json files in the node's children folder and resolves each through getUUId, so
	 * mapped files cost no I/O. An unmapped parent or a missing folder yields an empty set.
	 */
	@Override
	public Collection<UUID> getChildren(UUID parentUUId) {
		Collection<UUID> result = new HashSet<UUID>();
		IFile parentFile = getResource(parentUUId);
		if (parentFile == null) return result;
		String nodeId = getNodeId(parentUUId);
		if (nodeId == null) return result;

		// The root's id is "/", but its children folder beside root.json is named "root".
		if (nodeId.equals("/"))
			nodeId = "root";

		IFolder childrenFolder = parentFile.getParent().getFolder(Path.fromOSString(nodeId));
		if (!childrenFolder.exists())
			return result;

		try {
			for (IResource res : childrenFolder.members()) {
				if (res.getType() == IResource.FILE) {
					if (res.getName().endsWith(".json")) {
						if (res.exists()) {
							try {
								UUID childUUID = getUUId((IFile) res);
								if (childUUID != null)
									result.add(childUUID);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * True only when the UUID is in the map. Nodes not yet scanned or loaded count as unloadable.
	 */
	@Override
	public boolean canLoad(UUID uuid) {
		return getResourceMap().inCache(uuid);
	}

	/**
	 * Returns null for a file whose extension is not exactly "json", for a missing file, or when
	 * the workspace refuses its contents. The file's own charset is used for decoding.
	 */
	public static String readFile(IFile file) {
		try {
			String fileExt = file.getFileExtension();
			if (fileExt == null || !(fileExt.equals("json")))
				return null;

			if (!file.exists())
				return null;

			StringBuilder jsonsb = new StringBuilder();
			Scanner s = new Scanner(file.getContents(true), file.getCharset());
			while (s.hasNextLine()) {
				// Each line is trimmed and rejoined with "\n". Indentation is lost, but JSON
				// parsing is unaffected because JSON strings cannot hold raw line breaks.
				jsonsb.append(s.nextLine().trim());
				jsonsb.append("\n");
			}
			s.close();
			return jsonsb.toString();

		} catch (CoreException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same line handling as the IFile version, for compare-editor inputs, with the contents always
	 * decoded as UTF-8.
	 */
	public static String readFile(IStreamContentAccessor file) {
		try {
			StringBuilder jsonsb = new StringBuilder();
			Scanner s = new Scanner(file.getContents(), "UTF-8");
			while (s.hasNextLine()) {
				jsonsb.append(s.nextLine().trim());
				jsonsb.append("\n");
			}
			s.close();
			return jsonsb.toString();

		} catch (CoreException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the location URI of the resources folder even when that folder has not been created
	 * yet. An unmapped node yields null.
	 */
	@Override
	public URI getNodeResourcePath(UUID uuId) {
		IFolder folder = getResourceFolder(uuId);
		if (folder == null)
			return null;
		return getResourceFolder(uuId).getLocationURI();
	}

	public IProject getProject() {
		return project;
	}

	/**
	 * The stream is returned open, and the caller must close it. An unmapped node, a missing
	 * folder or a missing file yields null.
	 */
	@Override
	public InputStream getResourceContents(UUID uuid, String resName) {

		try {
			IFolder resFolder = getResourceFolder(uuid);
			if (resFolder != null && resFolder.exists()) {
				IFile f = resFolder.getFile(resName);
				if (f != null) {
					if (f.exists()) {
						return f.getContents();
					}
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean isResourceExists(UUID uuid, String resName) {
		if (resName == null)
			return false;
		IFolder resFolder = getResourceFolder(uuid);
		if (resFolder != null && resFolder.exists()) {
			return resFolder.getFile(resName).exists();
		}
		return false;
	}

	/**
	 * Adds each file as a path relative to the start folder, with a leading "/". For example,
	 * "img/a.png" becomes "/img/a.png". Folders whose names start with ".svn" are skipped along
	 * with their contents.
	 */
	private void recursiveResourceList(IFolder folder, String path, Set<String> result) throws CoreException {
		if (folder.getName().startsWith(".svn"))
			return;
		for (IResource res : folder.members()) {
			String curPath = path + "/" + res.getName();
			if (res instanceof IFolder) {
				recursiveResourceList((IFolder) res, curPath, result);
			} else {
				result.add(curPath);
			}
		}
	}

	@Override
	public Set<String> listResources(UUID uuid) {
		Set<String> result = new HashSet<String>();
		try {
			IFolder ifld = getResourceFolder(uuid);
			if (ifld != null && ifld.exists()) {
				recursiveResourceList(ifld, "", result);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public String getName() {
		return project.getName();
	}

	/**
	 * With no parent the result is root.json. Otherwise it is "<id>.json" inside the parent's
	 * children folder. The file is only a handle and may not exist.
	 */
	private IFile getFile(UUID parentUUId, final String id, final boolean create, final IProgressMonitor monitor) {
		IFile file = null;
		if (parentUUId == null)
			file = project.getFile(ROOT_NODE_FILENAME);
		else {
			IFolder childFolder = getParentFolder(parentUUId, id, null);
			if (childFolder == null)
				return null;
			file = childFolder.getFile(id + ".json");
		}
		return file;
	}

	/**
	 * The children folder of the parent shares the parent file's name minus ".json", which is the
	 * 5 characters removed. For example, root/req1.json gives the folder root/req1. The folder is
	 * only a handle and may not exist. Returns null for an unmapped parent.
	 */
	private IFolder getParentFolder(UUID parentUUId, final String id, final IProgressMonitor monitor) {
		if (parentUUId == null)
			return null;
		IFile pfile = getFile(parentUUId);
		if (pfile == null) {
			RLogger.logInfo("parid null");
			return null;
		}
		String name = pfile.getName();
		IFolder childFolder = null;

		if (pfile.getParent().getType() == IResource.PROJECT) {
			childFolder = ((IProject) pfile.getParent()).getFolder(name.substring(0, name.length() - 5));
		} else {
			childFolder = ((IFolder) pfile.getParent()).getFolder(name.substring(0, name.length() - 5));
		}
		return childFolder;
	}

	/**
	 * Storage-level lock. Read methods take the read lock, and structural changes take the write
	 * lock for their whole duration.
	 */
	ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

	long time;

	private void writeLock() {
		rwl.writeLock().lock();
	}

	private void writeUnlock() {
		rwl.writeLock().unlock();
	}

	/**
	 * The read-lock helpers have package access so other classes in this package can take the
	 * lock.
	 */
	void readLock() {
		rwl.readLock().lock();
	}

	void readUnlock() {
		rwl.readLock().unlock();
	}

	/**
	 * Order of steps: map the UUID, notify beforeCreated, write the JSON, force UTF-8, map the
	 * UUID again with the final file, checkpoint. After that a separate run notifies created.
	 */
	@Override
	public void createStorageNode(final UUID parentUUId, final UUID uuid, final String id,
			final Map<String, AttributeDefinition> attrs) {
		writeLock();
		try {
			final IFolder pfldr = getParentFolder(parentUUId, id, null);

			// IWorkspace.run executes this runnable on the calling thread, so the storage write
			// lock taken above is still held inside it.
			IWorkspaceRunnable createJob = new IWorkspaceRunnable() {
				@Override
				public void run(final IProgressMonitor monitor) throws CoreException {
					if (pfldr != null) {
						if (!pfldr.exists()) {
							try {
								pfldr.create(true, true, monitor);
							} catch (CoreException e) {
								e.printStackTrace();
							}
						}
					}
					boolean wu = false;
					try {
						IFile file = getFile(parentUUId, id, true, monitor);
						getResourceMap().writeLock();
						wu = true;
						try {
							// The UUID is mapped before the file exists, so getFile(uuid) and
							// delta-target listeners called during creation can already resolve
							// the node.
							getResourceMap().cachePut(file, uuid, false, true);
						} finally {
							if (wu) {
								getResourceMap().writeUnlock();
								wu = false;
							}
						}
						if (file == null)
							return;
						if (getDeltaTarget() != null)
							getDeltaTarget().beforeCreated(uuid, parentUUId, attrs, true);
						getResourceMap().writeLock();
						wu = true;

						activeAttributesD.put(uuid, new HashMap<String, AttributeDefinition>(attrs));
						// Attributes are serialized with a 4-space indent and written as UTF-8
						// bytes, which the charset check below matches.
						String jsonString = NodeMapper.toJSON(uuid, mapToList(attrs), true).toString(4);
						InputStream in = new ByteArrayInputStream(jsonString.getBytes("UTF-8"));
						if (file.exists()) {
							file.setContents(in, true, true, monitor);
						} else {
							try {
								// If create fails, for example because the file exists on disk but
								// not in the workspace tree, the contents are written over it
								// instead.
								file.create(in, true, monitor);
							} catch (CoreException re) {
								try {
									file.setContents(in, true, true, monitor);
								} catch (CoreException re2) {
									re2.printStackTrace();
								}
							}
						}
						file = getFile(parentUUId, id, true, monitor);
						if (file == null)
							return;
						if (!file.getParent().exists())
							return;
						// A file whose charset is not UTF-8 is refreshed and switched to UTF-8 so
						// readFile decodes the bytes written above correctly.
						if (file.exists())
							if (!file.getCharset().toUpperCase().equals("UTF-8")) {
								try {
									file.refreshLocal(IResource.DEPTH_ZERO, monitor);
									file.setCharset("UTF-8", monitor);
								} catch (CoreException ce) {
									ce.printStackTrace();
								}
							}
						getResourceMap().cachePut(file, uuid, true, true);
						if (wu) {
							wu = false;
							getResourceMap().writeUnlock();
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (wu) {
							wu = false;
							getResourceMap().writeUnlock();
						}
					}

					IWorkspace works = ResourcesPlugin.getWorkspace();
					// checkpoint(false) lets the workspace broadcast the changes made so far
					// without waiting for the outer operation to end.
					works.checkpoint(false);
				}
			};

			waitAccess(project);

			IWorkspace works = ResourcesPlugin.getWorkspace();
			IResourceRuleFactory ruleFactory = works.getRuleFactory();

			// The rule is computed before the runnable runs, while a new UUID is still unmapped.
			// getFile(uuid) then resolves to root.json, so the create rule covers the project.
			runWithoutDeltaProc(createJob,
					MultiRule.combine(ruleFactory.modifyRule(getFile(getRootNode())), ruleFactory.createRule(getFile(uuid).getParent())));

			// The created notification runs as its own workspace operation, after the file write
			// has completed and been checkpointed.
			runWithoutDeltaProc(new IWorkspaceRunnable() {
				@Override
				public void run(final IProgressMonitor monitor) throws CoreException {
					if (getDeltaTarget() != null)
						getDeltaTarget().created(uuid, true);
				}
			}, null);

		} finally {
			writeUnlock();
		}
	}

	/**
	 * Renames the node file, its resources folder and its children folder, then rewrites the map
	 * entries for the node and every descendant.
	 */
	@Override
	public void changeNodeId(final UUID uuid, final String id) {
		writeLock();
		try {
			IWorkspace works = ResourcesPlugin.getWorkspace();
			IResourceRuleFactory ruleFactory = works.getRuleFactory();
			IWorkspaceRunnable changeNodeId = new IWorkspaceRunnable() {
				@Override
				public void run(final IProgressMonitor monitor) throws CoreException {
					String nodeId = getNodeId(uuid);

					// Renaming to the current id does nothing.
					if (id.equals(nodeId))
						return;

					IFile nodeFile = getResource(uuid);
					if (nodeFile == null || nodeFile.getParent() == null) {
						return;
					}
					IPath newPath = nodeFile.getParent().getFullPath(); // change
																		// node
																		// name
					newPath = newPath.addTrailingSeparator();
					IPath newFilePath = newPath.append(id + ".json");
					if (nodeFile.getFullPath().equals(newFilePath))
						return;
					try {
						// If moving the node file fails, the folders and the map are left
						// untouched.
						nodeFile.move(newFilePath, true, monitor);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

					// newPath is a workspace path that starts with the project segment.
					// makeRelativeTo turns it into a project-relative path for getFolder.
					IFolder folder = project.getFolder(newPath.append(nodeId + RESOURCE_POSTFIX).makeRelativeTo(project.getFullPath())); // rename files
																								// folder
					if (folder.exists()) {
						folder.move(newPath.append(id + RESOURCE_POSTFIX), true, monitor);
					}
					folder = project.getFolder(newPath.append(nodeId).makeRelativeTo(project.getFullPath())); // rename children
																		// folder
					if (folder.exists()) {
						try {
							folder.move(newPath.append(id), true, monitor);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Example: renaming a to b in root maps root/b.json to the node. updatePath
					// then remaps every cached file under root/a, such as root/a/x.json, to the
					// same path under root/b.
					final IFile newFile = project.getFile(newFilePath.makeRelativeTo(project.getFullPath()));
					getResourceMap().cacheReplace(nodeFile, newFile, uuid, project);
					getResourceMap().updatePath(nodeFile.getParent().getLocation().append(nodeId), newFile.getParent().getLocation().append(id),
							project);
					IFile file = nodeFile;
					if (!file.getParent().exists())
						return;
					if (file.exists())
						if (!file.getCharset().toUpperCase().equals("UTF-8")) {
							try {
								file.refreshLocal(IResource.DEPTH_ZERO, monitor);
								file.setCharset("UTF-8", monitor);
							} catch (CoreException ce) {
								ce.printStackTrace();
							}
						}
					IWorkspace works = ResourcesPlugin.getWorkspace();
					works.checkpoint(false);
				}
			};

			waitAccess(project);
			getNodeId(uuid);

			// Covers the root file and a move of the node file within its folder.
			runWithoutDeltaProc(changeNodeId,
					MultiRule.combine(ruleFactory.modifyRule(getFile(getRootNode())), ruleFactory.moveRule(getFile(uuid), getFile(uuid).getParent())));

		} finally {
			writeUnlock();
		}
	}

	/**
	 * Depth-first: every child is removed through this method before the node itself. Each child
	 * therefore gets its own notifications and map cleanup.
	 */
	@Override
	public void remove(final UUID uuid) {
		Collection<UUID> children = getChildren(uuid);
		for (final UUID child : children) {
			if (child == uuid)
				continue;
			this.remove(child);
		}
		writeLock();
		try {
			final IFile res = getResource(uuid);
			if (res == null || !res.exists()) {
				return;
			}

			// The parent's children folder is the folder that holds this node's file. It is
			// deleted at the end when the node was its last member.
			final IFolder fol = getParentFolder(getParent(uuid), getNodeId(uuid), null);

			IWorkspaceRunnable deleteJob = new IWorkspaceRunnable() {
				@Override
				public void run(final IProgressMonitor monitor) throws CoreException {
					boolean wl = false;
					// The attributes cached for the node are dropped before its files go.
					activeAttributes.remove(uuid);
					String id = getNodeId(uuid);
					IContainer parent = res.getParent();
					IFolder children = parent.getFolder(new Path(id));
					IFolder resources = parent.getFolder(new Path(id + RESOURCE_POSTFIX));

					// The resources folder and the children folder are deleted before the node
					// file, and the parent's children folder is deleted last, only when it is
					// empty.
					if (resources.exists()) {
						resources.delete(true, monitor);
					}

					if (children.exists()) {
						children.delete(true, monitor);
					}
					res.delete(true, monitor);
					if (fol != null)
						if (fol.isAccessible() && (fol instanceof IFolder))
							if (fol.members().length == 0)
								fol.delete(true, monitor);
				}
			};

			IWorkspace works = ResourcesPlugin.getWorkspace();
			IResourceRuleFactory ruleFactory = works.getRuleFactory();
			waitAccess(project);
			// Covers the root file, the node's resources folder and file, and, when there is a
			// parent, the folder holding the parent's file.
			ISchedulingRule mr = MultiRule.combine(ruleFactory.modifyRule(getFile(getRootNode())), MultiRule.combine(
					ruleFactory.deleteRule(getResourceFolder(uuid)), ruleFactory.deleteRule(getFile(uuid))));
			if (getParent(uuid) != null) {
				mr = MultiRule.combine(getResource(getParent(uuid)).getParent(), mr);
			}
			// BEFORE runs while the files still exist, so listeners can still read the node.
			runWithoutDeltaProc(new IWorkspaceRunnable() {
				@Override
				public void run(final IProgressMonitor monitor) throws CoreException {
					if (getDeltaTarget() != null)
						getDeltaTarget().deleted(uuid, Moment.BEFORE, true);
				}
			}, null);

			runWithoutDeltaProc(deleteJob, mr);
			// After the files are gone, listeners get the AFTER notification. Then the map entry
			// and the stored "_uuids" entry are removed, and all tree caches for the node are
			// cleared.
			runWithoutDeltaProc(new IWorkspaceRunnable() {
				@Override
				public void run(final IProgressMonitor monitor) throws CoreException {
					if (getDeltaTarget() != null)
						getDeltaTarget().deleted(uuid, Moment.AFTER, true);
					getResourceMap().writeLock();
					boolean wl = true;
					try {
						getResourceMap().cacheRemove(res, project);
					} finally {
						if (wl)
							getResourceMap().writeUnlock();
					}
					TreeDB.clearAllCaches(null, uuid);
					activeAttributes.remove(uuid);
					IWorkspace works = ResourcesPlugin.getWorkspace();
					works.checkpoint(false);
				}
			}, null);

		} finally {
			writeUnlock();
		}
	}

	/**
	 * Drops null values and keeps the map's iteration order. A null map yields null.
	 */
	private static Collection<AttributeDefinition> mapToList(final Map<String, AttributeDefinition> map) {
		if (map == null)
			return null;
		List<AttributeDefinition> attrs = new LinkedList<AttributeDefinition>();
		for (final Map.Entry<String, AttributeDefinition> s : map.entrySet()) {
			if (s.getValue() != null)
				attrs.add(s.getValue());
		}
		return attrs;
	}

	/**
	 * Merges a change set into the node's current attributes and rewrites the whole JSON file.
	 */
	@Override
	public void saveStorageAttributes(final UUID uuid, final ChangesSet<Attribute> changes) {
		writeLock();
		try {
			final IFolder parf = getParentFolder(getParent(uuid), getNodeId(uuid), null);

			final IWorkspaceRunnable saveAttributes = new IWorkspaceRunnable() {
				@Override
				public void run(IProgressMonitor monitor) {
					boolean wl = false;
					try {

						IFile file = getResource(uuid);
						if (file == null) {
							return;
						}
						// A file changed on disk outside the workspace is refreshed first, so
						// setContents does not fail for being out of sync.
						if (!file.isSynchronized(IResource.DEPTH_ZERO)) {
							file.refreshLocal(IResource.DEPTH_ZERO, null);
						}

						getResourceMap().writeLock();
						wl = true;
						// The storage write lock is already held by this thread, and
						// ReentrantReadWriteLock lets a write-lock holder also take the read lock,
						// so this nested call does not block.
						Map<String, AttributeDefinition> old = getStorageAttributes(uuid);
						if (old == null)
							old = new HashMap<String, AttributeDefinition>();

						Map<String, Attribute> newA = changes.getNewMap();
						// A null attribute or a null value deletes the key, and anything else
						// replaces it. For example, old {a,b} with changes {b→null, c→x} gives
						// {a,c}.
						for (Map.Entry<String, Attribute> en : newA.entrySet()) {
							Attribute a = en.getValue();
							if (a == null || a.getValue() == null)
								old.remove(en.getKey());
							else
								old.put(en.getKey(), a.getDefinition());
						}
						// A copy is cached, so later edits to old or to the returned map do not
						// alter the cache.
						activeAttributes.put(uuid, new HashMap<String, AttributeDefinition>(old));
						String jsonString = NodeMapper.toJSON(uuid, mapToList(old), true).toString(4);
						InputStream in = new ByteArrayInputStream(jsonString.getBytes("UTF-8"));
						// KEEP_HISTORY keeps the previous contents in the workspace's local
						// history.
						if (!file.exists()) {
							file.create(in, IResource.KEEP_HISTORY, null);
						} else
							file.setContents(in, IResource.KEEP_HISTORY, monitor);
						// Remaps only when the map holds a different file for the node, which
						// avoids a redundant write to the cache storage.
						if (!file.equals(getResourceMap().getResource(uuid)))
							getResourceMap().cachePut(file, uuid, true, true);
						file = getResource(uuid);
						if (file == null) {
							return;
						}
						if (file.getParent().exists()) {

						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (CoreException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} finally {
						if (wl)
							getResourceMap().writeUnlock();
					}

				}
			};

			waitAccess(project);

			IWorkspace works = ResourcesPlugin.getWorkspace();
			IResourceRuleFactory ruleFactory = works.getRuleFactory();

			waitAccess(project);
			// Uses the memoized rootNodeUUID field directly, and adds a modify rule for the
			// parent's children folder when the node has a parent.
			ISchedulingRule rule = MultiRule.combine(ruleFactory.modifyRule(getFile(rootNodeUUID)), ruleFactory.modifyRule(getFile(uuid)));

			if (parf != null)
				rule = MultiRule.combine(ruleFactory.modifyRule(parf), rule);

			runWithoutDeltaProc(saveAttributes, rule);

		} finally {
			writeUnlock();
		}
	}

	/**
	 * Resolves the node's file from its parent and id rather than from the map entry.
	 */
	private IFile getFile(UUID uuid) {
		return getFile(getParent(uuid), getNodeId(uuid), false, null);
	}

	/**
	 * Moves the node file into the new parent's children folder and keeps the same file name.
	 */
	@Override
	public void moveNodeTo(final UUID curNodeUUId, final UUID newParentUUId) {

		writeLock();
		try {

			final UUID oldParentUUID = getParent(curNodeUUId);

			String parentId = getNodeId(newParentUUId);
			// The root's children folder is named "root", not "/".
			if (parentId.equals("/"))
				parentId = "root";
			String nodeId = getNodeId(curNodeUUId);

			// Example: moving req2 under req1, which sits in root, targets root/req1/req2.json.
			final IFile toFile = getResource(newParentUUId).getParent().getFolder(Path.fromOSString(parentId)).getFile(Path.fromOSString(nodeId + ".json"));

			waitAccess(project);

			IWorkspaceRunnable moveJob = new MoveNodeJob(this, toFile, curNodeUUId, oldParentUUID, newParentUUId);

			IWorkspace works = ResourcesPlugin.getWorkspace();
			IResourceRuleFactory ruleFactory = works.getRuleFactory();
			runWithoutDeltaProc(moveJob,
					MultiRule.combine(ruleFactory.deleteRule(getFile(curNodeUUId).getParent()), ruleFactory.moveRule(getFile(curNodeUUId), toFile.getParent())));

			// The moved notification goes through run directly rather than runWithoutDeltaProc.
			// Any exception from it, including one from a missing delta target, is printed and
			// does not abort the checkpoint.
			run(new IWorkspaceRunnable() {
				@Override
				public void run(IProgressMonitor monitor) throws CoreException {
					try {
						getDeltaTarget().moved(curNodeUUId, oldParentUUID, newParentUUId, Moment.AFTER, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					IWorkspace works = ResourcesPlugin.getWorkspace();
					works.checkpoint(false);
				}
			}, null);

		} finally {
			writeUnlock();
		}
	}

	/**
	 * Creates the missing folders from the top down. The parent chain is handled first, so each
	 * folder is created only after its parent exists. The project itself is never created here,
	 * and nothing happens when the project is closed.
	 */
	private void recCreate(IContainer rt, IProgressMonitor monitor) throws CoreException {
		if (!rt.getProject().isAccessible())
			return;
		if (!rt.exists()) {
			recCreate(rt.getParent(), monitor);
			if (rt instanceof IFolder)
				((IFolder) rt).create(true, true, monitor);
		}
	}

	/**
	 * Writes an attachment into the node's resources folder, creating that folder when needed,
	 * with BEFORE and AFTER notifications around the write.
	 */
	@Override
	public void setResourceContents(final UUID uuid, final String resName, final InputStream in, final Object data) {
		try {
			// The URL-encoded name is used for the file on disk. A name such as "a b.png"
			// therefore cannot produce path separators or other characters the file system
			// rejects.
			final String name = CoreUtils.URLEncode(resName);
			// A stream that reports no available bytes writes nothing, and no notification is
			// sent.
			if (in.available() <= 0)
				return;
			writeLock();
			try {
				final IFolder folder = getResourceFolder(uuid);
				if (folder == null)
					return;
				IWorkspaceRunnable setResourceContents = new IWorkspaceRunnable() {
					@Override
					public void run(final IProgressMonitor monitor) throws CoreException {

						if (getDeltaTarget() != null)
							getDeltaTarget().resourceChanged(uuid, resName, Moment.BEFORE, true);
						{
							try {

								if (!folder.exists()) {
									recCreate(folder, monitor);
								}

							} catch (CoreException ce) {
								ce.printStackTrace();
							}
							// The bytes are written through java.io at the folder's location URI,
							// outside the workspace API. The refresh below makes the workspace
							// tree see the new file.
							File f = new File(URI.create(folder.getLocationURI() + "/" + name));
							try {
								f.getParentFile().mkdirs();
								if (!f.exists())
									f.createNewFile();
								FileOutputStream fos = new FileOutputStream(f);
								// The stream is copied in 32 KB chunks until read returns -1.
								byte[] buf = new byte[32 * 1024];
								int len = 0;
								while ((len = in.read(buf)) != -1) {
									fos.write(buf, 0, len);
								}
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}

							IFile file = folder.getFile(resName);
							if (!file.isSynchronized(IResource.DEPTH_ZERO))
								file.refreshLocal(IResource.DEPTH_ZERO, null);
							if (!file.getParent().exists()) {
								return;
							}

						}
					}
				};
				IWorkspace works = ResourcesPlugin.getWorkspace();
				// The rule is the container that holds both the node file and its resources
				// folder.
				runWithoutDeltaProc(setResourceContents, folder.getParent());

				run(new IWorkspaceRunnable() {
					@Override
					public void run(final IProgressMonitor monitor) throws CoreException {
						if (getDeltaTarget() != null) {
							getDeltaTarget().resourceChanged(uuid, resName, Moment.AFTER, true);
						}
						IWorkspace works = ResourcesPlugin.getWorkspace();
						works.checkpoint(false);
					}
				}, null);
			} finally {
				writeUnlock();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes one attachment by its URL-encoded name and removes the resources folder once it is
	 * empty.
	 */
	@Override
	public void deleteResource(final UUID uuid, String name) {
		writeLock();
		try {
			name = CoreUtils.URLEncode(name);
			final String resName = name;
			IWorkspaceRunnable deleteResource = new IWorkspaceRunnable() {
				@Override
				public void run(final IProgressMonitor monitor) throws CoreException {
					if (getDeltaTarget() != null)
						getDeltaTarget().resourceChanged(uuid, resName, Moment.BEFORE, true);
					IFolder res_folder = getResourceFolder(uuid);
					if (res_folder != null && res_folder.exists()) {
						res_folder.getFile(resName).delete(true, monitor);
						if (res_folder.members().length == 0) {
							res_folder.delete(true, monitor);
						}
					}
				}
			};

			IContainer rule = getResourceFolder(uuid);
			if (rule != null)
				rule = rule.getParent();
			waitAccess(project);
			IWorkspace works = ResourcesPlugin.getWorkspace();
			IResourceRuleFactory ruleFactory = works.getRuleFactory();
			IFolder rf = getResourceFolder(uuid);
			// Covers the node file and the root file, plus the resources folder when it resolves.
			runWithoutDeltaProc(deleteResource,
					MultiRule.combine(
							ruleFactory.deleteRule(getFile(uuid)),
							rf == null ? ruleFactory.modifyRule(getFile(getRootNode())) : MultiRule.combine(ruleFactory.deleteRule(getResourceFolder(uuid)),
									ruleFactory.modifyRule(getFile(getRootNode())))));

			runWithoutDeltaProc(new IWorkspaceRunnable() {
				@Override
				public void run(final IProgressMonitor monitor) throws CoreException {

					if (getDeltaTarget() != null) {
						getDeltaTarget().resourceChanged(uuid, resName, Moment.AFTER, true);
					}
					IWorkspace works = ResourcesPlugin.getWorkspace();
					works.checkpoint(false);
				}
			}, null);
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Spins for up to about one second while the project is inaccessible. Afterwards it returns
	 * whether or not the project became accessible.
	 */
	private void waitAccess(final IProject project) {
		Long l = System.currentTimeMillis();
		while (!project.isAccessible()) {
			if (System.currentTimeMillis() - l > 1000)
				return;
		}
	}

	/**
	 * Creates and opens the project if needed, then adds the catalogue nature to its description.
	 */
	@Override
	public void createStorage(final String name) {
		writeLock();
		try {
			IWorkspaceRunnable createStorage = new IWorkspaceRunnable() {
				@Override
				public void run(IProgressMonitor monitor) throws CoreException {

					if (!project.exists())
						project.create(monitor);

					project.open(monitor);

					IProjectDescription description = project.getDescription();
					final String[] natures = description.getNatureIds();
					// The nature list is copied into an array one slot longer, with
					// ReqCatalogue.ID in the last slot. The existing natures keep their order.
					final String[] newNatures = new String[natures.length + 1];
					System.arraycopy(natures, 0, newNatures, 0, natures.length);
					newNatures[natures.length] = ReqCatalogue.ID;
					description.setNatureIds(newNatures);
					project.setDescription(description, monitor);
					IWorkspace works = ResourcesPlugin.getWorkspace();
					works.checkpoint(false);

				}
			};

			// Project creation needs the create rule of the workspace root.
			IResource rule = ResourcesPlugin.getWorkspace().getRoot();

			IWorkspace works = ResourcesPlugin.getWorkspace();
			IResourceRuleFactory ruleFactory = works.getRuleFactory();

			waitAccess(project);

			runWithoutDeltaProc(createStorage, ruleFactory.createRule(rule));
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Deletes the project with force, under the project's delete rule.
	 */
	@Override
	public void deleteStorage() {
		writeLock();
		try {
			IWorkspaceRunnable deleteStorage = new IWorkspaceRunnable() {
				@Override
				public void run(IProgressMonitor monitor) throws CoreException {
					project.delete(true, null);
					IWorkspace works = ResourcesPlugin.getWorkspace();
					works.checkpoint(false);
				}
			};
			waitAccess(project);

			IWorkspace works = ResourcesPlugin.getWorkspace();
			IResourceRuleFactory ruleFactory = works.getRuleFactory();

			runWithoutDeltaProc(deleteStorage, ruleFactory.deleteRule(project));
		} finally {
			writeUnlock();
		}
	}

	private Map<IWorkspaceRunnable, ISchedulingRule> jbs = new HashMap<IWorkspaceRunnable, ISchedulingRule>();
	private LinkedList<IWorkspaceRunnable> jorder = new LinkedList<IWorkspaceRunnable>();
	/**
	 * When true, runnables execute directly on the caller's thread with no workspace operation,
	 * scheduling rule or batching.
	 */
	public boolean forceNow = false;

	/**
	 * Runs a runnable as one workspace operation with the delta processor off, so the resource
	 * deltas it causes are not handled again as outside changes.
	 */
	private void run(IWorkspaceRunnable wjob, final ISchedulingRule rule) {
		ISchedulingRule trule = rule;
		final ISchedulingRule old = activeRules;
		// A nested run adds its rule to the active one. Example: with rule A active and rule B
		// passed in, the run uses MultiRule(A,B). When the nested rule is null, the combined rule
		// is null too.
		if (activeRules != null) {
			if (rule != null)
				trule = MultiRule.combine(activeRules, rule);
			else
				trule = null;
		}
		IWorkspace works = ResourcesPlugin.getWorkspace();
		try {
			try {
				activeRules = trule;
				// The processor is switched back on in finally, so a failing runnable does not
				// leave it off.
				deltaProcessor.deactivate();
				// Busy-waits while the workspace tree is locked.
				while (works.isTreeLocked()){
				}
				// AVOID_UPDATE lets the workspace batch the resource change notifications from the
				// whole runnable.
				if (forceNow)
					wjob.run(null);
				else
					works.run(wjob, trule, IWorkspace.AVOID_UPDATE, null);
			} finally {
				deltaProcessor.activate();
				if (old != null)
					activeRules = old;
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The first thread to call becomes activeThread, and its calls and those of a run nested in
	 * the same thread go straight to run. Calls from other threads run inside
	 * synchronized(activeThread), so those threads are serialized among themselves.
	 */
	private void runWithoutDeltaProc(IWorkspaceRunnable wjob, ISchedulingRule rule) {
		boolean sync = true;
		if (activeThread == null) {
			activeThread = Thread.currentThread();
			sync = false;
		} else {
			if (activeThread == Thread.currentThread())
				sync = false;
		}
		if (sync)
			synchronized (activeThread) {
				run(wjob, rule);
			}
		else
			run(wjob, rule);
	}

	private ResourceMap resourceMap = new ResourceMap(this);
	/**
	 * Set before initResMap runs, so the getResourceMap() calls made during the scan return the
	 * partly built map instead of starting the initialization again.
	 */
	private boolean resinited = false;

	/**
	 * Creates the map on first use and fills it once per initialization: it loads the stored UUIDs
	 * or scans the project.
	 */
	public ResourceMap getResourceMap() {
		if (resourceMap == null) {
			resourceMap = new ResourceMap(this);
		}
		if ((!resinited) && project != null) {
			resinited = true;
			resourceMap.initResMap(project);
		}
		return resourceMap;
	}

	/**
	 * Two-way UUID/IFile index of the node files, with its own lock. The "_uuids" entry stored
	 * under the root UUID mirrors it as UUID string to portable project-relative path.
	 */
	public static class ResourceMap {
		private ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

		ReentrantReadWriteLock.ReadLock rl = rwl.readLock();
		ReentrantReadWriteLock.WriteLock wl = rwl.writeLock();

		private Map<IFile, UUID> resourceToNode = null;
		private Map<UUID, IFile> rresourceToNode = null;
		private ResourceStorage rs;

		/**
		 * Set when the index differs from what saveUUIDs last stored, and cleared by saveUUIDs.
		 */
		protected boolean changed = false;

		public ResourceMap(ResourceStorage rs) {
			this.rs = rs;
		}

		public void writeUnlock() {
			wl.unlock();
		}

		public void writeLock() {
			wl.lock();
		}

		/**
		 * Takes no lock, so callers hold the write lock. Removes the file from both maps and its
		 * UUID from the stored "_uuids" entry. An unmapped file is ignored.
		 */
		public void cacheRemove(IFile iFile, IProject project) {
			Map<IFile, UUID> rr = resourceToNode;
			if (rr.containsKey(iFile)) {
				UUID uid = resourceToNode.remove(iFile);
				rresourceToNode.remove(uid);
				rs.getCacheStorage().removeByKey(rs.rootNodeUUID.toString(), "uuid", "_uuids", uid.toString());
			}
		}

		public boolean inCache(IResource resource) {
			rl.lock();
			Boolean b = resourceToNode.get(resource) != null;
			rl.unlock();
			return b;
		}

		public boolean inCache(UUID uuid) {
			rl.lock();
			try {
				boolean b = rresourceToNode.get(uuid) != null;
				return b;
			} finally {
				rl.unlock();
			}
		}

		/**
		 * Takes no lock itself. The lock argument is ignored, and every shown caller holds the
		 * write lock.
		 */
		public void cachePut(IFile iFile, UUID uuid, boolean lock, boolean save) {
			resourceToNode.put(iFile, uuid);
			IFile f = rresourceToNode.put(uuid, iFile);
			// Example: remapping a UUID from root/a.json to root/b.json sets changed, and so does
			// a first mapping. Putting the same path again leaves the flag as it was.
			changed = changed || (f == null) || (!f.getFullPath().equals(iFile.getFullPath()));
			UUID rid = rs.rootNodeUUID;
			if (save && rid != null) {
				String rids = rid.toString();
				Object o1 = rs.getCacheStorage().getCacheValue(rids, "uuid", "_uuids", uuid.toString());
				// The stored path is written only when it differs from the cached value, which
				// avoids a cache write per unchanged file during a scan.
				if (iFile != null && !(iFile.getProjectRelativePath().toPortableString().equals(o1))) {
					rs.getCacheStorage().addCacheMapValue(rids, "uuid", "_uuids", uuid.toString(), iFile.getProjectRelativePath().toPortableString());
				} else if (iFile == null) {
					rs.getCacheStorage().removeByKey(rids, "uuid", "_uuids", uuid.toString());
				}
			} else
				changed = true;
		}

		public UUID cacheGet(IFile iFile) {
			rl.lock();
			UUID uid = resourceToNode.get(iFile);
			rl.unlock();
			return uid;
		}

		/**
		 * Moves one UUID from the old file to the new one in both maps and marks the index
		 * changed.
		 */
		public void cacheReplace(IFile oldFile, IFile newFile, UUID uuid, IProject project) {
			if (inCache(uuid)) {
			}
			wl.lock();
			try {
				resourceToNode.remove(oldFile);
				resourceToNode.put(newFile, uuid);
				rresourceToNode.put(uuid, newFile);
				changed = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				wl.unlock();
			}
		}

		/**
		 * Remaps every cached file under the old location to the same relative path under the new
		 * one. Example: old /p/root/a and new /p/root/b turn /p/root/a/x.json into
		 * /p/root/b/x.json. With a null new location, those entries are dropped.
		 */
		public void updatePath(IPath oldParentLocation, IPath newParentLocation, IProject project) {
			wl.lock();
			try {
				ArrayList<IResource> resources = new ArrayList<IResource>(resourceToNode.keySet());
				for (IResource res : resources) {
					IPath curLocation = res.getLocation();
					if (oldParentLocation.isPrefixOf(curLocation)) {
						IFile newFile = null;
						if (newParentLocation != null) {
							IPath newLocation = curLocation.removeFirstSegments(oldParentLocation.segmentCount());
							newLocation = newParentLocation.append(newLocation);
							newFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(newLocation);
						}
						UUID uuid = resourceToNode.remove(res);
						if (newParentLocation != null) {
							rresourceToNode.put(uuid, newFile);
							resourceToNode.put(newFile, uuid);
						} else {
							rresourceToNode.remove(uuid);
						}
						changed = true;
					}
				}
			} finally {
				wl.unlock();
			}
		}

		public IFile getResource(UUID uuid) {
			return getResource(uuid, true);
		}

		/**
		 * Pass lock=false only when the caller already holds the write lock, as clearCachedCache
		 * does.
		 */
		public IFile getResource(UUID uuid, boolean lock) {

			if (lock) {
				rl.lock();
			}

			try {
				IFile f = rresourceToNode.get(uuid);
				try {
					if (f == null) {
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return f;
			} finally {
				if (lock) {
					rl.unlock();
				}
			}
		}

		/**
		 * Walks the tree in node-file order. Each .json file is read for its UUID and mapped, and
		 * a folder is visited only when a same-named .json file sits beside it. Containers whose
		 * names start with "." are skipped.
		 */
		private void recLook(IResource c, ResourceStorage rs, boolean lock) {
			if (!c.isAccessible())
				return;
			if (lock)
				writeLock();
			try {
				if (c instanceof IFile) {
					IFile f = (IFile) c;
					UUID fuid = rs.getUUId(f, false);
					if (fuid != null) {
						cachePut(f, fuid, lock, true);
					} else {
						RLogger.logInfo("ERROR: File has no uid! " + f);
					}
					return;
				} else if ((c instanceof IContainer)) {
					IContainer cnt = (IContainer) c;
					if (!cnt.getName().startsWith(".")) {
						try {
							// a node file and its children folder share a name; visit the folder once both are seen
							Map<String, IContainer> tohc = new HashMap<String, IContainer>();
							for (IResource f : cnt.members()) {
								if (f instanceof IFile) {
									if (f.isAccessible())
										if (f.getName() != null)
											if (f.getName().endsWith(".json")) {
										recLook(f, rs, false);
										// Example: in root, the members req1.json, req1 and
										// req1_resources lead into req1 whichever is listed first.
										// req1_resources is never visited because no
										// "req1_resources.json" exists.
										String cname = f.getName().substring(0, f.getName().length() - 5);
										IContainer cn = tohc.remove(cname);
										if (cn != null) {
											recLook(cn, rs, false);
										} else
											tohc.put(cname, null);
									}
								} else if (f instanceof IContainer) {
									if (tohc.containsKey(f.getName()))
										recLook(f, rs, false);
									else
										tohc.put(f.getName(), (IContainer) f);
								}
							}
							return;
						} catch (CoreException e) {
							e.printStackTrace();
						}
					}
				} else {
					return;
				}
			} finally {
				if (lock)
					writeUnlock();
			}
		}

		/**
		 * Replaces both maps with empty ones, maps root.json, then reloads the rest from the cache
		 * storage or by scanning.
		 */
		private void initResMap(IProject project) {
			wl.lock();
			try {
				rresourceToNode = new HashMap<UUID, IFile>();
				resourceToNode = new HashMap<IFile, UUID>();

			} finally {
				wl.unlock();
			}
			initRoot(project);
			loadUUIDs(project);
		}

		/**
		 * Maps root.json and records its UUID as the root. Without a readable root.json, nothing
		 * changes.
		 */
		private void initRoot(IProject project) {
			writeLock();
			try {
				IFile f = project.getFile(ROOT_NODE_FILENAME);
				if (f.exists() && f.isAccessible()) {
					UUID uid = rs.getUUId(f, false);
					cachePut(f, uid, false, true);
					rs.rootNodeUUID = uid;
				}
			} finally {
				writeUnlock();
			}
		}

		/**
		 * Uses the stored "_uuids" map when "_uuidsInited" reads as 1, and skips entries whose
		 * file is gone. Otherwise it scans the whole project. Without a root node, nothing is
		 * loaded.
		 */
		private void loadUUIDs(IProject p) {
			if (rs.getRootNode() == null)
				return;
			writeLock();
			try {
				Integer b = (Integer) rs.cs.getCacheValue(rs.getRootNode().toString(), "uuid", "_uuidsInited");
				if (b != null && b == 1) {
					Map<String, Object> kv = rs.cs.getCacheMap(rs.getRootNode().toString(), "uuid", "_uuids");
					if (kv != null) {
						for (String key : kv.keySet()) {
							Object val = kv.get(key);
							if (val == null) {
								RLogger.logInfo("null value for " + key + " on " + rs.getProject().getName());
								continue;
							} else {
								UUID uid = UUID.fromString(key);
								IFile f = rs.getProject().getFile(val.toString());
								if (f.exists() && f.isAccessible())
									cachePut(f, uid, false, false);
							}
						}
					}
				} else {
					initUUIDs(p, false);
				}
			} finally {
				writeUnlock();
			}
		}

		/**
		 * Scans the project, then stores the resulting index. The cache transaction is committed
		 * here only when startCacheTransaction returned null.
		 */
		private void initUUIDs(IProject p, boolean lock) {
			if (lock)
				wl.lock();
			String stt = rs.getCacheStorage().startCacheTransaction("init uuids", CacheStorage.COMMIT_ALL);

			try {
				recLook(p, rs, false);
				saveUUIDs(false);
			} finally {
				if (stt == null)
					rs.getCacheStorage().commitCache();
				if (wl != null) {
					if (lock) {
						wl.unlock();
					}
				}
			}
		}

		/**
		 * Overwrites the stored "_uuids" entry with the whole current index and marks it as
		 * initialized. Returns false, without storing anything, when there is no root node.
		 */
		public boolean saveUUIDs(boolean lock) {
			if (rs.getRootNode() == null) {
				return false;
			}

			if (lock)
				wl.lock();
			try {
				Map<String, Object> uids = new HashMap<String, Object>();
				for (UUID uid : rresourceToNode.keySet()) {
					IFile f = rresourceToNode.get(uid);
					uids.put(uid.toString(), f.getProjectRelativePath().toPortableString());
				}
				rs.cs.setCacheMap(rs.getRootNode().toString(), "uuid", "_uuids", uids);
				rs.cs.setCacheValue(rs.getRootNode().toString(), "uuid", "_uuidsInited", true);
				changed = false;
			} finally {
				if (lock)
					if (wl != null)
						wl.unlock();
			}
			return true;
		}

		/**
		 * Empties both maps but leaves the stored "_uuids" entry untouched.
		 */
		public void clearCache() {
			wl.lock();
			try {
				resourceToNode.clear();
				rresourceToNode.clear();
			} finally {
				wl.unlock();
			}
		}
	}

	public IFile getResource(UUID uuid) {
		return getResource(uuid, true);
	}

	public IFile getResource(UUID uuid, boolean lock) {

		return getResourceMap().getResource(uuid, lock);
	}

	/**
	 * tryLock returns at once. A caller that got true must call unLockProject from the same
	 * thread, because ReentrantLock only lets its owner unlock.
	 */
	private final Lock projectLock = new ReentrantLock();

	public boolean lockProject() {
		return projectLock.tryLock();
	}

	public void unLockProject() {
		projectLock.unlock();

	}

	@Override
	public ITreeStorage getBaseStorage() {
		return null;
	}

	/**
	 * Deletes every marker in the project, empties the index, resets resinited so the next
	 * getResourceMap() reinitializes, and replaces the cache storage with a fresh one.
	 */
	public void clearAll() {
		try {
			project.deleteMarkers(null, true, IResource.DEPTH_INFINITE);
			resourceMap.clearCache();
			resinited = false;
			getCacheStorage().remove();
			cs = new CacheStorage(this, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Locks the storage, then the map, and releases both in finally. The node's map entry, stored
	 * UUID, cached attributes, versions and persistent markers are dropped.
	 */
	@Override
	public void clearCachedCache(UUID uuId) {
		boolean storageLocked = false;
		boolean mapLocked = false;
		try {
			writeLock();
			storageLocked = true;
			super.clearCachedCache(uuId);
			this.getVersionsStorage().remove(uuId);
			this.getResourceMap().writeLock();
			mapLocked = true;
			IFile res = this.getResource(uuId, false);
			if (res != null)
				this.getResourceMap().cacheRemove(res, project);
			this.activeAttributes.remove(uuId);
			this.clearPersistent(uuId);
		} finally {
			if (storageLocked)
				writeUnlock();
			if (mapLocked)
				this.getResourceMap().writeUnlock();
		}
	}

	@Override
	public boolean saveUUIDs() {
		return getResourceMap().saveUUIDs(true);
	}

	public void initRoot() {
		getResourceMap().initRoot(project);
	}

	/**
	 * True after any index change not yet stored by saveUUIDs.
	 */
	@Override
	public boolean areUUIDsChanged() {
		return getResourceMap().changed;
	}

	/**
	 * Returns a java.io.File for an existing attachment, or null when the node, its folder or the
	 * file is missing.
	 */
	@Override
	public File getResource(UUID uuid, String resName) {
		IFolder resFolder = getResourceFolder(uuid);
		if (resFolder != null && resFolder.exists()) {
			IFile f = resFolder.getFile(resName);
			if (f != null) {
				if (f.exists()) {
					return new File(f.getLocationURI());
				}
			}
		}
		return null;
	}

	/**
	 * Returns the project's file-system location as an NIO path.
	 */
	@Override
	public java.nio.file.Path getLocation() {
		return project.getLocation().toFile().toPath();
	}

}
