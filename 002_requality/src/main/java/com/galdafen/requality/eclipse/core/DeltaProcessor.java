/*
 * Listens to workspace resource changes and keeps only the deltas under the storage's project. For
 * each such delta it schedules a workspace job that sorts the JSON node files the delta touches
 * into added, removed and changed. Within that job, a removal and an addition of the same UUID are
 * paired into a move, and the result is reported to the storage's delta target while the storage's
 * resource map cache is kept in step. The four UUID maps are shared by all jobs, cleared at the
 * start of each, and guarded by synchronizing on changed. Changes are reported first, then
 * deletions, creations and moves.
 */
package com.galdafen.requality.eclipse.core;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeStorage;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class DeltaProcessor implements IResourceChangeListener
{
	private ResourceStorage rs;
	/**
	 * Keyed by node UUID in insertion order, so reports follow the order in which collectChanges
	 * met the files.
	 */
	private Map<UUID, IFile> added = new LinkedHashMap<UUID, IFile>();
	private Map<UUID, IFile> deleted = new LinkedHashMap<UUID, IFile>();
	private Map<UUID, IFile> changed = new LinkedHashMap<UUID, IFile>();
	/**
	 * Each value holds the new file at index 0 and the old file at index 1.
	 */
	private Map<UUID, IFile[]> moved = new LinkedHashMap<UUID, IFile[]>();

	/**
	 * When false, resourceChanged ignores every event; jobs already scheduled still run.
	 */
	private boolean isActive = true;
	/** set when the storage's project is no longer tracked: deltas queued before then are dropped */
	private boolean stopped = false;

	public DeltaProcessor(ResourceStorage rs)
	{
		this.rs = rs;
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event)
	{
		if (!isActive) return;
		// Pre-delete and pre-close events carry no resource delta, so only the other event types
		// are read.
		if (event.getType() != IResourceChangeEvent.PRE_DELETE && event.getType() != IResourceChangeEvent.PRE_CLOSE)
		{
			// The delta must be rooted at the workspace root; each affected child belonging to
			// this storage's project gets its own job.
			if (event.getDelta().getResource().getType() == IResource.ROOT)
			{
				for (IResourceDelta rd : event.getDelta().getAffectedChildren())
				{
					if (rd.getResource().getProject().equals(rs.getProject()))
					{
						processDelta(rd);
					}
				}
			}
			else
			{
				throw new IllegalArgumentException("Delta resource must be root type");
			}

		}
	}

	/**
	 * Files whose UUID lookup gives null are dropped, and a file seen twice keeps only its latest
	 * kind.
	 */
	private void processChange(IFile file, int changeType)
	{
		switch (changeType)
		{
			case IResourceDelta.ADDED:
				UUID uuid = rs.getUUId(file);
				if (uuid != null) added.put(uuid, file);
				break;
			case IResourceDelta.REMOVED:
				// Any exception from the lookup of a removed file just leaves that file out.
				try
				{
					uuid = rs.getUUId(file);
					if (uuid != null) deleted.put(uuid, file);
				}
				catch (Exception e)
				{
				}
				break;
			case IResourceDelta.CHANGED:
				uuid = rs.getUUId(file);
				if (uuid != null) changed.put(uuid, file);
				break;
			default:
				// collectChanges produces only the three kinds above, so any other value is
				// rejected.
				throw new RuntimeException();

		}
	}

	public void processDelta(final IResourceDelta delta)
	{
		// The job holds the workspace root as its scheduling rule, so it never runs at the same
		// time as another job whose rule lies in the workspace.
		WorkspaceJob j = new WorkspaceJob("process site delta")
		{
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
			{
				// Once stop has been called, jobs that are still queued return without touching
				// the maps.
				if (stopped) return Status.OK_STATUS;
				synchronized (changed)
				{
					moved.clear();
					deleted.clear();
					added.clear();
					changed.clear();
					Map<IFile, Integer> result = collectChanges(delta, null);
					for (IFile f : result.keySet())
					{
						processChange(f, result.get(f));
					}

					// Moves must be split out before the loops below, or a moved node would be
					// reported as deleted and then created.
					findNodeMove();
					for (UUID uuid : changed.keySet())
					{
						// A changed entry whose file no longer exists is skipped rather than
						// re-read.
						if (changed.get(uuid).exists())
						{
							changed(uuid);
						}
					}

					for (UUID uuid : deleted.keySet())
					{
						// The deletion is announced before and after, and only then is the file
						// dropped from the resource map cache.
						rs.getDeltaTarget().deleted(uuid, Moment.BEFORE, false);
						rs.getDeltaTarget().deleted(uuid, Moment.AFTER, false);
						rs.getResourceMap().cacheRemove(deleted.get(uuid), rs.getProject());
					}

					for (UUID uuid : added.keySet())
					{
						rs.getDeltaTarget().created(uuid, false);
					}

					for (UUID uuid : moved.keySet())
					{
						IFile to = moved.get(uuid)[0];
						IFile from = moved.get(uuid)[1];

						// With the same parent folder the node keeps its parent, so only the cache
						// is updated and its attributes are re-read; no move is reported.
						if (from.getParent().equals(to.getParent()))
						{
							rs.getResourceMap().cacheReplace(from, to, uuid, rs.getProject());
							changed(uuid);
						}
						else
						{
							// A node's children sit in a folder named like the node, beside the
							// node's file; for example, from /p/a/b/c.json gives folder b and old
							// parent file /p/a/b.json.
							String opId = from.getParent().getName();
							IFile oldParentFile = from.getParent().getParent().getFile(new Path(opId + ".json"));
							// The old parent file may itself be one end of a move in this delta,
							// so its UUID is looked up among the moves first and only then in the
							// storage.
							UUID fromParent = getUUIdFromMoved(oldParentFile);
							if (fromParent == null)
							{
								fromParent = rs.getUUId(oldParentFile);
							}
							rs.getResourceMap().cacheReplace(from, to, uuid, rs.getProject());
							UUID toParent = rs.getParent(to);
							// The move is announced before and after with the same old and new
							// parent.
							rs.getDeltaTarget().moved(uuid, fromParent, toParent, Moment.BEFORE, false);
							rs.getDeltaTarget().moved(uuid, fromParent, toParent, Moment.AFTER, false);
						}
					}
				}
				return Status.OK_STATUS;
			}
		};

		j.setRule(ResourcesPlugin.getWorkspace().getRoot());
		j.schedule();

	}

	/**
	 * The node file was changed outside the storage: its attributes are read from the file again,
	 * and the ones that differ from the loaded node are handed to the delta target. An attribute of
	 * the node counts as removed only when it is one the file would hold (defined on the node,
	 * stored, not virtual). A node that is not loaded reads the file when it is loaded.
	 */
	private void changed(UUID uuid)
	{
		// Dropping the cached attributes makes the definitions read next come from the file.
		rs.forgetAttributes(uuid);
		TreeDB db = EclipseTracker.getTracker().getTree(rs.getProject());
		// If the project has no loaded tree or the node is not loaded, nothing is reported.
		if (db == null) return;
		TreeNode node = db.getCachedNode(uuid);
		if (node == null) return;
		Map<String, AttributeDefinition> defs = rs.getAttributes(uuid);
		Map<String, Attribute> old = node.attrs().getLocalAttributes();
		ChangesSet<Attribute> cs = new ChangesSet<Attribute>();
		for (Map.Entry<String, AttributeDefinition> en : defs.entrySet())
		{
			Attribute oa = old.get(en.getKey());
			Attribute na = new Attribute(en.getValue(), node.attrs());
			// A key absent from the loaded node gives oa null, so a newly defined attribute counts
			// as a change from null.
			if (!AttributeStorage.attrsEquals(oa, na))
			{
				cs.addSomeChange(en.getKey(), oa, na);
			}
		}
		for (Map.Entry<String, Attribute> en : old.entrySet())
		{
			AttributeDefinition def = en.getValue() == null ? null : en.getValue().getDefinition();
			// A loaded attribute missing from the file is reported as removed only if it
			// originates from this node, has a value provider and is not virtual.
			if (!defs.containsKey(en.getKey()) && def != null && uuid.equals(def.getOrigin())
					&& def.getValueProvider() != null && !def.isVirtual())
			{
				cs.addSomeChange(en.getKey(), en.getValue(), null);
			}
		}
		if (!cs.isEmpty())
		{
			rs.getDeltaTarget().changeAttributes(uuid, cs);
		}
	}

	private void findNodeMove()
	{
		// a node that was both removed and added within one delta has been moved
		for (UUID uuid : deleted.keySet())
		{
			if (added.get(uuid) != null)
			{
				moved.put(uuid, new IFile[] { added.get(uuid), deleted.get(uuid) });
			}
		}

		// Paired UUIDs leave the added and deleted maps so they are reported only once, as moves.
		for (UUID uuid : moved.keySet())
		{
			added.remove(uuid);
			deleted.remove(uuid);
		}

		Map<UUID, IFile[]> result = new HashMap<UUID, IFile[]>();
		// Moves lying inside the folder of another moved node are not reported, since they travel
		// with it, but the cache is updated for every move.
		for (UUID uuid : moved.keySet())
		{
			IFile[] f = moved.get(uuid);
			if (!isAbsorbed(f[0]) && !isAbsorbed(f[1]))
			{
				result.put(uuid, f);
			}
			rs.getResourceMap().cacheReplace(f[1], f[0], uuid, rs.getProject());
		}
		moved = result;
	}

	/**
	 * Tells whether the file lies inside the children folder of another moved node.
	 */
	private boolean isAbsorbed(IFile f)
	{
		for (UUID uuid : moved.keySet())
		{
			IFile chFiles[] = moved.get(uuid);
			// The last five characters, ".json", are cut off to get the node's children folder;
			// for example, /p/a/n.json gives /p/a/n.
			String chFileNameZero = chFiles[0].getName().substring(0, chFiles[0].getName().length() - 5);
			String chFileNameOne = chFiles[1].getName().substring(0, chFiles[1].getName().length() - 5);
			IPath f1p = chFiles[0].getParent().getFullPath().addTrailingSeparator().append(chFileNameZero);
			IPath f2p = chFiles[1].getParent().getFullPath().addTrailingSeparator().append(chFileNameOne);

			// Any file under the new children folder counts, except the moved node file itself.
			if (f1p.isPrefixOf(f.getFullPath()) && !f.equals(chFiles[0]))
			{
				return true;
			}
			if (f2p.isPrefixOf(f.getFullPath()))
			{
				if (!f.equals(chFiles[1]))
				{
					return true;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches either the new or the old file of a move and returns the first UUID found in
	 * insertion order.
	 */
	public UUID getUUIdFromMoved(IFile file)
	{
		for (UUID uuid : moved.keySet())
		{
			if (moved.get(uuid)[0].equals(file))
			{
				return uuid;
			}
			else if (moved.get(uuid)[1].equals(file))
			{
				return uuid;
			}
		}
		return null;
	}

	/**
	 * A resource counts as a node if the resource map cache knows it or if it is a file with the
	 * json extension; a file without an extension fails the second test.
	 */
	private boolean isNode(IResource resource)
	{
		if (rs.getResourceMap().inCache(resource)) return true;
		if (resource.getType() == IResource.FILE)
		{
			IFile file = (IFile) resource;
			if (file.getFileExtension() != null && file.getFileExtension().equals("json")) return true;
		}
		return false;
	}

	/**
	 * Walks the delta recursively, filling one ordered map shared by all levels; a later put for
	 * the same file overwrites an earlier kind.
	 */
	private Map<IFile, Integer> collectChanges(IResourceDelta delta, Map<IFile, Integer> changes)
	{
		Map<IFile, Integer> result = changes;
		if (result == null)
		{
			result = new LinkedHashMap<IFile, Integer>();
		}
		for (IResourceDelta sub : delta.getAffectedChildren())
		{
			IResource res = sub.getResource();
			// Kinds are tested as bit masks, so one delta can pass more than one of the blocks
			// below.
			if ((sub.getKind() & IResourceDelta.ADDED) != 0)
			{
				if (isNode(res))
				{
					result.put((IFile) res, IResourceDelta.ADDED);
				}
				else
				{
					// An added resource that is not a node file counts as a change of the node
					// that owns it, if one can be found.
					UUID nodeUUID;
					if ((nodeUUID = getAffectedNode(res)) != null)
					{
						IFile file = rs.getResource(nodeUUID);
						result.put(file, IResourceDelta.CHANGED);
					}
				}
			}
			if ((sub.getKind() & IResourceDelta.CHANGED) != 0)
			{
				// A delta whose flags are exactly MARKERS is skipped; markers combined with other
				// flags still count as a change.
				if (sub.getFlags() != IResourceDelta.MARKERS)
				{
					// Only leaf deltas are turned into changes here; a container's children are
					// handled by the recursion below.
					if (sub.getAffectedChildren().length == 0)
					{
						UUID nodeUUID = getAffectedNode(res);
						if (nodeUUID != null)
						{
							IResource dres = rs.getResource(nodeUUID);
							result.put((IFile) dres, IResourceDelta.CHANGED);
						}
					}
				}
			}
			// The recursion runs before the removal is handled, so a removed folder's contents are
			// recorded first.
			collectChanges(sub, result);
			if ((sub.getKind() & IResourceDelta.REMOVED) != 0)
			{
				UUID nodeUUID;
				if ((nodeUUID = getAffectedNode(res)) != null)
				{
					IFile file = rs.getResource(nodeUUID);
					// A removal marks the owning node as changed only if the owner has no entry
					// yet, so an earlier kind for it is kept.
					if (result.get(file) == null)
					{
						result.put(file, IResourceDelta.CHANGED);
					}
				}
				if (isNode(res))
				{
					// A removed node file is recorded as removed, overwriting any kind set for it
					// above.
					result.put((IFile) res, IResourceDelta.REMOVED);
				}
			}
		}
		return result;
	}

	/**
	 * For a node file, gives its UUID; for any other resource, walks the path below the root
	 * node's folder and matches each segment to a child node id.
	 */
	private UUID getAffectedNode(final IResource res)
	{
		if (isNode(res))
		{
			if (res.exists())
			{
				UUID uuid = rs.getUUId((IFile) res);
				if (uuid != null)
				{
					return uuid;
				}
				else
				{
					// A JSON file that exists but has no UUID gets a problem marker from a
					// separate job under the marker rule for that file, and no node is returned.
					WorkspaceJob job = new WorkspaceJob("Add marker")
					{
						@Override
						public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
						{
							try
							{
								IMarker marker = res.createMarker("org.eclipse.core.resources.problemmarker");
								marker.setAttribute(IMarker.MESSAGE, "element missing");
							}
							catch (CoreException e)
							{
								e.printStackTrace();
								return Status.CANCEL_STATUS;
							}
							return Status.OK_STATUS;
						}
					};
					job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().markerRule(res));
					job.schedule();
					return null;
				}
			}
			else
			{
				return null;
			}
		}

		UUID uuid = rs.getRootNode();
		if (uuid == null)
		{
			return null;
		}
		IResource root = rs.getResource(uuid);
		// Removes the segments of the root's parent folder plus one more; for example, res at
		// L/p/root/a/b.txt with root file L/p/root.json leaves a/b.txt.
		IPath path = res.getLocation().removeFirstSegments(root.getParent().getLocation().segmentCount() + 1);
		for (String segment : path.segments())
		{
			// A segment x_resources returns child x of the current node if it exists; for example,
			// a/x_resources/img.png gives node x under a.
			if (segment.endsWith("_resources"))
			{
				String nodeName = segment.substring(0, segment.length() - "_resources".length());
				UUID result = findChild(rs, uuid, nodeName);
				if (result != null)
				{
					return result;
				}
			}
			// Otherwise the segment must name a child; as soon as one does not, the resource has
			// no owning node.
			uuid = findChild(rs, uuid, segment);
			if (uuid == null)
			{
				return null;
			}
		}
		return uuid;
	}

	/**
	 * Scans the children in the storage's order and returns the first whose id equals the given
	 * one, or null.
	 */
	private static UUID findChild(ITreeStorage store, UUID puuid, String id)
	{
		Collection<UUID> children = store.getChildren(puuid);
		for (UUID child : children)
		{
			if (store.getNodeId(child).equals(id))
			{
				return child;
			}
		}
		return null;
	}

	public void activate()
	{
		isActive = true;
	}

	public void deactivate()
	{
		isActive = false;
	}

	/**
	 * Nothing resets this flag, so a stopped processor never processes another delta.
	 */
	public void stop()
	{
		stopped = true;
	}

	public boolean isActive()
	{
		return isActive;
	}
}
