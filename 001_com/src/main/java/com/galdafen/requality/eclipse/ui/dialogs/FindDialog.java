/*
 * Sends the phrase in its combo to an ISearchProvider, with "<<" and ">>" buttons that call
 * findText with different direction flags. The search history and the case-sensitive choice are
 * static, so they carry over to later instances of the dialog. Each search moves the phrase to the
 * front of that history. Before each search, the active workbench editor replaces the provider if
 * it implements ISearchProvider, so searches follow the editor that has focus.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.eclipse.ui.editors.ISearchProvider;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class FindDialog extends Dialog {
  private static String TITLE = "Find";

  private static String LBL_FIND = "Find:";

  /**
   * Browser is used for search operations.
   */
  private ISearchProvider browser;
  /**
   * Combo box of phrase to find.
   */
  private Combo combo;
  /**
   * Last entered search phrases.
   */
  public static ArrayList<String> comboStrings = new ArrayList<String>();
  /**
   * Case sensitive or not.
   */
  private Button caseSensitive;
  /**
   * Static, so the checkbox state is restored the next time the dialog opens.
   */
  private static boolean selectCaseSensitive = false;

  /**
   * @wbp.parser.constructor
   */
  public FindDialog(Shell shell, ISearchProvider searchProvider) {
    super(shell);
    // This style has no modal flag, so the user can keep working in editors while the dialog is
    // open.
    setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.BORDER);
    browser = searchProvider;
  }

  // Listener of change case sensitive checkbox
  private SelectionListener caseSensitiveListener = new SelectionListener() {
    public void widgetSelected(SelectionEvent e) {
      selectCaseSensitive = caseSensitive.getSelection();
    }
    public void widgetDefaultSelected(SelectionEvent e) {
    }
  };

  // Listener of change text in combo box
  private ModifyListener comboListener = new ModifyListener() {
    public void modifyText(ModifyEvent e) {
      // Guards against events that arrive after the dialog has closed.
      if (combo.isDisposed()) {
        return;
      }
      // Both search buttons stay disabled while the combo is empty.
      if (combo.getText().isEmpty()) {
        getButton(IDialogConstants.CLIENT_ID + 1).setEnabled(false);
        getButton(IDialogConstants.CLIENT_ID + 2).setEnabled(false);
      }
      else {
        getButton(IDialogConstants.CLIENT_ID + 1).setEnabled(true);
        getButton(IDialogConstants.CLIENT_ID + 2).setEnabled(true);
      }
    }
  };

  @Override
  protected Control createDialogArea(Composite parent) {
    getShell().setText(TITLE);

    // Composite
    Composite comp1 = new Composite(parent, SWT.NONE);
    comp1.setLayout(new GridLayout(2, false));

    Composite comp3 = new Composite(comp1, SWT.NONE);
    comp3.setLayout(new GridLayout(1, false));
    GridData gd = new GridData();
    gd.verticalAlignment = SWT.BEGINNING;
    Label label = new Label(comp3, SWT.TOP);
    label.setText(LBL_FIND);
    comp3.setLayoutData(gd);

    Composite comp4 = new Composite(comp1, SWT.NONE);
    comp4.setLayout(new GridLayout());

    // Combo
    combo = new Combo(comp4, SWT.NONE);
    GridData gdCombo = new GridData();
    gdCombo.widthHint = 400;
    combo.setLayoutData(gdCombo);
    // fill combo
    if (!comboStrings.isEmpty()) {
      combo.setItems(comboStrings.toArray(new String[0]));
      combo.setText(comboStrings.get(0));
    }
    if (browser != null) {
      combo.setText(browser.getSelectionText() != null ? browser.getSelectionText() : "");
    }
    // The listener is added after the initial text is set, because the search buttons do not exist
    // yet and getButton would return null.
    combo.addModifyListener(comboListener);

    // Checkbox
    caseSensitive = new Button(comp4, SWT.CHECK);
    caseSensitive.setText("Case sensitive");
    caseSensitive.addSelectionListener(caseSensitiveListener);
    caseSensitive.setSelection(selectCaseSensitive);

    return parent;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
    // The invisible NO_ID button only adds space between Close and the search buttons.
    Button spaceButton = createButton(parent, IDialogConstants.NO_ID, "", false);
    spaceButton.setVisible(false);
    createButton(parent, IDialogConstants.CLIENT_ID + 1, "<<", false);
    // ">>" is the default button, so Enter searches forward.
    createButton(parent, IDialogConstants.CLIENT_ID + 2, ">>", true);
    // The modify listener did not run for the initial text, so the first button state is set here.
    if (combo.getText().isEmpty()) {
      getButton(IDialogConstants.CLIENT_ID + 1).setEnabled(false);
      getButton(IDialogConstants.CLIENT_ID + 2).setEnabled(false);
    }
  }

  @Override
  protected void buttonPressed(int buttonId) {
    // Close is handled by the base class and disposes the combo, which the check below detects.
    super.buttonPressed(buttonId);
    if (combo.isDisposed()) {
      return;
    }
    if (combo.getText().isEmpty()) {
      return;
    }
    // The phrase enters the history before the search, even if nothing is found.
    saveTextToCombo();
    // Update browser, which is searched
    IEditorPart focusedEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
    if (focusedEditor instanceof ISearchProvider) {
      browser = (ISearchProvider)focusedEditor;
    }
    // Define which button is pressed and start searching
    if (IDialogConstants.CLIENT_ID + 1 == buttonId && browser != null) {
      // The two calls differ only in the third argument: true for "<<" and false for ">>".
      browser.findText(combo.getText(), selectCaseSensitive, true, false);
    }
    if (IDialogConstants.CLIENT_ID + 2 == buttonId && browser != null) {
      browser.findText(combo.getText(), selectCaseSensitive, false, false);
    }
  }

  /**
   * Moves the phrase to the front without duplicates; for example, history ["b", "a"] with search
   * "a" becomes ["a", "b"].
   */
  private void saveTextToCombo() {
    String text = combo.getText();
    if (comboStrings.contains(text)) {
      comboStrings.remove(text);
    }
    comboStrings.add(0, text);
    combo.setItems(comboStrings.toArray(new String[0]));
    // Puts the phrase back into the entry field after the item list is replaced.
    combo.setText(text);
  }
}
