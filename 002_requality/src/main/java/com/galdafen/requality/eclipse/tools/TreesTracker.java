/*
 * Keeps a two-way map between Eclipse projects with the ReqCatalogue nature and the TreeDB loaded
 * for each one, and tells ITreeStateListeners when a tree opens, closes or is deleted.
 * trackProject builds a TreeDB over a ResourceStorage, registers the storage's workspace listener
 * and the extra node types, then fires TREE_OPEN. stopTracking unregisters that listener and fires
 * TREE_CLOSE or TREE_DELETE. setProjects brings the tracked set in line with a given project list.
 * A closed project keeps its key in treeByProject with a null value, so isTracking stays true
 * while getTree returns null.
 */
package com.galdafen.requality.eclipse.tools;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.NodeTypeDescriptor;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.ResourceStorage;
import com.galdafen.requality.eclipse.natures.ReqCatalogue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;

public class TreesTracker {

  public enum TreeEvent {
    TREE_OPEN,
    TREE_CLOSE,
    TREE_DELETE
  };

  private Map<IProject, TreeDB> treeByProject;
  private Map<TreeDB, IProject> projectByTree;
  /**
   * Lazily created singleton, built on the first getTracker call.
   */
  private static TreesTracker tracker;

  /**
   * Copy-on-write, so a listener may add or remove listeners during notifyListeners without
   * disturbing the loop.
   */
  private List<ITreeStateListener> listeners;

  public boolean addListener(ITreeStateListener l) {
    return listeners.add(l);
  }

  public boolean removeListener(ITreeStateListener l) {
    return listeners.remove(l);
  }

  private TreesTracker() {
    treeByProject = new HashMap<IProject, TreeDB>();
    projectByTree = new HashMap<TreeDB, IProject>();
    listeners = new CopyOnWriteArrayList<ITreeStateListener>();
  }

  public static TreesTracker getTracker() {
    if (tracker == null) {
      tracker = new TreesTracker();
    }
    return tracker;
  }

  public synchronized void notifyListeners(TreeDB db, TreeEvent type) {
    for (ITreeStateListener listener : listeners) {
      switch (type) {
      case TREE_CLOSE:
        listener.close(db);
        break;
      case TREE_OPEN:
        listener.open(db);
        break;
      case TREE_DELETE:
        // The project is read from projectByTree here, so stopTracking has to notify before it
        // removes the mapping.
        listener.delete(projectByTree.get(db));
        break;
      }
    }
  }

  public IProject getProject(TreeDB cat) {
    return projectByTree.get(cat);
  }

  public TreeDB getTree(IProject proj) {
    return treeByProject.get(proj);
  }

  public boolean trackProject(IProject project) {
    try {
      // Closed projects and projects without the ReqCatalogue nature are not tracked and yield
      // false.
      if (!project.isOpen() || !project.isNatureEnabled(ReqCatalogue.ID)) {
        return false;
      }
      TreeDB db = getTree(project);
      // An existing tree is reused, and the method returns true without registering anything new
      // or firing TREE_OPEN again.
      if (db == null) {
        db = createTreeDB(project);
        Map<String, NodeTypeDescriptor> nts = RequalityPlugin.getAdditionalTypes();
        // Registers every plugin-supplied node type with its class before any listener sees the
        // tree.
        for (String name : RequalityPlugin.getAdditionalTypes().keySet()) {
          db.addNodeType(name, nts.get(name).getClazz());
        }
        // The maps are filled before TREE_OPEN fires, so listeners can already call getProject and
        // getTree.
        projectByTree.put(db, project);
        treeByProject.put(project, db);
        // Reset the active node when it is deleted from the tree
        db.addListener(new DefaultTreeChangeListener() {
          @Override
          public void deleted(TreeNode node) {
            // Clears the active node for the deleted node's type only when it is that very node.
            if (Activator.getDefault().getActiveNode(node.getType()) == null) {
              return;
            }
            if (Activator.getDefault().getActiveNode(node.getType()).equals(node)) {
              Activator.getDefault().setActiveNode(null, node.getType());
            }
          }
        });
        notifyListeners(db, TreeEvent.TREE_OPEN);
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  private TreeDB createTreeDB(IProject project) {
    TreeDB db = null;
    ResourceStorage storage = new ResourceStorage(project);
    db = new TreeDB(storage);
    // Registers the storage's resource change listener with the workspace; stopTracking removes
    // the same listener again.
    ResourcesPlugin.getWorkspace().addResourceChangeListener(storage.getResourceChangeListener());
    return db;
  }

  public boolean stopTracking(IProject project, boolean deleted) {
    if (!isTracking(project)) {
      return false;
    }
    TreeDB db = getTree(project);
    // The project was closed earlier and has a null value: on deletion only the leftover key is
    // dropped, and no event fires.
    if (db == null) {
      if (deleted) {
        treeByProject.remove(project);
      }
      return false;
    }
    // The cast matches the ResourceStorage that createTreeDB gives every tree.
    ResourceStorage storage = (ResourceStorage) db.getStorage();
    ResourcesPlugin.getWorkspace().removeResourceChangeListener(storage.getResourceChangeListener());
    // Closing keeps the project key with a null tree, so isTracking still sees it and setProjects
    // can track it again later.
    if (!deleted) {
      notifyListeners(db, TreeEvent.TREE_CLOSE);
      projectByTree.remove(db);
      treeByProject.put(project, null);
    } else {
      notifyListeners(db, TreeEvent.TREE_DELETE);
      projectByTree.remove(db);
      treeByProject.remove(project);
    }
    return true;
  }

  public boolean isTracking(IProject project) {
    boolean result = treeByProject.containsKey(project);
    return result;
  }

  /**
   * Only open trees are returned, since closed projects have no entry in projectByTree.
   */
  public TreeDB[] getTrees() {
    return projectByTree.keySet().toArray(new TreeDB[0]);
  }

  public IProject[] getProjects() {
    return projectByTree.values().toArray(new IProject[0]);
  }

  private boolean isTrackable(IProject project) {
    try {
      return project.isNatureEnabled(ReqCatalogue.ID);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Example: with {A, B} tracked and [B, C] passed, where C has the nature, C is tracked, B is
   * left as it is, and A, missing from the list, stops being tracked, counted as deleted if it no
   * longer exists.
   */
  public void setProjects(IProject[] projects) {
    HashSet<IProject> current = new HashSet<IProject>(treeByProject.keySet());
    for (IProject project : projects) {
      try {
        if (isTrackable(project) && getTree(project) == null) {
          trackProject(project);
        } else {
          if (!isTrackable(project) && isTracking(project)) {
            // A project that lost the nature is untracked, and counts as deleted only if it no
            // longer exists.
            stopTracking(project, !project.exists());
          }
        }
        current.remove(project);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    for (IProject iProject : current) {
      stopTracking(iProject, !iProject.exists());
    }
  }

  /**
   * Maps a workspace file to its node through the storage's UUID, and returns null when the file
   * has no UUID. The file's project is expected to have an open tree.
   */
  public static TreeNode getNodeByResource(IFile file) {
    TreeDB db = getTracker().getTree(file.getProject());
    ResourceStorage rs = (ResourceStorage) db.getStorage();
    UUID uuid = rs.getUUId(file);
    if (uuid == null) {
      return null;
    }
    return db.getNode(uuid);
  }

  public static IResource getResourceByNode(TreeNode node) {
    TreeDB db = node.getTreeDB();
    ResourceStorage rs = (ResourceStorage) db.getStorage();
    return rs.getResource(node.getUUId());
  }

}
