/*
 * Runs a mass operation over a subtree through a chain of pages. The node selection page writes
 * the chosen node's UUID under "Root id", and SelectOppsPage writes the chosen operation's id
 * under "Id". The operation's own extra settings pages are then built by reflection and chained
 * after it. All pages share the wizard's dialog settings, so getNextPage must leave the first page
 * before later pages can read "Root id". On finish the settings become a string map that is
 * applied to the operation, which then executes on the chosen root in a background workspace job.
 */
package com.galdafen.requality.eclipse.wizards.massops;

import com.galdafen.requality.core.IAttributeFilter;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.api.API;
import com.galdafen.requality.core.api.MassOppDescriptor;
import com.galdafen.requality.core.attribute.AttributeFilter;
import com.galdafen.requality.core.attribute.GetterAttributeNames;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.api.MassOppDescriptorWithPages;
import com.galdafen.requality.eclipse.wizards.TreeNodeSelectionPage;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;

public class MassOppsWizard extends Wizard
{
  public static final String FILE_NAME = "dialogSettings.xml";

  private SelectOppsPage selectOP = null;
  private AbstractExtraSettingsPage[] extraSettings = null;
  private MassOppDescriptor[] objs = null;
  private WizardPage treeNodePage;
  private DialogSettings dialogSettings;

  /**
   * Shared static filter handed to GetterAttributeNames when building the attribute name set
   * passed to each extra settings page.
   */
  public static IAttributeFilter filter = new AttributeFilter();
  private TreeNode superRoot;

  public MassOppsWizard(TreeNode root, MassOppDescriptor... objs)
  {
    setHelpAvailable(false);
    setWindowTitle("Mass ops wizard");
    superRoot = root;
    this.objs = objs;
    setHelpAvailable(false);
    extraSettings = null;
    treeNodePage = new TreeNodeSelectionPage(new StructuredSelection(SelectionManager.getOne().getSelectedNodes()));
  }

  @Override
  public void addPages()
  {
    addPage(treeNodePage);
  }

  /**
   * Id of the operation whose extra pages currently sit in extraSettings; a different id causes
   * them to be disposed and rebuilt.
   */
  String lastop = null;

  @Override
  public IWizardPage getNextPage(IWizardPage page)
  {
    if(TreeNodeSelectionPage.class.isInstance(page))// first page
    {
      // The node chosen on this page is the root the operation runs on (read back as "Root id");
      // with nothing chosen it is the node the wizard was opened on.
      TreeNode[] chosen = ((TreeNodeSelectionPage) page).getSelectedNodes();
      getDialogSettings().put("Root id", (chosen.length > 0 ? chosen[0] : superRoot).getUUId().toString());
      // SelectOppsPage is created and registered only once; later visits return the same instance
      // instead of adding another page.
      if(selectOP != null)
        return selectOP;
      selectOP = new SelectOppsPage(objs);
      return addNextPage(selectOP);
    }

    IWizardPage ret = null;
    if(SelectOppsPage.class.isInstance(page))
    {
      DialogSettings dialogSettings = (DialogSettings) getDialogSettings();
      String operationName = dialogSettings.get(SelectOppsPage.ID);

      IDialogSettingsParser parser = new DialogSettingsParser(dialogSettings);
      parser.getRoot(superRoot);
      if(lastop == null || !lastop.equals(operationName))
      {
        // Old pages are disposed only when switching from one operation to another, not on the
        // first choice.
        if(extraSettings != null && lastop != null && !lastop.equals(operationName))
        {
          for(int i = 0; i < extraSettings.length; i++)
            extraSettings[i].dispose();
        }
        lastop = operationName;
        extraSettings = extractPages(dialogSettings, operationName);

        if(extraSettings == null)
          RLogger.logInfo("null");
      }
    }

    if(extraSettings != null && extraSettings.length > 0)
    {
      // Locates page in extraSettings. Coming from SelectOppsPage, j stays -1, and -1 < length-1
      // returns extraSettings[0]. From extra page i the result is page i+1. From the last page (j
      // = length-1) it falls back to the wizard's normal ordering.
      int j = -1;
      for(int i = 0; i < extraSettings.length; i++)
      {
        if(extraSettings[i].equals(page))
        {
          j = i;
          break;
        }
      }

      if(j < extraSettings.length - 1)
      {
        ret = extraSettings[j + 1];
      }
      else if(j < extraSettings.length)
      {
        ret = super.getNextPage(extraSettings[j]);
      }
      else
      {
        ret = super.getNextPage(page);
      }
    }

    // When there are no extra pages or nothing was chosen above, the wizard's registered page
    // order decides.
    if(ret == null)
      ret = super.getNextPage(page);
    // Extra pages are built by reflection rather than added through addPage, so they receive their
    // wizard reference here.
    if(ret != null)
      ret.setWizard(this);

    // Each time an extra page is about to be shown, it re-reads its values from the shared
    // settings.
    if(ret instanceof AbstractExtraSettingsPage)
    {
      AbstractExtraSettingsPage aesp = (AbstractExtraSettingsPage) ret;
      aesp.reloadSettingsFromDS();
    }
    return ret;
  }

