/*
 * Tracks workspace projects that carry the Requality catalogue nature, pairing each with a TreeDB
 * loaded through a ResourceStorage and keeping the project-to-tree map, its reverse and a per-tree
 * backup job in step. trackProject first checks the stored format versions, which may close the
 * project and ask the user to convert it, then loads the tree, registers node types and listeners,
 * hooks the storage into workspace change events, schedules a full build and sends TREE_OPEN.
 * stopTracking and clearCache undo those bindings, and setProjects reconciles the tracked set with
 * a given project array. Static helpers map workspace files to tree nodes and back through the
 * tree's ResourceStorage, unwrapping transaction and instancer storages. User messages come from a
 * background thread that waits for the workbench and then posts the dialog to the display thread.
 */
package com.galdafen.requality.eclipse.core;

import com.galdafen.requality.core.DefaultTreeChangeListener;
import com.galdafen.requality.core.IResTracker;
import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.descriptors.NodeTypeDescriptor;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.instancer.TreeInstancer;
import com.galdafen.requality.core.transaction.ITransactionListener;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.natures.ReqCatalogue;
import com.galdafen.requality.eclipse.operations.TreeDBOperation;
import com.galdafen.requality.eclipse.storageformatversion.StoredFormatVersioning;
import com.galdafen.requality.eclipse.storageformatversion.VersionUpdateInfo;
import com.galdafen.requality.eclipse.ui.dialogs.BigMessageDialog;
import com.galdafen.requality.eclipse.views.properties.ProjectReferenceProperties;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.report.TraceabilityDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * One shared instance, reached through getTracker. bindBaseToProject and unbindBaseFromProject
 * update the two tree maps together, so getProject and getTree stay inverse for bound trees.
 */
public class EclipseTracker implements IResTracker {

	/**
	 * Besides being forwarded to listeners, each event also drives the tree's backup job in
	 * notifyListeners.
	 */
	public enum TreeEvent {
		TREE_OPEN, TREE_CLOSE, TREE_DELETE
	}

	/**
	 * After stopTracking without deletion a project keeps its key here with a null value, so
	 * isTracking stays true while getTree returns null.
	 */
	private Map<IProject, TreeDB> treeByProject = new HashMap<>();
	/**
	 * Reverse of treeByProject. getTrees and getProjects read it, so they list only trees that are
	 * currently bound.
	 */
	private Map<TreeDB, IProject> projectByTree = new HashMap<>();
	/**
	 * Filled by loadTreeDB or assignTreeDB, and emptied for a project by stopTracking or
	 * clearCache.
	 */
	private Map<IProject, ResourceStorage> projectToStorage = new HashMap<>();
	/**
	 * One backup job per tree, created in trackProject and dropped on close, delete or clearCache.
	 */
	private Map<TreeDB, TreeDBBackupRepeatingJob> smap = new HashMap<>();

	private static EclipseTracker tracker;
	/**
	 * A copy-on-write list lets notifyListeners iterate over a snapshot while backup jobs add or
	 * remove themselves as listeners.
	 */
	private List<ITreeStateListener> listeners = new CopyOnWriteArrayList<>();

	public boolean addListener(ITreeStateListener l) {
		return listeners.add(l);
	}

	public boolean removeListener(ITreeStateListener l) {
		return listeners.remove(l);
	}

	private EclipseTracker() {
	}

	/**
	 * Created lazily on first call, with no locking.
	 */
	public static EclipseTracker getTracker() {
		if (tracker == null) {
			tracker = new EclipseTracker();
		}
		return tracker;
	}

