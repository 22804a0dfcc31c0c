/*
 * Lets the user pick the names of reference-type attributes found in the requirement tree, and
 * remembers the choice per TreeDB in a static map shared by all instances. The content provider
 * walks the requirement tree, keeps one sample attribute per reference key and adds a "~Use all
 * references~" entry. The dialog restores the stored keys as its first selection. A selection
 * listener writes the current keys back, or removes the entry when the "all" item is picked.
 * getSavedState and restoreSavedState let callers take a snapshot of that map and put it back.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.eclipse.ui.cnf.RequalitySorter;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ReferenceNameSelectionDialog extends Dialog
{
	protected TreeDB db;

	private TreeViewer nodeTree = null;
	/**
	 * Maps each reference key to the first matching Attribute met. getElements rebuilds it each
	 * time the viewer asks for root elements, and it turns saved key strings back into tree items.
	 */
	private Map<String,Object> attrMap;

	
	public ReferenceNameSelectionDialog(TreeDB tn, Shell shell)
    {
		super(shell);
		this.db=tn;
	}
	
	@Override
    protected void configureShell(Shell shell)
    {
		super.configureShell(shell);
		shell.setText("Select reference name(s)");
	}
	
 	protected ILabelProvider getLabelProvider()
 	{
		return new ILabelProvider()
		{
			public void removeListener(ILabelProviderListener listener) {
				
			}
			
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}
			
			public void dispose() {
				
			}
			
			public void addListener(ILabelProviderListener listener) {
				
			}
			
			// Attributes show their key, and the "~Use all references~" entry is a String that
			// shows itself.
			public String getText(Object element) {
				if (element instanceof Attribute) return ((Attribute)element).getKey();
				else
				{
					return element.toString();
				}
			}
			
			public Image getImage(Object element) {
				return null;
			}
		};
	}
	
	/**
	 * Creates the dialog area
	 */
    @Override
    protected Control createDialogArea(Composite parent)
    {
    	parent.setLayout(new GridLayout(1, true));

    	
    	Composite container = new Composite(parent, SWT.NONE);
    	GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 350;
		gd.widthHint = 100;
		container.setLayoutData(gd);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.verticalSpacing = 9;
    	
		
    	gd = new GridData(GridData.FILL_BOTH);
				
    	nodeTree = new TreeViewer(container, SWT.MULTI);
    	nodeTree.getControl().setLayoutData(gd);
		
    	nodeTree.setLabelProvider(getLabelProvider());
    	nodeTree.setAutoExpandLevel(2);
		nodeTree.setComparator(new RequalitySorter());

    	// setInput must run before the selection is restored, because it makes the viewer call
    	// getElements, which fills attrMap.
    	if (db!=null)
		{
	    	nodeTree.setContentProvider(getContentProvider());
	    	nodeTree.setInput(db);
	    	
	    	// Saved keys for this db that no longer appear in the tree are skipped.
	    	if (attrSel.containsKey(db) && attrMap!=null)
		    {
		    	List<Object> tosel=new ArrayList<>();
		    	
		    	for (String s:attrSel.get(db))
		    	{
		    		if (attrMap.containsKey(s))
		    		{
		    			tosel.add(attrMap.get(s));
		    		}
		    	}
		    	
		    	nodeTree.setSelection(new StructuredSelection(tosel.toArray()));		
		    }

		}
    	else
    	{
    		//empty tree    		
    		nodeTree.setContentProvider(getContentProvider());
    	}

    	nodeTree.addSelectionChangedListener(new ISelectionChangedListener()
		{

			@Override
			public void selectionChanged(SelectionChangedEvent event) 
			{
				StructuredSelection ss=(StructuredSelection) nodeTree.getSelection();
				
				// An empty selection leaves the saved state as it was.
				if (ss.isEmpty()) return;
				
				Iterator<Object> i=ss.iterator();
				List<String> ts=new ArrayList<>();
				boolean clear=false;
				
				while (i.hasNext())
				{
					Object o=i.next();					
					
					if (o instanceof Attribute)
					{
						ts.add(((Attribute)o).getKey());
					}
					else
					{
						clear=true;
					}
					
				}

				// Any non-Attribute item, that is the "~Use all references~" string, drops the
				// saved entry for this db. For example, selecting keys a and b stores {"a","b"},
				// but selecting a, b and the "all" entry stores nothing.
				if (clear)
				{
					if (attrSel.containsKey(db))
					{
						attrSel.remove(db);
					}	
				}
				else
				{
					attrSel.put(db, ts.toArray(new String[0]));	
				}
				
				
				
			}
			
			
		});
		
		return container;
    }
    
    protected ITreeContentProvider getContentProvider()
    {
        return new ITreeContentProvider()
        {

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public boolean hasChildren(Object element) {
				// Reports children only for TreeNode instances. getChildren goes through
				// getElements, which returns items only for a TreeDB.
				return (element instanceof TreeNode)?true:false;
			}

			@Override
			public Object getParent(Object element)
			{
				if (element instanceof Attribute)
				{
					return db;
				}
				else
				{
					return null;
				}                	
			}

			@Override
			public Object[] getElements(Object inputElement)
			{
				if (inputElement instanceof TreeDB)
				{
					attrMap=new HashMap<String,Object>();					
					
					Set<TreeNode> nodes=new HashSet<TreeNode>();
					
					// Walks from the node found by the requirement type's root qualified id. The
					// set drops any node met twice before attributes are scanned.
					DeepFirstTreeWalker dftw=new DeepFirstTreeWalker(db.getNode(Requirement.getTypeRootQId(), Path.QID), true, true, false);
					Iterator<TreeNode> it=dftw.iterator();
				
					while(it.hasNext())
					{
						nodes.add(it.next());
					}
					
					for (TreeNode n:nodes)
					{
						for (Attribute a:n.attrs())
						{
							// An attribute counts only if it is of REFERENCE type and its value is
							// still non-blank after newlines are removed and it is trimmed. Only
							// the first attribute seen per key is kept, and the HashSet's order
							// decides which one that is.
							if (a.getType().equals(AttributeType.REFERENCE) && !attrMap.containsKey(a.getKey()) && a.getValue()!=null 
									&& !a.getValue().toString().replace("\n", "").trim().equals("")) attrMap.put(a.getKey(),a);
						}
					}					
					
					// The array is one longer than the map, so the last slot can hold the "all"
					// entry. For example, two keys give a length-3 array whose index 2 is the
					// string.
					Object[] ret=attrMap.values().toArray(new Object[attrMap.size()+1]);					
					
					ret[ret.length-1]="~Use all references~";
					
					return ret;
				}
				else
				{
					return null;
				}
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				return getElements(parentElement);
			}
        	
        };
    }
    
    /**
     * Saved selected keys per TreeDB, kept static so they outlive each dialog. An entry is removed
     * when the "~Use all references~" item is selected.
     */
    private static Map<TreeDB,String[]> attrSel=new HashMap<TreeDB,String[]>();
  
	/**
	 * Returns a new map whose arrays are cloned, so later selections do not change the snapshot.
	 */
	public static Map<TreeDB,String[]> getSavedState()
    {
	   	Map<TreeDB,String[]> ret=new HashMap<TreeDB,String[]>();	   		   		
	   	for (TreeDB d:attrSel.keySet()) ret.put(d,attrSel.get(d).clone());	   		   		
	   	return ret;    	
    }
    
    /**
     * Installs the given map itself as the live state, without copying it, so later selection
     * changes write into that map.
     */
    public static void restoreSavedState(Map<TreeDB,String[]> back)
    {    	
    	attrSel=back;	   	
    }

}
