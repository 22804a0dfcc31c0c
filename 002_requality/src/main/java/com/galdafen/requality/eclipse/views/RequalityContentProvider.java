/*
 * Supplies a JFace tree viewer with content drawn from requirement trees (TreeDB), workspace
 * projects and node arrays, and keeps the viewer in step with tree edits. inputChanged binds the
 * viewer, registers a change listener on each TreeDB behind the input, and subscribes to a tracker
 * that reports trees being opened and closed. The change listener turns moved, created, changed
 * and deleted events into refreshes queued on the display thread. getElements, getChildren and
 * hasChildren pass child nodes through per-instance filters and a filter shared by every instance.
 */
package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.TreeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeChangeEvent;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

@SuppressWarnings("restriction")
public class RequalityContentProvider implements ITreeContentProvider {

    /**
     * Assigned in inputChanged before either listener is registered, so listener callbacks always
     * see a viewer.
     */
    private TreeViewer viewer;

    /**
     * Trees whose change events reach this provider; rebuilt on every inputChanged and extended
     * when the tracker reports an opened tree.
     */
    private ArrayList<TreeDB> dbs = new ArrayList<TreeDB>();

    /**
     * A node is shown only if every filter in this list selects it.
     */
    private ArrayList<ITreeNodeFilter> filters = new ArrayList<ITreeNodeFilter>();
    /**
     * Shared by all providers and consulted only when checkStatic is true, so it must be set
     * before such a provider filters any node.
     */
    private static ITreeNodeFilter sfilter;
    /**
     * When false, staticFilterNode accepts every node, null included.
     */
    private boolean checkStatic;

    public RequalityContentProvider(boolean checkStatic) {
        this.checkStatic = checkStatic;
    }

    /**
     * Defaults to applying the shared static filter.
     */
    public RequalityContentProvider() {
        this(true);
    }

    public boolean removeFilter(ITreeNodeFilter filter) {
        return filters.remove(filter);
    }

    public boolean addFilter(ITreeNodeFilter filter) {
        return filters.add(filter);
    }

    /**
     * Replaces the filter for every instance at once; the result is always true.
     */
    public static boolean setStaticFilter(ITreeNodeFilter filter) {
        sfilter = filter;
        return true;
    }

