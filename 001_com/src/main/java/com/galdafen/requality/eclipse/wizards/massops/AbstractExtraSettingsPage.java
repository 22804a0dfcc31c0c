/*
 * Shared base for the mass-operation pages that pick an attribute: subclasses build attrList with
 * the attribute names and a read-only attrValList, and register the shared listener. That listener
 * records the chosen name in the wizard's dialog settings under ATTRIBUTE_NAME and fills
 * attrValList with that attribute's values from the tree database. The page starts incomplete,
 * subclasses decide when it becomes complete, and going back always leads to the operation
 * selection page.
 */
package com.galdafen.requality.eclipse.wizards.massops;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.operations.mass.MassOppsArguments;

import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * Abstract class for mass operations wizard extra setting page.
 */
public abstract class AbstractExtraSettingsPage extends WizardPage {

	Composite container, left, right, down, leftright;
	Set<String> attrNames;

	/**
	 * @return names of dialogSettings to use
	 */
	public abstract String[] getDialogNames();

	/**
	 * Load dialogSettings to variables
	 */
	public abstract void reloadSettingsFromDS();

	/**
	 * Cleared by subclasses when they find no attribute names to list.
	 */
	protected boolean attributesExist = true;

	/**
	 * @return whether current tree DB contains attributes
	 */
	protected boolean getAttributesExist() {
		return attributesExist;
	}

	static final String MES_WRONG_TYPE = "Attributes of selected name has no valid value";

	static final String LBL_ATTR_NAME = "Select a name of the attribute:";
	static final String LBL_ATTR_VALUE = "Values of selected attributes:";

	static final String MES_NOT_SEL = "Attribute name is not selected";

	/**
	 * Read while the page object is built, before any wizard is attached, so it may be null; the
	 * listener fetches it again on each selection.
	 */
	DialogSettings dialogSettings = (DialogSettings) getDialogSettings();
	protected boolean attributeChoose = false;
	protected String name;
	TreeDB db;

	
	protected boolean getAttributeChoose() {
		return attributeChoose;
	}

	private void setAttributeChoose(boolean attrChoose) {
		this.attributeChoose = attrChoose;
	}

	public AbstractExtraSettingsPage(String name, DialogSettings ds,
			Set<String> names, TreeDB db) {
		super("Extra Settings Page " + name);
		this.db = db;
		// Names must not be null, or building the unmodifiable view throws NullPointerException.
		this.attrNames = Collections.unmodifiableSet(names);

		setPageComplete(false);

	}

	List attrList;
	List attrValList;

	protected SelectionListener listener = new SelectionListener() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			int ind = attrList.getSelectionIndex();
			// -1 means nothing is selected; then neither the stored name nor the value list
			// changes.
			if (ind > -1) {
				setAttributeChoose(true);
				dialogSettings = (DialogSettings) getDialogSettings();
				name = attrList.getItem(ind);
				dialogSettings.put(MassOppsArguments.Argument.ATTRIBUTE_NAME.name(), name);
				attrValList.removeAll();
				attrValList.setItems(Attribute.getAttributeValues(db,
						name));
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}
	};

	/**
	 * Ignores the actual path through the wizard and returns the page registered under
	 * SelectOppsPage.NAME.
	 */
	@Override
	public IWizardPage getPreviousPage() {
		return getWizard().getPage(SelectOppsPage.NAME);
	}

}
