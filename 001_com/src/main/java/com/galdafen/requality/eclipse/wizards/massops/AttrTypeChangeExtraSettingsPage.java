/*
 * Collects the settings for changing an attribute's name and/or type across the tree. The user
 * picks an attribute from the shared list, may type a new name and may pick a new type from a
 * combo whose first entry "<old>" keeps the current type. Name and type go into the dialog
 * settings under NEW_ATTRIBUTE_NAME and ATTRIBUTE_TYPE, falling back to the constructor's settings
 * while the wizard's are not at hand. The page becomes complete once a type is picked or a
 * non-empty name typed, and the settings are written to a file once both an attribute and a type
 * have been picked.
 */
package com.galdafen.requality.eclipse.wizards.massops;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.operations.mass.MassOppsArguments;
import com.galdafen.requality.eclipse.views.properties.ProjectSettingsMainSection;

import java.io.IOException;
import java.util.Set;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Change attribute with new name and/or new type
 */
public class AttrTypeChangeExtraSettingsPage extends
		AbstractExtraSettingsPage {

	private static final String LBL_CHNG_NAME = "Select new attribute name:";
	private static final String LBL_DEF_NAME = "Select new attribute types:";

	private Text newAttrName;
	private Combo type;
	/**
	 * Settings given to the constructor, used by putSetting while the inherited dialogSettings is
	 * null.
	 */
	private final DialogSettings pageSettings;

	public AttrTypeChangeExtraSettingsPage(DialogSettings ds,
			Set<String> names, TreeDB db) {
		super("Attribute type change", ds, names, db);
		pageSettings = ds;
		setTitle("Attribute type change extra settings page");
		// the settings outlive the wizard: they start as the fields do (no new name, "<old>" type)
		ds.put(MassOppsArguments.Argument.ATTRIBUTE_TYPE.name(), (String) null);
		ds.put(MassOppsArguments.Argument.NEW_ATTRIBUTE_NAME.name(), (String) null);
	}

	@Override
	public void createControl(Composite parentP) {
		container = new Composite(parentP, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.verticalSpacing = 2;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		leftright = new Composite(container, SWT.NONE);
		leftright.setLayoutData(new GridData(GridData.FILL_BOTH));
		leftright.setLayout(new GridLayout(2, true));

		left = new Composite(leftright, SWT.NONE);
		left.setLayout(new GridLayout(1, true));
		left.setLayoutData(new GridData(GridData.FILL_BOTH));

		right = new Composite(leftright, SWT.NONE);
		right.setLayout(new GridLayout(1, true));
		right.setLayoutData(new GridData(GridData.FILL_BOTH));

		down = new Composite(container, SWT.NONE);

		Label attrLabel = new Label(left, SWT.NONE);
		attrLabel.setText(LBL_ATTR_NAME);

		attrList = new List(left, SWT.V_SCROLL | SWT.H_SCROLL);
		attrList.addSelectionListener(listener);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 300;
		attrList.setLayoutData(gd);
		// With no names a placeholder entry is shown and attributesExist is cleared.
		if (attrNames != null && !attrNames.isEmpty())
			attrList.setItems(attrNames.toArray(new String[0]));
		else {

			attrList.setItems(new String[] { "There are no attributes" });
			attributesExist = false;
		}

		Label attrValLabel = new Label(right, SWT.NONE);
		attrValLabel.setText(LBL_ATTR_VALUE);
		attrValList = new List(right, SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		attrValList.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND));
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 300;
		attrValList.setLayoutData(gd);

		down.setLayout(new GridLayout(2, true));

		attrList.addSelectionListener(listener);

		Label nameLabel1 = new Label(down, SWT.NONE);
		nameLabel1.setText(LBL_CHNG_NAME);
		nameLabel1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL,
				GridData.CENTER, true, true));
		newAttrName = new Text(down, SWT.BORDER);
		newAttrName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		newAttrName.addModifyListener(newNameListener);

		Label nameLabel2 = new Label(down, SWT.NONE);
		nameLabel2.setText(LBL_DEF_NAME);
		nameLabel2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL,
				GridData.CENTER, true, true));

		
		type = new Combo(down, SWT.BORDER | SWT.READ_ONLY);
		type.add("<old>");
		// The offered types are those the database reports under the project settings filter,
		// placed after "<old>" at index 0.
		for ( String tp:Attribute.getAvailableTypes(db, ProjectSettingsMainSection.filter))
		  type.add(tp);
		
		type.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		

		// Selecting from code fires no selection event, so choosedNewType stays false until the
		// user picks an entry, even "<old>".
		type.select(0);
		type.addSelectionListener(typeListener);

		setControl(container);

	}

	private SelectionListener typeListener = new SelectionListener() {

		@Override
		public void widgetSelected(SelectionEvent e) {
			int ind = type.getSelectionIndex();
			if (ind > -1) {
				String attrType = type.getItem(ind);
				// first item "<old>" keeps the current type
				if (ind == 0)
					attrType = null;
				// "<old>" is stored as null, the same value the constructor starts with.
				putSetting(MassOppsArguments.Argument.ATTRIBUTE_TYPE.name(), attrType);
				choosedNewType = true;
				// Picking any entry, "<old>" included, completes the page even before an attribute
				// is chosen.
				setPageComplete(true);
				save();
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {

		}

	};

	boolean typedNewName = false;

	private ModifyListener newNameListener = new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent e) {
			String value = newAttrName.getText();
			// An empty field stores null, so the page stays complete only if a type has been
			// picked; typing "x" then deleting it leaves the page incomplete when no type was
			// chosen.
			if (value != null && !value.isEmpty()) {
				putSetting(MassOppsArguments.Argument.NEW_ATTRIBUTE_NAME.name(), value);
				setPageComplete(true);
			} else {
				putSetting(MassOppsArguments.Argument.NEW_ATTRIBUTE_NAME.name(), (String) null);
				setPageComplete(choosedNewType);
			}
		}
	};

	private boolean choosedNewType = false;

	/**
	 * Prefers the inherited dialogSettings, which the attribute listener refreshes from the
	 * wizard, and falls back to the constructor's settings while that is null.
	 */
	private void putSetting(String key, String value) {
		if (dialogSettings != null)
			dialogSettings.put(key, value);
		else
			pageSettings.put(key, value);
	}

	/**
	 * Writes the settings to "dialogSettings.xml", relative to the process working directory, only
	 * after both an attribute and a type were chosen; a name typed later reaches the file only
	 * when a type is picked again. An IOException is printed and the page stays complete.
	 */
	private void save() {

		if (getAttributeChoose() && choosedNewType) {
			setPageComplete(true);

			try {
				dialogSettings.save("dialogSettings.xml");
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void reloadSettingsFromDS() {

	}

	/**
	 * Empty, so getDialogNames offers no named settings for this page.
	 */
	private static String[] dnames = new String[] {

	};

	@Override
	public String[] getDialogNames() {
		return dnames;
	}

}
