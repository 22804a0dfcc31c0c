/*
 * New-file wizard page that creates a .reqif file whose initial contents are the text given to the
 * constructor, written as UTF-8 bytes.
 */
package com.galdafen.requality.eclipse.wizards;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class NewFilePage extends WizardNewFileCreationPage
{
  /**
   * Content of the created file; it must not be null, since getInitialContents calls getBytes on
   * it.
   */
  String text;

  public NewFilePage(IStructuredSelection selection,
    String text) {
    super("chooseTestFileName", selection);
    this.text = text;
    updateSettings();
  }

  @Override
  protected InputStream getInitialContents() {
    // Contents are encoded as UTF-8.
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  public void updateSettings() {
    setTitle("Export to RegIF file");
    setFileExtension("reqif");
  }

  @SuppressWarnings("unused")
  private void setPath(String path) {
    setContainerFullPath(Path.fromOSString(path));
  }

  @SuppressWarnings("unused")
  private String getPath() {
    return getContainerFullPath().toOSString();
  }
}