	/**
	 * The switch runs once per listener, so the job action repeats with it: with two listeners,
	 * TREE_CLOSE calls singleAndStop twice and TREE_OPEN calls start twice. TREE_DELETE removes
	 * the job from smap on the first pass, so only one halt happens.
	 */
	public synchronized void notifyListeners(TreeDB db, TreeEvent type) {
		for (ITreeStateListener listener : listeners) {
			switch (type) {
			case TREE_CLOSE:
				// The job's singleAndStop runs before the listener hears of the close.
				TreeDBBackupRepeatingJob tbr = smap.get(db);
				if (tbr != null) {
					tbr.singleAndStop(db);
				}

				listener.close(db);
				break;
			case TREE_OPEN:
				tbr = smap.get(db);
				if (tbr != null) {
					tbr.start();
				}
				listener.open(db);
				break;
			case TREE_DELETE:
				// Listeners get the project rather than the tree. stopTracking notifies before it
				// unbinds, so the lookup still succeeds here.
				listener.delete(projectByTree.get(db));
				tbr = smap.remove(db);
				if (tbr != null) {
					try {
						tbr.halt();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	}

	/**
	 * A virtual tree with no own mapping is resolved through its root tree, recursively. The
	 * result is null when the root is the tree itself or is also unmapped.
	 */
	public IProject getProject(TreeDB db) {
		if (db == null)
			return null;
		IProject proj = projectByTree.get(db);
		if (proj == null) {
			if (db.isVirtual()) {
				TreeDB root = Instantiator.getRootTree(db);
				if (root != db) {
					return getProject(root);
				}
			}
		}
		return proj;
	}

	public TreeDB getTree(IProject proj) {
		return treeByProject.get(proj);
	}

	/**
	 * Returns at once; the error dialog appears later. The helper thread polls every 200 ms and
	 * ignores interruptions.
	 */
	private void showError(final String title, final String message) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				// This wait loop runs on its own thread until the workbench is up.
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
		})).start();

	}

