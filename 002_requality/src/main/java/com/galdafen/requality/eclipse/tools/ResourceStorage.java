/*
 * Stores the requirement tree as JSON files in one Eclipse project. root.json in the project holds
 * the root node, and the children of a node with id X sit in a folder X beside X's file (the
 * root's children in a folder named root), with attachments in X_resources. Each file carries its
 * node's UUID. The file-to-UUID map is filled by getRootNode and getChildren and kept in step by
 * the DeltaProcessor listener. Methods taking a UUID find the file through that map, so a node
 * must be discovered before it can be read, renamed, moved or removed.
 */
package com.galdafen.requality.eclipse.tools;

import com.galdafen.requality.core.Attribute;
import com.galdafen.requality.core.IStorageDeltaListener;
import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.TreeStorage;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.json.JSONException;

public class ResourceStorage extends TreeStorage {
	private static final String ROOT_NODE_FILENAME = "root.json";
	/**
	 * Shared with the DeltaProcessor, which updates it when node files are added, renamed or
	 * deleted.
	 */
	private Map<IFile, UUID> resourceToNode;

	private IProject project;

	private IResourceChangeListener deltaListener;

	/**
	 * The listener is created here but not registered; the workspace delivers deltas only once a
	 * caller adds it.
	 */
	public IResourceChangeListener getResourceChangeListener() {
		return deltaListener;
	}

	public ResourceStorage(IProject project) {
		resourceToNode = new HashMap<>();
		deltaListener = new DeltaProcessor(resourceToNode, this);
		this.project = project;
	}

