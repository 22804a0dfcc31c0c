/*
 * Combines an AttributesPanel and a predicate text field for one Requirement and reports whether
 * either of them differs from that requirement. setRequirement fills both widgets, and both
 * forward SWT.Modify to the inherited modifyListener.
 */
package com.galdafen.requality.eclipse.editors.panels;

import com.galdafen.requality.nodetypes.Requirement;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RequirementAdditionalPropertiesPanel extends AbstractPanel {

	private static final int HEIGHT_MULT = 100;

	private static final String EDIT_PRE = "Predicate:";
	private static final String EDIT_ATTRS = "Attributes:";

	// Text pred
	private Text preText = null;

	// Edit req
	private Requirement req;
	
	private AttributesPanel attribPanel;

	@Override
	protected void initModifyListener() {
		attribPanel.addListener(SWT.Modify, modifyListener);
		preText.addListener(SWT.Modify, modifyListener);
	}

	/*
	 * Set edit requirements
	 */
	public void setRequirement(Requirement req) {
		this.req = req;
		
		// Storing the requirement first keeps it available to isChanged even when the widgets are
		// disposed.
		if (isDisposed())
			return;
		
		preText.setText(req.getPredicate());
		attribPanel.setAttributes(req);
	}

	// Constructor
	public RequirementAdditionalPropertiesPanel(Composite parent, int style) {
		super(parent, style);


		setLayout(new GridLayout());
		
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.heightHint = HEIGHT_MULT;
		layoutData.horizontalSpan = 2;

		new Label(this, SWT.NONE).setText(EDIT_ATTRS);
		
		attribPanel = new AttributesPanel(this, SWT.NONE);
		attribPanel.setLayoutData(layoutData);
		
		new Label(this, SWT.NONE).setText(EDIT_PRE);
		preText = new Text(this, SWT.BORDER);

		GridData layoutDataPred = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		preText.setLayoutData(layoutDataPred);
		
		// Registered last because both widgets must exist by this point.
		initModifyListener();
	}

	@Override
	public boolean isChanged() {
		// Counts the hidden keys the attributes panel never shows, so the sizes can be compared
		// fairly. With the keys _id, prio and state, one key is ignored, and the panel must show
		// two for 3 == 2 + 1 to hold.
		int ignoreKeysCount = 0;
		for (String key : req.getAttributeKeys()) {
			if (key.startsWith("_"))
				ignoreKeysCount++;
		}
		// attributes count compare
		if (req.getAttributeKeys().size() != attribPanel.getAttributes().keySet()
				.size() + ignoreKeysCount)
			return true;

		// attributes compare
		for (String key : attribPanel.getAttributes().keySet()) {
			if (key.startsWith("_"))
				continue;
			// A panel key that is missing from the requirement means an attribute was added or
			// renamed.
			if (req.getAttribute(key) == null)
				return true;
			// Compares the requirement's value as a string, the form the panel stores, with the
			// edited text.
			if (!req.getAttributeValue(key).toString()
					.equals(attribPanel.getAttributes().get(key))) {
				return true;
			}
		}

		// Predicate compare
		if (!req.getPredicate().equals(preText.getText()))
			return true;

		return false;
	}

	public String getPredicate() {
		return preText.getText();
	}

	public Map<String, Object> getAttributes() {
		return attribPanel.getAttributes();
	}
}
