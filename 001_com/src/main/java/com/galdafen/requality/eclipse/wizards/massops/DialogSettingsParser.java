/*
 * Reads the values a mass operation needs out of an IDialogSettings store. parse() gathers the
 * entries named by MassOppsArguments.Argument, and parse(String[]) gathers the keys an extra
 * settings page declares. getRoot turns the UUID stored under "Root id" into a tree node.
 */
package com.galdafen.requality.eclipse.wizards.massops;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.operations.mass.MassOppsArguments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * Parses dialog settings to set up mass operation
 * 
 * @see MassOppsWizard#performFinish()
 * 
 *
 */

public class DialogSettingsParser implements IDialogSettingsParser
{
  private IDialogSettings dialogSettings;

  public DialogSettingsParser(IDialogSettings dialogSettings)
  {
    setDialogSettings(dialogSettings);
  }

  @Override
  public Map<String, String> parse()
  {
    Map<String, String> map = new HashMap<>();
    for(MassOppsArguments.Argument arg : MassOppsArguments.Argument.values())
    {
      // Keys absent from the settings still get an entry with a null value, so the map holds one
      // key per argument.
      map.put(arg.name(), dialogSettings.get(arg.name()));
    }
    return map;
  }

  @Override
  public IDialogSettings getDialogSettings()
  {
    return dialogSettings;
  }

  @Override
  public void setDialogSettings(IDialogSettings dialogSettings)
  {
    this.dialogSettings = dialogSettings;
  }

  @Override
  public TreeNode getRoot(TreeNode superRoot)
  {
    String rootId = dialogSettings.get("Root id");
    // The stored value must be a UUID string, because UUID.fromString throws on anything else,
    // including null.
    return superRoot.getTreeDB().getNode(UUID.fromString(rootId));
  }

  public Map<String, String> parse(String[] strings)
  {
    Map<String, String> map = new HashMap<>();
    for(String s : strings)
      map.put(s, dialogSettings.get(s));
    return map;
  }
}
