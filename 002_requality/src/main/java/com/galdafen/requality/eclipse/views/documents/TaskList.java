package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class TaskList {
    private ArrayList<Task>     tasks;
    /**
     * In a set, a viewer added twice is registered once, and notification order is not fixed.
     */
    private Set<ITaskListViewer>    changeListeners;
    TreeDB db;

    public TaskList() {
        tasks = new ArrayList<Task>();
        changeListeners = new HashSet<ITaskListViewer>();
    }

    public TaskList(TreeDB db) {
        this.db = db;

        tasks = new ArrayList<Task>();
        changeListeners = new HashSet<ITaskListViewer>();

        ArrayList<Requirement> reqsToDoList = new ArrayList<Requirement>();

        // Visits every node from the root, so tasks keep the order of this walk.
        for (TreeNode node: new DeepFirstTreeWalker(db.getRootNode())) {
            if (node.getType().equals("ToDoItem")) {
                // The attribute must hold UUID text; UUID.fromString throws on any other format,
                // which aborts the whole constructor.
                Object attr_req_link = UUID.fromString( node.getAttributeValue("correspondingReq").toString() );
                if (attr_req_link instanceof UUID) { // check if created uuid is correct
                    UUID reqUUID = (UUID) attr_req_link;
                    // Items whose linked node is missing or is not a Requirement are skipped
                    // silently.
                    TreeNode parent = db.getNode(reqUUID);
                    if (parent != null) {
                        if (parent.getType().equals("Requirement") ) {
                            Requirement req = (Requirement) parent;
                            reqsToDoList.add(req);

                            String oldDocQID = node.getAttributeValue("_oldDoc").toString();
                            String newDocQID = node.getAttributeValue("_newDoc").toString();

                            // The document attributes hold qualified ids; a task is made only when
                            // both documents still exist in the tree.
                            Document oldDoc = (Document) db.getNode( oldDocQID );
                            Document newDoc = (Document) db.getNode( newDocQID );

                            if (oldDoc != null && newDoc!=null) {
                                String status = node.getStringAttributeValue("_itemStatus");

                                Task task;
                                // item status is not set: the task gets the default status
                                if (status==null) {
                                    // _transferAction must exactly name an Action constant, or
                                    // valueOf throws.
                                    task = new Task(req,
                                            Task.Action.valueOf(node.getAttributeValue("_transferAction").toString()),
                                            oldDocQID,
                                            newDocQID,
                                            node.getUUId());
                                } else {
                                    // A stored status must be exactly CHECK or COMPLETED, or
                                    // valueOf throws.
                                    task = new Task(req,
                                            Task.Action.valueOf(node.getAttributeValue("_transferAction").toString()),
                                            oldDocQID,
                                            newDocQID,
                                            node.getUUId(),
                                            Task.Status.valueOf( status) );
                                }
                                tasks.add(task);
                            }
                        }
                    }
                } else {
                    System.out.println("=Cannot cast <"+attr_req_link+"> to UUID");
                }
            }
        }
    }

    public TaskList(ArrayList<Task> tasks) {
        // Keeps the caller's list object itself, so changes made through either reference appear
        // in both.
        this.tasks = tasks;
        changeListeners = new HashSet<ITaskListViewer>();
    }

    public ArrayList<Task> getTasks() {
        // Returns the live list, so callers that add or remove tasks change this TaskList.
        return tasks;
    }

    public void taskChanged(Task task) {
        Iterator<ITaskListViewer> iterator = changeListeners.iterator();
        while (iterator.hasNext()) {
            ITaskListViewer viewer = iterator.next();
            // Every registered viewer receives the same task; the task list itself is not modified
            // here.
            viewer.updateTask(task);
        }
    }

    public void removeChangeListener(ITaskListViewer viewer) {
        changeListeners.remove(viewer);
    }

    public void addChangeListener(ITaskListViewer viewer) {
        changeListeners.add(viewer);
    }

    public Set<String>  getListOfDocQIds() {
        Set<String>  docQIdsSet = new HashSet<String>();
        for (Task task : tasks) {
            String oldDocQId = task.getOldDocQID();

            Document oldDoc = (Document)db.getNode(oldDocQId);
            if(oldDoc != null) {
                // Keeps only the part after the last slash, e.g. "/Docs/spec" gives "spec"; an id
                // without a slash is kept whole, and the set drops repeats across tasks.
                docQIdsSet.add(oldDocQId.substring(oldDocQId.lastIndexOf("/")+1));
            }

            String newDocQId = task.getNewDocQID();
            Document newDoc = (Document)db.getNode(newDocQId);

            if(newDoc != null) {
                docQIdsSet.add(newDocQId.substring(newDocQId.lastIndexOf("/")+1));
            }
        }
        return docQIdsSet;
    }

}
