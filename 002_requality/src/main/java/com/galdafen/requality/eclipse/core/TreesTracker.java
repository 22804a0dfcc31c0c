/*
 * Keeps one process-wide registry that links Eclipse projects having the ReqCatalogue nature to
 * their loaded TreeDB and ResourceStorage, held in three maps. trackProject checks the stored
 * format versions first. It either asks the user about converting, reports missing plugins or a
 * too-new format through dialogs shown once the workbench runs, or loads the tree, binds it both
 * ways, registers listeners and schedules a full build. stopTracking undoes the binding and tells
 * listeners whether the tree was closed or deleted, and setProjects brings the tracked set in line
 * with a given project array. Static helpers map workspace files to tree nodes and back through
 * the tree's ResourceStorage.
 */
package com.galdafen.requality.eclipse.core;

import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.transaction.ITransactionListener;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.NodeTypeDescriptor;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.natures.ReqCatalogue;
import com.galdafen.requality.eclipse.operations.TreeDBOperation;
import com.galdafen.requality.eclipse.storageformatversion.StoredFormatVersioning;
import com.galdafen.requality.eclipse.storageformatversion.VersionUpdateInfo;
import com.galdafen.requality.eclipse.views.properties.ProjectProperties;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.report.TraceabilityDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class TreesTracker {

	/**
	 * Kinds of events passed to notifyListeners; each one selects exactly one ITreeStateListener
	 * callback.
	 */
	public enum TreeEvent {
		TREE_OPEN, TREE_CLOSE, TREE_DELETE
	}

	/**
	 * Forward and reverse maps are kept in step by bindBaseToProject and unbindBaseFromProject;
	 * after a close, treeByProject keeps the project with a null tree, so isTracking still reports
	 * it while getTree returns null.
	 */
	private Map<IProject, TreeDB> treeByProject = new HashMap<IProject, TreeDB>();
	private Map<TreeDB, IProject> projectByTree = new HashMap<TreeDB, IProject>();
	/**
	 * Filled only through assignTreeDB and read by loadTreeDB; stopTracking drops the entry.
	 */
	private Map<IProject, ResourceStorage> projectToStorage = new HashMap<IProject, ResourceStorage>();
	/**
	 * Created lazily on the first getTracker call.
	 */
	private static TreesTracker tracker = null;

	/**
	 * A copy-on-write list lets a listener add or remove listeners while notifyListeners is
	 * iterating.
	 */
	private List<ITreeStateListener> listeners = new CopyOnWriteArrayList<ITreeStateListener>();

	public boolean addListener(ITreeStateListener l) {
		return listeners.add(l);
	}

	public boolean removeListener(ITreeStateListener l) {
		return listeners.remove(l);
	}

	private TreesTracker() {

	}

	/**
	 * Creates the single instance on the first call and returns the same instance afterwards.
	 */
	public static TreesTracker getTracker() {
		if (tracker == null) {
			tracker = new TreesTracker();
		}
		return tracker;
	}

	/**
	 * For TREE_DELETE the listener gets the project found in projectByTree, so this must run
	 * before the tree is unbound, as stopTracking does.
	 */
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
				listener.delete(projectByTree.get(db));
				break;
			}
		}
	}

	/**
	 * A virtual tree that is not bound directly is resolved through its root tree from
	 * VirtualNode, recursively, so virtual subtrees report the project of their real tree; a null
	 * tree gives null.
	 */
	public IProject getProject(TreeDB db) {
		if (db == null) {
			return null;
		}
		IProject proj = projectByTree.get(db);
		if ((proj == null) && (db.isVirtual())) {
			return getProject(VirtualNode.getRootTree(db));
		}
		return proj;
	}

	public TreeDB getTree(IProject proj) {
		return treeByProject.get(proj);
	}

	// projects waiting for a format conversion decision
	private List<IProject> locked = new ArrayList<IProject>();

	/**
	 * Starts a plain thread that polls every 200 ms until the workbench runs, then posts the
	 * dialog to the UI thread with asyncExec, so callers on any thread, even during startup, never
	 * block.
	 */
	private void showError(final String title, final String message) {
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!PlatformUI.isWorkbenchRunning()) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						Shell sh = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
						MessageDialog.openError(sh, title, message);
					}
				});
			}
		});
		thr.start();
	}
	/**
	 * Same wait-then-asyncExec pattern as showError, but opens a warning dialog.
	 */
	private void showWarning(final String title, final String message) {
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!PlatformUI.isWorkbenchRunning()) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						Shell sh = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
						MessageDialog.openWarning(sh, title, message);
					}
				});
			}
		});
		thr.start();
	}

	/**
	 * Runs as a Job scheduled after 200 ms at DECORATE priority; it waits for the workbench and
	 * then closes the project on the UI thread, only printing a failure.
	 */
	private void closeProject(final IProject project) {
		Job job = new Job("Close project Job") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				while (!PlatformUI.isWorkbenchRunning()) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							project.close(null);
						} catch (CoreException e) {
							e.printStackTrace();
						}

					}
				});

				return Status.OK_STATUS;
			}
		};
		job.setPriority(Job.DECORATE);
		job.schedule(200);
	}

	/**
	 * Returns true when the project is tracked after the call. It returns false for a closed
	 * project, a project without the nature, a pending conversion question, blocking version
	 * problems or any exception. A project that is already tracked only has its Location cache
	 * cleared.
	 */
	public boolean trackProject(final IProject project) {
		try {
			if (!project.isOpen()) {
				return false;
			}
			if (!project.isNatureEnabled(ReqCatalogue.ID)) {
				return false;
			}
			TreeDB db = getTree(project);

			if (db == null) {
				// A project found in locked skips this check and goes straight to loading; the
				// retry from the conversion callback relies on this.
				if (!locked.contains(project)) {

					List<VersionUpdateInfo> vilist = StoredFormatVersioning.collectUpdates(project);

					StringBuilder updates = new StringBuilder("");
					StringBuilder plugs = new StringBuilder("");
					String problems = "";

					String newVersion = null;
					int problemCount = 0;
					// Entries without a converter count as problems: plugin_not_found collects
					// group ids, and any other status records the required version. problems keeps
					// only the status of the last problem entry.
					for (VersionUpdateInfo vi : vilist) {
						if (vi.getConverter() == null) {
							problemCount++;
							if (vi.getStatus().equals("plugin_not_found")) {
								plugs.append("\n").append(vi.getGroupId());
							} else {
								newVersion = vi.getNewVersion();
							}
							problems = vi.getStatus();
						} else {
							updates.append("\n").append(vi.toString());
						}
					}
					// Example: one plugin_not_found entry gives problemCount 1, the warning branch
					// lowers it to 0 and loading goes on. Two such entries leave 1, so the project
					// is still closed below.
					if (problemCount > 0) {// errors
						locked.add(project);
						if (problems.equals("version_not_found")) {
							showError("Project Loading",
									"Format of the project '" + project.getName() + "' requires newer version of Requality (" + newVersion + ").");
						} else if (problems.equals("plugin_not_found")) {
							problemCount--;
							plugs.append("\n");
							showWarning("Project Loading: '" + project.getName() + "'",
									"Current set of plugins cannot handle the following elements: " + plugs.toString() + "Install additional plugins.");
						}
					}
					// Any problem that remains closes the project asynchronously and releases its
					// lock.
					if (problemCount > 0) {// errors
						closeProject(project);
						locked.remove(project);
						return false;
					}

					// Convertible entries lock the project until the user answers, and the method
					// returns false at once. Confirming converts and may retry tracking, while
					// cancelling closes the project.
					if (updates.length() > 0) {
						locked.add(project);
						showQuestion("Project Loading",
								"Format of the project '" + project.getName()
										+ "' is out of date, and installed Requality version can't process it. Do you want to update the project to proper format?",
								new Runnable() {
									@Override
									public void run() {
										List<VersionUpdateInfo> res = StoredFormatVersioning.updateProject(project);
										// rs starts at the number of results and loses one per
										// plugin_not_found entry, so tracking is retried only if
										// every result was such a warning or there were none.
										// Example: a single version_not_found result leaves rs at
										// 1 and shows an error without a retry.
										int rs = res.size();
										if (res.size() > 0) {
											StringBuilder sb = new StringBuilder();
											String problems = "";
											String newVersion = "";
											for (VersionUpdateInfo vui : res) {
												if (vui.getConverter() == null) {
													problems = vui.getStatus();
													if (problems.equals("plugin_not_found")) {
														sb.append("\n");
														sb.append(vui.getGroupId());
														rs--;
													} else {
														newVersion = vui.getNewVersion();
													}
												}
											}
											if (problems.equals("version_not_found")) {
												showError("Project Loading",
														"Format of the project '" + project.getName() + "' requires newer version of Requality (" + newVersion + ").");
											} else if (problems.equals("plugin_not_found")) {
												showWarning("Project Loading: '" + project.getName() + "'", "Current set of plugins cannot handle the following elements: "
														+ sb.toString() + "Install additional plugins.");
											} else {
												showError("Project Loading", "Conversion of '" + project.getName() + "' to the new format failed.");
											}
										}
										if (rs == 0) {
											// The retry runs while the project is still in locked,
											// so it loads the tree without repeating the version
											// check.
											trackProject(project);
										}
										locked.remove(project);
									}
								}, new Runnable() {
									@Override
									public void run() {
										try {
											project.close(null);
										} catch (CoreException e) {
											e.printStackTrace();
										}
										locked.remove(project);
									}
								});
						return false;
					}
				}

				// The project may have been closed between the checks above and this point.
				if (!project.isOpen()) {
					return false;
				}
				db = loadTreeDB(project);

				// Node types from other plugins are added to the tree after it is bound to the
				// project.
				Map<String, NodeTypeDescriptor> nts = RequalityPlugin.getAdditionalTypes();
				bindBaseToProject(project, db);
				for (String name : RequalityPlugin.getAdditionalTypes().keySet()) {
					db.addNodeType(name, nts.get(name).getClazz());
				}

				// Creating a node whose group differs from the core group appends that group's
				// full format version to the project's recorded versions, once per version.
				db.addListener(new DefaultTreeChangeListener() {
					@Override
					public void created(TreeNode node) {
						if (node.getGroup() != "com.galdafen.nodegroup.requality") {
							IProject proj = TreesTracker.getTracker().getProject(node.getTreeDB());
							List<String> vers = StoredFormatVersioning.getFormatsVersions(proj);
							String v = StoredFormatVersioning.getFullVersionByGroupId(node.getGroup());
							if (!vers.contains(v)) {
								vers.add(v);
								StoredFormatVersioning.setFormatsVersions(proj, vers);
							}
						}
					}

					@Override
					public void deleted(NodeDesc node) {
					}
				});
				// Listeners are told only after binding and type registration, so getProject
				// already works inside their open callbacks.
				notifyListeners(db, TreeEvent.TREE_OPEN);
				// stopTracking removes this resource change listener again.
				ResourcesPlugin.getWorkspace().addResourceChangeListener(((ResourceStorage) db.getStorage()).getResourceChangeListener());

				// A full build under the workspace build rule checks the newly loaded project in
				// the background.
				WorkspaceJob runBuilder = new WorkspaceJob("Check Requality Project: " + project.getName()) {
					public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
						try {
							project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
						} catch (CoreException e) {
							e.printStackTrace();
						}
						return Status.OK_STATUS;
					}
				};
				runBuilder.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
				runBuilder.schedule();
				TraceabilityDataSource.setRevertNames(db, ProjectProperties.getNamesAcronyms(db));
			}

			// Reached both on first load and for a project that is already tracked, so each
			// successful call clears the Location cache.
			if (db != null) {
				Location.clearCache(db);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same wait-then-asyncExec pattern, with a confirm dialog: OK runs runnable, while any other
	 * answer runs runnable2. Null runnables are skipped, and both run on the UI thread.
	 */
	private void showQuestion(final String title, final String message, final Runnable runnable, final Runnable runnable2) {
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!PlatformUI.isWorkbenchRunning()) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						Shell sh = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
						if (MessageDialog.openConfirm(sh, title, message)) {
							if (runnable != null) {
								runnable.run();
							}
						} else {
							if (runnable2 != null) {
								runnable2.run();
							}
						}
					}
				});
			}
		});
		thr.start();

	}

	/**
	 * Loads the tree from the project's ResourceStorage, constructing one first when none is
	 * registered yet.
	 */
	private TreeDB loadTreeDB(IProject project) {
		if (!projectToStorage.containsKey(project)) { // is not assigned , will be created new
			// The new instance is not kept here; the next line expects projectToStorage to hold an
			// entry, which the shown code fills only through assignTreeDB.
			new ResourceStorage(project);
		} // otherwise open existing TreeDB

		ResourceStorage storage = projectToStorage.get(project);
		TreeDB db = TreeDB.load(storage);
		// Each executed transaction is wrapped in a TreeDBOperation and added to the workbench
		// operation history under the workbench undo context, so the workbench undo and redo
		// commands can reach it. The undo and redo callbacks here do nothing.
		db.addTransactionListener(new ITransactionListener() {

			@Override
			public void execute(TransactionStorage tStorage) {
				TreeDBOperation operation = new TreeDBOperation(tStorage);
				operation.addContext(getContext());
				IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
				history.add(operation);
			}

			@Override
			public void undo(TransactionStorage tStorage) {
			}

			@Override
			public void redo(TransactionStorage tStorage) {
			}

			@Override
			public void _dispose() {
			}

			public IUndoContext getContext() {
				return PlatformUI.getWorkbench().getOperationSupport().getUndoContext();
			}
		});
		// When the workspace saves, pending changes of the virtual storage linked to this tree are
		// written out; the other save phases do nothing.
		ISaveParticipant saveParticipant = new ISaveParticipant() {
			@Override
			public void saving(ISaveContext context) throws CoreException {
				VirtualNode.getVirtualStorage(db).saveChanges();
			}

			@Override
			public void rollback(ISaveContext context) {
			}

			@Override
			public void prepareToSave(ISaveContext context) throws CoreException {
			}

			@Override
			public void doneSaving(ISaveContext context) {
			}
		};
		try {
			ResourcesPlugin.getWorkspace().addSaveParticipant("com.galdafen.requality", saveParticipant);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return db;
	}

	/**
	 * Returns false when the project is not tracked or holds no tree. For a tracked project the
	 * storage entry is removed in either case, and the change listener is found by unwrapping a
	 * TransactionStorage.
	 */
	public boolean stopTracking(IProject project, boolean deleted) {
		if (!isTracking(project)) {
			return false;
		}

		TreeDB db = getTree(project);
		projectToStorage.remove(project);

		if (db != null) {
			ITreeStorage ts = db.getStorage();
			if (ts instanceof TransactionStorage) {
				ts = ((TransactionStorage) ts).getStorage();
			}
			ResourceStorage storage = (ResourceStorage) ts;
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(storage.getResourceChangeListener());

			// A close notifies and unbinds, then puts the project back with a null tree, so
			// isTracking stays true. A delete notifies TREE_DELETE before unbinding, because the
			// listener lookup needs projectByTree.
			if (!deleted) {
				notifyListeners(db, TreeEvent.TREE_CLOSE);
				unbindBaseFromProject(project, db);
				treeByProject.put(project, null);
			} else {
				notifyListeners(db, TreeEvent.TREE_DELETE);
				unbindBaseFromProject(project, db);
			}
			return true;
		} else {
			return false;
		}
	}

	private void unbindBaseFromProject(IProject project, TreeDB db) {
		projectByTree.remove(db);
		treeByProject.remove(project);
	}

	private void bindBaseToProject(IProject project, TreeDB db) {
		projectByTree.put(db, project);
		treeByProject.put(project, db);
	}

	/**
	 * Also true for a closed project kept with a null tree.
	 */
	public boolean isTracking(IProject project) {
		boolean result = treeByProject.containsKey(project);
		return result;
	}

	/**
	 * Array snapshot taken from projectByTree, so only projects with a loaded tree appear.
	 */
	public TreeDB[] getTrees() {
		return projectByTree.keySet().toArray(new TreeDB[0]);
	}

	public IProject[] getProjects() {
		return projectByTree.values().toArray(new IProject[0]);
	}

	/**
	 * Any exception, such as a CoreException from a closed or missing project, is treated as not
	 * trackable.
	 */
	private boolean isTrackable(IProject project) {
		try {
			return project.isNatureEnabled(ReqCatalogue.ID);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Brings tracking in line with the given projects. Tracked projects missing from the array are
	 * stopped afterwards. The deleted flag is true when the project no longer exists.
	 */
	public void setProjects(IProject[] projects) {
		// Every project in the array is removed from this copy of the tracked set, and what is
		// left is stopped afterwards. Example: tracked {A, B} with array [A] stops B, passing
		// deleted = !B.exists().
		HashSet<IProject> current = new HashSet<IProject>(treeByProject.keySet());
		for (IProject project : projects) {
			try {
				if (isTrackable(project) && !isTracking(project)) {
					trackProject(project);
				} else if ((!isTrackable(project) && isTracking(project))) {
					stopTracking(project, !project.exists());
				}

				current.remove(project);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (IProject project : current) {
			stopTracking(project, !project.exists());
		}
	}

	/**
	 * Returns null when the file's project has no tree, the storage knows no UUID for the file, or
	 * the node lookup throws a RuntimeException.
	 */
	public static TreeNode getNodeByResource(IFile file) {
		TreeDB db = getTracker().getTree(file.getProject());
		if (db == null) {
			return null;
		}

		ResourceStorage rs = getResourceStorage(db);
		UUID uuid = rs.getUUId(file);
		if (uuid == null) {
			return null;
		}

		try {
			return db.getNode(uuid);
		} catch (RuntimeException re) {
			return null;
		}
	}

	/**
	 * Virtual nodes have no workspace resource; null is also returned when the tree's storage is
	 * not a ResourceStorage.
	 */
	public static IResource getResourceByNode(TreeNode node) {
		TreeDB db = node.getTreeDB();
		UUID uid = node.getUUId();
		if (node.isVirtual()) {
			return null;
		}
		ResourceStorage rs = getResourceStorage(db);
		if (rs != null) {
			return rs.getResource(uid);
		}
		return null;
	}

	/**
	 * Accepts a ResourceStorage used directly or wrapped once in a TransactionStorage; any other
	 * storage gives null.
	 */
	public static ResourceStorage getResourceStorage(TreeDB db) {
		ResourceStorage rs = null;
		if (db.getStorage() instanceof TransactionStorage) {
			if (((TransactionStorage) db.getStorage()).getStorage() instanceof ResourceStorage) {
				rs = (ResourceStorage) ((TransactionStorage) db.getStorage()).getStorage();
			}
		} else if (db.getStorage() instanceof ResourceStorage) {
			rs = (ResourceStorage) db.getStorage();
		}
		return rs;
	}

	/**
	 * Registers or replaces the storage that loadTreeDB later reads for this project.
	 */
	public void assignTreeDB(IProject project, ResourceStorage resourceStorage) {
		projectToStorage.put(project, resourceStorage);
	}
}
