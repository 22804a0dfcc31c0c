package com.galdafen.requality.eclipse.wizards.massops;

import com.galdafen.requality.core.TreeNode;

import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * 
 *
 * @see DialogSettingsParser
 */

public interface IDialogSettingsParser
{
  /**
   * 
   * @return object that will contain dialog settings
   */
  Object parse();

  /**
   * overrides dialog settings for parsing
   * 
   * @param dialogSettings
   */
  void setDialogSettings(IDialogSettings dialogSettings);

  /**
   * 
   * @return dialog settings
   */
  IDialogSettings getDialogSettings();

  /**
   * 
   * @param superRoot
   * @return a treeNode that is used as an active one (selected one)
   */
  TreeNode getRoot(TreeNode superRoot);
}
