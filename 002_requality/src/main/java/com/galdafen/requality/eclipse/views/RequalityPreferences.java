/*
 * Builds a workbench preference page that picks a browser engine and sets two flags for when no
 * engine is available, keeping all three values in the plug-in's preference store. createContents
 * fills a combo whose first item is "Automatic" and whose later items follow the engine keys of
 * the state map in sorted order, recording in mappingIndex which engine key each combo index
 * stands for. performOk reads that mapping back to store the chosen key, or -1 for automatic
 * choice, and offers a workbench restart when the resulting engine differs from the one in use.
 * The static helpers let other code read and write the engine setting without the page.
 */
package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class RequalityPreferences extends PreferencePage implements IWorkbenchPreferencePage  {
	
	/**
	 * Key whose value is an engine key from the plug-in's engine maps, or -1 for automatic choice.
	 */
	public static String BROWSER_ENGINE = "browser_engine";
	public static String NOT_OPEN_EDITORS = "no_engines_editors";
	public static String OPEN_NO_ENGINES_DIALOGS = "no_engines_dialog";
	private Combo list;
	private Label  activeEngine;
	private Button  openNE;
	private Button  notOpenEditors;
	/**
	 * Engine key to state code (2 error, 1 available, 0 not available), filled in createContents
	 * and read later by the modify listener and performOk, so those need createContents to have
	 * run.
	 */
	private SortedMap<Integer,Short> engState;
	/**
	 * Combo index to engine key; index 0, "Automatic", has no entry, so lookups are only valid for
	 * indexes of 1 or more.
	 */
	private Map<Integer,Integer> mappingIndex = new HashMap<Integer,Integer>();
	private static String desciption_text = "Requality requires browser engine to be integrated to Eclipse.\n" +
			"Form below shows settings on possible engines.\n" +
			"Warning: changes on this page causes restart of eclipse.\n" +
			"More information about engines can be found in official manual:";
	private static String cbltext = "Sort Requirements by location\npositions in source document" ;
	private static String link_text = "Manual";
	private static String link_href = "/com.galdafen.requality/docs/manual/general.en.html";
	// init
	static {
		// The static block runs once on class load and sets fallback values the store uses when
		// nothing was saved: -1 (automatic), editors opened, warning dialog shown.
		Activator.getDefault().getPreferenceStore().setDefault(BROWSER_ENGINE, -1);
		Activator.getDefault().getPreferenceStore().setDefault(NOT_OPEN_EDITORS, false);
		Activator.getDefault().getPreferenceStore().setDefault(OPEN_NO_ENGINES_DIALOGS, true);
	}

	public RequalityPreferences() {
	}
	
	public RequalityPreferences(String title) {
		super(title);
	}

	public RequalityPreferences(String title, ImageDescriptor image) {
		super(title, image);
	}

	public void init(IWorkbench workbench) {
		
		
	}

	@Override
	protected Control createContents(Composite parent) {
		
		Composite desccompose = new Composite(parent,SWT.FILL);
		desccompose.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		desccompose.setLayout(new GridLayout());	    	
		Label descl = new Label(desccompose, SWT.HORIZONTAL); 
		descl.setText(desciption_text);
		Hyperlink desc = new Hyperlink(desccompose, SWT.NULL);
    	desc.setHref(link_href);
    	desc.setUnderlined(true);
    	desc.setForeground(new Color(Display.getDefault(), 0, 0, 255));
    	desc.setText(link_text);
	    	desc.addHyperlinkListener(new IHyperlinkListener(){
				public void linkExited(HyperlinkEvent e) {}
				public void linkEntered(HyperlinkEvent e) {}
				public void linkActivated(HyperlinkEvent e) {
					PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(link_href);		
				}    		
	    	});
	    	
	    	Group container = new Group(desccompose,SWT.NONE);
		container.setText("Browser Engine:");
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns=2;
		container.setLayout(gridLayout);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Both maps are keyed by engine key, so a state key can look up its display name.
		SortedMap<Integer,String> engNames = RequalityPlugin.getBrowserEngineNames();
		engState = RequalityPlugin.getBrowserEnginesState();
		
		// -1 here means automatic or no stored choice.
		int sel = getSelectedBrowserEngine();
		Label l2 = new Label(container, SWT.NONE);l2.setText("Active browser engine: ");
		// Shows the engine running now, which can differ from the stored choice until a restart.
		activeEngine = new Label(container, SWT.NONE);activeEngine.setText(engNames.get(RequalityPlugin.getBrowserType()));
		
		Label l = new Label(container, SWT.NONE);l.setText("Browser engine: ");
		list = new Combo(container, SWT.BORDER);
		list.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		list.add("Automatic");
		Iterator<Integer> engIt = engState.keySet().iterator();
		// Counting starts at 1 because index 0 is "Automatic"; with sorted keys A and B, index 1
		// maps to A and index 2 to B.
		int i = 1;
			while(engIt.hasNext()){
			int key = engIt.next();
			// engine state: 2 - error, 1 - available, 0 - not available
			String adds = " - " + (engState.get(key)==2 ? "error" : (engState.get(key)==1 ? "available" : "not available"));
			list.add(engNames.get(key) + adds);
			mappingIndex.put(i++,key);
			// Pre-selects the item of the stored engine, including its state suffix, so the shown
			// text matches an entry.
			if (sel!=-1) 
				if (sel==key)  	
					list.setText(engNames.get(key) + adds); 
		}
		// the page is invalid while an unavailable engine is chosen
		list.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
					int index = list.getSelectionIndex();
					// index below 1 covers -1 (nothing selected) and 0 (Automatic), both valid;
					// picking an engine whose state is 0 marks the page invalid.
					setValid(index < 1 || engState.get(mappingIndex.get(index)) != 0);
			}
		});
		// With automatic or no stored choice, "Automatic" is shown.
		if (sel==-1) list.setText(list.getItem(0));
		
	    Group g = new Group(desccompose, SWT.NONE);
	    g.setLayoutData(new GridData(GridData.FILL_BOTH));
	    g.setLayout(new GridLayout(1, false));
	    IPreferenceStore pref = Activator.getDefault().getPreferenceStore();
	    openNE = new Button(g, SWT.CHECK);openNE.setText("Show warning dialog \"No available browser engines\"");
	    openNE.setSelection(pref.getBoolean(OPEN_NO_ENGINES_DIALOGS)); 
	    notOpenEditors = new Button(g, SWT.CHECK); notOpenEditors.setText("Do not open editors if browser engines are not available");
	    notOpenEditors.setSelection(pref.getBoolean(NOT_OPEN_EDITORS)); 
	    notOpenEditors.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				openNE.setEnabled(!notOpenEditors.getSelection());
				
			}
			public void widgetDefaultSelected(SelectionEvent e) {}});
	    // Sets the initial enablement with the same rule as the listener: the warning checkbox is
	    // disabled while editors are not to be opened.
	    openNE.setEnabled(!notOpenEditors.getSelection());
	    return desccompose;
	}
	

	/**
	 * Queues the restart on the UI thread with asyncExec, so performOk and the confirm dialog
	 * finish before the workbench restarts.
	 */
	private void callRestart(){
		Display d = Activator.getDefault().getWorkbench().getDisplay(); 
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				Activator.getDefault().getWorkbench().restart();				
			}});
	}
	
	
	@Override
	public boolean performOk() {
		IPreferenceStore pref = Activator.getDefault().getPreferenceStore();
		// 0 is "Automatic", above 0 an engine entry, -1 no selection.
		int lsel = list.getSelectionIndex();
		boolean isOk=true;
		boolean callrestart = false;
		if (lsel > 0 ){ 
			int sel = mappingIndex.get(lsel);
			// The key is written only when no value is stored or the stored one differs, and never
			// for an engine in state 0.
			if (((!pref.contains(BROWSER_ENGINE)) || (lsel != pref.getInt(BROWSER_ENGINE))) 
					&& engState.get(sel) != 0) {
				pref.setValue(BROWSER_ENGINE, sel);
				// A restart is asked for only when the chosen engine is not the one in use.
				callrestart = mappingIndex.get(lsel)!=RequalityPlugin.getBrowserType();
			}
			// Returning false leaves the page open while an unavailable engine is chosen.
			if (engState.get(sel) == 0) isOk = false; 
		}else{
			if ((!pref.contains(BROWSER_ENGINE)) || pref.getInt(BROWSER_ENGINE)!= -1) {
			if (lsel==0) {
				pref.setValue(BROWSER_ENGINE, -1);
				// Automatic resolves to the first available engine, Mozilla before WebKit, or -1
				// if neither; with Mozilla at state 0 and WebKit at 1, targ becomes WEBKIT and a
				// restart is asked only if WebKit is not in use.
				int targ = -1;
				if (engState.get(SWT.MOZILLA) == 1) {
					targ = SWT.MOZILLA;	
				} else if (engState.get(SWT.WEBKIT) == 1) {
					targ = SWT.WEBKIT;	
				}
				callrestart = RequalityPlugin.getBrowserType()!=targ;
			
				}
			}
		}
		
		// Each flag is written only when the checkbox differs from the stored value.
		if (notOpenEditors.getSelection() != pref.getBoolean(NOT_OPEN_EDITORS)){
			pref.setValue(NOT_OPEN_EDITORS, notOpenEditors.getSelection());
		}
		if (openNE.getSelection() != pref.getBoolean(OPEN_NO_ENGINES_DIALOGS)){
			pref.setValue(OPEN_NO_ENGINES_DIALOGS, openNE.getSelection());
		}
		// If the user declines, the new values stay stored and apply at the next start.
		if(callrestart){
			if(MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"Requality Preferences", "You will need to restart Eclipse for the changes to take effect. Would you like to restart now?")) callRestart();
		}
		 
		return isOk;
	}

	
	
	@Override
	protected void performDefaults() {
		IPreferenceStore pref = Activator.getDefault().getPreferenceStore();
		// Defaults go straight into the store at once, without waiting for OK, and the widgets are
		// then reset to match.
		pref.setValue(BROWSER_ENGINE, pref.getDefaultInt(BROWSER_ENGINE));
		pref.setValue(NOT_OPEN_EDITORS, pref.getDefaultBoolean(NOT_OPEN_EDITORS));
		pref.setValue(OPEN_NO_ENGINES_DIALOGS, pref.getDefaultBoolean(OPEN_NO_ENGINES_DIALOGS));
		// Index 0 is "Automatic", matching the default of -1.
		list.select(0);
		notOpenEditors.setSelection(false);
		openNE.setSelection(true);
	    openNE.setEnabled(!notOpenEditors.getSelection());
		super.performDefaults();
	}

	/**
	 * Returns -1 when the store does not contain the key.
	 */
	public static int getSelectedBrowserEngine(){
		return Activator.getDefault().getPreferenceStore().contains(BROWSER_ENGINE) ? 
				Activator.getDefault().getPreferenceStore().getInt(BROWSER_ENGINE) : -1; 
	}

	/**
	 * Writes the value directly, with no restart prompt and no availability check.
	 */
	public static void setSelectedBrowserEngine(int engine){
		Activator.getDefault().getPreferenceStore().setValue(BROWSER_ENGINE, engine); 
	}
}
