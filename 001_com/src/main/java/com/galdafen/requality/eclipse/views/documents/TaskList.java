package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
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

/**
 * Класс списка задач
 * 
 *
 */
@SuppressWarnings("javadoc")
public class TaskList {

	private ArrayList<Task> tasks;
	private Set<ITaskListViewer> changeListeners;
	/**
	 * Set only by the TreeDB constructor; getListOfDocQIds needs it non-null.
	 */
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

		// search ToDoItem's and save their corresponding requirements in reqsToDoList
		for (TreeNode node : new DeepFirstTreeWalker(db
				.getRootNode())) {

			if (node.getType().equals("ToDoItem")) {

				// A missing or malformed correspondingReq makes UUID.fromString throw, which
				// aborts the whole constructor.
				Object attr_req_link = UUID.fromString(node.attrs()
						.getStringAttributeValue("correspondingReq"));
				if (attr_req_link instanceof UUID) {
					UUID reqUUID = (UUID) attr_req_link;
					TreeNode parent = db.getNode(reqUUID);
					if (parent != null && parent.getType().equals("Requirement")) {
						Requirement req = (Requirement) parent;
							reqsToDoList.add(req);
							String oldDocQID = node.attrs()
									.getStringAttributeValue("_oldDoc");
							String newDocQID = node.attrs()
									.getStringAttributeValue("_newDoc");
							Document oldDoc = (Document) db.getNode(oldDocQID,
									Path.QID);
							Document newDoc = (Document) db.getNode(newDocQID,
									Path.QID);
							// A to-do item whose old or new document no longer exists yields no
							// task.
							if ((oldDoc != null) && (newDoc != null)) {
								Task task = null;
								String status = node.attrs()
										.getStringAttributeValue("_itemStatus");
								// Items saved without _itemStatus get the default CHECK. Otherwise
								// the stored name is parsed with valueOf, as _transferAction is,
								// so an unknown name throws.
								if (status == null)
									task = new Task(req, Task.Action
											.valueOf(node.attrs()
											.getStringAttributeValue(
													"_transferAction")),
											oldDocQID, newDocQID, node.getUUId());
								else
									task = new Task(req, Task.Action
											.valueOf(node.attrs()
													.getStringAttributeValue(
															"_transferAction")),
											oldDocQID, newDocQID, node.getUUId(),
											Task.Status.valueOf(status));
								tasks.add(task);
							}
						}
				} 
				else
					RLogger.logInfo("=Cannot cast <" + attr_req_link+ "> to UUID");
			}
		}
	}

	public TaskList(ArrayList<Task> tasks) {
		// Keeps the caller's list itself, so later changes to it show up here.
		this.tasks = tasks;
		changeListeners = new HashSet<ITaskListViewer>();
	}

	/**
	 * Returns the internal list, not a copy.
	 */
	public ArrayList<Task> getTasks() {
		return tasks;
	}

	/**
	 * Calls updateTask on each registered viewer; HashSet iteration order is unspecified.
	 */
	public void taskChanged(Task task) {
		Iterator<ITaskListViewer> iterator = changeListeners.iterator();
		while (iterator.hasNext()) {
			iterator.next().updateTask(task);
		}
	}

	public void removeChangeListener(ITaskListViewer viewer) {
		changeListeners.remove(viewer);
	}

	public void addChangeListener(ITaskListViewer viewer) {
		changeListeners.add(viewer);
	}
	
	/**
	 * 
	 * @return множество идентификаторов (последняя часть QId) всех документов,
	 * для которых заданы задачи.
	 */
	public Set<String> getListOfDocQIds() {
		// Each id keeps only the text after its last slash, so /Docs/spec gives spec. The set
		// drops duplicates, and ids that no longer resolve to a node are skipped.
		Set<String> docQIdsSet = new HashSet<String>();
		for (Task task : tasks) {
			String oldDocQId = task.getOldDocQID();
			Document oldDoc = (Document) db.getNode(oldDocQId, Path.QID);
			if (oldDoc != null)
				docQIdsSet.add(oldDocQId.substring(oldDocQId.lastIndexOf("/") + 1));
			String newDocQId = task.getNewDocQID();
			Document newDoc = (Document) db.getNode(newDocQId, Path.QID);
			if (newDoc != null)
				docQIdsSet.add(newDocQId.substring(newDocQId.lastIndexOf("/") + 1));
		}	
		return docQIdsSet;
	}
}
