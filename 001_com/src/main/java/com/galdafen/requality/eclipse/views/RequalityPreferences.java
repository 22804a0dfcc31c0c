/*
 * Preference page for choosing a browser engine (or automatic choice), two flags for when no
 * engine is available, and paths for LibreOffice, ImageMagick and a global cache directory.
 * createContents builds the widgets from the preference store, the engine maps from
 * RequalityPlugin, the LibreCLI and IMMagic settings and a globCache.ini settings file. While
 * doing so it fills engState, mappingIndex and old, which the combo listener, performOk and setGC
 * read later, so createContents must run before any of them. performOk writes the values back and,
 * when the chosen engine differs from the running one or the cache path changed, offers to restart
 * the workbench. A static initializer registers defaults for the three store keys when the class
 * loads.
 */
package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.tools.IMMagic;
import com.galdafen.requality.tools.LibreCLI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class RequalityPreferences extends PreferencePage implements
		IWorkbenchPreferencePage {

	public static String BROWSER_ENGINE = "browser_engine";
	public static String NOT_OPEN_EDITORS = "no_engines_editors";
	public static String OPEN_NO_ENGINES_DIALOGS = "no_engines_dialog";

	private Combo list;
	private Label activeEngine;
	private Button openNE;
	private Button notOpenEditors;
	private Text librePath, cachePath, immagicPath;

	// engine state: 0 - not available, 1 - available, 2 - error
	private SortedMap<Integer, Short> engState;
	/**
	 * Maps a combo item index to an engine key; index 0 is "Automatic" and has no entry, so the
	 * first engine in key order is item 1.
	 */
	private Map<Integer, Integer> mappingIndex = new HashMap<>();
	/**
	 * Cache path read from globCache.ini when the page was built, or empty if none was stored;
	 * setGC compares against it to decide whether a restart is needed.
	 */
	private String old = null;

	static {
		// -1 means automatic engine selection
		Activator
				.getDefault()
				.getPreferenceStore()
				.setDefault(BROWSER_ENGINE, -1);
		// These are the values that performDefaults restores: editors still open and the warning
		// dialog shown.
		Activator.getDefault().getPreferenceStore()
				.setDefault(NOT_OPEN_EDITORS, false);
		Activator.getDefault().getPreferenceStore()
				.setDefault(OPEN_NO_ENGINES_DIALOGS, true);
	}

	public RequalityPreferences() {

	}

	public RequalityPreferences(String title) {
		super(title);
	}

	public RequalityPreferences(String title, ImageDescriptor image) {
		super(title, image);
	}

	@Override
	public void init(IWorkbench workbench) {

	}

	private static String desciption_text = "Requality requires browser engine to be integrated to Eclipse.\n"
			+ "Form below shows settings on possible engines.\n"
			+ "Warning: changes on this page causes restart of eclipse.\n"
			+ "More information about engines can be found in official manual:";

	private static String link_text = "Manual";
	/**
	 * Used both as the hyperlink's href and as the help resource opened when the link is
	 * activated.
	 */
	private static String link_href = "/com.galdafen.requality/docs/manual/general.en.html";
	private static String cacheTitle = "Global cache location";

	@Override
	protected Control createContents(Composite parent) {
		// Every group and label on the page is a child of this composite, which is returned as the
		// page contents.
		Composite desccompose = new Composite(parent, SWT.SINGLE);
		desccompose.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		desccompose.setLayout(new GridLayout());

		Label descl = new Label(desccompose, SWT.HORIZONTAL);
		descl.setText(desciption_text);

		Hyperlink desc = new Hyperlink(desccompose, SWT.NONE);
		desc.setHref(link_href);
		desc.setUnderlined(true);
		desc.setForeground(new Color(Display.getDefault(), 0, 0, 255));
		desc.setText(link_text);
		desc.addHyperlinkListener(new IHyperlinkListener() {

			@Override
			public void linkExited(HyperlinkEvent e) {

			}

			@Override
			public void linkEntered(HyperlinkEvent e) {

			}

			@Override
			public void linkActivated(HyperlinkEvent e) {
				// Opens the page through the workbench help system rather than an external
				// browser.
				PlatformUI.getWorkbench().getHelpSystem()
						.displayHelpResource(link_href);
			}
		});

		Group container = new Group(desccompose, SWT.NONE);
		container.setText("Browser Engine:");
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Shares its keys with engState, so a key from one map looks up the matching name in the
		// other.
		SortedMap<Integer, String> engNames = RequalityPlugin
				.getBrowserEngineNames();
		engState = RequalityPlugin.getBrowserEnginesState();

		// Stored engine key, or -1 for automatic.
		int sel = getSelectedBrowserEngine();
		Label l2 = new Label(container, SWT.NONE);
		l2.setText("Active browser engine: ");
		activeEngine = new Label(container, SWT.NONE);
		// Shows the engine actually in use, which can differ from the stored choice until Eclipse
		// restarts.
		activeEngine.setText(engNames.get(RequalityPlugin.getBrowserType()));

		Label l = new Label(container, SWT.NONE);
		l.setText("Browser engine: ");
		list = new Combo(container, SWT.BORDER);
		list.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		list.add("Automatic");
		Iterator<Integer> engIt = engState.keySet().iterator();
		// Counting starts at 1 because item 0 is "Automatic"; engines follow in ascending key
		// order with a suffix from their state, e.g. state 1 gives "Name - available" and state 0
		// gives "Name - not available".
		for (int i = 1; engIt.hasNext();) {
			int key = engIt.next();
			String adds = " - "
					+ ((engState.get(key) == 2) ? "error"
							: ((engState.get(key) == 1) ? "available"
									: "not available"));
			list.add(engNames.get(key) + adds);
			mappingIndex.put(i++, key);
			// Preselects the stored engine by matching its full item text.
			if (sel != -1 && sel == key) {
				list.setText(engNames.get(key) + adds);
			}
		}
		list.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Index is -1 when the text was typed rather than picked, and 0 for "Automatic";
				// both keep the page valid. Picking an engine whose state is 0 makes the page
				// invalid and blocks OK.
				int index = list.getSelectionIndex();
				setValid(index < 1
						|| (engState.get(mappingIndex.get(index)) != 0));
			}
		});

		// Automatic has no mapping entry, so it is selected by the text of item 0.
		if (sel == -1) {
			list.setText(list.getItem(0));
		}

		Group g = new Group(desccompose, SWT.NONE);
		g.setLayoutData(new GridData(GridData.FILL_BOTH));
		g.setLayout(new GridLayout(1, false));
		IPreferenceStore pref = Activator.getDefault().getPreferenceStore();
		openNE = new Button(g, SWT.CHECK);
		openNE.setText("Show warning dialog \"No available browser engines\"");
		openNE.setSelection(pref.getBoolean(OPEN_NO_ENGINES_DIALOGS));
		notOpenEditors = new Button(g, SWT.CHECK);
		notOpenEditors
				.setText("Do not open editors if browser engines are not available");
		notOpenEditors.setSelection(pref.getBoolean(NOT_OPEN_EDITORS));
		// The warning-dialog option only matters while editors may open, so it is disabled
		// whenever "do not open editors" is checked.
		notOpenEditors.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openNE.setEnabled(!notOpenEditors.getSelection());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// The listener only reacts to later clicks, so the initial enabled state is applied here.
		openNE.setEnabled(!notOpenEditors.getSelection());

		Group g2 = new Group(desccompose, SWT.NONE);
		g2.setLayoutData(new GridData(GridData.FILL_BOTH));
		g2.setLayout(new GridLayout(1, false));
		l = new Label(g2, SWT.NONE);
		l.setText("Path to libreoffice(v5+) soffice:");
		Composite fsel = new Composite(g2, SWT.NONE);
		fsel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fsel.setLayout(new GridLayout(2, false));
		librePath = new Text(fsel, SWT.NONE);
		librePath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button bsel = new Button(fsel, SWT.NONE);
		bsel.setText("Select");
		bsel.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The filter matches any file whose name contains "soffice".
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				String[] filterExt = { "*soffice*" };
				dialog.setFilterExtensions(filterExt);
				dialog.setFilterPath("");
				String result = dialog.open();
				if (result != null)
					librePath.setText(result);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// Without a configured path the bare command name is shown.
		String def = LibreCLI.getDefault().getPath();
		if (def == null || def.isEmpty())
			def = "soffice";
		librePath.setText(def);

		l = new Label(g2, SWT.NONE);
		l.setText("Path to ImageMagick:");
		fsel = new Composite(g2, SWT.NONE);
		fsel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fsel.setLayout(new GridLayout(2, false));
		immagicPath = new Text(fsel, SWT.NONE);
		immagicPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bsel = new Button(fsel, SWT.NONE);
		bsel.setText("Select");
		bsel.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getShell(),
						SWT.OPEN);
				dialog.setFilterPath("");
				String result = dialog.open();
				if (result != null)
					immagicPath.setText(result);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// Without a configured ImageMagick path the field stays empty.
		def = IMMagic.getDefault().getPath();
		if (def == null || def.isEmpty())
			def = "";
		immagicPath.setText(def);

		l = new Label(g2, SWT.NONE);
		l.setText(cacheTitle);
		fsel = new Composite(g2, SWT.NONE);
		fsel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fsel.setLayout(new GridLayout(2, false));
		cachePath = new Text(fsel, SWT.NONE);
		cachePath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bsel = new Button(fsel, SWT.NONE);
		bsel.setText("Select");
		bsel.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getShell(),
						SWT.OPEN);
				dialog.setFilterPath("");
				String result = dialog.open();
				if (result != null)
					cachePath.setText(result);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		DialogSettings ds = new DialogSettings("globCache");
		try {
			// A missing or unreadable file is ignored, so the cache path shows as empty.
			ds.load("globCache.ini");
		} catch (IOException e1) {

		}
		old = ds.get("path");
		if (old == null)
			old = "";
		cachePath.setText(old);
		return desccompose;
	}

	/**
	 * The restart is queued on the UI thread with asyncExec, so it runs after performOk returns
	 * instead of inside it.
	 */
	private void callRestart() {
		Activator.getDefault().getWorkbench().getDisplay();
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				Activator.getDefault().getWorkbench().restart();
			}
		});
	}

	@Override
	public boolean performOk() {
		IPreferenceStore pref = Activator.getDefault().getPreferenceStore();
		int lsel = list.getSelectionIndex();
		boolean isOk = true;
		boolean callrestart = false;

		// Tool paths are saved before any engine check, so they persist even when this returns
		// false.
		LibreCLI.getDefault().setTempPath(librePath.getText());
		LibreCLI.getDefault().saveSettings();

		IMMagic.getDefault().setTempPath(immagicPath.getText());
		IMMagic.getDefault().saveSettings();

		if (lsel > 0) {
			final int sel = mappingIndex.get(lsel);
			if ((!pref.contains(BROWSER_ENGINE) || lsel != pref
					.getInt(BROWSER_ENGINE))
					&& engState.get(sel) != 0) {
				pref.setValue(BROWSER_ENGINE, sel);
				callrestart = mappingIndex.get(lsel) != RequalityPlugin
						.getBrowserType();
			}
			if (engState.get(sel) == 0)
				isOk = false;
		} else if ((!pref.contains(BROWSER_ENGINE) || pref
				.getInt(BROWSER_ENGINE) != -1)
				&& lsel == 0) {
			pref.setValue(BROWSER_ENGINE, -1);
			int targ = -1;
			if (engState.get(SWT.MOZILLA) == 1)
				targ = SWT.MOZILLA;
			else if (engState.get(SWT.WEBKIT) == 1)
				targ = SWT.WEBKIT;
			callrestart = RequalityPlugin.getBrowserType() != targ;
		}
		// Each flag is written only when the checkbox differs from the stored value.
		if (notOpenEditors.getSelection() != pref.getBoolean(NOT_OPEN_EDITORS)) {
			pref.setValue(NOT_OPEN_EDITORS, notOpenEditors.getSelection());
		}
		if (openNE.getSelection() != pref.getBoolean(OPEN_NO_ENGINES_DIALOGS)) {
			pref.setValue(OPEN_NO_ENGINES_DIALOGS, openNE.getSelection());
		}

		// setGC comes first in the expression so it runs, and writes the file, even when a restart
		// is already pending.
		callrestart = setGC(cachePath.getText()) || callrestart;

		// If the user declines, the settings stay saved and take effect at the next restart.
		if (callrestart
				&& MessageDialog
						.openConfirm(
								PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
								"Requality Preferences",
								"You will need to restart Eclipse for the changes to take effect. "
										+ "Would you like to restart now?")) {
			callRestart();
		}
		return isOk;
	}

	/**
	 * Writes the path to globCache.ini; a failed save is only printed, not reported to the caller.
	 * Returns true when the value differs from the path loaded at page creation.
	 */
	private boolean setGC(String val) {
		DialogSettings ds = new DialogSettings("globCache");
		ds.put("path", val);
		try {
			ds.save("globCache.ini");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return !val.equals(old);
	}

	@Override
	protected void performDefaults() {
		IPreferenceStore pref = Activator.getDefault().getPreferenceStore();
		pref.setValue(BROWSER_ENGINE, pref.getDefaultInt(BROWSER_ENGINE));
		pref.setValue(NOT_OPEN_EDITORS, pref.getDefaultBoolean(NOT_OPEN_EDITORS));
		pref.setValue(OPEN_NO_ENGINES_DIALOGS,
				pref.getDefaultBoolean(OPEN_NO_ENGINES_DIALOGS));
		list.select(0);
		notOpenEditors.setSelection(false);
		cachePath.setText("");
		setGC("");
		openNE.setSelection(true);
		LibreCLI.getDefault().setTempPath(null);
		LibreCLI.getDefault().saveSettings();
		openNE.setEnabled(!notOpenEditors.getSelection());
		super.performDefaults();
	}

	/**
	 * Falls back to -1, meaning automatic, when the store has no entry for the key.
	 */
	public static int getSelectedBrowserEngine() {
		return Activator.getDefault().getPreferenceStore()
				.contains(BROWSER_ENGINE) ? Activator.getDefault()
				.getPreferenceStore().getInt(BROWSER_ENGINE) : -1;
	}

	/**
	 * Only stores the key; the running engine changes after a restart.
	 */
	public static void setSelectedBrowserEngine(int i) {
		Activator.getDefault().getPreferenceStore()
				.setValue(BROWSER_ENGINE, i);
	}
}
