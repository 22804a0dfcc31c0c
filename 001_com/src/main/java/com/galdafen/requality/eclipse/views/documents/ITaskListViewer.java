package com.galdafen.requality.eclipse.views.documents;

/**
 * A viewer of a {@link TaskList} that is told about changed tasks.
 */
public interface ITaskListViewer {

	/**
	 * Called with the single task that changed, not the whole list.
	 */
	public void updateTask(Task task);
}