  /**
   *
   * @param ds
   * @param operationName
   * @return array of pages that are used to get the arguments for the massOperation with the given name, or null if
   *         the operation has no pages or there was an error
   * @see MassOppDescriptorWithPages#getPages()
   */
  private AbstractExtraSettingsPage[] extractPages(DialogSettings ds, String operationName)
  {
    // Each page class needs a public constructor taking (DialogSettings, Set, TreeDB). Any
    // reflection failure prints the trace and returns null for the whole list, leaving the
    // operation with no extra pages.
    MassOppDescriptor mo = getDescriptor(operationName);
    if(mo instanceof MassOppDescriptorWithPages)
    {
      MassOppDescriptorWithPages mod = (MassOppDescriptorWithPages) mo;
      try
      {
        List<Class<? extends AbstractExtraSettingsPage>> l = mod.getPages();
        AbstractExtraSettingsPage[] pages = new AbstractExtraSettingsPage[l.size()];
        int i = 0;
        for(Class<? extends AbstractExtraSettingsPage> cl : l)
          pages[i++] = cl.getConstructor(new Class[] { DialogSettings.class, Set.class, TreeDB.class }).newInstance(new Object[] { ds, GetterAttributeNames.getFromRoot(superRoot, filter), superRoot.getTreeDB() });
        return pages;
      }
      catch(NoSuchMethodException e)
      {
        e.printStackTrace();
        return null;
      }
      catch(SecurityException e)
      {
        e.printStackTrace();
        return null;
      }
      catch(InstantiationException e)
      {
        e.printStackTrace();
        return null;
      }
      catch(IllegalAccessException e)
      {
        e.printStackTrace();
        return null;
      }
      catch(IllegalArgumentException e)
      {
        e.printStackTrace();
        return null;
      }
      catch(InvocationTargetException e)
      {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  private MassOppDescriptor getDescriptor(String operationName)
  {
    // Searches the globally registered descriptors, whereas getMassOperationDescriptor searches
    // only those given to the constructor; returns null when no id matches.
    for(MassOppDescriptor mod : API.getMassOppDescriptors())
    {
      if(mod.getId().equals(operationName))
        return mod;
    }
    return null;
  }

  @Override
  public boolean performFinish()
  {
    // read settings 
    dialogSettings = (DialogSettings) getDialogSettings();
    DialogSettingsParser parser = new DialogSettingsParser(dialogSettings);
    TreeNode root = parser.getRoot(superRoot);
    Map<String, String> sett = parser.parse();
    // Extra page keys are added after the base arguments, so a page key equal to an argument name
    // overwrites that entry.
    if(extraSettings != null)
      for(AbstractExtraSettingsPage aesp : extraSettings)
        sett.putAll(parser.parse(aesp.getDialogNames()));
    //Job occurs
    MassOppDescriptor op = getMassOperationDescriptor();
    // Settings are applied on the calling thread before scheduling; the job itself only calls
    // execute on the root resolved above.
    op.getOp().applySettings(sett);
    WorkspaceJob wj = new WorkspaceJob("Mass op") {

      @Override
      public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
      {
        op.getOp().execute(root);
        return Status.OK_STATUS;
      }
    };
    wj.schedule();
    return true;
  }

  /**
   * Matches the id saved by SelectOppsPage against the descriptors given to the constructor;
   * returns null when none matches.
   */
  private MassOppDescriptor getMassOperationDescriptor()
  {
    String oppId = dialogSettings.get(SelectOppsPage.ID);
    for(MassOppDescriptor op : objs)
    {
      if(op.getId().equals(oppId))
        return op;
    }
    return null;
  }

  @Override
  public boolean canFinish()
  {
    // Finishing needs the node page and the operation page complete, plus every current extra
    // page; with no extra pages the first two suffice.
    if(treeNodePage != null && treeNodePage.isPageComplete() && selectOP != null && selectOP.isPageComplete())
    {
      dialogSettings = (DialogSettings) getDialogSettings();

      if(extraSettings != null)
        for(AbstractExtraSettingsPage aesp : extraSettings)
        {
          if(!aesp.isPageComplete())
            return false;
        }

      return true;
    }
    return false;
  }

  /**
   * Adds the page to the wizard's page list so the default next-page ordering includes it; null is
   * passed straight through.
   */
  private IWizardPage addNextPage(IWizardPage page)
  {
    if(page == null)
    {
      return null;
    }
    addPage(page);
    return page;
  }

}
