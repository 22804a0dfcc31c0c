/*
 * Edits a progress report node's date range and step in a modal dialog. The constructor reads the
 * "dateFrom", "dateTo" and "step" string attributes from the node. createDialogArea parses the two
 * dates with ReportSettings.dataFormat into date and time pickers and fills the step field.
 * okPressed formats the pickers back with the same format and writes only values that differ from
 * what was loaded. All writes happen in one TreeDB transaction, which is rolled back on any
 * exception.
 */
package com.galdafen.requality.eclipse.wizards.reports;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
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
	 * Stored date texts in the ReportSettings.dataFormat format; null when the attribute is absent
	 * or not a string, in which case the pickers keep their initial date.
	 */
	String dateFrom;
	String dateTo;
	String step;
	DateTime dtfrom;
	DateTime dtto;
	DateTime dtfromtime;
	DateTime dttotime;
	Text stepText;
	Composite p;
	boolean changed = false;
	String def = "";

	private Shell shell;
	TreeNode rep;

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
		dtfrom = new DateTime(p, SWT.LONG);
		dtto = new DateTime(p, SWT.LONG);
		dtfromtime = new DateTime(p, SWT.TIME);
		dttotime = new DateTime(p, SWT.TIME);

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gd.widthHint = 400;
		Text helpStep = new Text(p, SWT.MULTI | SWT.WRAP);
		helpStep.setEditable(false);
		helpStep.setLayoutData(gd);
		helpStep.setBackground(helpStep.getParent().getBackground());
		helpStep
				.setText("Step in format of pairs number - period. For example, '1 week 2 day'. Allowed " +
						" periods are 'day', 'week', 'year', 'month'. Shorten names can be used instead ('d','w','y','m')." +
						" If not defifed, this parameter will be selected automatically.");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		stepText = new Text(p, SWT.NONE);
		stepText.setLayoutData(gd);

		// One Calendar serves both dates. If parsing dateFrom fails, the exception is only printed
		// and c keeps the current time. If parsing dateTo fails, c still holds whatever dateFrom
		// set.
		DateFormat df = ReportSettings.dataFormat;
		Calendar c = Calendar.getInstance();
		if (dateFrom != null) {
			try {
				c.setTime(df.parse(dateFrom));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Calendar.MONTH is zero-based, as the DateTime month is, so the value passes through
			// unchanged.
			dtfrom.setDate(c.get(c.YEAR), c.get(c.MONTH), c.get(c.DAY_OF_MONTH));
			dtfromtime.setTime(c.get(c.HOUR_OF_DAY), c.get(c.MINUTE), c.get(c.SECOND));
		}

		if (dateTo != null) {
			try {
				c.setTime(df.parse(dateTo));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dtto.setDate(c.get(c.YEAR), c.get(c.MONTH), c.get(c.DAY_OF_MONTH));
			dttotime.setTime(c.get(c.HOUR_OF_DAY), c.get(c.MINUTE), c.get(c.SECOND));
		}

		if (step != null) {
			stepText.setText(step);
			changed = true;
		} else {
			// With no stored step the field shows "1 week", and okPressed writes it because step
			// is still null.
			stepText.setText("1 week");
		}

		return p;
	}

	public ProgressReportSettingsWizard(Shell shell, TreeNode rep) {
		super(shell);
		this.shell = shell;
		this.rep = rep;
		Attribute df = rep.attrs().getAttribute("dateFrom");
		if (df != null
		        && df.getType().equals(AttributeType.STRING))
			dateFrom = df.getValue().toString();

		Attribute dt = rep.attrs().getAttribute("dateTo");

		if (dt != null
		        && dt.getType().equals(AttributeType.STRING))
			dateTo = dt.getValue().toString();

		Attribute st = rep.attrs().getAttribute("step");

		if (st != null
		        && st.getType().equals(AttributeType.STRING))
			step = st.getValue().toString();

	}

	@Override
	protected void okPressed() {
		try {
			// If no transaction can be started, the dialog stays open and nothing is written.
			if (!rep.getTreeDB().startTransaction("Change report settings"))
				return;

			// Date and time pickers are merged into one instant and formatted with the format used
			// for parsing. An untouched value therefore yields the same string and causes no
			// write.
			Calendar c = Calendar.getInstance();
			c.set(dtfrom.getYear(), dtfrom.getMonth(), dtfrom.getDay(), dtfromtime.getHours(),
			        dtfromtime.getMinutes(), dtfromtime.getSeconds());
			String dval1 = ReportSettings.dataFormat.format(c.getTime());
			if (dateFrom == null || !dateFrom.equals(dval1))
				rep.attrs().setConstAttribute("dateFrom", dval1, 0);

			c.set(dtto.getYear(), dtto.getMonth(), dtto.getDay(), dttotime.getHours(), dttotime
			        .getMinutes(), dttotime.getSeconds());
			String dval2 = ReportSettings.dataFormat.format(c.getTime());
			if (dateTo == null || !dateTo.equals(dval2))
				rep.attrs().setConstAttribute("dateTo", dval2, 0);

			if (step == null || !stepText.getText().equals(step))
				rep.attrs().setConstAttribute("step", stepText.getText(), 0);

			// The attributes are committed on the node before the database commit. super.okPressed
			// closes the dialog only after both succeed.
			rep.commitAttributes();
			rep.getTreeDB().commit();
			super.okPressed();
		} catch (Exception e) {
			e.printStackTrace();
			if (rep.getTreeDB().inTransaction())
				rep.getTreeDB().rollback();
			MessageDialog.openError(getShell(), "Change report settings", e.toString());
		}
	}

}
