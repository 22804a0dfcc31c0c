/*
 * A base for property sections that show one Requirement. setInput keeps the first selected
 * Requirement in req and hands it to the subclass's setRequirement. After that, any change in a
 * tracked tree, or any tree opening or closing, calls setRequirement again with the same
 * requirement so that the section redraws. The constructor attaches the change listener to every
 * tree the tracker already holds and the state listener to the tracker. The state listener then
 * adds or removes the change listener as trees open or close, and dispose detaches both.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.tools.ITreeStateListener;
import com.galdafen.requality.eclipse.tools.TreesTracker;
import com.galdafen.requality.nodetypes.Requirement;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;

public abstract class RequirementPropertiesTab extends AbstractPropertySection {

	protected Requirement req;

	/**
	 * Every event type ignores which node was touched and simply redraws the current requirement,
	 * if one has been set.
	 */
	ITreeChangeListener treeChangeListener = new ITreeChangeListener() {

		public void moved(TreeNode node, TreeNode oldParent) {
			if (req != null)
				setRequirement(req);
		}

		public void deleted(final TreeNode node) {
			if (req != null)
				setRequirement(req);
		}

		public void changed(final TreeNode node) {
			if (req != null)
				setRequirement(req);
		}

		public void added(final TreeNode node) {
			if (req != null)
				setRequirement(req);
		}
	};

	ITreeStateListener treeStateListener = new ITreeStateListener() {

		// A tree opened after construction gets the change listener here, so its edits also
		// refresh the section.
		public void open(TreeDB db) {
			db.addListener(treeChangeListener);
			if (req != null)
				setRequirement(req);
		}

		public void close(TreeDB db) {
			// The listener is detached before the redraw, so the closed tree sends no further
			// events.
			db.removeListener(treeChangeListener);
			if (req != null)
				setRequirement(req);
		}
	};

	public RequirementPropertiesTab() {
		for (TreeDB db : TreesTracker.getTracker().getTrees())
			db.addListener(treeChangeListener);
		TreesTracker.getTracker().addListener(treeStateListener);
	}

	@Override
	public void dispose() {
		// Only trees still held by the tracker are detached here; closed trees were already
		// detached by the state listener.
		for (TreeDB db : TreesTracker.getTracker().getTrees())
			db.removeListener(treeChangeListener);
		TreesTracker.getTracker().removeListener(treeStateListener);
		super.dispose();
	}

	abstract protected void setRequirement(Requirement req);

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// The selection must be structured; otherwise the Assert fails.
		Assert.isTrue(selection instanceof IStructuredSelection);
		IStructuredSelection sel =  (IStructuredSelection)selection;
		// A selection whose first element is not a Requirement leaves the previous req and its
		// display in place.
		if(sel.getFirstElement() instanceof Requirement){
			req = (Requirement) sel.getFirstElement();
			setRequirement(req);
		}
	}

}
