/*
 * Contract for a workbench new-wizard that is given a TreeDB and a target node QID with a boolean
 * flag, and reports back the target QID and a map of string settings.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.core.TreeDB;

import java.util.Map;

import org.eclipse.ui.INewWizard;

public interface ITestGenWizard extends INewWizard {
  public String getTargetQID();

  public void setTreeDB(TreeDB db);

  public Map<String, String> getSettings();

  public void setTargetQID(String nodeQID, boolean finishReqs);
}
