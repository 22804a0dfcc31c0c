/*
 * Supplies a JFace tree viewer with document trees: the top-level elements are the trees held by
 * the Eclipse tracker. A tree's children are the children of its Document type-root node. A
 * folder's expandability comes from its own child count. The provider keeps no state between calls
 * and never reports a parent.
 */
package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Document;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DocTreeContentProvider implements ITreeContentProvider
{

	public Object[] getElements(Object inputElement)
	{
		return EclipseTracker.getTracker().getTrees();
	}

	public void dispose() {}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
	
	public boolean hasChildren(Object element)
	{
		if(element instanceof TreeDB)
		{
			TreeDB db = (TreeDB) element;
			// A tree without a Document type-root node has nothing to expand, and this check keeps
			// the next line from calling sizeChildren on null.
			if(db.getNode(Document.getTypeRootQId()) == null) return false;
			
			if(db.getNode(Document.getTypeRootQId()).sizeChildren()>0)
				return true;
			else
				return false;			
		}
		else if(element instanceof DocFolder)
		{
			DocFolder dir = (DocFolder) element;
			if(dir.sizeChildren()>0)
				return true;
			else
				return false;	
		}
		else
			return false;
	}

	public Object getParent(Object element) {
		return null;
		
	}
	
	public Object[] getChildren(Object parentElement) {
		
		// A HashSet drops duplicate children, so the returned order follows hashing, not child
		// index.
		Set<Object> result = new HashSet<Object>();	
		
		
		if(parentElement instanceof TreeDB){
			TreeDB db = (TreeDB) parentElement;
			TreeNode docs = db.getNode(Document.getTypeRootQId());
			
			// An empty array, not null, tells the viewer there are no children.
			if(docs == null) return result.toArray();
		
			for(int i=0; i<docs.sizeChildren(); i++	)
				result.add(docs.getChild(i));
			
		return result.toArray(new Object[result.size()]);
		
		}
		else if(parentElement instanceof DocFolder){
			return result.toArray(new Object[result.size()]);
		
		}
		else
			return null;
	
	}

}
