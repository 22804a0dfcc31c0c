package com.galdafen.requality.eclipse.core;

import com.galdafen.requality.core.CacheStorage;
import com.galdafen.requality.core.TreeDB;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Background job that saves the cached node file to UUID map of a tree every DELAY milliseconds
 * while the tree is open. Closing the tree saves once more and stops the repetition until the tree
 * is opened again; halting stops it for good.
 */
public class TreeDBBackupRepeatingJob extends Job implements ITreeStateListener {

	/**
	 * Pause between two backups, in milliseconds.
	 */
	public static final long DELAY = 60 * 1000;

	private final TreeDB db;
	/**
	 * volatile because the tree listener calls run on other threads than the job and change these
	 * flags.
	 */
	private volatile boolean repeat = true;
	private volatile boolean halted = false;

	public TreeDBBackupRepeatingJob(TreeDB db) {
		super("Backup of " + db.getName());
		this.db = db;
		// A system job, so it does not appear in the user's progress views.
		setSystem(true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// A run that was scheduled before a stop does nothing.
		if (!repeat || halted)
			return Status.OK_STATUS;
		backup();
		// Checked again after the backup, because a stop may arrive while it runs.
		if (repeat && !halted)
			schedule(DELAY);
		return Status.OK_STATUS;
	}

	/**
	 * synchronized so a backup from singleAndStop and a backup from the job never run at the same
	 * time.
	 */
	private synchronized void backup() {
		CacheStorage cs = db.getStorage().getCacheStorage();
		if (cs != null)
			cs.saveUUIDs();
	}

	/**
	 * Saves the given tree once, if it is this job's tree, and stops repeating.
	 */
	public void singleAndStop(TreeDB tree) {
		repeat = false;
		// cancel stops a waiting run; a run in progress sees repeat is false and does not
		// reschedule.
		cancel();
		if (tree == db && !halted)
			backup();
	}

	/**
	 * Resumes the repetition after singleAndStop; a halted job stays stopped.
	 */
	public void start() {
		if (halted)
			return;
		repeat = true;
		// Scheduled only when no run is waiting or running, so there is at most one pending run.
		if (getState() == Job.NONE)
			schedule(DELAY);
	}

	/**
	 * Stops the job for good, without a last backup.
	 */
	public void halt() {
		halted = true;
		// No final backup here, unlike singleAndStop.
		repeat = false;
		cancel();
	}

	@Override
	public void open(TreeDB tree) {
		if (tree == db)
			start();
	}

	@Override
	public void close(TreeDB tree) {
		if (tree == db)
			singleAndStop(tree);
	}

	@Override
	public void delete(IProject project) {
		if (project != null && project.equals(EclipseTracker.getTracker().getProject(db)))
			halt();
	}
}
