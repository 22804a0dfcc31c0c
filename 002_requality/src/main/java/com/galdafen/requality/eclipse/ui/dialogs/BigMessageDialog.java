/*
 * A message dialog whose first label is shown in the standard message area, followed by a
 * read-only scrolling text box holding a longer message and a second label beneath it. The static
 * helpers build it with OK/Cancel or caller-given buttons and block in open until it closes, then
 * report whether the first button ended it.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BigMessageDialog extends MessageDialog {
	/**
	 * Long text put in the read-only box; label2 is the line shown under that box.
	 */
	private String message;
	private String label2;
	public BigMessageDialog( Shell parentShell , String dialogTitle, String dialogLabel1, String dialogMessage, String dialogLabel2,
			int dialogImageType, String[] dialogButtonLabels, int defaultIndex ) {
		// No title image is passed, and dialogLabel1 becomes the standard message text.
		super(parentShell,dialogTitle,null,dialogLabel1,dialogImageType,dialogButtonLabels,defaultIndex);
		this.message = dialogMessage;
		this.label2 = dialogLabel2;
	}
	
    /**
     * MessageDialog calls this to add content below the message; the composite spans two columns
     * of the parent grid, and the text box fills the width with a 100-pixel height hint, scrolling
     * past that.
     */
    protected Control createCustomArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        composite.setLayoutData(data);
        Text t = new Text(composite,SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        data = new GridData(SWT.FILL, SWT.TOP, true, false);
        data.heightHint = 100;
        t.setLayoutData(data);
        t.setText(message);
        t.setEditable(false);
        Label l = new Label(composite,SWT.NONE);
        l.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        l.setText(label2);
        return composite;
    }
    
    /**
     * Confirmation with OK and Cancel, OK as default; true only when the dialog ends with
     * Window.OK, so Cancel or dismissing the window gives false.
     */
    public static boolean open( Shell parent, String title, String label1, String message, String label2 ) {
    	BigMessageDialog dialog = new BigMessageDialog(parent,title,label1,message,label2,CONFIRM,new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL },0);
    	if( dialog.open() == Window.OK )
    		return true;
    	return false;
    }

    /**
     * Shows the message as information with the given buttons; true when the first button is chosen.
     */
    public static boolean open( Shell parent, String title, String label1, String message, String label2, String[] buttons ) {
    	BigMessageDialog dialog = new BigMessageDialog(parent,title,label1,message,label2,INFORMATION,buttons,0);
    	if( dialog.open() == 0 )
    		return true;
    	return false;
    }

    /**
     * Shows the message as an error with the given buttons; true when the first button is chosen.
     */
    public static boolean openErr( Shell parent, String title, String label1, String message, String label2, String[] buttons ) {
    	BigMessageDialog dialog = new BigMessageDialog(parent,title,label1,message,label2,ERROR,buttons,0);
    	if( dialog.open() == 0 )
    		return true;
    	return false;
    }
}
