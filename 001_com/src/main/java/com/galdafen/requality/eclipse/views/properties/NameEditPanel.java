/*
 * Wraps a single text field for editing a tree node's name. setTreeNode loads the node's raw name,
 * showing null as empty text. On focus loss the trimmed text is stored with setName and
 * commitAttributes. By default each edit gets its own transaction; after
 * setTransactionIgnore(true) no transaction is started or committed here.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.TreeNode;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class NameEditPanel {
	private Text instancerName;
	private TreeNode node;
	/**
	 * When true, focus loss writes the name without opening or committing a transaction.
	 */
	private boolean transactionIgnore = false;
	
	public NameEditPanel(Composite parent, int style) {
		instancerName = new Text(parent, style);
		instancerName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		instancerName.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Trims the field in place first, so "  Foo " is compared and stored as "Foo".
				if (!instancerName.getText().equals(instancerName.getText().trim())){
					instancerName.setText(instancerName.getText().trim());
				}
				if (node == null)
					return;
				// A null raw name and empty text count as equal, so leaving an unnamed node's
				// field empty writes nothing.
				if (node.getRawName() == null
						&& instancerName.getText().equals(""))
					return;
				if (node.getRawName() != null
						&& node.getRawName().equals(instancerName.getText())) {
					return;
				}

				if (!transactionIgnore && !node.getTreeDB().startTransaction(
						"Update " + CoreUtils.splitWords(node.getType()),
						true)) {
					// If the transaction cannot start, the field reverts to getName rather than
					// the raw name, or to empty text when that is null.
					instancerName.setText(node.getName() != null ? node
							.getName() : "");
					return;
				}
				node.setName(instancerName.getText());
				node.commitAttributes();
				if (!transactionIgnore) {
					node.getTreeDB().commit();
				}
			}
		});
	}
	
	public void setTreeNode(TreeNode newNode) {
		node = newNode;
		if (newNode != null) {
			String rawName = newNode.getRawName();
			instancerName.setText(rawName == null ? "" : rawName);
		}
		else {		
			instancerName.setText("");
		}
	}
	
	public Text getControl() {
		return instancerName;
	}
	
	public void setTransactionIgnore(boolean value) {
		transactionIgnore = value;
	}
}
