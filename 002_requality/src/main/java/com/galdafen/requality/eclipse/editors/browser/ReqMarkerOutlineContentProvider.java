package com.galdafen.requality.eclipse.editors.browser;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Outline content of a ReqMarker document: the locations marked in the document text, in text
 * order. A marked id that has no Location node is shown as the string "missing: <id>", the form
 * ReqMarker selects for it.
 */
public class ReqMarkerOutlineContentProvider implements ITreeContentProvider {

	public static final String MISSING_PREFIX = "missing: ";

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Object[] getElements(Object inputElement) {
		// Any other input gives an empty outline.
		if (!(inputElement instanceof Document))
			return new Object[0];
		Document doc = (Document) inputElement;
		List<Object> result = new ArrayList<Object>();
		for (UUID uid : doc.getLocations()) {
			// Looked up by the UUID's string form; null means the document marks an id that has no
			// Location node.
			Location loc = doc.getLocation(uid.toString());
			if (loc != null)
				result.add(loc);
			else
				result.add(MISSING_PREFIX + uid);
		}
		return result.toArray();
	}

	public Object[] getChildren(Object parentElement) {
		// The outline is flat: entries never have children.
		return new Object[0];
	}

	public Object getParent(Object element) {
		// Missing entries are strings and have no parent.
		if (element instanceof Location)
			return ((TreeNode) element).getWorkParent();
		return null;
	}

	public boolean hasChildren(Object element) {
		return false;
	}
}
