/*
 * A document-parser settings wizard with one page of four text fields: the section start,
 * requirement id, attribute and level patterns. Each field is prefilled from the dialog settings
 * under its key, and performFinish writes all four back. setDialogSettings first records the four
 * key names under "keys". The defaults come from CustomTextParser. Settings must be set before the
 * page control is created, because createControl reads them.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.eclipse.views.documents.CustomTextParser;

import java.util.Map;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CustomTextParserSettings extends DocWizard{

	/**
	 * Built at construction so the constructor can set its title and description before addPages
	 * adds it.
	 */
	TextWP setts = new TextWP();

	public CustomTextParserSettings(){
		setts.setTitle("Text parser settings");
		setts.setDescription("Text parser settings.");
	}

	private class TextWP extends WizardPage{
		private Text sp;
		private Text rp;
		private Text ap;
		private Text lp;
		protected TextWP() {
			super("Settings of document parser");
		}
		@Override
		public void createControl(Composite parent) {
			// A single-column grid, so each label sits above its full-width field.
			Composite par = new Composite(parent, SWT.NONE);

			par.setLayout(new GridLayout(1, true));

			new Label(par, SWT.NONE).setText("Parse section start pattern:");
			sp = new Text(par, SWT.NONE);
			sp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// WizardPage.getDialogSettings forwards to this wizard's settings; a missing key
			// leaves the field empty.
			String v = getDialogSettings().get("section_pattern");
			if (v != null) sp.setText(v);

			new Label(par, SWT.NONE).setText("Requirement id pattern:");
			rp = new Text(par, SWT.NONE);
			rp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			v = getDialogSettings().get("req_id_pattern");
			if (v != null) rp.setText(v);

			new Label(par, SWT.NONE).setText("Attirbute pattern:");
			ap = new Text(par, SWT.NONE);
			ap.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			v = getDialogSettings().get("attribute_pattern");
			if (v != null) ap.setText(v);

			new Label(par, SWT.NONE).setText("Level pattern:");
			lp = new Text(par, SWT.NONE);
			lp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			v = getDialogSettings().get("level_pattern");
			if (v != null) lp.setText(v);

			// A long help label explaining how the four patterns are used by the parser.
			new Label(par, SWT.NONE).setText(TEXT);

			setControl(par);
		}
		/**
		 * These getters read the live widgets, so they are only valid while the page controls
		 * exist, as they do during performFinish.
		 */
		public String getSectionPattern() {
			return sp.getText();
		}
		public String getRequirementPattern() {
			return rp.getText();
		}
		public String getAttributePattern() {
			return ap.getText();
		}
		public String getLevelPattern() {
			return lp.getText();
		}
	}

	@Override
	public void setDialogSettings(IDialogSettings ds) {
		// The "keys" entry lists the setting names this wizard owns and is stored in the same
		// settings object as their values.
		ds.put("keys", new String[]{"section_pattern", "req_id_pattern", "attribute_pattern", "level_pattern"});
		super.setDialogSettings(ds);
	}

	@Override
	public Map<String, String> getDefaultSettings() {
		return CustomTextParser.defaultSettings;
	}


	@Override
	public void addPages() {
		addPage(setts);
	}

	/**
	 * Copies the four field values into the settings under the same keys they were read from; it
	 * never rejects input and always returns true.
	 */
	@Override
	public boolean performFinish() {
		IDialogSettings ds = getDialogSettings();
		ds.put("section_pattern", setts.getSectionPattern());
		ds.put("req_id_pattern", setts.getRequirementPattern());
		ds.put("attribute_pattern", setts.getAttributePattern());
		ds.put("level_pattern", setts.getLevelPattern());

		return true;
	}

	/**
	 * Help text shown on the settings page.
	 */
	private static String TEXT = "Text parser works in <body></body> part of document. To determine a start of requirements\n"
			+ " list (skipping Introduction etc) it uses section pattern. To gather requirements from just\n"
			+ " after <body> tag it is possiblte to define it as '^(.*)$'.\n"
			+ "Requirements pattern is used for\n"
			+ " requirements gathering. This pattern should return id of new requirement in first group and\n"
			+ " its name in second. All text in between located requirements is threated as description of\n"
			+ " last gathered one.\n"
			+ "Attribute pattern is used to define attributes withing requirement\n"
			+ " description. It should return two groups - first for name and second for value. If value is\n"
			+ " equal to '' then all text below match is used as value.\n"
			+ "Level pattern is used to define depth\n"
			+ " of new requirement. The number of its maches in requirement id means the depth of new\n"
			+ " requirement. By default it uses all non-symbolic and non-digit characters in id.";
}
