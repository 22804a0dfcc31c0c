/*
 * Edits the dateFrom, dateTo and step attributes of a report node in a JFace dialog. The
 * constructor reads the STRING-typed attributes into fields and sets fsel if either date is
 * present. createDialogArea then builds two radio buttons and a group holding date and time
 * pickers and a step field, and fills them from those fields. okPressed runs inside a tree
 * database transaction: it either removes all three attributes or writes back those whose value
 * differs from what was loaded, then saves and commits. On any exception it rolls back and shows
 * an error.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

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
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ProgressReportSettingsDialog extends Dialog {

    /**
     * Strings loaded by the constructor, or null when the attribute is absent or not STRING-typed;
     * okPressed compares against them so unchanged values are not rewritten.
     */
    String dateFrom;
    String dateTo;
    String step;

    /**
     * Calendar and time pickers are combined pairwise (dtfrom with dtfromtime, dtto with dttotime)
     * into one timestamp in okPressed.
     */
    DateTime dtfrom;
    DateTime dtto;
    DateTime dtfromtime;
    DateTime dttotime;

    Text stepText;

    /**
     * Inner two-column composite inside the group that holds the pickers and the step field.
     */
    Composite p;

    Group container1;

    Button selectedDatesRadio;
    Button allDatesRadio;

    /**
     * Set to true in createDialogArea when a stored step value was loaded.
     */
    boolean changed = false;

    String def = "";

    /**
     * Parent shell saved by the constructor and used for the size computation in createDialogArea.
     */
    private Shell shell;

    TreeNode rep;

    /**
     * Recurses through Composite children so every nested widget, including the pickers inside p,
     * gets the same enabled state; a null control is ignored.
     */
    private void setEnabled(Control control, boolean enabled) {
        if (control == null) return;
        control.setEnabled(enabled);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren())
                setEnabled(child, enabled);
        }
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        this.getShell().setText("Progress report settings");
        Composite container = parent;
        container.setLayout(new GridLayout(1, true));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        selectedDatesRadio = new Button(container, SWT.RADIO);
        selectedDatesRadio.setText("Progress for selected dates");
        container1 = new Group(container, SWT.NONE);
        container1.setLayoutData(new GridData(GridData.FILL_BOTH));
        container1.setLayout(new GridLayout(1, true));
        container = container1;

        // allDatesRadio is created on the outer container, so it is a sibling of
        // selectedDatesRadio and shares its radio group. It is laid out after the group box.
        allDatesRadio = new Button(container.getParent(), SWT.RADIO);
        allDatesRadio.setText("Progress for all available dates");

        // Both radios share this listener, so the date group is enabled only while
        // selectedDatesRadio is selected.
        SelectionListener sl = new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setEnabled(container1, selectedDatesRadio.getSelection());
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        };

        selectedDatesRadio.addSelectionListener(sl);
        allDatesRadio.addSelectionListener(sl);


        // Because p lives inside container1, calling setEnabled on container1 also toggles the
        // pickers and the step field. In the two-column grid, widgets fill rows in creation order:
        // the left column holds the "from" widgets and the right column the "to" widgets.
        container = p = new Composite(container, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_BOTH);
        container.setLayoutData(gd);
        container.setLayout(new GridLayout(2, true));
        new Label(container, SWT.NONE).setText("Date from:");
        new Label(container, SWT.NONE).setText("Date to:");
        dtfrom = new DateTime(container, SWT.CALENDAR);
        dtto = new DateTime(container, SWT.CALENDAR);
        dtfromtime = new DateTime(container, SWT.TIME);
        dttotime = new DateTime(container, SWT.TIME);
        // The help text spans both columns, and widthHint 400 sets the width it wraps at.
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        gd.widthHint = 400;
        Text helpStep = new Text(container, SWT.MULTI | SWT.WRAP);
        helpStep.setEditable(false);
        helpStep.setLayoutData(gd);
        // Matching the parent's background makes the read-only text look like a label.
        helpStep.setBackground(helpStep.getParent().getBackground());
        helpStep.setText("Step in format of pairs number - period. For example, '1 week 2 day'. " +
                "Allowed " +
                " periods are 'day', 'week', 'year', 'month'. Shorten names can be used " +
                "instead ('d','w','y','m'). If not defined, this parameter will be selected " +
                "automatically.");

        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        stepText = new Text(container, SWT.NONE);
        stepText.setLayoutData(gd);

        // Stored strings are parsed with the same ReportSettings.dataFormat that okPressed uses to
        // format them, so round-tripped values compare equal.
        DateFormat df = ReportSettings.dataFormat;
        Calendar c = Calendar.getInstance();
        // If parsing fails, the stack trace is printed and c keeps its previous time (the current
        // time at first), and the pickers show that time.
        if (dateFrom != null) {
            try {
                c.setTime(df.parse(dateFrom));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            dtfrom.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dtfromtime.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        }
        // c is reused, so if dateFrom parses but dateTo does not, the "to" pickers show dateFrom's
        // value.
        if (dateTo != null) {
            try {
                c.setTime(df.parse(dateTo));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            dtto.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dttotime.setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        }
        // If no step is stored, the field gets "1 week" and step stays null, so okPressed will
        // then write a step attribute even when the user leaves it unchanged.
        if (step != null) {
            stepText.setText(step);
            changed = true;
        } else {
            stepText.setText("1 week");
        }
        shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        // SWT setSelection does not fire selection listeners, so the group's enabled state is set
        // explicitly. If fsel is true the date group is enabled; otherwise the all-dates radio is
        // selected and the group is disabled.
        if (fsel) {
            selectedDatesRadio.setSelection(true);
            setEnabled(container1, selectedDatesRadio.getSelection());
        } else {
            allDatesRadio.setSelection(true);
            setEnabled(container1, selectedDatesRadio.getSelection());
        }
        // Returns the inner composite p rather than the parent.
        return container;
    }


    /**
     * True when the constructor found a STRING-typed dateFrom or dateTo attribute; step does not
     * affect it.
     */
    private boolean fsel = false;

    /**
     * Create the dialog
     *
     * @param parentShell
     */
    public ProgressReportSettingsDialog(Shell parentShell, TreeNode rep) {
        super(parentShell);
        this.shell = parentShell;

        // Only STRING-typed attributes are taken; other types are ignored and leave the field
        // null.
        this.rep = rep;
        Attribute df = rep.getAttribute("dateFrom");
        if (df != null) {
            if (df.getResultType().equals(AttributeType.STRING)) {
                fsel = true;
                dateFrom = df.getValue().toString();
            }
        }
        Attribute dt = rep.getAttribute("dateTo");
        if (dt != null) {
            if (dt.getResultType().equals(AttributeType.STRING)) {
                fsel = true;
                dateTo = dt.getValue().toString();
            }
        }
        Attribute st = rep.getAttribute("step");
        if (st != null) {
            if (st.getResultType().equals(AttributeType.STRING)) {
                step = st.getValue().toString();
            }
        }
    }

    @Override
    protected void okPressed() {
        try {
            // If no transaction can be started, the method returns, leaving the dialog open and
            // the node unchanged.
            if (!rep.getTreeDB().startTransaction("Change report settings"))
                return;
            // Choosing all dates removes all three attributes, including step.
            if (allDatesRadio.getSelection()) {
                rep.removeAttribute("dateFrom");
                rep.removeAttribute("dateTo");
                rep.removeAttribute("step");
            } else {
                // SWT DateTime months are zero-based, as Calendar.set expects.
                Calendar c = Calendar.getInstance();
                c.set(dtfrom.getYear(), dtfrom.getMonth(), dtfrom.getDay(),
                      dtfromtime.getHours(), dtfromtime.getMinutes(), dtfromtime.getSeconds());
                String dval = ReportSettings.dataFormat.format(c.getTime());
                // A value is written only when it is new or differs. For example, if the loaded
                // dateFrom formats to the same string as the pickers, no attribute is put.
                if (dateFrom == null || !dateFrom.equals(dval)) {
                    rep.putAttribute(new Attribute(rep, AttributeType.STRING, "dateFrom", dval));
                }
                c.set(dtto.getYear(), dtto.getMonth(), dtto.getDay(),
                      dttotime.getHours(), dttotime.getMinutes(), dttotime.getSeconds());
                dval = ReportSettings.dataFormat.format(c.getTime());
                if (dateTo == null || !dateTo.equals(dval)) {
                    rep.putAttribute(new Attribute(rep, AttributeType.STRING, "dateTo", dval));
                }
                // When step was null, the step attribute is always written, even the default "1
                // week".
                if (step == null || !stepText.getText().equals(step)) {
                    rep.putAttribute(new Attribute(rep, AttributeType.STRING, "step", stepText.getText()));
                }
            }
            // If any step throws, the rollback runs only when the storage is a TransactionStorage.
            // super.okPressed is then not reached, so the dialog stays open after the error
            // message.
            rep.saveAttributes();
            rep.getTreeDB().commit();
            super.okPressed();
        } catch (Exception e) {
            e.printStackTrace();
            if (rep.getTreeDB().getStorage() instanceof TransactionStorage)
                rep.getTreeDB().rollback();
            MessageDialog.openError(getShell(), "Change report settings", e.toString());
        }
    }

}
