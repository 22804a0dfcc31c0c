/*
 * Turns workspace resource deltas for one project into node events. It gathers added, changed and
 * removed node files, and treats a removal and an addition of the same UUID in one folder as a
 * rename. It then updates the file-to-UUID map it shares with ResourceStorage and reports deleted,
 * created and changed UUIDs to the storage's delta target. Added and changed files are read for
 * their UUID, while removed files are looked up in the shared map because they can no longer be
 * read.
 */
package com.galdafen.requality.eclipse.tools;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;

public class DeltaProcessor implements IResourceChangeListener {

	//TODO: What if added a new JSON file, which is not a node JSON
	//need to add content check of JSON file (is it node or not? in NodeBuilder or ResourceStorage)

	private Map<IFile, UUID> resourceToNode;
	private ResourceStorage rs;

	private Map<UUID, IFile> added = new LinkedHashMap<>();
	private Map<UUID, IFile> deleted = new LinkedHashMap<>();
	/**
	 * Keyed by UUID, each map holds only the outcome of the last processed delta, in insertion
	 * order.
	 */
	private Map<UUID, IFile[]> moved = new LinkedHashMap<>(); // FileTo, FileFrom

	public DeltaProcessor(Map<IFile, UUID> resourceToNode, ResourceStorage rs) {
		this.resourceToNode = resourceToNode;
		this.rs = rs;
	}

	public void resourceChanged(IResourceChangeEvent event) {
		// PRE_DELETE and PRE_CLOSE events carry no delta, so they are skipped.
		if (event.getType() != IResourceChangeEvent.PRE_DELETE && event.getType() != IResourceChangeEvent.PRE_CLOSE) {
			if (event.getDelta().getResource().getType() == IResource.ROOT) {
				IResourceDelta[] affectedByChange = event.getDelta().getAffectedChildren();
				for (IResourceDelta rd : affectedByChange) {
					if (rd.getResource().getProject().equals(rs.getProject())) {
						processDelta(rd);
					}
				}
			} else {
				throw new IllegalArgumentException("Delta resource must be root type");
			}
		}
	}

	public void processDelta(IResourceDelta delta) {
		moved.clear();
		deleted.clear();
		added.clear();
		Map<IFile, Integer> res = collectChanges(delta, null);
		for (IFile f : res.keySet()) {
			if (res.get(f) == IResourceDelta.REMOVED) {
				processChange(null, f);
			} else if (res.get(f) == IResourceDelta.ADDED) {
				processChange(f, null);
			} else {
				processChange(f, f);
			}
		}

		for (UUID uuid : deleted.keySet()) {
			if ((added.get(uuid) != null) && (added.get(uuid).getParent().equals(deleted.get(uuid).getParent()))) {
				moved.put(uuid, new IFile[] { added.get(uuid), deleted.get(uuid) });
			}
		}

		for (UUID uuid : moved.keySet()) {
			added.remove(uuid);
			deleted.remove(uuid);
		}

		// Deletions are reported before creations, and moves come last, once the map points at the
		// new file.
		for (UUID uuid : deleted.keySet()) {
			rs.getDeltaTarget().deleted(uuid);
			resourceToNode.remove(deleted.get(uuid));
		}

		for (UUID uuid : added.keySet()) {
			resourceToNode.put(added.get(uuid), uuid);
			rs.getDeltaTarget().created(uuid);
		}

		for (UUID uuid : moved.keySet()) {
			IFile to = moved.get(uuid)[0];
			IFile from = moved.get(uuid)[1];
			if ((from.getParent().equals(to.getParent()))) {
				resourceToNode.remove(from);
				resourceToNode.put(to, uuid);
				rs.getDeltaTarget().changed(uuid);
			}
		}

	}

	/**
	 * Matches either the new or the old file of a rename from the most recent delta, or returns
	 * null.
	 */
	public UUID getUUIdFromMoved(IFile file) {
		for (UUID uuid : moved.keySet()) {
			if (moved.get(uuid)[0].equals(file)) {
				return uuid;
			}
			if (moved.get(uuid)[1].equals(file)) {
				return uuid;
			}
		}
		return null;
	}

	private boolean isNode(IResource resource) {
		if (resourceToNode.containsKey(resource))
			return true;
		if (resource.getType() == IResource.FILE) {
			IFile file = (IFile) resource;
			// Any .json file counts as a node even if it was never loaded, so newly added files
			// are picked up.
			if (file.getFileExtension() != null && file.getFileExtension().equals("json"))
				return true;
		}
		return false;
	}

	private void processChange(IFile fileAdd, IFile fileDel) {
		UUID uuid = null;
		if ((fileAdd !=null) && (fileDel == null)){
			uuid = rs.getUUId(fileAdd);
			added.put(uuid, fileAdd);
		} else if ((fileAdd == null) && (fileDel != null)){
				 uuid = resourceToNode.get(fileDel);
				 deleted.put(uuid, fileDel);
		} else if ((fileAdd != null) && (fileAdd == fileDel)) {
			uuid = rs.getUUId(fileAdd);
			rs.getDeltaTarget().changed(uuid);
		}
	}

	private Map<IFile, Integer> collectChanges(IResourceDelta delta, Map<IFile, Integer> changes) {
		Map<IFile, Integer> result = changes;
		if (result == null) {
			result = new LinkedHashMap<IFile, Integer>();
		}
		IResourceDelta[] subDeltas = delta.getAffectedChildren();
		for (IResourceDelta sub : subDeltas) {
			IResource res = sub.getResource();
			if (((sub.getKind() & IResourceDelta.ADDED) != 0)) {
				if (isNode(res)) {
					result.put((IFile) res, IResourceDelta.ADDED);
				}
			}
			if (((sub.getKind() & IResourceDelta.CHANGED) != 0)) {
				if (isNode(res)) {
					result.put((IFile) res, IResourceDelta.CHANGED);
				}
			}
			// Children are visited before the parent's REMOVED check, and a later put for the same
			// file replaces an earlier kind.
			collectChanges(sub, result);
			if (((sub.getKind() & IResourceDelta.REMOVED) != 0)) {
				if (isNode(res)) {
					result.put((IFile) res, IResourceDelta.REMOVED);
				}
			}
		}
		return result;
	}

}
