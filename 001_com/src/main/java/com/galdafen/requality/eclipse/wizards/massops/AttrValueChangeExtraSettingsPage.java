/*
 * Collects the settings for giving one attribute a new value across the tree: the user picks an
 * attribute from the shared list, which shows its current values, and types the new value. Each
 * edit of the value stores it under NEW_VALUE in the wizard's dialog settings and writes those
 * settings to "dialogSettings.xml". Only a value edit made after an attribute was chosen completes
 * the page, so the attribute must be picked before typing.
 */
package com.galdafen.requality.eclipse.wizards.massops;

import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.operations.mass.MassOppsArguments;

import java.io.IOException;
import java.util.Set;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Settings page for changing the value of the selected attribute
 */
public class AttrValueChangeExtraSettingsPage extends
		AbstractExtraSettingsPage {

	private static final String LBL_CH_VALUE = "Type new value:\t";

	private Text newAttrValue;

	public AttrValueChangeExtraSettingsPage(DialogSettings ds,
			Set<String> names, TreeDB db) {
		super("Attribute value change", ds, names, db);
		setTitle("Attribute Value Change Settings");
		// the settings outlive the wizard: no type left by another operation narrows this one
		ds.put(MassOppsArguments.Argument.ATTRIBUTE_TYPE.name(), (String) null);
		// The wizard may not be attached yet; the modify listener reads the settings again before
		// each save.
		dialogSettings = (DialogSettings) this.getDialogSettings();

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
		if (attrNames != null && !attrNames.isEmpty())
			attrList.setItems(attrNames.toArray(new String[0]));
		else {

			attrList.setItems(new String[] { "There are no attributes" });
			// Shown as a placeholder when there are no names, with attributesExist cleared for the
			// check further down.
			attributesExist = false;
		}

		Label attrValLabel = new Label(right, SWT.NONE);
		attrValLabel.setText(LBL_ATTR_VALUE);
		attrValList = new List(right, SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		attrValList.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND));
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 300;
		attrValList.setLayoutData(gd);

		down.setLayout(new GridLayout());
		if (getAttributesExist())
			attrList.addSelectionListener(listener);
		Label chValueLabel = new Label(down, SWT.NONE);
		chValueLabel.setText(LBL_CH_VALUE);
		chValueLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL,
				GridData.CENTER, true, true));
		newAttrValue = new Text(down, SWT.BORDER);

		newAttrValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		newAttrValue.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Stores the text on every keystroke, an empty string included, and saves the
				// whole settings to the file relative to the working directory; a failed save is
				// only logged.
				String newVal = newAttrValue.getText();
				getDialogSettings().put(MassOppsArguments.Argument.NEW_VALUE.name(), newVal);
				dialogSettings = (DialogSettings) getDialogSettings();
				try {
					dialogSettings.save("dialogSettings.xml");
				} catch (IOException e1) {
					RLogger.logInfo(e1);
				}

				// Choosing an attribute alone never completes the page, and clearing the value
				// later does not make it incomplete again.
				if (getAttributeChoose())
					setPageComplete(true);
			}

		});
		setControl(container);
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
