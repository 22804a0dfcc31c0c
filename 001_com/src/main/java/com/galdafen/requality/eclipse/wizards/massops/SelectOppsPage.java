/*
 * Lets the user pick which mass operation to run. Descriptors are listed by name, and debug-only
 * ones are hidden unless CoreUtils.DEBUG_LEVEL is above zero. Selecting one writes its name and id
 * into the shared dialog settings and saves them to MassOppsWizard.FILE_NAME. The wizard reads the
 * stored "Id" to build the operation's extra pages, and this page reports itself complete only
 * after a selection.
 */
package com.galdafen.requality.eclipse.wizards.massops;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.api.MassOppDescriptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * Page that is used to set important operation settings: its type and its name
 * 
 * @see DialogSettings
 */

public class SelectOppsPage extends WizardPage
{
  private MassOppDescriptor[] obj = null;
  private List list = null;

  static String LBL_ATTR_NAME = "Select a name of the attribute:";

  static String MASS_OPP_DESCR_NAME = "Name";
  static String MASS_OPP_NAME = "Operation";
  /**
   * Settings key the wizard reads to find the chosen operation's id.
   */
  static String ID = "Id";
  static String NAME = "Selecting opps page";

  public SelectOppsPage(MassOppDescriptor[] objs)
  {
    super(NAME);
    setPageComplete(false);
    setTitle("Choose name");
    setDescription("Choose object by its name for the next operations");
    obj = objs;
  }

  @Override
  public void createControl(Composite parent)
  {
    final DialogSettings dialogSettings = (DialogSettings) getDialogSettings();

    // Keyed by display name, so two descriptors with the same name leave only the later one. List
    // order follows the HashMap, not the order of objs.
    Map<String, MassOppDescriptor> descriptors = new HashMap<>();

    for(MassOppDescriptor mod : obj)
      if(!mod.isDebug() || CoreUtils.DEBUG_LEVEL > 0)
        descriptors.put(mod.getName(), mod);

    Composite container = new Composite(parent, SWT.NULL);
    GridLayout layout = new GridLayout();
    container.setLayout(layout);

    Label label = new Label(container, SWT.NONE);
    label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // The "Root id" value is written by the wizard when it leaves the first page, which happens
    // before this page is created.
    label.setText("You have selected the Node: " + dialogSettings.get("Root id") + "\n" + "Please choose operation");
    list = new List(container, SWT.H_SCROLL | SWT.V_SCROLL);

    GridData gd = new GridData(GridData.FILL_BOTH);
    list.setLayoutData(gd);
    list.setItems(descriptors.keySet().toArray(new String[0]));

    list.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e)
      {

      }

      public void widgetSelected(SelectionEvent e)
      {
        int ind = list.getSelectionIndex();
        if(ind > -1)
        {
          MassOppDescriptor putDesc = descriptors.get(list.getItem(ind));
          if(putDesc != null)
          {
            dialogSettings.put(MASS_OPP_DESCR_NAME, putDesc.getName());
            dialogSettings.put(ID, putDesc.getId());
          }
          try
          {
            // Completion is set before saving, so a failed save still lets the wizard move on; the
            // failure is only logged.
            setPageComplete(true);
            dialogSettings.save(MassOppsWizard.FILE_NAME);
          }
          catch(IOException e1)
          {
            RLogger.logInfo("Save Dialog Settings Exception in SelectOppsPage" + "\n");
          }
        }
      }
    });
    setControl(container);
  }

  @Override
  public IWizardPage getPreviousPage()
  {
    // Back always returns to the node selection page instead of using the wizard's default
    // previous-page lookup.
    return getWizard().getStartingPage();
  }

}
