package com.galdafen.requality.eclipse.core;

import java.util.UUID;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Moves the files of a node of a ResourceStorage to the children folder of its new parent: the
 * node file, its children folder and its resources folder. The storage's resource map follows the
 * node and all its descendants; the old children folder is removed once the move leaves it empty.
 */
public class MoveNodeJob implements IWorkspaceRunnable {

	private final ResourceStorage rs;
	private final IFile toFile;
	private final UUID nodeUUID;
	/**
	 * The parents between which the node moves; the listeners are told of the move separately.
	 */
	private final UUID oldParentUUID;
	private final UUID newParentUUID;

	/**
	 * @param toFile
	 *            the node file at its new place, in the new parent's children folder
	 */
	public MoveNodeJob(ResourceStorage rs, IFile toFile, UUID nodeUUID, UUID oldParentUUID, UUID newParentUUID) {
		this.rs = rs;
		this.toFile = toFile;
		this.nodeUUID = nodeUUID;
		this.oldParentUUID = oldParentUUID;
		this.newParentUUID = newParentUUID;
	}

	@Override
	public void run(IProgressMonitor monitor) throws CoreException {
		IFile nodeFile = rs.getResource(nodeUUID);
		// No file for the node, or it is already at toFile: there is nothing to move.
		if (nodeFile == null || nodeFile.equals(toFile))
			return;
		// The children folder and the resources folder sit beside the node file and are named
		// after the node id.
		String nodeId = rs.getNodeId(nodeUUID);
		IContainer oldFolder = nodeFile.getParent();
		IFolder childrenFolder = oldFolder.getFolder(new Path(nodeId));
		IFolder resFolder = oldFolder.getFolder(new Path(nodeId + ResourceStorage.RESOURCE_POSTFIX));

		// Creates the new parent's children folder when this is its first child; a container that
		// is not a folder is never created.
		IContainer newFolder = toFile.getParent();
		if (!newFolder.exists() && newFolder instanceof IFolder)
			((IFolder) newFolder).create(true, true, monitor);
		IPath newPath = newFolder.getFullPath();

		// The node file moves first, then the folders follow so that they sit beside it again.
		nodeFile.move(toFile.getFullPath(), true, monitor);
		if (childrenFolder.exists())
			childrenFolder.move(newPath.append(nodeId), true, monitor);
		if (resFolder.exists())
			resFolder.move(newPath.append(resFolder.getName()), true, monitor);

		// The map is updated only after every move has succeeded; a failed move throws
		// CoreException and leaves the map unchanged.
		rs.getResourceMap().cacheReplace(nodeFile, toFile, nodeUUID, rs.getProject());
		// Rewrites every path under the old children folder, so the entries of all descendants
		// follow the node.
		rs.getResourceMap().updatePath(oldFolder.getLocation().append(nodeId), newFolder.getLocation().append(nodeId),
				rs.getProject());

		// Only a folder is deleted, never the project, and only when the move left it empty.
		if (oldFolder.getType() == IResource.FOLDER && oldFolder.exists() && oldFolder.members().length == 0)
			oldFolder.delete(true, monitor);
	}
}