	public IFile generateAttributeResourceIFile(final UUID uuid, String filename) {
		IFile result = null;
		try {
			// For a node file dir/login.json this resolves dir/login_resources/login_resources and
			// creates it when missing; null is returned on CoreException.
			IFolder resFolder = getResourceFolder(uuid).getFolder(new Path(getNodeId(uuid) + "_resources"));
			if (!resFolder.exists()) {
				resFolder.create(/*force=*/ false, /*local=*/ true, null);
			}
			result = resFolder.getFile(filename);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public UUID getRootNode() {
		IFile file = project.getFile(ResourceStorage.ROOT_NODE_FILENAME);
		if (file.exists()) {
			// The UUID is read from root.json only on first use and cached afterwards; null means
			// the project has no root.json.
			if (resourceToNode.get(file) == null) {
				UUID uuid = getUUId(file);
				resourceToNode.put(file, uuid);
			}
			return resourceToNode.get(file);
		}
		return null;
	}

	public IFolder getResourceFolder(UUID uuid) {
		String id = getNodeId(uuid);
		// Only a handle: for dir/login.json it names dir/login_resources, which may not exist.
		IFolder resFolder = getResource(uuid).getParent().getFolder(new Path(id + "_resources"));
		return resFolder;
	}

	@Override
	public String getNodeId(UUID uuid) {
		if (uuid.equals(getRootNode())) {
			return "/";
		} else if (getResource(uuid) == null) {
			return null;
		} else {
			String jext = getResource(uuid).getFileExtension();
			String fileName = getResource(uuid).getName();
			// Strips the extension and its dot, e.g. login.json gives login, while the root is
			// always reported as "/".
			return fileName.substring(0, fileName.length() - (jext.length() + 1));
		}
	}

	@Override
	public void createNode(final UUID parentUUId, final UUID uuid, final String id, final Collection<Attribute> attrs) {
		// Running inside a workspace runnable makes the folder and file creation one batched
		// resource change.
		IWorkspaceRunnable createJob = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				try {
					final IFile file;
					if (parentUUId == null) {
						file = project.getFile(ResourceStorage.ROOT_NODE_FILENAME);
					} else {
						String parentId = getNodeId(parentUUId);
						// The root's children live in a folder named root, so a child of root.json
						// becomes root/<id>.json, while a child of root/a.json goes to
						// root/a/<id>.json.
						if ( parentId.equals("/") ) {
							parentId = "root";
						}
						final IFolder childFolder;
						if (getResource(parentUUId).getParent().getType() == IResource.PROJECT) {
							childFolder = ((IProject) getResource(parentUUId).getParent()).getFolder(parentId);
						} else {
							childFolder = ((IFolder) getResource(parentUUId).getParent()).getFolder(parentId);
						}

						if (!childFolder.exists())
							childFolder.create(/*force=*/ false, /*local=*/ true, null);

						file = childFolder.getFile(id + ".json");

					}
					String jsonString = NodeMapper.toJSON(uuid, attrs).toString(4);
					ByteArrayInputStream in = new ByteArrayInputStream(jsonString.getBytes("UTF-8"));
					// With force false, an existing file makes create throw CoreException, which
					// leaves the runnable and is caught below; the new file reaches the map
					// through the listener or a later getChildren.
					file.create(in,/*force=*/ false, /*monitor=*/ null);
					// Matches the charset that readFile decodes with to the UTF-8 bytes written
					// above.
					if (!file.getCharset().equals("UTF-8")) {
						file.setCharset("UTF-8", null);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		};
		try {
			ResourcesPlugin.getWorkspace().run(createJob, /*monitor*/ null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Collection<Attribute> getAttributes(UUID uuid) {
		NodeMapper m = new NodeMapper(readFile(getResource(uuid)));
		return m.getAttributes();
	}

	@Override
	public UUID getParent(UUID uuid) {
		if (getResource(uuid) == null) {
			return null;
		} else {
			return getParent(getResource(uuid));
		}
	}
	
	/**
	 * Nodes directly in the project, such as root.json, have no parent.
	 */
	public UUID getParent(IFile file) {
		//2 levels up in resourcetree
		if (file.getParent().getType() == IResource.PROJECT) {
			return null;
		} else {
			// The enclosing folder's name is the parent id, and the parent file sits beside that
			// folder, e.g. root/a/b.json gives root/a.json and root/c.json gives the project's
			// root.json.
			String folderName = file.getParent().getName();
			String parentId = folderName.substring(0, folderName.length());
			IContainer parentFolder = file.getParent().getParent();
			IFile parentResource = parentFolder.getFile(new Path(parentId + ".json"));
			// A missing parent file cannot be read, so the cached map is the only source, giving
			// null when unmapped.
			if (!parentResource.exists()) {
				if (resourceToNode.containsKey(parentResource)) {
					return resourceToNode.get(parentResource);
				} else {
					return null;
				}
			}
			return getUUId(parentResource);
		}
	}
	
	public UUID getUUId(IFile file) {
			return (new NodeMapper(readFile(file)).getUUId());
		}


	@Override
	public Collection<UUID> getChildren(UUID uuid) {		
		Collection<UUID> result = new HashSet<>();
		if (getResource(uuid) == null) {
			return result;
		}
		final IFolder childrenFolder;
		// The root's children folder is named root rather than "/".
		if (getRootNode().equals(uuid)) {
			IProject project = (IProject) getResource(uuid).getParent();
			childrenFolder = project.getFolder("root");
		} else {
			String nodeId = getNodeId(uuid);
			IFolder nodeFolder = (IFolder) getResource(uuid).getParent();
			childrenFolder = nodeFolder.getFolder(nodeId);
		}
		if (!childrenFolder.exists())
			return result;
		try {
			// Each .json file in the children folder is read for its UUID and cached, which is how
			// nodes below the root first enter the map.
			for (IResource res : childrenFolder.members()) {
				if (res.getType() == IResource.FILE && res.getName().endsWith(".json")) {
					UUID childUUID = getUUId((IFile) res);
					result.add(getUUId((IFile) res));
					resourceToNode.put((IFile) res, childUUID);
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean canLoad(UUID uuid) {
		// True only for UUIDs already cached by getRootNode, getChildren or the listener.
		return resourceToNode.containsValue(uuid);
	}

	private String readFile(IFile file) {
		try {
			if ((file.getFileExtension() == null) || (!file.getFileExtension().equals("json"))) {
				return null;
			}
			// Joining trimmed lines keeps the JSON valid because string literals cannot span
			// lines, so only whitespace outside values is dropped.
			StringBuilder jsonsb = new StringBuilder();
			Scanner s = new Scanner(file.getContents(), file.getCharset());
			while (s.hasNextLine()) {
				String line = s.nextLine().trim();
				jsonsb.append(line);
			}
			s.close();
			return jsonsb.toString();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public IFile getResource(UUID uuid) {
		// Linear scan over the map's keys; null when the UUID has not been discovered.
		for (IFile r : resourceToNode.keySet()) {
			if (resourceToNode.get(r).equals(uuid)) {
				return r;
			}
		}
		return null;
	}

	@Override
	public void changeNodeId(UUID uuid, String id) {
		try {
			// Renames in place: a.json, folder a and a_resources become b.json, b and b_resources
			// in the same parent. The map is not changed here; DeltaProcessor pairs the
			// same-folder removal and addition as a rename.
			String nodeId = getNodeId(uuid);
			final IFile nodeFile = getResource(uuid);
			IPath newPath = nodeFile.getParent().getFullPath();
			newPath = newPath.addTrailingSeparator();
			IPath newFilePath = newPath.append(id + ".json");
			nodeFile.move(newFilePath, false, null);
			IFolder childrenFolder = nodeFile.getParent().getFolder(new Path(nodeId));
			if (childrenFolder.exists()) {
				childrenFolder.move(newPath.append(id), false, null);
			}
			IFolder resFolder = nodeFile.getParent().getFolder(new Path(nodeId + "_resources"));
			if (resFolder.exists()) {
				resFolder.move(newPath.append(id + "_resources"), false, null);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void remove(final UUID uuid) {
		final IFile res = getResource(uuid);
		IWorkspaceRunnable deleteJob = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				String id = getNodeId(uuid);
				IFolder children = res.getParent().getFolder(new Path(id));
				IFolder resources = res.getParent().getFolder(new Path(id + "_resources"));
				IContainer parent = res.getParent();
				if (resources.exists()) {
					resources.delete(/*force=*/ false, /*monitor=*/ null);
				}
				if (children.exists()) {
					children.delete(/*force=*/ false, /*monitor=*/ null);
				}

				res.delete(/*force=*/ false, /*monitor=*/ null);
				// delete the parent folder once it has become empty
				if (parent instanceof IFolder && parent.members().length == 0) {
					// E.g. removing the only child root/a/b.json also deletes root/a, so
					// getChildren of a then finds no folder.
					parent.delete(/*force=*/ false, /*monitor=*/ null);
				}
			}
		};
		try {
			// The rule is the one for deleting the parent container, which encloses the node file
			// and its sibling folders.
			ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory().deleteRule(res.getParent());
			ResourcesPlugin.getWorkspace().run(deleteJob, rule, 0, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void moveNodeTo(final UUID node, final UUID newParent) {
		IWorkspaceRunnable moveJob = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				String newParentNodeId = getNodeId(newParent);
				String nodeId = getNodeId(node);
				if ( newParentNodeId.equals("/") ) {
					newParentNodeId = "root";
				}
				IFile nodeFile = getResource(node);
				IFile newParentFile = getResource(newParent);				
					IFolder newFolder = newParentFile.getParent().getFolder(new Path(newParentNodeId));					
					if (!newFolder.exists()) {
						newFolder.create(/*force=*/ false, /*local=*/ true, null);
					}
					IPath newPath = newFolder.getFullPath();
					newPath = newPath.addTrailingSeparator();
					IPath newFilePath = newPath.append(nodeFile.getName());
					// These folders are resolved from the old location before the file moves;
					// empty ones are deleted instead of moved.
					IFolder nodeChildrenFolder = nodeFile.getParent().getFolder(new Path(getNodeId(node)));
					IFolder resFolder = nodeFile.getParent().getFolder(new Path(getNodeId(node) + "_resources"));
					// The cast requires the node file to sit inside a folder, so root.json itself
					// cannot be moved this way.
					IFolder oldNodeFolder = (IFolder) nodeFile.getParent();
					// Moving into another folder makes DeltaProcessor see a deletion plus a
					// creation rather than a rename.
					nodeFile.move(newFilePath, false, null);
					if (nodeChildrenFolder.exists()) {
						if (nodeChildrenFolder.members().length > 0) {
							nodeChildrenFolder.move(newPath.append(nodeId), false, null);
						} else {
							nodeChildrenFolder.delete(false, null);
						}
					}
					if (resFolder.exists()) {
						if (resFolder.members().length > 0) {
							resFolder.move(newPath.append(resFolder.getName()), false, null);
						} else {
							resFolder.delete(false, null);
						}

					}
					// The old folder, e.g. root/a after its last child moved out, is deleted once
					// empty.
					if (oldNodeFolder.members().length == 0) {
						nodeFile.getParent().delete(false, null);
				}
			}
		};
		try {
			ResourcesPlugin.getWorkspace().run(moveJob, /*monitor*/null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void saveAttributes(UUID uuid, Collection<Attribute> attributes) {
		try {
			String jsonString = NodeMapper.toJSON(uuid, attributes).toString(4);
			ByteArrayInputStream in = new ByteArrayInputStream(jsonString.getBytes("UTF-8"));
			IFile file = getResource(uuid);
			// With force true the file is overwritten even when out of sync with the file system,
			// and keepHistory keeps the previous content in local history; the resulting CHANGED
			// delta is reported as a change by DeltaProcessor.
			file.setContents(in, /*force=*/ true, /*keepHistory=*/ true, /*monitor=*/ null);
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getNodeResourcePath(UUID uuId) {
		return getResourceFolder(uuId).getLocation().toOSString();
	}

	public IProject getProject() {
		return project;
	}

	@Override
	protected IStorageDeltaListener getDeltaTarget() {
		return super.getDeltaTarget();
	}
}
