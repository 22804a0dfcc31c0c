package com.galdafen.requality.eclipse.editors.panels;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Base of the editor panels. An edit in any child widget that a panel hooks to modifyListener is
 * passed on as SWT.Modify to the listeners of the panel itself; isChanged tells whether the panel
 * holds unsaved edits.
 */
public abstract class AbstractPanel extends Composite {

	/**
	 * Forwards the event of a child widget to the panel's own SWT.Modify listeners.
	 */
	protected Listener modifyListener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			// A child event can still arrive while the panel is being disposed, and notifying a
			// disposed widget throws. A fresh Event is sent, so listeners see neither the child
			// widget nor its data.
			if (!isDisposed())
				notifyListeners(SWT.Modify, new Event());
		}
	};

	public AbstractPanel(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Hooks modifyListener to the child widgets; the subclass calls it once its widgets exist.
	 */
	protected abstract void initModifyListener();

	/**
	 * True when the panel's values differ from those of the edited node.
	 */
	public abstract boolean isChanged();
}
