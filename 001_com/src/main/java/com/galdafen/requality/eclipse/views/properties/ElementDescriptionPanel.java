/*
 * Builds a two-tab folder whose first tab holds an editable text and whose second holds a
 * read-only preview text. With a tabbed-properties widget factory it builds the tabs through that
 * factory on a CTabFolder; with a null factory it uses a plain SWT TabFolder. A single modify
 * listener on the edit text sets the dirty flag. setDocument detaches that listener while it loads
 * both texts, so only user edits count as changes.
 */
package com.galdafen.requality.eclipse.views.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class ElementDescriptionPanel {
	
	/**
	 * The constructor creates exactly one of ctf and ctfa, depending on whether a factory is
	 * given, and getControl returns whichever one is non-null.
	 */
	private CTabFolder ctf = null;
	private TabFolder ctfa;
	private Text adesc;
	private Text adescprev;
	
	/**
	 * The CTabItems are set only in factory mode and the TabItems only in standalone mode, so
	 * setFirstLabel chooses by testing d1 for null.
	 */
	CTabItem d1;
	CTabItem d2;
	TabItem d1a = null;
	TabItem d2a = null;
	
	/**
	 * Set by ml on any change to the edit text and cleared only by setDocument.
	 */
	private boolean isDirty = false;
	public boolean isDirty() {
		return isDirty;
	}
	
	private ModifyListener ml = new ModifyListener() {		
		@Override
		public void modifyText(ModifyEvent e) {
			isDirty = true;
		}
	};
	
	public ElementDescriptionPanel(TabbedPropertySheetWidgetFactory wf, String text, Composite parent, int style) {
		
		if (wf != null) {
			// eclipse properties view
			ctf = wf.createTabFolder(parent, SWT.NONE);
			d1 = wf.createTabItem(ctf, SWT.NONE);
			d1.setText(text);
			Composite c1 = new Composite(ctf, SWT.NONE);
			
			c1.setLayout(new FillLayout());		
			adesc = wf.createText(c1, "", style);
			adesc.addModifyListener(ml);
			d1.setControl(c1);
			
			d2 = wf.createTabItem(ctf, SWT.NONE);
			d2.setText("Preview");
			Composite c2 = new Composite(ctf, SWT.NONE);			
			c2.setLayout(new FillLayout());
			// The preview gets the caller's style plus READ_ONLY, so only the first tab accepts
			// typing.
			adescprev = wf.createText(c2, "", style | SWT.READ_ONLY);
			d2.setControl(c2);
			
			// The edit tab is the one shown at first.
			ctf.setSelection(0);		
		} else {
			// standalone viewer
			ctfa = new TabFolder(parent, SWT.NONE);
			d1a = new TabItem(ctfa, SWT.NONE);
			d1a.setText(text);
			Composite c1 = new Composite(ctfa, SWT.NONE);

			c1.setLayout(new FillLayout());		
			adesc = new Text(c1, style);
			adesc.addModifyListener(ml);
			d1a.setControl(c1);

			d2a = new TabItem(ctfa, SWT.NONE);
			d2a.setText("Preview");
			Composite c2 = new Composite(ctfa, SWT.NONE);
			
			c2.setLayout(new FillLayout());	
			adescprev = new Text(c2, style | SWT.READ_ONLY);
			d2a.setControl(c2);
			
			ctfa.setSelection(0);
		}
	}
	
	public Control getControl() {
		return ctf != null ? ctf : ctfa;
	}
	
	public void setDocument(String docu, String rval) {
		// The listener is removed before the texts are replaced and added back at the end;
		// otherwise the setText calls would fire it and mark freshly loaded content as dirty.
		adesc.removeModifyListener(ml);
		isDirty = false;
		// A null document or preview is shown as an empty text.
		if (docu != null) {
		  adesc.setText(docu);					
		} else {
		  adesc.setText("");
		}
		
		if (rval != null) {
		  adescprev.setText(rval);
		} else {
		  adescprev.setText("");
		}
		adesc.addModifyListener(ml);
	}
	
	public Text getEditControl() { 
		return adesc;
	}

	public void setFirstLabel(String text) {
		if (d1 != null)
		  d1.setText(text);
		else
			d1a.setText(text);
	}

	/**
	 * This is the same listener instance that is attached to the edit text, so it sets this
	 * panel's dirty flag wherever it fires.
	 */
	public ModifyListener getDirtyListener() {
		return ml; 
	}
	
}