	/**
	 * Same deferred pattern as showError, but it opens a BigMessageDialog with the three strings
	 * and an OK button, parented to the display's active shell.
	 */
	private void showBigMessage(String string, String string2, String string3) {

		(new Thread(new Runnable() {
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
						BigMessageDialog.openErr(Display.getDefault().getActiveShell(), string, string2, string3, "",
								new String[] { IDialogConstants.OK_LABEL });
					}
				});
			}
		})).start();
	}

	/**
	 * Same deferred pattern, showing an information dialog.
	 */
	private void showMessage(final String title, final String message) {
		(new Thread(new Runnable() {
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
						MessageDialog.openInformation(sh, title, message);
					}
				});
			}
		})).start();
	}

	/**
	 * Same deferred pattern, showing a warning dialog.
	 */
	private void showWarning(final String title, final String message) {
		(new Thread(new Runnable() {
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
		})).start();
	}

	/**
	 * Waits while the workspace tree is locked, then closes the project through syncExec, so the
	 * caller blocks until the close has run. A CoreException is only printed.
	 */
	private void closeProject(final IProject project) {
		while (project.getWorkspace().isTreeLocked()) {
			try {
				wait(200);
			} catch (Exception e2) {
			}
		}
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					project.close(null);
				} catch (CoreException e) {
					e.printStackTrace();
				}

			}
		};
		Display.getDefault().syncExec(r);

	}

	/**
	 * Projects in the middle of a version check, conversion or creation. trackProject without
	 * ignoreversion returns false for them.
	 */
	private List<IProject> locked = new ArrayList<>();

	/**
	 * Version checks stay on.
	 */
	public boolean trackProject(IProject project) {

		return trackProject(project, false);

	}

	/**
	 * Returns true once the tree is tracked and TREE_OPEN is sent. It returns false when the
	 * project is locked, closed, lacks the nature, has blocking format problems or the user
	 * declines conversion. Any exception is rethrown as a RuntimeException carrying the stack
	 * trace text.
	 */
	public boolean trackProject(IProject project, boolean ignoreversion) {
		try {
			try {
				// Refreshes so the nature and format files read below match the disk. A failure is
				// only printed.
				project.refreshLocal(IProject.DEPTH_INFINITE, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!ignoreversion && locked.contains(project)) {
				return false;
			}

			// check nature
			if (!project.isOpen() || !project.isNatureEnabled(ReqCatalogue.ID)) {
				return false;
			}

			// A non-null tree means the project is already tracked: loading is skipped and only
			// the backup job and TREE_OPEN follow.
			TreeDB db = getTree(project);
			{

				if (db == null) {

					// check version
					if (!locked.contains(project)) {

						List<VersionUpdateInfo> vilist = StoredFormatVersioning.collectUpdates(project);
						StringBuilder updates = new StringBuilder("");
						StringBuilder plugs = new StringBuilder("");
						String problems = "";
						int pl = 0;
						String p2 = null;
						// Entries with a converter are updatable and listed in updates. Entries
						// without one count in pl, and problems keeps the status of the last such
						// entry. Example: one convertible entry plus one plugin_not_found entry
						// gives one line in updates, the group id in plugs and pl of 1.
						for (VersionUpdateInfo vi : vilist) {
							if (vi.getConverter() != null) {
								updates.append("\n");
								updates.append(vi.toString());
							} else {
								pl++;
								if (vi.getStatus().equals("plugin_not_found")) {
									plugs.append("\n");
									plugs.append(vi.getGroupId());
								} else {
									p2 = vi.getNewVersion();
								}
								problems = vi.getStatus();
							}
						}

						if (!ignoreversion && pl > 0) {
							locked.add(project);
							if (problems.equals("version_not_found")) {
								showError("Project Loading", "Format of the project '" + project.getName()
										+ "' requires newer version of Requality (" + p2 + ").");
							} else if (problems.equals("plugin_not_found")) {
								// Example: a single plugin_not_found entry takes pl from 1 to 0,
								// so the project is not closed below; two such entries leave pl at
								// 1 and close it.
								pl--;
								plugs.append("\n");
								showWarning("Project Loading: '" + project.getName() + "'",
										"Current set of plugins cannot handle the following elements: "
												+ plugs.toString() + "Install additional plugins.");
							}
						}
						if (!ignoreversion && pl > 0) {
							closeProject(project);
							locked.remove(project);

							return false;
						}
						// A missing plugin only warns: the project goes on loading, so it is unlocked.
						locked.remove(project);

						// Updatable formats lock and close the project before asking. The answer
						// then becomes the return value: true only if the user confirmed.
						if (!ignoreversion && updates.length() > 0) {
							locked.add(project);
							try {
								closeProject(project);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// showQuestion runs the chosen callback on the display thread before
							// returning, so the conversion or cancel has finished when this
							// returns.
							return showQuestion("Project Loading", "Format of the project '" + project.getName()
									+ "' is out of date, and installed Requality version can't process it. Do you want to update the project to proper format?",
									new Runnable() {
										@Override
										public void run() {
											try {
												// Reopens the project closed above, so updateProject
												// can read and rewrite its files.
												project.open(null);
												List<VersionUpdateInfo> res = StoredFormatVersioning
														.updateProject(project);
												String problems = "";
												StringBuffer err = new StringBuffer();
												StringBuffer err2 = new StringBuffer();
												int rs = res.size();
												if (res.size() > 0) {
													StringBuffer st = new StringBuffer();
													int state = 0;

													for (VersionUpdateInfo vui : res) {
														if (st.length() > 0)
															st.append("\n");
														st.append(vui.getStatus());
														// Converted entries only add their status to the
														// summary. Unconverted ones are sorted by status
														// into messages, and the raw failure text of a
														// conversion goes to err2.
														if (vui.getConverter() == null) {
															problems = vui.getStatus();
															if (problems != null) {
																if (problems.equals("plugin_not_found")) {
																	if (err.length() != 0) {
																		err.append("\n");
																	}
																	err.append("Plugin '");
																	err.append(vui.getGroupId());
																	err.append("' is not found.");
																	err.append("\n");
																	err.append(vui.getGroupId());
																	state = state | 1;
																	rs--;
																} else {

																	String pr2 = vui.getNewVersion();
																	if (problems.equals("version_not_found")) {

																		if (err.length() != 0) {
																			err.append("\n");
																		}
																		err.append("Project '");
																		err.append(project.getName());
																		err.append("' requires version ");
																		err.append(pr2);
																		err.append(" of plugin ");
																		err.append(vui.getGroupId());
																		state = state | 2;
																	} else {
																		// A problem entry with an empty status adds nothing.
																		if (!problems.isEmpty()) {
																			if (err.length() != 0) {
																				err.append("\n");
																			}
																			err.append("Conversion failed for '");
																			err.append(project.getName());
																			err.append("'");
																			err2.append(problems);
																			state = state | 4;
																		}
																	}
																}
															}
														}
													}
													// Any error shows the detailed dialog; otherwise the
													// summary of all statuses is shown. With no results,
													// neither is shown.
													if (err.length() > 0) {
														showBigMessage("Project Loading", err.toString(),
																err2.toString());
													} else
														showMessage("Project Loading",
																"Conversion of '" + project.getName()
																		+ "' to the new format completed.\nINFO:\n"
																		+ st.toString());

												}
												// Unlocks before re-tracking, because
												// trackProject(project) returns false while the
												// project is locked.
												locked.remove(project);
												// Only a clean conversion re-tracks the project,
												// with version checks on, so the now current formats
												// pass.
												if (err.length() == 0) {

													project.open(null);

													trackProject(project);
												}
												return;
											} catch (Exception e) {
												ByteArrayOutputStream baos = new ByteArrayOutputStream();
												PrintWriter pw = new PrintWriter(baos);
												e.printStackTrace(pw);
												pw.close();
												try {
													baos.close();
												} catch (IOException e1) {
													e1.printStackTrace();
												}
												throw new RuntimeException(baos.toString());
											}

										}
									}, new Runnable() {
										@Override
										public void run() {
											try {
												// Cancel leaves the project closed and unlocked.
												project.close(null);
											} catch (CoreException e) {
												e.printStackTrace();
											}
											locked.remove(project);
										}
									});

						}
					}

					// Loading needs the project open. It may have been closed since the nature
					// check.
					if (!project.isOpen()) {
						RLogger.logInfo("project is not opened");
						return false;
					}

					// Creates or reuses the project's storage, loads the tree and attaches the
					// undo-history listener.
					db = loadTreeDB(project, null, null);

					// Binds before the steps below, so getProject resolves this tree for the
					// created-node listener and the instancer.
					bindBaseToProject(project, db);

					initClasses(db);

					// When a node of a non-core group is created, that group's full format version
					// is added once to the project's stored list. Later nodes of the group find it
					// already there, and the next load's version check sees it.
					db.addListener(new DefaultTreeChangeListener() {

						@Override
						public void created(TreeNode node) {
							if (node.getGroup() != "com.galdafen.nodegroup.requality") {
								IProject proj = EclipseTracker.getTracker().getProject(node.getTreeDB());
								List<String> vers = StoredFormatVersioning.getFormatsVersions(proj);
								String v = StoredFormatVersioning.getFullVersionByGroupId(node.getGroup());
								if (!vers.contains(v)) {
									vers.add(v);
									StoredFormatVersioning.setFormatsVersions(proj, vers);
								}
							}

						}
					});

					db = getTree(project);

					// Failures while preparing instances or caches are only printed; tracking goes
					// on.
					try {
						Instantiator.removeTempInstances(db);
						Instantiator.loadDBs(db);
						db.getLinkResolver().initCaches();
						db.getTermsStorage().initCaches();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Routes workspace changes to the storage's listener. stopTracking and
					// clearCache remove it again.
					ResourcesPlugin.getWorkspace().addResourceChangeListener(
							((ResourceStorage) db.getStorage()).getResourceChangeListener());

					// The full build runs as a workspace job under the workspace build rule. Build
					// errors are printed and the job still reports OK.
					WorkspaceJob runBuilder = new WorkspaceJob("Check Requality Project: " + project.getName()) {
						@Override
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

					// Passes the project's name acronyms from the reference properties to
					// TraceabilityDataSource for this tree.
					TraceabilityDataSource.setRevertNames(db, ProjectReferenceProperties.getNamesAcronyms(db));

				}
			}

			// Whether the tree was just loaded or already tracked, a backup job is scheduled if
			// the tree has none, and TREE_OPEN is sent to every listener.
			Location.clearCache(db);

			// At most one backup job per tree. It starts after DELAY at LONG priority and is also
			// registered as a listener, so it receives tree events.
			TreeDBBackupRepeatingJob savier = smap.get(db);
			if (savier == null) {
				savier = new TreeDBBackupRepeatingJob(db);
				savier.setPriority(Job.LONG);
				savier.schedule(TreeDBBackupRepeatingJob.DELAY);
				addListener(savier);
				smap.put(db, savier);
			}
			notifyListeners(db, TreeEvent.TREE_OPEN);

			return true;
		} catch (Exception e) {
			// Any failure above is turned into a RuntimeException whose message is the printed
			// stack trace.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);
			e.printStackTrace(pw);
			pw.close();
			try {
				baos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			throw new RuntimeException(baos.toString());
		}
	}

	/**
	 * Registers each plugin-contributed node type under its name with its class. It is called on
	 * both the load and the create paths.
	 */
	@Override
	public void initClasses(TreeDB db) {
		Map<String, NodeTypeDescriptor> nts = RequalityPlugin.getAdditionalTypes();
		for (String name : RequalityPlugin.getAdditionalTypes().keySet()) {
			db.addNodeType(name, nts.get(name).getClazz());
		}
	}

	/**
	 * Opens the confirm dialog synchronously on the display thread. The set records a yes, since
	 * the anonymous class cannot assign a local. The matching callback runs nested on the same
	 * thread, so this returns only after it ends, giving true only on confirmation.
	 */
	private boolean showQuestion(final String title, final String message, final Runnable runnable,
			final Runnable runnable2) {
		final Set<Boolean> resa = new HashSet<>();
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {

				Shell sh = Display.getDefault().getActiveShell();
				if (MessageDialog.openConfirm(sh, title, message)) {
					RLogger.logInfo("oksel");
					resa.add(true);
					if (runnable != null)
						Display.getDefault().syncExec(runnable);
				} else {
					RLogger.logInfo("cansel");
					if (runnable2 != null)
						Display.getDefault().syncExec(runnable2);
				}
			}
		});
		return !resa.isEmpty();
	}

	/**
	 * A storage is registered once per project; if one exists, the rs argument is ignored and the
	 * stored one is used. A given bdb is used as is instead of loading. Each executed transaction
	 * is added to the workbench operation history as a TreeDBOperation under the workbench undo
	 * context.
	 */
	private TreeDB loadTreeDB(IProject project, TreeDB bdb, ResourceStorage rs) {

		if (!projectToStorage.containsKey(project)) {

			if (rs == null)
				rs = new ResourceStorage(project);
			projectToStorage.put(project, rs);
		}
		ResourceStorage storage = projectToStorage.get(project);
		TreeDB db = bdb;
		if (bdb == null)
			db = TreeDB.load(storage);

		db.addTransactionListener(new ITransactionListener() {

			public IUndoContext getContext() {
				return PlatformUI.getWorkbench().getOperationSupport().getUndoContext();
			}

			@Override
			public void _dispose() {

			}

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
		});

		// Marked loaded only after the history listener is attached.
		db.setIsLoaded();
		return db;
	}

	/**
	 * Returns false when the project is not tracked or its tree is already null, as after an
	 * earlier close. Listeners are notified while the bindings still exist, and a deletion also
	 * removes the tree's cache storage.
	 */
	public boolean stopTracking(final IProject project, boolean deleted) {
		if (!isTracking(project)) {
			return false;
		}
		TreeDB db = getTree(project);
		if (db == null)
			return false;
		TreeNode node = db.getRootNode();
		if (node != null) {
			Instantiator.removeInstance(db, node.getUUId());
		}

		ITreeStorage ts = db.getStorage();
		// Inside a transaction the real ResourceStorage is wrapped, so it is unwrapped before the
		// cast.
		if (ts instanceof TransactionStorage) {
			ts = ((TransactionStorage) ts).getStorage();
		}
		ResourceStorage storage = (ResourceStorage) ts;
		{
			// Set for the whole teardown and reset in finally, even when a step throws.
			storage.forceNow = true;
			try {
				TreeDBBackupRepeatingJob job = smap.get(db);
				// Workspace events stop reaching the storage before listeners hear of the close or
				// delete.
				ResourcesPlugin.getWorkspace().removeResourceChangeListener(storage.getResourceChangeListener());
				((DeltaProcessor) storage.getResourceChangeListener()).stop();
				projectToStorage.remove(project);
				if (!deleted) {
					notifyListeners(db, TreeEvent.TREE_CLOSE);

					unbindBaseFromProject(project, db);

					// Keeps the key with a null value, so isTracking still reports true for the
					// closed project.
					treeByProject.put(project, null);
				} else {
					notifyListeners(db, TreeEvent.TREE_DELETE);

					unbindBaseFromProject(project, db);
					db.getStorage().getCacheStorage().remove();
				}
				smap.remove(db);
				// The job gets no further tree events once it is removed from the listener list.
				if (job != null)
					removeListener(job);
				Instantiator.clearCache(db);
			} finally {
				storage.forceNow = false;
			}
		}
		return true;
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
	 * Checks only for the key, so it is also true for closed projects whose value is null.
	 */
	public boolean isTracking(IProject project) {
		return treeByProject.containsKey(project);
	}

	public TreeDB[] getTrees() {
		return projectByTree.keySet().toArray(new TreeDB[0]);
	}

	public IProject[] getProjects() {
		return projectByTree.values().toArray(new IProject[0]);
	}

	/**
	 * Any failure of the nature check, such as for a closed or missing project, counts as not
	 * trackable.
	 */
	private boolean isTrackable(IProject project) {
		try {
			return project.isNatureEnabled(ReqCatalogue.ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Example: with A and B tracked and [B, C] given, where C has the nature, C is tracked, B is
	 * kept and A is stopped. A project that no longer exists is stopped as deleted. An exception
	 * skips current.remove, so that project is then stopped in the second loop.
	 */
	public void setProjects(IProject[] projects) {
		HashSet<IProject> current = new HashSet<>(treeByProject.keySet());
		for (IProject project : projects) {
			try {

				if (isTrackable(project) && !isTracking(project)) {
					trackProject(project);
				} else if (!isTrackable(project) && isTracking(project)) {
					stopTracking(project, !project.exists());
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

	public static TreeNode getNodeByResource(IFile file) {

		return getNodeByResource(file, false);
	}

	public static TreeNode getNodeByResource(IFile file, boolean ignoreLock) {

		TreeDB db = getTracker().getTree(file.getProject());
		if (db == null)
			return null;

		ResourceStorage rs = getResourceStorage(db);
		// A file with no UUID of its own may be an attachment. Example: a file in folder
		// "Req1_resources" maps to "Req1.json" in the grandparent folder; the 10 characters cut
		// are the length of "_resources".
		UUID uuid = rs.getUUId(file, false);
		if (uuid == null) {
			// a file inside "<name>_resources" belongs to the node stored in "<name>.json"
			String name = file.getParent().getName();
			if (name.endsWith("_resources")) {
				uuid = rs.getUUId(file.getParent().getParent()
						.getFile(Path.fromOSString(name.substring(0, name.length() - 10) + ".json")));
			}
			if (uuid == null)
				return null;
		}
		// An unknown UUID makes getNode throw; that is reported as null.
		try {
			return db.getNode(uuid);
		} catch (RuntimeException re) {
			return null;
		}

	}

	/**
	 * Returns null when the tree has no ResourceStorage behind it.
	 */
	public static IResource getResourceByNode(TreeNode node) {
		TreeDB db = node.getTreeDB();
		UUID uid = node.getUUId();
		ResourceStorage rs = getResourceStorage(db);
		if (rs != null) {
			return rs.getResource(uid);
		}
		return null;
	}

	/**
	 * Unwraps a transaction storage; for an instancer storage it recurses into the root tree found
	 * by getRootTree. It returns null for a null tree and for any other storage type.
	 */
	public static ResourceStorage getResourceStorage(TreeDB db) {
		ResourceStorage rs = null;
		if (db == null)
			return null;
		if (db.inTransaction()) {
			if (((TransactionStorage) db.getStorage()).getStorage() instanceof ResourceStorage) {
				rs = (ResourceStorage) ((TransactionStorage) db.getStorage()).getStorage();
			}
		} else if (db.getStorage() instanceof ResourceStorage) {
			rs = (ResourceStorage) db.getStorage();
		} else if (db.getStorage() instanceof TreeInstancer) {
			TreeDB rdb = Instantiator.getRootTree(db, 4);
			ITreeStorage ts = null;
			if (rdb != db) {
				ts = getResourceStorage(rdb);
			} else {
				ts = db.getStorage();
			}
			if (ts instanceof ResourceStorage) {

				rs = (ResourceStorage) ts;
			}

		}
		return rs;
	}

	/**
	 * Only registers the storage. A later loadTreeDB for the project reuses it instead of creating
	 * one.
	 */
	public void assignTreeDB(IProject project, ResourceStorage resourceStorage) {
		projectToStorage.put(project, resourceStorage);
	}

	/**
	 * A Document with a resource name is marked on that file inside its resource folder. Every
	 * other node, and a Document without one, uses its own resource.
	 */
	public static IResource getMarkerResourceByNode(TreeNode node) {

		if (node.getType().equals("Document")) {
			ResourceStorage rs = getResourceStorage(node.getTreeDB());
			if (rs != null) {
				String resname = ((Document) node).getResourceName();
				if (resname != null)
					return rs.getResourceFolder(node.getUUId()).getFile(resname);
			}

		}
		return getResourceByNode(node);
	}

	@Override
	public TreeDB[] getTreeDBs() {

		return getTrees();
	}

	/**
	 * Unlocks the project and optionally binds the given tree first. getTree then finds it, so
	 * trackProject skips loading and only sets up the backup job and sends TREE_OPEN.
	 */
	@Override
	public void trackProject(String name, TreeDB db) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(name);
		locked.remove(project);
		if (db != null)
			bindBaseToProject(project, db);
		trackProject(project);

	}

	@Override
	public TreeDB createProject(String name) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(name);
		// While locked, calls to trackProject(project) return false, until trackProject(name, db)
		// below unlocks it.
		locked.add(project);
		if (!project.exists())
			try {
				project.create(null);
			} catch (CoreException e1) {
				e1.printStackTrace();
			}
		// A project creation failure is only printed before the tree is created on a new storage.
		TreeDB db = TreeDB.create(name, new ResourceStorage(project));

		db = loadTreeDB(project, db, (ResourceStorage) (db.getStorage()));
		initClasses(db);

		// binds the new tree to its project and opens it for the listeners (the explorer)
		trackProject(name, db);
		// Added here because the load path in trackProject, which normally adds it, is skipped for
		// an already bound tree.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(
				((ResourceStorage) db.getStorage()).getResourceChangeListener());

		return runCreate(project);

	}

	/**
	 * Records the core group's format version as the project's only stored version, then returns
	 * the tree bound to the project.
	 */
	private static TreeDB runCreate(IProject project) {

		List<String> vers = new ArrayList<String>();
		vers.add(StoredFormatVersioning.getFullVersionByGroupId("com.galdafen.nodegroup.requality"));

		StoredFormatVersioning.setFormatsVersions(project, vers);

		TreeDB db = EclipseTracker.getTracker().getTree(project);

		return db;
	}

	@Override
	public void init(String... params) {
	}

	@Override
	public String getName(TreeDB db) {
		IProject p = getProject(db);
		if (p != null)
			return p.getName();
		else
			return null;
	}

	/**
	 * Linear search over the bound trees by project name; returns null when none matches.
	 */
	@Override
	public TreeDB getTreeDB(String name) {
		for (TreeDB db : getTrees()) {
			IProject p = getProject(db);
			if (p != null && p.getName().equals(name))
				return db;
		}
		return null;
	}

	/**
	 * Deletes the named tree's workspace project; a CoreException is only printed.
	 */
	@Override
	public void remove(String name) {
		try {
			getProject(getTreeDB(name)).delete(false, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}

	}

	@Override
	public String getLocation(TreeDB db) {
		return getTracker().getProject(db).getLocationURI().toString();
	}

	@Override
	public Map<String, Template> getReportTemplates() {

		return Activator.getDefault().getReportTemplates();
	}

	public TreeDBBackupRepeatingJob getRepTask(TreeDB db) {

		return smap.get(db);
	}

	/**
	 * Drops every mapping of the tree, including its backup job, without stopping that job or
	 * notifying listeners. Its storage no longer follows the workspace, as after stopTracking.
	 */
	@Override
	public void clearCache(TreeDB db) {

		IProject p = projectByTree.remove(db);
		if (p != null) {
			treeByProject.remove(p);
			ResourceStorage storage = projectToStorage.remove(p);
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(storage.getResourceChangeListener());
			storage.getDeltaProcessor().stop();
		}
		smap.remove(db);
	}

	/**
	 * Closes and reopens the tree's project; a tree with no project is left alone and errors are
	 * printed.
	 */
	@Override
	public void reOpen(TreeDB treeDB) {
		IProject p = getProject(treeDB);
		try {
			if (p != null) {
				p.close(null);
				p.open(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always returns null.
	 */
	@Override
	public TreeDB trackTreeDB(URI path) {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public TreeDB trackTreeDB(URI path, String name) {
		return null;
	}

	@Override
	public java.nio.file.Path getRootLocation() {
		return ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath();
	}

	/**
	 * Reads "path" from globCache.ini, resolved against the process working directory. A missing
	 * file is ignored silently. The stored path is used only if it exists; otherwise the workspace
	 * root is returned.
	 */
	@Override
	public java.nio.file.Path getGlobalCacheLocation() {
		DialogSettings ds = new DialogSettings("globCache");
		try {
			ds.load("globCache.ini");
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (ds.get("path") != null) {
			File path = new File(ds.get("path"));
			if (path.exists())
				return path.toPath();
		}
		return getRootLocation();
	}
}
