/*
 * Page asking for a ReqIF or XML file path, either typed or picked with a file dialog. The path is
 * stored under KEY only while it names an existing file, and each valid change saves the settings
 * to MassOppsWizard.FILE_NAME. getDialogNames tells the wizard to copy KEY into the operation's
 * settings on finish.
 */
package com.galdafen.requality.eclipse.wizards.massops;

import com.galdafen.requality.core.TreeDB;

import java.io.File;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

public class ReqIFFIleSelectionPage extends AbstractExtraSettingsPage
{
  public static String KEY = "com.galdafen.requality.reqIFFIleName";
  private DialogSettings ds;
  private Text path;
  private Button pathB;

  public ReqIFFIleSelectionPage(DialogSettings ds, Set<String> names, TreeDB db)
  {
    super("ReqIF file import", ds, names, db);
    this.dialogSettings = ds;
    this.ds = ds;
    setTitle("ReqIF file selection page");
  }

  @Override
  public boolean isPageComplete()
  {
    // Before createControl runs there is no text field, so the page counts as incomplete;
    // afterwards completeness is rechecked against the file system on every call.
    if(path == null)
      return false;
    File f = new File(path.getText());
    return f.exists();
  }

  @Override
  public void createControl(Composite parent)
  {
    Composite fc = new Composite(parent, SWT.NONE);

    fc.setLayout(new GridLayout(2, false));

    path = new Text(fc, SWT.NONE);
    path.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    path.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e)
      {
        String p = path.getText();
        File f = new File(p);
        // The key is cleared first, so typing a path to a missing file leaves null stored rather
        // than the previous valid path.
        setPageComplete(false);
        ds.put(KEY, (String) null);
        if(f.exists())
        {
          ds.put(KEY, p);
          setPageComplete(true);
          save();
        }
      }
    });

    pathB = new Button(fc, SWT.NONE);
    pathB.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent arg0)
      {
        FileDialog fd = new FileDialog(getShell());
        // A single filter entry; the semicolon lets the dialog list .xml and .reqif files
        // together.
        fd.setFilterExtensions(new String[] { "*.xml;*.reqif" });
        String name = fd.open();
        // open() returns null when the dialog is cancelled
        if(name != null)
          path.setText(name);
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent arg0)
      {
      }
    });
    pathB.setText("Browse...");

    setControl(fc);
  }

  private void save()
  {
    try
    {
      // A relative file name, so it resolves against the process working directory; a failed write
      // is only printed.
      dialogSettings.save(MassOppsWizard.FILE_NAME);
    }
    catch(IOException e)
    {
      e.printStackTrace();
    }
  }

  private static String[] dnames = new String[] { KEY };

  @Override
  public String[] getDialogNames()
  {
    return dnames;
  }

  @Override
  public void reloadSettingsFromDS()
  {
  }
}