    private ITreeChangeListener treeChangeListener = new TreeChangeListener() {
        // Last sorting string seen on a root node; a different value forces a full viewer refresh
        // instead of a per-node one.
        private String storedSortingString = null;
        // Nodes whose refresh is queued but not yet run, so a burst of events on one node queues a
        // single refresh.
        private List<TreeNode> dirtyNodes = new ArrayList<>();
        // A null node requests a refresh of the whole viewer; a root node is refreshed through its
        // project.
        private void guiRefresh(final TreeNode node) {
            if (dirtyNodes.contains(node)) return; // refresh already queued
            if (viewer.getControl().isDisposed()) return;
            dirtyNodes.add(node);
            viewer.getControl().getDisplay().asyncExec(new Runnable() {

                @Override
                public void run() {
                    // Removed before refreshing, so an event arriving after this point queues a
                    // fresh refresh.
                    dirtyNodes.remove(node);
                    if (viewer.getControl().isDisposed()) return;
                    // The viewer shows the project in place of the root node, so the project
                    // element is what gets refreshed.
                    if ((node != null) && node.equals(node.getTreeDB().getRootNode())) {
                        TreeNode nde = node;
                        // A virtual root is swapped for the node with the same UUID in its base
                        // tree, so the resource lookup uses the base tree's node.
                        if (nde.isVirtual())
                            nde = VirtualNode.getBaseTree(nde.getTreeDB()).getNode(nde.getUUId());
                        if (TreesTracker.getResourceByNode(nde) != null)
                            viewer.refresh(TreesTracker.getResourceByNode(nde).getProject(), true);
                        return;
                    }
                    if (node != null && !node.isDisposed())
                        viewer.refresh(node, true);
                    // Reached from deleted, where no TreeNode is available to refresh selectively.
                    if (node == null)
                        viewer.refresh(true);
                }

            });
        }


        @Override
        public void moved(TreeNode node, TreeNode oldParent) {
            // Both new and old parent change their child lists; the old one is skipped when the
            // node stayed under the same parent.
            guiRefresh(node.getParent());
            if (!oldParent.equals(node.getParent()))
                guiRefresh(oldParent);
            guiRefresh(node);
        }

        @Override
        public void deleted(NodeDesc node) {
            // A NodeDesc is not a TreeNode, so the whole viewer is refreshed.
            guiRefresh(null);
        }

        @Override
        public void changed(TreeNode node, Set<String> what) {
            if (viewer.getControl().isDisposed())
                return;
            // Status or id changes alter the node's own row; a position change alters sibling
            // order and needs the parent refreshed.
            boolean changeIt = false;
            boolean changeParent = false;
            for (String w : what) {
                if (Attribute.affectsStatus(node, w)) {
                    changeIt = true;
                }
                if (Attribute.affectsId(node, w)) {
                    changeIt = true;
                }
                if (Attribute.affectsPosition(node, w)) {
                    changeParent = true;
                }
                // Once the parent must be refreshed the scan stops, since refreshing the parent
                // with labels also covers this node.
                if (changeParent)
                    break;
            }
            if (changeParent) {
                guiRefresh(node.getParent());
            }
            if (changeIt) {
                guiRefresh(node);
            }
            // On the root, a changed sorting string can reorder the whole tree, so a full refresh
            // runs and blocks until done via syncExec.
            if (node.getUUId().equals(node.getTreeDB().getRootNode().getUUId())) {
                if (!node.getTreeDB().getSortingString().equals(storedSortingString)) {
                    storedSortingString = node.getTreeDB().getSortingString();
                    viewer.getControl().getDisplay().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            viewer.refresh();
                        }
                    });
                    return;
                }
            }
        }

        @Override
        public void created(TreeNode node) {
            // A new node shows up in its parent's child list.
            guiRefresh(node.getParent());
        }

        // Batched form: affected nodes are gathered into a set, which drops duplicates, and
        // refreshed in one display-thread task.
        @Override
        public void changed(List<TreeNodeChangeEvent> changes) {
            Set<TreeNode> toch = new HashSet<TreeNode>();
            for (final TreeNodeChangeEvent ch : changes) {
                switch (ch.getType()) {
                    case CHANGE:
                        TreeNode node = ch.getTreeNodeTarget();
                        boolean changeIt = false;
                        boolean changeParent = false;
                        @SuppressWarnings("unchecked")
                        Set<String> what = (Set<String>) ch.getArguments()[1];
                        for (String w : what) {
                            if (Attribute.affectsId(node, w) || Attribute.affectsStatus(node, w)) {
                                changeIt = true;
                            }
                            if (Attribute.affectsPosition(node, w)) {
                                changeParent = true;
                            }
                            if (changeParent)
                                break;
                        }
                        // Here only the parent is queued for a position change, because refreshing
                        // the parent covers the node too.
                        if (changeParent) {
                            toch.add(node.getParent());
                        } else {
                            if (changeIt) {
                                toch.add(node);
                            }
                        }
                        break;
                    case CREATE:
                        toch.add(ch.getTreeNodeTarget().getParent());
                        break;
                    case MOVE:
                        node = ch.getTreeNodeTarget();
                        toch.add(node);

                        // For MOVE events the second argument is the previous parent and may be
                        // null.
                        TreeNode old = (TreeNode) ch.getArguments()[1];
                        if (old != null) {
                            toch.add(old);
                        }

                        if (old == null || !old.equals(node.getParent())) {
                            toch.add(node.getParent());
                        }
                        break;
                    case DELETE:
                        // Null marks that a full refresh is needed; it is checked in the task
                        // below.
                        toch.add(null);
                        break;
                }
            }
            final Set<TreeNode> ftoch = toch;
            if (viewer.getControl().isDisposed())
                return;
            viewer.getControl().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (viewer.getControl().isDisposed())
                        return;
                    Object o = viewer.getInput();
                    // Per-node refresh is used only when the input is a TreeNode and nothing was
                    // deleted; for example an IWorkspaceRoot input always takes the full refresh
                    // in the else branch.
                    if ((o != null) && o instanceof TreeNode && !ftoch.contains(null)) {
                        for (TreeNode node : ftoch) {
                            // A root whose sorting string changed triggers one full refresh and
                            // ends the loop, since that refresh covers the remaining nodes.
                            if (node.isRoot()) {
                                if (!node.getTreeDB().getSortingString().equals(storedSortingString)) {
                                    storedSortingString = node.getTreeDB().getSortingString();
                                    viewer.refresh();
                                    break;
                                }
                            }
                            // Nodes are skipped while the viewer is busy with another refresh.
                            if (node != null && !node.isDisposed() && !viewer.isBusy()) {
                                viewer.refresh(node, true);
                            }
                        }
                    } else {
                        viewer.refresh(true);
                    }
                }
            });
        }
    };

    /**
     * Keeps dbs in step with trees the tracker opens or closes; open also registers the change
     * listener, while close only drops the tree from the list.
     */
    private ITreeStateListener stateListener = new ITreeStateListener() {
        @Override
        public void open(TreeDB db) {
            dbs.add(db);
            db.addListener(treeChangeListener);
        }

        @Override
        public void delete(IProject proj) {
        }

        @Override
        public void close(TreeDB db) {
            dbs.remove(db);
        }
    };

    /**
     * True only if every instance filter and then the static filter accept the node.
     */
    private boolean filterNode(TreeNode node) {
        for (ITreeNodeFilter filter : filters) {
            if (!filter.select(node)) {
                return false;
            }
        }
        return staticFilterNode(node);
    }

    private boolean staticFilterNode(TreeNode node) {
        if (checkStatic) {
            // With the static check on, a null node is rejected before the filter is called.
            if (node == null || !sfilter.select(node)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void dispose() {
        // Only the tracker subscription is dropped here.
        RequalityPlugin.getTreesTracker().removeListener(stateListener);
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Removed first so repeated input changes never leave the tracker listener registered
        // twice.
        RequalityPlugin.getTreesTracker().removeListener(stateListener);
        if (!(viewer instanceof TreeViewer)) {
            throw new IllegalArgumentException();
        }
        this.viewer = (TreeViewer) viewer;
        // Detach from the previous input's trees before the list is cleared.
        for (TreeDB db : dbs) {
            db.removeGUIListener(treeChangeListener);
        }
        dbs.clear();
        RequalityPlugin.getTreesTracker().addListener(stateListener);
        if (newInput == null) {
            return;
        } else if (newInput instanceof TreeNode) { // tree node - get tree
            dbs.add(((TreeNode) newInput).getTreeDB());
        } else if (newInput instanceof IWorkspaceRoot) {
            dbs.addAll(Arrays.asList(RequalityPlugin.getTreesTracker().getTrees()));
        } else if (newInput instanceof Object[]) { // array of tree nodes
            dbs.add(((TreeNode) ((Object[]) newInput)[0]).getTreeDB());
        } else if (newInput instanceof TreeDB) { // whole tree
            dbs.add((TreeDB) newInput);
        } else {
            // Any other input type is rejected after the viewer and tracker listener are already
            // set.
            throw new IllegalArgumentException();
        }
        for (TreeDB db : dbs) {
            db.addGUIListener(treeChangeListener);
        }

        // The initial refresh is deferred to the display thread and skipped if the control was
        // disposed meanwhile.
        viewer.getControl().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (RequalityContentProvider.this.viewer.getControl() != null
                        && !RequalityContentProvider.this.viewer.getControl().isDisposed())
                    RequalityContentProvider.this.viewer.refresh();
            }
        });
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // Lists every workspace project; projects without a tree get no children from getChildren.
        if (inputElement instanceof IWorkspaceRoot) {
            return ResourcesPlugin.getWorkspace().getRoot().getProjects();
        } else if (inputElement instanceof TreeNode) {
            TreeNode nodeInput = (TreeNode) inputElement;

            ArrayList<TreeNode> result = new ArrayList<>();
            for (TreeNode node : nodeInput.getSortedChildren()) {
                // A null child is skipped here rather than handed to the filters.
                if (node == null) {
                    // Missing child is skipped.
                } else if (filterNode(node)) {
                    result.add(node);
                }
            }
            return result.toArray(new TreeNode[0]);
        } else if (inputElement instanceof TreeDB) {
            // A tree input shows only its project, whose children then come from the tree root.
            return new Object[] { TreesTracker.getTracker().getProject((TreeDB) inputElement) };
        } else if (inputElement instanceof Object[]) {
            return (Object[]) inputElement;
        } else
            return new Object[0];
    }

    /**
     * Maps a viewer element to the node whose children it shows: a project or TreeDB to its tree's
     * root, a TreeNode to itself; a closed project, a project without a tree, or any other element
     * gives null.
     */
    private TreeNode getTreeNode(Object parentElement) {
        TreeNode parent = null;
        if (parentElement instanceof IProject) {
            IProject project = (IProject) parentElement;
            if (!project.isOpen()) {
                return null;
            }
            if ((TreesTracker.getTracker().getTree(project)) != null) {
                if ((TreesTracker.getTracker().getTree(project).getRootNode()) != null)
                    parent = (TreesTracker.getTracker().getTree(project)).getRootNode();
            }
        }
        if (parentElement instanceof TreeNode) {
            parent = (TreeNode) parentElement;
        }
        if (parentElement instanceof TreeDB) {
            parent = ((TreeDB) parentElement).getRootNode();
        }
        return parent;
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof IProject) {
            IProject project = (IProject) parentElement;
            if (!project.isOpen()) {
                return new Object[0];
            }
        }
        // Covers projects without a tree and unknown element types.
        TreeNode parent = getTreeNode(parentElement);
        if (parent == null) { // no tree behind this element
            return new Object[0];
        }
        ArrayList<TreeNode> result = new ArrayList<>();
        for (TreeNode node : parent.getSortedChildren()) {
            if (filterNode(node)) {
                result.add(node);
            }
        }
        return result.toArray(new TreeNode[0]);
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof TreeNode) {
            TreeNode node = (TreeNode) element;
            if (node.isDisposed())
                return null;
            // Children of the root report the project as their parent, matching getChildren on the
            // project; a disposed node has no parent.
            if (node.getTreeDB().getRootNode().equals(node.getParent())) {
                return TreesTracker.getTracker().getProject(node.getTreeDB());
            } else {
                return node.getParent();
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean hasChildren(Object element) {
        TreeNode node = getTreeNode(element);
        if (node == null) {
            return false;
        }
        // Counts children passing only the static filter, not the instance filters; for example 3
        // children with 1 rejected leaves x = 2, so the result is true even if getChildren later
        // filters more out.
        List<UUID> chi = node.getChildrenUUIds();
        if (chi.size() == 0) {
            return false;
        }
        TreeDB db = node.getTreeDB();
        int x = chi.size();
        for(UUID o : chi) {
            // A UUID with no node yields null, which the static filter rejects when checkStatic is
            // on and accepts otherwise.
            TreeNode nde = db.getNode(o);
            if (!staticFilterNode(nde))
                x--;
        }
        if (x > 0)
            return true;
        return false;
    }

}
