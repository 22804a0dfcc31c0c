/*
 * Keeps a tree of nodes in an Eclipse project, one JSON file per node holding its UUID and
 * attributes. The root is root.json at the project top. The children of a node with id X are the
 * JSON files in a sibling folder named X (named root for the root node), and the node's attached
 * files live in a sibling folder X_resources. ResourceMap caches which file holds which UUID, and
 * every lookup by UUID goes through that cache, so a file must first be read by getRootNode,
 * getChildren or getUUId, or written by createNode. Each write runs as a workspace runnable
 * through runWithoutDeltaProc, then reports itself to the delta target.
 */
package com.galdafen.requality.eclipse.core;

import com.galdafen.requality.core.AbstractTreeStorage;
import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.eclipse.natures.ReqCatalogue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.json.JSONException;

public class ResourceStorage extends AbstractTreeStorage {
	private static final String ROOT_NODE_FILENAME = "root.json";
	public static final String RESOURCE_POSTFIX = "_resources";
	private IProject project = null;
	private UUID rootNodeUUID = null;
	/**
	 * Returned as the workspace change listener, and deactivated for the length of every write
	 * this class makes.
	 */
	private DeltaProcessor deltaProcessor = new DeltaProcessor(this);

	public IResourceChangeListener getResourceChangeListener() {
		return deltaProcessor;
	}

	public DeltaProcessor getDeltaProcessor() {
		return deltaProcessor;
	}
	
	/**
	 * Registers this storage with the tree tracker for the project as soon as it is built.
	 */
	public ResourceStorage(IProject project) {
		this.project = project;
		TreesTracker.getTracker().assignTreeDB(project,this);
	}

	/**
	 * Returns a handle to the folder "<id>_resources" beside the node's file, which may not exist
	 * yet; for example root/req1.json gives root/req1_resources. Returns null when the UUID is not
	 * cached.
	 */
	public IFolder getResourceFolder(UUID uuid) {
		String id = getNodeId(uuid);
		IFile file = getResource(uuid);
		if (file == null)
			return null;
		IFolder resFolder = file.getParent().getFolder(new Path(id + RESOURCE_POSTFIX));
		return resFolder;
	}

	@Override
	public synchronized UUID getRootNode() {
		if (rootNodeUUID != null)
			return rootNodeUUID;
		IFile file = project.getFile(ROOT_NODE_FILENAME);
		if (file.exists()) {
			if (!resourceMap.inCache(file)) {
				getUUId(file);
			}
			rootNodeUUID = resourceMap.cacheGet(file);
			return rootNodeUUID;
		} else {
			return null;
		}
	}

	@Override
	public String getNodeId(UUID uuid) {
		if (uuid.equals(getRootNode()))
			return "/";
		IFile file = getResource(uuid);
		if (file == null) {
			return null;
		}
		String fileExtension = file.getFileExtension();
		String fileName = file.getName();
		return fileName.substring(0, fileName.length() - (fileExtension.length() + 1));
	}

	@Override
	public Collection<Attribute> getAttributes(UUID uuid) {
		IFile file = getResource(uuid);
		String nodeSource = readFile(file);
		try {
			return NodeMapper.getAttributes(uuid, nodeSource);
		} catch (JSONException e) {
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			ArrayList<Attribute> result = new ArrayList<>();
			result.add(new Attribute(uuid, AttributeType.STRING, "_description", stackTrace.toString()));
			result.add(new Attribute(uuid, AttributeType.STRING, "_type", "ErrorNode"));
			return result;
		}
	}

	@Override
	public UUID getParent(UUID uuid) {
		if (getResource(uuid) == null)
			return null;
		return getParent(getResource(uuid));
	}

	/**
	 * A file directly in the project (root.json) has no parent. Otherwise the parent is "<folder
	 * name>.json" one level up: root/req1/req2.json gives root/req1.json, and root/x.json gives
	 * root.json, the root node.
	 */
	public UUID getParent(IFile file) {
		if (file.getParent().getType() == IResource.PROJECT)
			return null;
		String folderName = file.getParent().getName();
		String parentId = folderName.substring(0, folderName.length());
		IContainer parentFolder = file.getParent().getParent();
		IFile parentResource = parentFolder.getFile(new Path(parentId + ".json"));
		// When the parent file is gone from disk, the cached mapping is still used if there is
		// one.
		if (!parentResource.exists()) {
			if (resourceMap.inCache(parentResource)) {
				return resourceMap.cacheGet(parentResource);
			}
			return null;
		}
		return getUUId(parentResource);
	}

