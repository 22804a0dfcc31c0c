package com.galdafen.requality.tests;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.ui.RequalityLCNF;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.eclipse.wizards.NewRequalityProjectWizard;
import com.galdafen.requality.nodetypes.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.progress.UIJob;

/**
 * What the workbench tests share: they run on the UI thread, so they wait by running the event
 * loop; commands go through the handler service (the handlers plugin.xml registers); a modal
 * dialog that a command opens is answered by a timer that finds its shell.
 */
public final class Workbench {

	/** what went wrong in the last dialog answered by onShell; reported by settle */
	private static Throwable dialogFailure;
	/** the polls of onShell */
	private static final List<Runnable> pending = new ArrayList<Runnable>();
	/**
	 * The UI jobs scheduled to run in a moment that have not run yet (e.g. the explorer's link with
	 * editor, 120 ms after an editor is activated): the job manager counts them idle.
	 */
	private static final Set<Job> delayed = ConcurrentHashMap.newKeySet();

	static {
		Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				if (event.getJob() instanceof UIJob && event.getDelay() > 0 && event.getDelay() <= 1000)
					delayed.add(event.getJob());
			}

			@Override
			public void done(IJobChangeEvent event) {
				delayed.remove(event.getJob());
			}
		});
	}

	private Workbench() {
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * Runs the event loop until the condition holds; fails after the seconds given.
	 */
	public static void waitFor(String what, int seconds, BooleanSupplier cond) {
		Display d = Display.getCurrent();
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			if (!d.readAndDispatch()) {
				// the timer wakes the loop to look at the condition again
				d.timerExec(50, () -> {
				});
				d.sleep();
			}
		}
	}

	/**
	 * Runs the event loop until no job runs or waits (sleeping ones aside, but for the UI jobs due in
	 * a moment) and the queue is empty.
	 */
	public static void settle() {
		waitFor("the jobs to end", 120, () -> Job.getJobManager().isIdle() && delayed.isEmpty());
		while (Display.getCurrent().readAndDispatch()) {
		}
		if (dialogFailure != null) {
			Throwable t = dialogFailure;
			dialogFailure = null;
			throw new AssertionError("answering a dialog: " + t, t);
		}
	}

	/**
	 * A new Requality project made the way the new project wizard makes it, once its tree is loaded.
	 */
	public static TreeDB newProject(String name) {
		NewRequalityProjectWizard.createProject(name);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		waitFor("the tree of " + name, 60, () -> EclipseTracker.getTracker().getTree(project) != null);
		settle();
		return EclipseTracker.getTracker().getTree(project);
	}

	/**
	 * The wizard in a dialog of the workbench window, open without blocking (the test drives it).
	 */
	public static WizardDialog open(IWorkbenchWizard wizard) {
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * The document import wizard (File > Import), open with every file of dir selected.
	 */
	public static WizardDialog importDocuments(Path dir) throws Exception {
		WizardDialog dialog = open(PlatformUI.getWorkbench().getImportWizardRegistry()
				.findWizard("com.galdafen.requality.wizards.DocumentImportWizard").createWizard());
		Combo source = find(dialog.getShell(), Combo.class, null);
		source.setText(dir.toString());
		source.notifyListeners(SWT.Selection, new Event());
		press(dialog.getShell(), "Select all");
		return dialog;
	}

	/**
	 * The Requality explorer, shown and active.
	 */
	public static RequalityCNF explorer() throws Exception {
		RequalityCNF view = (RequalityCNF) page().showView(RequalityCNF.ID);
		page().activate(view);
		settle();
		return view;
	}

	/**
	 * Selects the nodes in the active explorer (and so in the SelectionManager), as a click
	 * elsewhere and then on them does: the tree reports the selection even when it stays the same.
	 */
	public static void select(Object... nodes) throws Exception {
		RequalityCNF view = explorer();
		view.getCommonViewer().setSelection(StructuredSelection.EMPTY);
		view.getCommonViewer().setSelection(new StructuredSelection(nodes), true);
		settle();
	}

	/** gives node the REFERENCE attribute dep to target: a node's UUID, or a text that resolves to none */
	public static void dep(TreeNode node, String target) {
		node.attrs().setAttribute(new AttributeDefinition(node.getUUId(), "dep", AttributeAvailability.LOCAL,
				new ReferenceValueProvider(AttributeType.REFERENCE, target), 0));
		node.commitAttributes();
	}

	/** the Requality Links view, active and expanded, on the links of node selected in the explorer */
	public static RequalityLCNF links(TreeNode node) throws Exception {
		RequalityLCNF links = (RequalityLCNF) page().showView("com.galdafen.requality.views.RequalityLinksExplorer");
		select(node);
		page().activate(links);
		links.getCommonViewer().expandAll();
		return links;
	}

	/**
	 * The open shell whose text starts with title.
	 */
	public static Shell shell(String title) {
		for (Shell s : Display.getCurrent().getShells()) {
			if (s.isVisible() && s.getText().startsWith(title))
				return s;
		}
		fail("no window " + title);
		return null;
	}

	/**
	 * What the explorer's tree shows as selected.
	 */
	public static List<?> explorerSelection() {
		return RequalityCNF.activeNavigator.getCommonViewer().getStructuredSelection().toList();
	}

	/**
	 * Runs a command through the handler service, as a menu or key binding does.
	 */
	public static Object execute(String commandId) throws Exception {
		IHandlerService hs = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IHandlerService.class);
		Object r = hs.executeCommand(commandId, null);
		settle();
		return r;
	}

	/**
	 * A new element made by the "new" command given (e.g. com.galdafen.requality.commands.NewRequirement)
	 * in the node selected in the explorer.
	 */
	public static TreeNode create(TreeNode parent, String commandId) throws Exception {
		select(parent);
		TreeNode n = (TreeNode) execute(commandId);
		assertNotNull(commandId, n);
		return n;
	}

	/**
	 * Once a shell (no workbench window) whose text starts with title opens (within the next 60 s),
	 * hands it to action, on the UI thread. When the action fails the shell is closed and the next
	 * settle fails.
	 */
	public static void onShell(String title, Consumer<Shell> action) {
		Display d = Display.getCurrent();
		long end = System.currentTimeMillis() + 60000;
		Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell s : d.getShells()) {
				if (s != window && s.isVisible() && s.getText().startsWith(title)) {
					try {
						action.accept(s);
					} catch (RuntimeException | AssertionError e) {
						dialogFailure = e;
						s.close();
					}
					return;
				}
			}
			if (System.currentTimeMillis() < end)
				d.timerExec(100, poll[0]);
		};
		pending.add(poll[0]);
		d.timerExec(100, poll[0]);
	}

	/**
	 * Drops the dialog answers still waiting (the runner calls it after each test).
	 */
	public static void forgetAnswers() {
		for (Runnable r : pending)
			Display.getCurrent().timerExec(-1, r);
		pending.clear();
		dialogFailure = null;
	}

	/**
	 * Once a dialog with that title opens, presses its button with that label.
	 */
	public static void answer(String title, String button) {
		onShell(title, s -> press(s, button));
	}

	/**
	 * Presses the button with that label (mnemonic ampersands ignored) in the composite.
	 */
	public static void press(Composite c, String label) {
		Button b = find(c, Button.class, label);
		assertNotNull("button " + label, b);
		b.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * The first control of that class under c; for buttons, the one with that label (or any when
	 * label is null).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Control> T find(Composite c, Class<T> cls, String label) {
		for (Control child : c.getChildren()) {
			if (cls.isInstance(child)
					&& (label == null || !(child instanceof Button) || ((Button) child).getText().replace("&", "").equals(label)))
				return (T) child;
			if (child instanceof Composite) {
				T t = find((Composite) child, cls, label);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * The control that follows the label (mnemonic ampersands ignored) under c.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Control> T field(Composite c, String label) {
		Control[] children = c.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Label && ((Label) children[i]).getText().replace("&", "").equals(label)
					&& i + 1 < children.length)
				return (T) children[i + 1];
			if (children[i] instanceof Composite) {
				T t = field((Composite) children[i], label);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/**
	 * The errors the platform logs (e.g. "Unhandled event loop exception") while the job and the
	 * jobs and events it starts run.
	 */
	public static List<String> errorsLogged(Callable<?> job) throws Exception {
		List<String> errors = new ArrayList<String>();
		ILogListener log = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				errors.add(status.getMessage() + " " + status.getException());
		};
		Platform.addLogListener(log);
		try {
			job.call();
			settle();
		} finally {
			Platform.removeLogListener(log);
		}
		return errors;
	}

	/**
	 * The node of that qualified id (e.g. /Requirements/REQ1).
	 */
	public static TreeNode node(TreeDB db, String qid) {
		TreeNode n = db.getNode(qid);
		assertNotNull(qid, n);
		return n;
	}

	/**
	 * A new document of that name under /Documents holding that html.
	 */
	public static Document document(TreeDB db, String name, String html) {
		Document doc = (Document) node(db, "/Documents").createChild(name, "Document");
		doc.setResourceName(name);
		doc.commitAttributes();
		doc.setResourceContent(name, new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
		return doc;
	}
}
