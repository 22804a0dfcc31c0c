/*
 * Edits a private copy of an attribute value generator and shows the value it yields on a node.
 * The constructor builds the fixed widgets once; setIterator stores the node, the copy and the
 * read-only flag, selects the matching type, and calls updateSettings. updateSettings rebuilds the
 * settings fields for the current type. Each field listener writes into the copy and calls
 * updateValue, which recomputes the shown value. Choosing a type in the combo changes the copy's
 * type and rebuilds the fields, so all listeners share the node, generator and readonly fields.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.nodeiterators.AttributeValueIteratorType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Edits an attribute value generator: its type and the settings of that type (bounds and step of
 * a cycle, bounds and count of random values, the formula of the others). The generator given to
 * setIterator is not changed: getGenerator returns the edited copy. The value the generator gives
 * on the node is shown below the settings.
 */
public class AttributeGeneratorPanel {
	private static final String LBL_TYPE = "Generator:";
	private static final String LBL_MIN = "Minimum:";
	private static final String LBL_MAX = "Maximum:";
	private static final String LBL_STEP = "Step:";
	private static final String LBL_COUNT = "Count:";
	private static final String LBL_FORMULA = "Formula:";
	private static final String LBL_VALUE = "Value:";

	private Composite panel;
	private Combo typeCombo;
	private Composite settings;
	private Text value;
	/**
	 * Same order as the combo items, so a combo selection index is also an index into this list.
	 */
	private List<AttributeValueIteratorType> types = new ArrayList<AttributeValueIteratorType>();

	private TreeNode node;
	private AttributeGenerator generator;
	private boolean readonly;

	public AttributeGeneratorPanel(Composite parent, boolean readonly) {
		this.readonly = readonly;
		panel = new Composite(parent, SWT.NONE);
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		panel.setLayout(new GridLayout(2, false));

		new Label(panel, SWT.NONE).setText(LBL_TYPE);
		typeCombo = new Combo(panel, SWT.READ_ONLY);
		typeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		types.addAll(AttributeValueIteratorType.values());
		for (AttributeValueIteratorType t : types)
			typeCombo.add(t.getLabel());
		typeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int ind = typeCombo.getSelectionIndex();
				// Before setIterator there is no generator to change, and a selection index of -1
				// means no item is selected.
				if (generator == null || ind < 0)
					return;
				generator.setGeneratorType(types.get(ind));
				updateSettings();
			}
		});

		// Spans both grid columns, so settings rows sit between the type row and the value row;
		// its children are replaced on every rebuild.
		settings = new Composite(panel, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		settings.setLayoutData(gd);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		settings.setLayout(gl);

		new Label(panel, SWT.NONE).setText(LBL_VALUE);
		value = new Text(panel, SWT.BORDER | SWT.READ_ONLY);
		value.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Uses the constructor's flag; setIterator can change it later.
		setEnabled();
	}

	/**
	 * Shows the generator of an attribute of node.
	 */
	public void setIterator(TreeNode node, AttributeGenerator generator, boolean readonly) {
		this.node = node;
		// Edits go to this copy, so the caller's generator stays as it was until the caller reads
		// getGenerator.
		this.generator = generator == null ? null : generator.copy(false);
		this.readonly = readonly;
		// Cleared first, so a type id missing from the list leaves nothing selected instead of the
		// previous generator's type.
		typeCombo.deselectAll();
		if (this.generator != null) {
			String id = this.generator.getGeneratorType().getId();
			for (int i = 0; i < types.size(); i++)
				if (types.get(i).getId().equals(id))
					typeCombo.select(i);
		}
		setEnabled();
		updateSettings();
	}

	public AttributeGenerator getGenerator() {
		return generator;
	}

	public Control getControl() {
		return panel;
	}

	private void setEnabled() {
		typeCombo.setEnabled(!readonly);
	}

	/**
	 * Rebuilds the fields of the settings of the current generator type.
	 */
	private void updateSettings() {
		// The old type's fields must go, or they would stay above the new ones and still write
		// into the generator.
		for (Control c : settings.getChildren())
			c.dispose();
		if (generator != null) {
			String id = generator.getGeneratorType().getId();
			// Cycle and random use the same three integer settings; the third is labelled Step for
			// a cycle and Count for random values. Every other type gets a formula field.
			if (id.equals(AttributeValueIteratorType.CYCLE_ID) || id.equals(AttributeValueIteratorType.RANDOM_ID)) {
				addIntField(LBL_MIN, AttributeGenerator.SETT_MIN, generator.getMin());
				addIntField(LBL_MAX, AttributeGenerator.SETT_MAX, generator.getMax());
				addIntField(id.equals(AttributeValueIteratorType.CYCLE_ID) ? LBL_STEP : LBL_COUNT,
						AttributeGenerator.SETT_ITERATION, generator.getIteration());
			} else {
				new Label(settings, SWT.NONE).setText(LBL_FORMULA);
				final Text formula = new Text(settings, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
				GridData gd = new GridData(GridData.FILL_HORIZONTAL);
				gd.heightHint = 60;
				formula.setLayoutData(gd);
				formula.setText(generator.getPredicate());
				// When read-only, the fields still show the settings but cannot be edited; the
				// combo is disabled separately by setEnabled.
				formula.setEditable(!readonly);
				formula.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						generator.setFormula(formula.getText(), false);
						updateValue();
					}
				});
			}
		}
		updateValue();
		// The fields can change height (a 60-pixel formula box instead of single-line fields), so
		// the layout is redone from the settings area up to the panel's parent.
		settings.layout(true);
		panel.layout(true);
		panel.getParent().layout(true);
	}

	private void addIntField(String label, final String key, int val) {
		new Label(settings, SWT.NONE).setText(label);
		final Text field = new Text(settings, SWT.BORDER);
		field.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		field.setText(Integer.toString(val));
		field.setEditable(!readonly);
		field.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				int v;
				try {
					// Surrounding spaces are allowed: " 12 " sets 12, while "12a" is ignored.
					v = Integer.parseInt(field.getText().trim());
				} catch (NumberFormatException nfe) {
					// Text that is no number yet leaves the setting as it was.
					return;
				}
				// The field for any key other than min or max sets the iteration, the step or
				// count field.
				if (key.equals(AttributeGenerator.SETT_MIN))
					generator.setMin(v);
				else if (key.equals(AttributeGenerator.SETT_MAX))
					generator.setMax(v);
				else
					generator.setIteration(v);
				updateValue();
			}
		});
	}

	private void updateValue() {
		// With nothing to evaluate, the value box is cleared instead of keeping an old value.
		if (generator == null || node == null) {
			value.setText("");
			return;
		}
		// A null result is shown as an empty box, not as text.
		Object v = generator.getValue(node.attrs(), null);
		value.setText(v == null ? "" : Attribute.valueToString(node.attrs(), generator.getAttributeType(), v));
	}
}