	/**
	 * A cache hit returns without reading the file. A null from readFile (missing file, or an
	 * extension other than exactly "json") gives null, and a missing UUID is not cached.
	 */
	public UUID getUUId(IFile file) {
		if (!file.getFileExtension().contains("json"))
			return null;
		if (!resourceMap.inCache(file)) {
			try {
				String content = readFile(file);
				if (content == null)
					return null;
				UUID uuid = NodeMapper.getUUId(content);
				if (uuid != null)
					resourceMap.cachePut(file, uuid);
				return uuid;
			} catch (JSONException e) {
				// Unparseable content gets a random UUID that is cached, so the file keeps one
				// identity for this session and getAttributes reports it as an error node.
				UUID uuid = UUID.randomUUID();
				resourceMap.cachePut(file, uuid);
				return uuid;
			}
		} else {
			return resourceMap.cacheGet(file);
		}
	}

	@Override
	public synchronized Collection<UUID> getChildren(UUID parentUUId) {
		Collection<UUID> result = new HashSet<>();
		IFile parentFile = getResource(parentUUId);
		if (parentFile == null)
			return result;
		String nodeId = getNodeId(parentUUId);
		if (nodeId.equals("/")) {
			nodeId = "root";
		}
		IFolder childrenFolder = parentFile.getParent().getFolder(Path.fromOSString(nodeId));
		if (!childrenFolder.exists()) {
			return result;
		}
		try {
			IResource[] members = childrenFolder.members();
			for (IResource res : members) {
				if (res.getType() == IResource.FILE && res.getName().endsWith(".json")) {
					UUID childUUID = getUUId((IFile) res);
					result.add(childUUID);
				}
			}
			return result;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean canLoad(UUID uuid) {
		return resourceMap.inCache(uuid);
	}

	/**
	 * Only existing files with extension "json" are read, in the file's own charset. Each line is
	 * trimmed and the lines are joined with no separator, so indentation and line breaks are
	 * dropped. Returns null otherwise or on failure.
	 */
	private String readFile(IFile file) {
		try {
			String fileExt = file.getFileExtension();
			if (fileExt != null && fileExt.equals("json") && file.exists()) {
				StringBuilder jsonsb = new StringBuilder();

					Scanner s = new Scanner(file.getContents(true), file.getCharset());
					while (s.hasNextLine()) {
						jsonsb.append(s.nextLine().trim());
					}
					s.close();
					return jsonsb.toString();
			} else {
				return null;
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getNodeResourcePath(UUID uuId) {
		IFolder folder = getResourceFolder(uuId);
		if (folder == null)
			return "";
		return getResourceFolder(uuId).getLocation().toOSString();
	}
	
	public IProject getProject(){
		return project;
	}

	@Override
	public InputStream getResourceContents(UUID uuid, String resName) {
		try {
			IFolder resFolder = getResourceFolder(uuid);
			// Refreshes the folder if it is out of sync with the disk, so files written outside
			// the workspace can be read. Returns null if reading fails.
			if (!resFolder.isSynchronized(IResource.DEPTH_INFINITE)) {
				resFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
			return resFolder.getFile(resName).getContents();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean isResourceExists(UUID uuid, String resName) {
		return getResourceFolder(uuid).getFile(resName).exists();
	}

	/**
	 * Lists files only, not folders, with paths relative to the starting folder that begin with
	 * "/", for example "/img/a.png".
	 */
	private void recursiveResourceList(IFolder folder, String path, ArrayList<String> result) throws CoreException {
		IResource[] resources = folder.members();
		for (IResource res : resources) {
			String curPath = path + "/" + res.getName();
			if (res instanceof IFolder) {
				recursiveResourceList((IFolder) res, curPath, result);
			} else {
				result.add(curPath);
			}
		}
	}

	@Override
	public String[] listResources(UUID uuid) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			IFolder ifld = getResourceFolder(uuid);
			if (ifld != null && ifld.exists()) {
				recursiveResourceList(ifld, "", result);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return result.toArray(new String[] {});
	}

	@Override
	public String getName() {
		return project.getName();
	}

	@Override
	public void createNode(final UUID parentUUId, final UUID uuid, final String id, final Collection<Attribute> attrs) {
		IWorkspaceRunnable createJob = new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				try {
					IFile file;
					if (parentUUId == null) {
						file = project.getFile(ROOT_NODE_FILENAME);
					} else {
						String parentId = getNodeId(parentUUId);
						if (parentId.equals("/")) {
							parentId = "root";
						}
						IFile parentFile=getResource(parentUUId);
						IFolder childFolder;
						// The parent's file sits either in the project itself or in a folder, and
						// the children folder is taken from that container.
						if(parentFile.getParent().getType()==IResource.PROJECT)
							childFolder = ((IProject)parentFile.getParent()).getFolder(parentId);
						else
							childFolder = ((IFolder)parentFile.getParent()).getFolder(parentId);
						if (!childFolder.exists())
							childFolder.create(false, true, monitor);
						file = childFolder.getFile(id + ".json");
					}
					// The JSON is written indented by four spaces and encoded as UTF-8.
					String jsonString = NodeMapper.toJSON(uuid, attrs).toString(4);
					ByteArrayInputStream in = new ByteArrayInputStream(jsonString.getBytes("UTF-8"));
					// The mapping is added before the file exists, under the storage lock, so
					// lookups by UUID find the new file at once. An existing file keeps its
					// current mapping.
					synchronized (ResourceStorage.this) {
						if (!file.exists())
							resourceMap.cachePut(file, uuid);
					}
					file.create(in, false, monitor);
					// The charset is set to UTF-8 so that readFile decodes the file with the same
					// charset its bytes were written in.
					if (!file.getCharset().equals("UTF-8")) {
						file.setCharset("UTF-8", monitor);
					}
					if (getDeltaTarget() != null)
						getDeltaTarget().created(uuid, true);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		ISchedulingRule rule = project;
		runWithoutDeltaProc(createJob, rule);
	}

	@Override
	public void changeNodeId(final UUID uuid, final String id) {
		IWorkspaceRunnable changeNodeId = new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				String nodeId = getNodeId(uuid);
				IFile nodeFile = getResource(uuid);
				IPath newPath = nodeFile.getParent().getFullPath();
				newPath = newPath.addTrailingSeparator();
				IPath newFilePath = newPath.append(id + ".json");
				nodeFile.move(newFilePath, false, monitor);
				IFolder folder = project.getFolder(
						newPath.append(nodeId + "_resources").makeRelativeTo(project.getFullPath()));
				if (folder.exists()) {
					folder.move(newPath.append(id + "_resources"), false, monitor);
				}
				folder = project.getFolder(newPath.append(nodeId).makeRelativeTo(project.getFullPath()));
				if (folder.exists()) {
					folder.move(newPath.append(id), true, monitor);
				}
				IFile newFile = project.getFile(newFilePath.makeRelativeTo(project.getFullPath()));
				if (!newFile.getCharset().equals("UTF-8")) {
					newFile.setCharset("UTF-8", monitor);
				}
				// Besides the node's own entry, every cached file under the old children folder is
				// moved in the cache to the matching path under the renamed folder.
				resourceMap.cacheReplace(nodeFile, newFile, uuid);
				// also we should update all resources of children
				resourceMap.updatePath(nodeFile.getParent().getLocation().append(nodeId), 
						newFile.getParent().getLocation().append(id));
				if (getDeltaTarget() != null) {
					getDeltaTarget().changed(uuid, new HashSet<String>() {
						{
							add("_id");
						}
					}, true);
					// Reported as a move with the same old and new parent, since only the name
					// changed.
					getDeltaTarget().moved(uuid, getParent(uuid), getParent(uuid), true);
				}
			}
		};
		ISchedulingRule rule = project;
		runWithoutDeltaProc(changeNodeId, rule);
	}

	@Override
	public void remove(final UUID uuid) {
		Collection<UUID> children = getChildren(uuid);
		for (UUID child : children) {
			remove(child);
		}
		final IFile res = getResource(uuid);
		IWorkspaceRunnable deleteJob = new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				String id = getNodeId(uuid);
				IContainer parent = res.getParent();
				IFolder children = parent.getFolder(new Path(id));
				IFolder resources = parent.getFolder(new Path(id + "_resources"));
				if (resources.exists())
					resources.delete(false, monitor);
				if (children.exists()) {
					children.delete(false, monitor);
				}
				res.delete(false, monitor);
				// When this was the last entry in its parent's children folder, that folder is
				// deleted too; the project itself is never deleted here.
				if (parent instanceof IFolder && parent.members().length == 0) {
					parent.delete(false, monitor);
				}
				if (getDeltaTarget() != null)
					getDeltaTarget().deleted(uuid, true);
				// The cache entry is dropped only after the delta target is told, so getResource
				// still resolves the UUID during that call.
				resourceMap.cacheRemove(res);
			}
		};
		ISchedulingRule rule = project;
		runWithoutDeltaProc(deleteJob, rule);
	}

	@Override
	public void saveAttributes(final UUID uuid, final Set<String> changes, final Collection<Attribute> attributes) {
		IWorkspaceRunnable saveAttributes = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) {
				try {
					String jsonString = NodeMapper.toJSON(uuid, attributes).toString(4);
					ByteArrayInputStream in = new ByteArrayInputStream(jsonString.getBytes("UTF-8"));
					IFile file = getResource(uuid);
					if (!file.getCharset().equals("UTF-8")) {
						file.setCharset("UTF-8", monitor);
					}
					file.setContents(in, true, true, monitor);
					if (getDeltaTarget() != null)
						getDeltaTarget().changed(uuid, changes, true);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		};
		ISchedulingRule rule = project;
		runWithoutDeltaProc(saveAttributes, rule);
	}

	@Override
	public void moveNodeTo(UUID curNodeUUId, UUID newParentUUId) {
		// The old parent is read before the move, because afterwards getParent would give the new
		// one. The target is the new parent's children folder, with the same file name.
		UUID oldParentUUID = getParent(curNodeUUId);
		String parentId = getNodeId(newParentUUId);
		if (parentId.equals("/")) {
			parentId = "root";
		}
		String nodeId = getNodeId(curNodeUUId);
		IFile toFile = getResource(newParentUUId).getParent().getFolder(Path.fromOSString(parentId))
				.getFile(Path.fromOSString(nodeId + ".json"));
		IWorkspaceRunnable moveJob = new MoveNodeJob(this, toFile, curNodeUUId, oldParentUUID, newParentUUId);
		ISchedulingRule rule = project;
		runWithoutDeltaProc(moveJob, rule);
	}

	/**
	 * Climbs to the first container that exists, then creates the missing folders top down on the
	 * way back. Only folders are created.
	 */
	private void recCreate(IContainer rt,IProgressMonitor monitor) throws CoreException{
		if(!rt.exists()){
			recCreate(rt.getParent(),monitor);
			if(rt instanceof IFolder)
				((IFolder)rt).create(false, true, monitor);
		}
	}
	
	@Override
	public void setResourceContents(final UUID uuid, final String resName, final InputStream in, Object data) {
		IWorkspaceRunnable setResourceContents = new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				IFolder folder = getResourceFolder(uuid);
				// Refreshes only the folder itself, so that exists() reflects the disk before
				// deciding to create it.
				folder.refreshLocal(IResource.DEPTH_ZERO, null);
				if (!folder.exists())
					folder.create(false, true, monitor);
				IFile file = folder.getFile(resName);
				if(!file.getParent().exists())
					recCreate(file.getParent(),monitor);
				if (!file.exists())
					file.create(in, false, monitor);
				else
					file.setContents(in, false, false, monitor);
				if (!file.getCharset().equals("UTF-8"))
					file.setCharset("UTF-8", monitor);
				if (getDeltaTarget() != null)
					getDeltaTarget().resourceChanged(uuid, resName, true);
			}
		};
		ISchedulingRule rule = project;
		runWithoutDeltaProc(setResourceContents, rule);
	}

	@Override
	public void deleteResource(final UUID uuid, final String resName) {
		IWorkspaceRunnable deleteResource = new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				IFolder res_folder = getResourceFolder(uuid);
				res_folder.getFile(resName).delete(false, monitor);
				if (res_folder.members().length == 0) {
					res_folder.delete(false, monitor);
				}
				if (getDeltaTarget() != null)
					getDeltaTarget().resourceChanged(uuid, resName, true);
			}
		};
		ISchedulingRule rule = project;
		runWithoutDeltaProc(deleteResource, rule);
	}

	@Override
	public void createStorage(String name) {
		IWorkspaceRunnable createStorage = new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				project.create(monitor);
				project.open(monitor);
				IProjectDescription description = project.getDescription();
				String[] natures = description.getNatureIds();
				String[] newNatures = new String[natures.length + 1];
				System.arraycopy(natures, 0, newNatures, 0, natures.length);
				newNatures[natures.length] = ReqCatalogue.ID;
				description.setNatureIds(newNatures);
				project.setDescription(description, monitor);
			}
		};
		ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRoot();
		runWithoutDeltaProc(createStorage, rule);
	}

	@Override
	public void deleteStorage() {
		IWorkspaceRunnable deleteStorage = new IWorkspaceRunnable() {
			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				project.delete(false, null);
			}
		};
		ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRoot();
		runWithoutDeltaProc(deleteStorage, rule);
	}

	/**
	 * The processor is switched back on in the finally block, so it is re-enabled even when the
	 * run fails. A CoreException from a job is printed, not rethrown, so callers cannot tell that
	 * a write failed.
	 */
	private void runWithoutDeltaProc(IWorkspaceRunnable job, ISchedulingRule rule) {
		try {
			deltaProcessor.deactivate();
			ResourcesPlugin.getWorkspace().run(job, rule, IWorkspace.AVOID_UPDATE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		} finally {
			deltaProcessor.activate();
		}
	}
	
	private ResourceMap resourceMap = new ResourceMap();

	public ResourceMap getResourceMap(){
		return resourceMap;
	}
	
	/**
	 * Maps each known node file to its UUID, with every method synchronized on the map. Lookups by
	 * UUID scan all entries.
	 */
	public static class ResourceMap {

		private Map<IFile, UUID> resourceToNode = new HashMap<IFile, UUID>();

		public synchronized void cacheRemove(IFile iFile) {
			resourceToNode.remove(iFile);
		}

		public synchronized boolean inCache(IResource resource) {
			return resourceToNode.containsKey(resource);
		}

		public synchronized boolean inCache(UUID uuid) {
			return resourceToNode.containsValue(uuid);
		}

		public synchronized void cachePut(IFile iFile, UUID uuid) {
			resourceToNode.put(iFile, uuid);
		}

		public synchronized UUID cacheGet(IFile iFile) {
			return resourceToNode.get(iFile);
		}

		public synchronized void cacheReplace(IFile oldFile, IFile newFile, UUID uuid) {
			resourceToNode.remove(oldFile);
			resourceToNode.put(newFile, uuid);
		}

		/**
		 * Rewrites keys by file-system location: with old /ws/p/root/req1 and new /ws/p/root/req2,
		 * /ws/p/root/req1/a.json becomes /ws/p/root/req2/a.json. The key set is copied first so
		 * entries can be replaced during the loop.
		 */
		public synchronized void updatePath(IPath oldParentLocation,IPath newParentLocation) {
			ArrayList<IResource> resources = new ArrayList<>(resourceToNode.keySet());
			for (IResource res:resources) {
				IPath curLocation = res.getLocation();
				if (oldParentLocation.isPrefixOf(curLocation)) {
					IPath newLocation = curLocation.removeFirstSegments(oldParentLocation.segmentCount());
					newLocation = newParentLocation.append(newLocation);
					IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(newLocation);
					UUID uuid = resourceToNode.remove(res);
					resourceToNode.put(newFile, uuid);
				}
			}
		}
        /**
         * When several files share one UUID, whichever the hash map iterates first is returned.
         */
        public synchronized IFile getResource(UUID uuid){
        	for(IFile r:resourceToNode.keySet()){
        		if(resourceToNode.get(r).equals(uuid))
        			return r;
        	}
        	return null;
        }
	}
	/**
	 * Answers from the cache only and never looks at the disk.
	 */
	public synchronized IFile getResource(UUID uuid) {
		if (resourceMap.inCache(uuid))
			return resourceMap.getResource(uuid);
		else
			return null;
	}

    /**
     * tryLock never waits and returns false while another thread holds the lock. Because the lock
     * is reentrant, the holding thread must call unLockProject once per successful lock, and a
     * thread that does not hold it gets an IllegalMonitorStateException.
     */
    private final Lock projectLock = new ReentrantLock();
    public boolean lockProject(){
    	return projectLock.tryLock();
    }
    public void unLockProject(){
    	projectLock.unlock();
    }
}
