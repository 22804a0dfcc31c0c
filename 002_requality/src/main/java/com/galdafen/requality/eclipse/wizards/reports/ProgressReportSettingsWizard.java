/*
 * Modal dialog that edits three string attributes of a report TreeNode: dateFrom, dateTo and step.
 * The constructor reads any existing values, and createDialogArea builds calendar and time pickers
 * for both dates plus a step field, filling them from those values. okPressed writes back only the
 * attributes that changed, inside one transaction on the node's tree database. Dates pass as
 * strings in ReportSettings.dataFormat in both directions.
 */
package com.galdafen.requality.eclipse.wizards.reports;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.nodetypes.ReportSettings;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ProgressReportSettingsWizard extends Dialog {

	/**
	 * These hold the attribute values read at construction; each is null when its attribute is
	 * absent or not of STRING type.
	 */
	String						dateFrom;
	String						dateTo;
	String						step;
	DateTime					dtfrom;
	DateTime					dtto;
	DateTime					dtfromtime;
	DateTime					dttotime;
	Text						stepText;
	Composite					p;
	/**
	 * Set when a stored step was loaded into the field.
	 */
	boolean						changed	= false;
	String						def		= "";
	private Shell				shell;
	TreeNode					rep;

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Progress report settings");
		parent.setLayout(new GridLayout(1, true));
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		p = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		p.setLayoutData(gd);
		p.setLayout(new GridLayout(2, true));

		new Label(p, SWT.NONE).setText("Date from:");
		new Label(p, SWT.NONE).setText("Date to:");
		dtfrom = new DateTime(p, SWT.CALENDAR);
		dtto = new DateTime(p, SWT.CALENDAR);
		dtfromtime = new DateTime(p, SWT.TIME);
		dttotime = new DateTime(p, SWT.TIME);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gd.widthHint = 400;
		Text helpStep = new Text(p, SWT.MULTI | SWT.WRAP);
		helpStep.setEditable(false);
		helpStep.setLayoutData(gd);
		helpStep.setBackground(helpStep.getParent().getBackground());
		helpStep.setText("Step in format of pairs number - period. For example, '1 week 2 day'. "
				+ "Allowed  periods are 'day', 'week', 'year', 'month'. Shorten names can be used instead ('d','w','y','m')."
				+ " If not defifed, this parameter will be selected automatically.");

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		stepText = new Text(p, SWT.NONE);
		stepText.setLayoutData(gd);

		DateFormat df = ReportSettings.dataFormat;
		Calendar c = Calendar.getInstance();
		if (dateFrom != null) {
			try {
				c.setTime(df.parse(dateFrom));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// The month passes straight through because Calendar and DateTime both count January
			// as 0.
			dtfrom.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			dtfromtime.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		}
		if (dateTo != null) {
			try {
				c.setTime(df.parse(dateTo));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dtto.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			dttotime.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));

		}
		// With no stored step the field shows "1 week"; because step is then null, okPressed
		// stores that text as a new attribute.
		if (step != null) {
			stepText.setText(step);
			changed = true;
		} else
			stepText.setText("1 week");

		shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);

		return p;

	}

	/**
	 * Only STRING-typed attributes are picked up; any other type leaves its field null, so
	 * okPressed will put a fresh STRING attribute for it.
	 */
	public ProgressReportSettingsWizard(Shell shell, TreeNode rep) {
		super(shell);
		this.shell = shell;
		this.rep = rep;
		Attribute df = rep.getAttribute("dateFrom");
		if ((df != null) && df.getResultType().equals(AttributeType.STRING))
			dateFrom = df.getValue().toString();

		Attribute dt = rep.getAttribute("dateTo");
		if ((dt != null) && dt.getResultType().equals(AttributeType.STRING))
			dateTo = dt.getValue().toString();

		Attribute st = rep.getAttribute("step");
		if ((st != null) && st.getResultType().equals(AttributeType.STRING))
			step = st.getValue().toString();

	}

	@Override
	protected void okPressed() {
		try {
			// If the transaction cannot be started, nothing is written and the dialog stays open.
			if (!rep.getTreeDB().startTransaction("Change report settings"))
				return;

			Calendar c = Calendar.getInstance();
			// One Calendar is reused for both dates; the six-field set replaces year through
			// second, so the to-date does not inherit the from-date's fields.
			c.set(dtfrom.getYear(), dtfrom.getMonth(), dtfrom.getDay(), dtfromtime.getHours(), dtfromtime.getMinutes(),
					dtfromtime.getSeconds());
			String dval = ReportSettings.dataFormat.format(c.getTime());
			// An attribute is put only when its formatted value differs from the loaded one or
			// none was loaded, so an untouched date is not rewritten.
			if ((dateFrom == null) || !dateFrom.equals(dval)) {
				rep.putAttribute(new Attribute(rep, AttributeType.STRING, "dateFrom", dval));
			}
			c.set(dtto.getYear(), dtto.getMonth(), dtto.getDay(), dttotime.getHours(), dttotime.getMinutes(),
					dttotime.getSeconds());
			String dval2 = ReportSettings.dataFormat.format(c.getTime());
			if ((dateTo == null) || !dateTo.equals(dval2)) {
				rep.putAttribute(new Attribute(rep, AttributeType.STRING, "dateTo", dval2));
			}
			if ((step == null) || !stepText.getText().equals(step)) {
				rep.putAttribute(new Attribute(rep, AttributeType.STRING, "step", stepText.getText()));
			}

			// Attributes are saved before the commit, and the dialog closes only after both
			// succeed.
			rep.saveAttributes();
			rep.getTreeDB().commit();
			super.okPressed();
		} catch (Exception e) {
			// On any failure the transaction is rolled back only when the storage is a
			// TransactionStorage; the error is then shown and the dialog stays open.
			e.printStackTrace();
			if (rep.getTreeDB().getStorage() instanceof TransactionStorage)
				rep.getTreeDB().rollback();
			MessageDialog.openError(getShell(), "Change report settings", e.toString());
		}
	}

}
