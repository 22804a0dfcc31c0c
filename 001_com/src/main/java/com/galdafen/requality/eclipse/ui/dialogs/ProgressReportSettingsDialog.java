/*
 * Edits the date range and step stored as string attributes on a report tree node. The constructor
 * reads dateFrom, dateTo and step from the node, and it turns on the "selected dates" mode when
 * either date is present. createDialogArea then builds the radio buttons, the calendar and time
 * pickers and the step field, and loads those values into them. On OK, okPressed either removes
 * all three attributes or writes back each value that differs from the one read, inside a database
 * transaction that is committed on success or rolled back on an exception.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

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

public class ProgressReportSettingsDialog extends Dialog
{
	/**
	 * Attribute values read in the constructor, in the text form of ReportSettings.dataFormat.
	 * Each is null when the node had no string attribute of that name, and okPressed compares
	 * against them to skip unchanged writes.
	 */
	String dateFrom, dateTo, step;
	/**
	 * The date part and time part of each bound are separate widgets, and okPressed combines the
	 * calendar's year, month and day with the time widget's hours, minutes and seconds.
	 */
	DateTime dtfrom,dtto, dtfromtime, dttotime;
	Text stepText;
	Composite p;
	Group container1;
	Button selectedDatesRadio, allDatesRadio;
	boolean changed=false;
	String def="";	
	private Shell shell;
	TreeNode rep;
		
	/**
	 * Applies the enabled state to the control and, recursively, to every descendant of a
	 * Composite, so each picker and text field in the date group follows the radio choice, not
	 * just the group itself. A null control is ignored.
	 */
	private void setEnabled(Control control, boolean enabled)
	{
	    if (control==null)
	    {
	        return;
	    }
	    control.setEnabled(enabled);
	    if (control instanceof Composite)
	    {
	        for (Control child : ((Composite) control).getChildren())
	        {
	            setEnabled(child, enabled);
	        }
	    }
	}

	
	@Override
	protected Control createDialogArea(Composite parent) {

					this.getShell().setText("Progress report settings");		
					// Create the settings panel
					parent.setLayout(new GridLayout(1, true));
					parent.setLayoutData(new GridData(GridData.FILL_BOTH) );
					
						
				    selectedDatesRadio = new Button(parent, SWT.RADIO);
				    selectedDatesRadio.setText("Progress for selected dates");
				    
				    container1 = new Group(parent, SWT.NONE);
				    container1.setLayoutData(new GridData(GridData.FILL_BOTH) );
			    	container1.setLayout(new GridLayout(1, true));			    
			    
				    allDatesRadio = new Button(parent, SWT.RADIO);
				    allDatesRadio.setText("Progress for all available dates");
					
				    SelectionListener sl=new SelectionListener()
					{
						
						@Override
						public void widgetSelected(SelectionEvent e)
						{
							// One listener serves both radio buttons. Only selectedDatesRadio's state decides
							// whether the date group is enabled.
							setEnabled(container1, selectedDatesRadio.getSelection());						
						}
						
						@Override
						public void widgetDefaultSelected(SelectionEvent e)
						{
							
							
						}
					};
				    
					selectedDatesRadio.addSelectionListener(sl);
					allDatesRadio.addSelectionListener(sl);
				    
				    p=new Composite(container1, SWT.NONE);
				    GridData gd = new GridData(GridData.FILL_BOTH);
				    p.setLayoutData(gd);

				    
				    p.setLayout(new GridLayout(2, true));
				    
				    Label l= new Label(p,SWT.NONE);
				    l.setText("Date from:");

				    l= new Label(p,SWT.NONE);
				    l.setText("Date to:");

				    
				    
				    dtfrom = new DateTime(p, SWT.CALENDAR);
				    dtto=new DateTime(p,SWT.CALENDAR);

				    
				    dtfromtime = new DateTime(p, SWT.TIME);
				    dttotime=new DateTime(p,SWT.TIME);
				    
				    gd = new GridData(GridData.FILL_HORIZONTAL);
					gd.horizontalSpan=2;
					gd.widthHint=400;

					Text helpStep=new Text(p,SWT.MULTI | SWT.WRAP);
					helpStep.setEditable(false);
					helpStep.setLayoutData(gd);
					helpStep.setBackground(helpStep.getParent().getBackground());

					helpStep.setText("Step in format of pairs number - period. For example, '1 week 2 day'. Allowed "+
							" periods are 'day', 'week', 'year', 'month'. Shorten names can be used instead ('d','w','y','m'). If not defined, this parameter will be selected automatically.");

				 
					gd = new GridData(GridData.FILL_HORIZONTAL);
					gd.horizontalSpan=2;
					stepText=new Text(p,SWT.NONE);
					stepText.setLayoutData(gd);

					// One Calendar is reused for both dates. If parsing fails, the stack trace is
					// printed and the calendar keeps its earlier time: the current time for
					// dateFrom, or the parsed dateFrom for dateTo. The widgets then show that
					// time.
					DateFormat df=ReportSettings.dataFormat;			
					Calendar c=Calendar.getInstance();
					

					if (dateFrom!=null)
					{
						try
						{
							c.setTime(df.parse(dateFrom));
						}
						catch (ParseException e)
						{
							e.printStackTrace();
						}

						// Both SWT DateTime and Calendar count months from 0, so the MONTH value
						// passes through unchanged.
						dtfrom.setDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));					
						dtfromtime.setTime(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
					}
					
								
					if (dateTo!=null)
					{					
						try
						{
							c.setTime(df.parse(dateTo));
							}
						catch (ParseException e)
						{
							e.printStackTrace();
						}					
						
						dtto.setDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
						dttotime.setTime(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
					}
					
					// A stored step is shown as it is. Otherwise the field defaults to "1 week",
					// which okPressed then writes as a new step attribute because step is null.
					if (step!=null)
					{
						stepText.setText(step);
						changed=true;
					}
					else
					{
						stepText.setText("1 week");
					}
								

					// Setting a radio's selection from code does not go through the selection
					// listener, so the group's enabled state is applied here by hand to match the
					// starting radio.
					if (fsel)
					{
						selectedDatesRadio.setSelection(true);
						setEnabled(container1, selectedDatesRadio.getSelection());
					}
					else
					{
						allDatesRadio.setSelection(true);
						setEnabled(container1, selectedDatesRadio.getSelection());
					}
					
					return p;

	}
		
	/**
	 * True when the node held a string dateFrom or dateTo, and it decides which radio starts
	 * selected. It is assigned in the constructor, before createDialogArea runs.
	 */
	private boolean fsel=false;
	
	public ProgressReportSettingsDialog(Shell shell, TreeNode rep)
	{
		super(shell);       
		this.shell=shell;
		this.rep=rep;

       	// Only attributes of STRING type are picked up. A missing attribute, or one of another
       	// type, leaves the field null.
       	Attribute df=rep.attrs().getAttribute("dateFrom");
       	
   		if (df!=null && df.getType().equals(AttributeType.STRING))
   		{
   			fsel=true;
   			dateFrom=df.getValue().toString();
   		}

       	Attribute dt=rep.attrs().getAttribute("dateTo");

   		if (dt!=null && dt.getType().equals(AttributeType.STRING))
   		{
   			fsel=true;
   			dateTo=dt.getValue().toString();
   		}

   		Attribute st=rep.attrs().getAttribute("step");

   		if (st!=null && st.getType().equals(AttributeType.STRING))
   		{
   			step=st.getValue().toString();
   		}


	}

	 
	@Override
	protected void okPressed()
	{
		try
		{
			// If the transaction cannot be started, the method returns without closing the dialog
			// or changing anything.
			if (!rep.getTreeDB().startTransaction("Change report settings")) return;
			
			// The "all dates" choice clears the range and the step together, so any step typed in
			// the field is dropped.
			if (allDatesRadio.getSelection())
			{
				rep.attrs().removeAttribute("dateFrom");
				rep.attrs().removeAttribute("dateTo");
				rep.attrs().removeAttribute("step");
			}
			else
			{
								
				Calendar c=Calendar.getInstance();
								
				// Merges the calendar widget's date with the time widget's clock time. The result
				// is formatted with the same ReportSettings.dataFormat used when reading, so a
				// value that formats to the stored text is not rewritten.
				c.set(dtfrom.getYear(),dtfrom.getMonth(),dtfrom.getDay(),dtfromtime.getHours(),dtfromtime.getMinutes(),dtfromtime.getSeconds());
				
				String dval1=ReportSettings.dataFormat.format(c.getTime());
				if (dateFrom==null || !dateFrom.equals(dval1)) rep.attrs().setConstAttribute("dateFrom", dval1,0);
				
				c.set(dtto.getYear(),dtto.getMonth(),dtto.getDay(),dttotime.getHours(),dttotime.getMinutes(),dttotime.getSeconds());
				String dval2=ReportSettings.dataFormat.format(c.getTime());
				if (dateTo==null || !dateTo.equals(dval2)) rep.attrs().setConstAttribute("dateTo", dval2, 0);			
				// The step is written when no step was stored or when the field text differs. Its
				// content is not checked here.
				if (step==null || !stepText.getText().equals(step)) rep.attrs().setConstAttribute("step", stepText.getText(),0);
				
			}
			
			// Node attributes are committed before the database commit. super.okPressed, which
			// closes the dialog, is reached only after both commits. Any exception rolls back an
			// open transaction, shows its text in an error box and leaves the dialog open.
			rep.commitAttributes();
			rep.getTreeDB().commit();						
			
			super.okPressed();
		}
		catch (Exception e)
		{			
			e.printStackTrace();			
			if (rep.getTreeDB().inTransaction())
				rep.getTreeDB().rollback();
			MessageDialog.openError(getShell(), "Change report settings", e.toString());
		}
		
	}
	
	

}
