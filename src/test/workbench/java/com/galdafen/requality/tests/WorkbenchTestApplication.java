package com.galdafen.requality.tests;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs JUnit 4 classes inside the IDE workbench (bin/workbench --test [CLASS...]). The application
 * starts the IDE application (org.eclipse.ui.ide.workbench) with this object as its test harness;
 * once the workbench window is up the tests run one after the other on the UI thread, then the
 * workbench closes. Arguments: -testclass NAME (repeated; none: every *Test class of this bundle),
 * -testresults FILE (a JUnit XML report), -testtimeout SECONDS (for the start and for each test,
 * default 300; past it the test then running is reported as failed with every thread's stack, e.g.
 * of a dead-lock, and the process ends).
 * A dialog left open by a test is closed (and its texts printed) when the test ends, or after
 * DIALOG_TIMEOUT seconds when it blocks the test. Exit status 0 when every test passed, 1 on a
 * failure, 2 when the tests could not run, 3 past the timeout.
 */
public class WorkbenchTestApplication implements IApplication, ITestHarness {

	private static final String IDE_APPLICATION = "org.eclipse.ui.ide.workbench";
	private static final int DIALOG_TIMEOUT = 90;

	private final List<String> classNames = new ArrayList<String>();
	private File results;
	private long timeout = 300;
	/** the test running, and since when it (or before the first test, the application) runs */
	private volatile Description current;
	private volatile long since = System.currentTimeMillis();
	private TestableObject testable;
	private Result result;
	/** start and end time of each test (and of a class that failed before its tests) */
	private final Map<Description, long[]> times = new LinkedHashMap<Description, long[]>();
	private final Map<Description, Failure> failed = new HashMap<Description, Failure>();

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// Arguments are read in pairs. A flag given last without its value is ignored, and any
		// other argument is skipped on its own. A -testtimeout that is not a whole number throws
		// NumberFormatException.
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		for (int i = 0; args != null && i + 1 < args.length; i++) {
			if (args[i].equals("-testclass"))
				classNames.add(args[++i]);
			else if (args[i].equals("-testresults"))
				results = new File(args[++i]);
			else if (args[i].equals("-testtimeout"))
				timeout = Long.parseLong(args[++i]);
		}
		IApplication ide = null;
		IExtension ext = Platform.getExtensionRegistry().getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS,
				IDE_APPLICATION);
		// Only the first element of the extension is read; of several run children, the last one's
		// class is used.
		for (IConfigurationElement run : ext.getConfigurationElements()[0].getChildren("run"))
			ide = (IApplication) run.createExecutableExtension("class");
		// Started before the workbench, so a start that hangs also ends the process. No test is
		// current then, so no report is written.
		startWatchdog();
		testable = PlatformUI.getTestableObject();
		// Must be set before ide.start, which returns only once the workbench has closed.
		testable.setTestHarness(this);
		Object ideResult = ide.start(context);
		// result stays null when runTests never ran or runClasses threw.
		if (result == null) {
			System.err.println("workbench tests: the workbench ended (" + ideResult + ") before the tests ran");
			return Integer.valueOf(2);
		}
		return result.wasSuccessful() ? EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}

	/**
	 * Called by the workbench (on its own thread) once the window is open.
	 */
	@Override
	public void runTests() {
		testable.testingStarting();
		// The runnable runs on the UI thread, so Display.getCurrent in runClasses and closeDialogs
		// is not null.
		testable.runTest(() -> {
			try {
				// A failure here, e.g. a class that cannot be loaded, is only printed, and start
				// then returns 2.
				result = runClasses();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// nothing may keep the workbench from closing
			for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows())
				for (IWorkbenchPage p : w.getPages())
					p.closeAllEditors(false);
		});
		testable.testingFinished();
	}

	private Result runClasses() throws Exception {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		if (classNames.isEmpty()) {
			// Every *Test.class of the bundle at any depth is taken; "/com/x/FooTest.class" gives
			// "com.x.FooTest". The names are sorted so the order is fixed.
			Enumeration<URL> e = bundle.findEntries("/", "*Test.class", true);
			while (e != null && e.hasMoreElements()) {
				String path = e.nextElement().getPath();
				classNames.add(path.substring(1, path.length() - ".class".length()).replace('/', '.'));
			}
			classNames.sort(null);
		}
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (String name : classNames)
			classes.add(bundle.loadClass(name));
		Display display = Display.getCurrent();
		// a dialog that a test leaves open blocks the UI thread in its event loop: closed after
		// DIALOG_TIMEOUT seconds, so that the test goes on (and fails)
		Runnable guard = new Runnable() {
			@Override
			public void run() {
				// Timer runnables run only while the UI thread dispatches events, e.g. in a
				// dialog's event loop. current is null between tests.
				if (current != null && System.currentTimeMillis() - since > DIALOG_TIMEOUT * 1000)
					closeDialogs("a dialog was left open for " + DIALOG_TIMEOUT + " s");
				// Re-armed every second until timerExec(-1, guard) cancels it after the run.
				display.timerExec(1000, this);
			}
		};
		display.timerExec(1000, guard);
		JUnitCore junit = new JUnitCore();
		junit.addListener(new RunListener() {
			@Override
			public void testStarted(Description d) {
				System.out.println("TEST " + d.getDisplayName());
				// since is set before current, so the guard never pairs the new test with the
				// previous time.
				since = System.currentTimeMillis();
				times.put(d, new long[] { since, 0 });
				current = d;
			}

			@Override
			public void testFailure(Failure f) {
				System.out.println("  FAILED: " + f.getTrace());
				failed.put(f.getDescription(), f);
				// A failure without testStarted, e.g. in @BeforeClass, comes with the class
				// description. Its entry keeps end 0.
				times.putIfAbsent(f.getDescription(), new long[] { System.currentTimeMillis(), 0 });
			}

			@Override
			public void testFinished(Description d) {
				long[] t = times.get(d);
				t[1] = System.currentTimeMillis();
				current = null;
				// The guard and the watchdog count the gap to the next test from here.
				since = t[1];
				System.out.println("  " + (t[1] - t[0]) / 1000.0 + " s");
				Workbench.forgetAnswers();
				closeDialogs("left open by the test");
			}
		});
		Result r = junit.run(classes.toArray(new Class<?>[0]));
		display.timerExec(-1, guard);
		System.out.println("Tests run: " + r.getRunCount() + ", Failures: " + r.getFailureCount() + ", Ignored: "
				+ r.getIgnoreCount() + ", Time: " + r.getRunTime() / 1000.0 + " s");
		for (Failure f : r.getFailures())
			System.out.println("FAILED " + f.getTestHeader() + ": " + f.getMessage());
		if (results != null)
			writeReport(r.getRunCount(), r.getIgnoreCount(), r.getRunTime());
		return r;
	}

	/**
	 * Closes every shell but the workbench windows, printing its title and texts.
	 */
	private static void closeDialogs(String why) {
		List<Shell> windows = new ArrayList<Shell>();
		for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows())
			windows.add(w.getShell());
		for (Shell s : Display.getCurrent().getShells()) {
			if (!s.isDisposed() && s.isVisible() && !windows.contains(s)) {
				StringBuilder texts = new StringBuilder();
				collectTexts(s, texts);
				System.out.println("  closing '" + s.getText() + "' (" + why + "):" + texts);
				s.close();
			}
		}
	}

	private static void collectTexts(Composite c, StringBuilder texts) {
		for (Control child : c.getChildren()) {
			if (child instanceof Label && !((Label) child).getText().isEmpty())
				texts.append(" [").append(((Label) child).getText()).append(']');
			else if (child instanceof Text && !((Text) child).getText().isEmpty())
				texts.append(" [").append(((Text) child).getText()).append(']');
			else if (child instanceof Composite)
				collectTexts((Composite) child, texts);
		}
	}

	/**
	 * The JUnit XML report (the surefire/ant form) of the run.
	 */
	private void writeReport(int tests, int ignored, long time) throws Exception {
		// getAbsoluteFile gives a bare name like "r.xml" a parent folder instead of null.
		results.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(results)) {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("testsuite");
			w.writeAttribute("name", "workbench");
			w.writeAttribute("tests", String.valueOf(tests));
			// Every failure, whether an assertion or an exception, counts here, so errors is
			// always 0.
			w.writeAttribute("failures", String.valueOf(failed.size()));
			w.writeAttribute("errors", "0");
			w.writeAttribute("skipped", String.valueOf(ignored));
			w.writeAttribute("time", String.valueOf(time / 1000.0));
			for (Map.Entry<Description, long[]> c : times.entrySet()) {
				long[] t = c.getValue();
				w.writeStartElement("testcase");
				// getMethodName is null for a class description, and String.valueOf writes it as
				// "null".
				w.writeAttribute("classname", String.valueOf(c.getKey().getClassName()));
				w.writeAttribute("name", String.valueOf(c.getKey().getMethodName()));
				// An entry with end 0 gives 0 here instead of a negative time.
				w.writeAttribute("time", String.valueOf(Math.max(0, t[1] - t[0]) / 1000.0));
				Failure f = failed.get(c.getKey());
				if (f != null) {
					w.writeStartElement("failure");
					w.writeAttribute("message", String.valueOf(f.getMessage()));
					w.writeCharacters(f.getTrace());
					w.writeEndElement();
				}
				w.writeEndElement();
			}
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
		}
		System.out.println("Report: " + results);
	}

	/**
	 * Ends the process when the start or a test takes longer than the timeout (a job that never
	 * ends, a dead-lock), after printing every thread's stack and reporting the test then running
	 * as failed with them.
	 */
	private void startWatchdog() {
		long start = System.currentTimeMillis();
		Thread t = new Thread(() -> {
			try {
				// since moves at every test boundary, so the timeout covers the start, each test
				// and each gap between tests; the default 300 gives 300000 ms.
				while (System.currentTimeMillis() - since < timeout * 1000)
					Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			StringBuilder dump = new StringBuilder("no end after " + timeout + " s; threads:\n");
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				dump.append(e.getKey()).append('\n');
				for (StackTraceElement s : e.getValue())
					dump.append("\tat ").append(s).append('\n');
			}
			System.err.println("workbench tests: " + dump);
			// current is read once, since the UI thread may change it. Between tests it is null
			// and no report is written.
			Description d = current;
			if (d != null && results != null) {
				failed.put(d, new Failure(d, new AssertionError(dump.toString())));
				try {
					// Every entry in times counts as a test. skipped is 0, and the time runs from
					// the watchdog's start.
					writeReport(times.size(), 0, System.currentTimeMillis() - start);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// halt runs no shutdown hooks and does not wait for the hanging thread.
			Runtime.getRuntime().halt(3);
		}, "workbench tests watchdog");
		// A daemon thread, so the watchdog never keeps the process alive after the tests end.
		t.setDaemon(true);
		t.start();
	}
}
