/*
 * Builds and drives a tabbed property section for editing a VirtualNode's child iterator. It
 * covers the node the iterator targets, the iteration method chosen in a combo and, for the
 * REUSE_CARTESIAN method, a list of iteration variables, each edited through its own combo and
 * delete button. setTreeNode binds the section to a node once createControls has built the
 * widgets. updateSpecPanel then rebuilds the method-specific panel, and updateChildGenList keeps
 * the variable rows in step with the iterator. User edits open a tree-database transaction, change
 * the node, save its attributes and commit, while change listeners on the node and its target push
 * model changes back into the widgets through asynchronous UI work.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.nodeiterators.RequalityChildIterator;
import com.galdafen.requality.core.nodeiterators.RequalityChildIterator.RequalityChildIteratorType;
import com.galdafen.requality.core.nodeiterators.ReuseRequalityChildIterator;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.ui.dialogs.SelectNodeByTypesDialog;
import com.galdafen.requality.eclipse.ui.dialogs.SelectNodeDialog;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Panel for edition of child-iterator property.
 */
public class InstancerIteratorPropertySection extends TreeNodePropertiesTab
{
	/**
	 * The VirtualNode under edit, assigned only in setTreeNode; it stays null until the first call
	 * there.
	 */
	private VirtualNode instancer;
	/**
	 * Root composite built in createComposite; the node picker and the error dialogs take their
	 * shell from it.
	 */
	private Composite parent;

	private static final String BUT_SEL = "Select...";
	private static String TITLE_SEL_BASE = "Select target node";
	private static final String BUT_CLEAR = "Clear...";
	private static String TITLE_CLEAR_BASE = "Clear target node";
	
	/**
	 * Read-only text showing the target's user-friendly name or a placeholder; setTreeNode
	 * dereferences it, so createControls must run before the first setTreeNode.
	 */
	private Text target;
	/**
	 * Monospaced 14-point font for the "+" and per-row delete buttons, created in createControls.
	 */
	private Font specFont;
	private Button selBaseButton, clearBaseButton;
	/**
	 * Parallel to childGenVarsCombos: entry i is the delete button of iteration variable i, and
	 * both lists are grown, trimmed and removed from together.
	 */
	private List<Button> childGenVarsButtons = new ArrayList<Button>();
	private List<Combo> childGenVarsCombos = new ArrayList<Combo>();
	/**
	 * Its item index doubles as the RequalityChildIteratorType ordinal, so the items must stay in
	 * enum order.
	 */
	private Combo childGenList;
	private Button addchildGen;
	/**
	 * specPanel is emptied and refilled by updateSpecPanel; childGenVars inside it holds one
	 * combo/button row per variable in a two-column grid.
	 */
	private Composite childGenVars, specPanel;
	
	private INodeChangeListener iteratorChange = new INodeChangeListener()
	{
		@Override
		public void deleted(TreeNode source){}

		@Override
		public void attributeChange(TreeNode source, String what) 
		{
			final VirtualNode iterNode = (VirtualNode) source;
			if(what.equals("_childiterators")||what.equals("_undefined"))
			{
				// The refresh is posted with asyncExec so the widgets are touched on the display
				// thread, and it is skipped once specPanel has been disposed.
				getPart().getSite().getShell().getDisplay().asyncExec(
						new Runnable()
						{
							@Override
							public void run()
							{
								if(!specPanel.isDisposed())
								{
									childGenList.select(iterNode.getChildIterator().
											getChildIteratorType().ordinal());
									updateChildGenList();
								}
							}
						});
			}
			else
			if(what.equals("_target")||what.equals("_undefined"))
			{
				// A target change only refreshes the displayed name, through the UI job in
				// updateTargetUFName.
				updateTargetUFName();
			}
		}
		

		@Override
		public void moved(TreeNode source, TreeNode oldParent, TreeNode newParent){}
	};
	/**
	 * Registered on the current target, and moved onto each new target by setTarget and
	 * setTreeNode; it keeps the displayed name current when the target is renamed, moved or
	 * deleted.
	 */
	private INodeChangeListener targetChange = new INodeChangeListener()
	{
		@Override
		public void deleted(TreeNode source)
		{
			if(instancer!=null)
			{
				// Passes the deleted node itself, so the job reads that node rather than the
				// instancer's target.
				updateTargetUFName(source);
			}
		}
		

		@Override
		public void attributeChange(final TreeNode source, String what) 
		{
			if(instancer==null)
			{
				return;
			}
			if(what.equals("_name")
					||what.equals("_undefined")
					||what.equals("_id"))
			{
				// The refresh runs as a workspace job, which in turn schedules the UI job in
				// updateTargetUFName.
				WorkspaceJob j = 
						new WorkspaceJob("refresh name")
				{
					@Override
					public IStatus runInWorkspace(IProgressMonitor monitor)
							throws CoreException
					{
						updateTargetUFName(source);
						return Status.OK_STATUS;
					}
				};
				j.schedule();
			}
		}

		@Override
		public void moved(TreeNode source, TreeNode oldParent, TreeNode newParent)
		{
			updateTargetUFName(source);
		}
	};
	
	/**
	 * Opens a type-filtered node picker and installs the chosen node as target within one
	 * transaction.
	 */
	private Listener selBaseLink = new Listener()
	{
		@Override
		public void handleEvent(final Event event)
		{
			// Set true once the transaction is open and back to false after commit, so the finally
			// block rolls back only if something between the two threw.
			@SuppressWarnings("unused") boolean started = false;
			try
			{
				List<String> dirs = new ArrayList<String>();
				try
				{
					// Acts on the Insert key or a button selection; any other event changes
					// nothing.
					if(event.type==SWT.KeyDown&&event.keyCode==SWT.INSERT || event.type == SWT.Selection)
					{
						try
						{
							Set<String> types = new HashSet<String>();
							types.add("Requirement");
							types.add("TestPurpose");
							types.add("Comment");
							types.add("VirtualNode");
							SelectNodeDialog selDialog = 
									new SelectNodeByTypesDialog(parent.getShell(), 
									instancer.getTreeDB(),  
									types);
							// The picker lists only nodes of the four types above for which the
							// current iterator's checkTarget returns null.
							selDialog.setFilter(new ITreeNodeFilter()
							{
								@Override
								public boolean select(TreeNode n)
								{
									if(!types.contains(n.getType()))
									{
										return false;
									}
									if(instancer.getChildIterator().checkTarget(n)==null)
									{
										return true;
									}
									return false;
								}
							});
							if(selDialog.open()==Window.OK)
							{
								TreeNode selected = selDialog.getResult();
								if(selected==null)
								{
									// These returns happen before started is set, so finally does
									// not roll back.
									return;
								}
								if(!node.getTreeDB().startTransaction("Select target node"))
								{
									return;
								}
								started = true;
								// Clearing first detaches targetChange from the old target and
								// empties the target before the new node is checked and set.
								setTarget(null);
								setTarget(selected);
								node.saveAttributes();
								node.getTreeDB().commit();
								started = false;
							}
						}
						catch (Exception e)
						{
							// The exception is printed and swallowed; if it came after the
							// transaction opened, started is still true and finally rolls back.
							e.printStackTrace();
						}
					}
				}
				catch (Exception e1)
				{
				}
			}
			finally
			{
				if(started)
				{
					node.getTreeDB().rollback();
				}
			}
		}
	};
	/**
	 * Clears the target in its own transaction; if the transaction cannot start, nothing changes.
	 */
	private Listener clearBaseLink = new Listener()
	{
		@Override
		public void handleEvent(final Event event)
		{
			if(node.getTreeDB().startTransaction("Clear target node"))
			{
				setTarget(null);
				node.saveAttributes();
				node.getTreeDB().commit();
			}
		}
	};
	/**
	 * Appends an iteration variable; the cast relies on the "+" button existing only for
	 * REUSE_CARTESIAN.
	 */
	private Listener addChildGenLink = new Listener()
	{
		@Override
		public void handleEvent(Event event)
		{
			if(instancer.getTreeDB().
					startTransaction("Add parameter to iterator", true))
			{
				((ReuseRequalityChildIterator)instancer.getChildIterator()).
							addAttributeVar(instancer.getTreeDB());
				instancer.saveAttributes();
				instancer.getTreeDB().commit();
			}
			// Rows are rebuilt and relaid even when the transaction did not start, so the view
			// follows the model either way.
			updateChildGenList();
			childGenVars.layout();
			childGenVars.getParent().layout();
		}
	};
	
	/**
	 * Current focus listener of each row's combo, keyed by row index, kept so it can be removed
	 * before a new one is installed on the same combo.
	 */
	private Map<Integer, FocusListener> lastComboSelectionListeners 
		= new HashMap<Integer, FocusListener>();
	/**
	 * Current MouseDown listener of each row's delete button, keyed and replaced the same way.
	 */
	private Map<Integer, Listener> lastDelPressListeners = 
			new HashMap<Integer, Listener>();
	
	private String oldChildGenDescription = "";
	/**
	 * Disposes every child of specPanel and adds the variable area only for REUSE_CARTESIAN. It
	 * then fills that area through updateChildGenList and finally adds the "+" button.
	 */
	private void updateSpecPanel()
	{
		// Also returns at once when createComposite calls this before any node is bound.
		if(isDisposed||specPanel.isDisposed()||instancer==null||instancer.isDisposed())
		{
			return;
		}
		for(Control c:specPanel.getChildren())
		{
			c.dispose();
		}
	
		Composite childGenVarsBase = null;
		if(instancer.getChildIterator().
				getChildIteratorType()==RequalityChildIteratorType.REUSE_CARTESIAN)
		{
			Label tv = new Label(specPanel, SWT.NONE);
			tv.setText("It. vars:");
			tv.setBackground(specPanel.getBackground());
			tv.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP,
					false, false));
			childGenVarsBase = new Composite(specPanel, SWT.NONE);
			childGenVarsBase.setBackground(specPanel.getBackground());
			childGenVarsBase.setLayoutData(
					new GridData(GridData.FILL_BOTH));
			childGenVarsBase.setLayout(new GridLayout(1, true));
			childGenVars = new Composite(childGenVarsBase, SWT.NONE);
			childGenList.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			childGenVars.setLayout(new GridLayout(2, false));
			childGenVars.setBackground(specPanel.getBackground());
		}
		updateChildGenList();
		// Laying out here gives childGenList its real height, which the "+" button below copies as
		// its width and height.
		parent.layout();
		

		if(instancer.getChildIterator().getChildIteratorType()==RequalityChildIteratorType.REUSE_CARTESIAN)
		{
			addchildGen = new Button(childGenVarsBase, SWT.NONE);
			addchildGen.setText("+");
			// Enabled only while getAttributeNames reports at least one name.
			addchildGen.setEnabled(((ReuseRequalityChildIterator)instancer.
					getChildIterator()).getAttributeNames(instancer.getTreeDB()).size()>0);
			addchildGen.setFont(specFont);
			GridData gd = new GridData();
			gd.heightHint = 
					gd.widthHint = childGenList.getSize().y;
			addchildGen.setLayoutData(gd);
			addchildGen.addListener(SWT.MouseDown, addChildGenLink);
		}
		if(childGenVars!=null&&!childGenVars.isDisposed())
		{
			childGenVars.layout();
		}
		specPanel.layout();
	}
	
	/**
	 * Schedules a UI job that shows changedNode's name, or the instancer's target's when
	 * changedNode is null, writing a placeholder when there is no node or it is disposed.
	 */
	private void updateTargetUFName(final TreeNode changedNode)
	{
		UIJob j = new UIJob("update requality cnf")
		{
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor)
			{
				if(instancer==null||instancer.getTarget()==null)
				{
					target.setText("<Target node is not selected>");
				}
				TreeNode t = changedNode;
				if(t==null)
				{
					t = instancer.getTarget();
				}
				if((t==null||t.isDisposed())&&!target.isDisposed())
				{
					target.setText("<Target node is not selected>");
				}
				if(!target.isDisposed()&&t!=null)
				{
					target.setText(t.getUserFriendlyName());
				}
				return Status.CANCEL_STATUS;
			}
		};
		j.schedule();
	}
	
	private void updateTargetUFName()
	{
		updateTargetUFName(null);
	}
	
	/**
	 * Switches the instancer's target to selected, or clears it when selected is null. It
	 * validates through checkTarget, stores and saves the target, moves targetChange onto it and
	 * updates the text; callers open and commit the transaction.
	 */
	private void setTarget(TreeNode selected)
	{
		try
		{
			TreeNode old = instancer.getTarget();
			if(old!=null)
			{
				// Detached first, so the old target stops driving the text even if validation then
				// rejects selected.
				old.removeGuiChangeListener(targetChange);
			}
			// hide is true only while checkTarget runs and is reset on both outcomes.
			instancer.hide = true;
			String val = null;
			if(selected!=null&&instancer.getChildIterator()!=null)
			{
				val = instancer.getChildIterator().checkTarget(selected);
			}
			// A non-null result is the reason text: it is shown in an error dialog and the method
			// returns, leaving the stored target and the text as they were.
			if(val!=null)
			{
				instancer.hide = false;
				MessageDialog.openError(parent.getShell(), "Target selection", 
						new StringBuilder("Selected node of type ").
						append(selected.getTypeLabel()).
						append(" cannot be child of ").
						append(instancer.getUserFriendlyName(true)).
						append(" because:\n").
						append(val).toString());
				return;
			}
			instancer.hide = false;
			
			try
			{
				instancer.setTarget(selected);
				instancer.saveAttributes();
			}
			catch(RuntimeException e)
			{
				// A failing setTarget is reported, but the method goes on: selected still gets the
				// listener and its name in the text.
				e.printStackTrace();
				MessageDialog.openError(parent.getShell(), "Target selection", 
						new StringBuilder("Selected node cannot be target of ").
						append(instancer.getUserFriendlyName()).
						append(" because ").
						append(e.toString())
						.toString());
			}

			if(selected!=null)
			{
				selected.addGuiChangeListener(targetChange);
			}
		}
		catch(Exception e)
		{
			// Rolls back only while the storage is a TransactionStorage.
			if(instancer.getTreeDB().getStorage() instanceof TransactionStorage)
			{
				instancer.getTreeDB().rollback();
			}
			e.printStackTrace();
		}
		// Reached unless validation rejected selected, and done outside the try whatever happened
		// above.
		if(selected!=null)
		{
			target.setText(
					selected.getUserFriendlyName(true));
		}
		else
		{
			target.setText("");
		}
	}
	
	/**
	 * Detaches both change listeners so the node and its target stop calling into this section.
	 */
	@Override
	public void dispose()
	{
		if(instancer!=null)
		{
			instancer.removeGuiChangeListener(iteratorChange);
			TreeNode nd = instancer.getTarget();
			if(nd!=null)
			{
				nd.removeGuiChangeListener(targetChange);
			}
		}
	}
	/**
	 * Builds the widget tree top to bottom: label with Select/Clear buttons, the target text, the
	 * iteration-method row and specPanel. The returned composite becomes parent.
	 */
	public Composite createComposite(Composite par, TabbedPropertySheetPage aTabbedPropertySheetPage)
	{
		parent = aTabbedPropertySheetPage.getWidgetFactory().createComposite(par); 

		parent.setLayout(new GridLayout(1, true));
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(3, false));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		panel.setLayoutData(gd);
		
		Label l = new Label(panel, SWT.NONE);
		l.setText("Target:");
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		l.setBackground(parent.getBackground());
		panel.setBackground(parent.getBackground());
		selBaseButton = new Button(panel, SWT.PUSH);
		selBaseButton.setText(BUT_SEL);
		selBaseButton.setToolTipText(TITLE_SEL_BASE);
		selBaseButton.addListener(SWT.Selection, selBaseLink);
		clearBaseButton = new Button(panel, SWT.PUSH);
		clearBaseButton.setText(BUT_CLEAR);
		clearBaseButton.setToolTipText(TITLE_CLEAR_BASE);
		clearBaseButton.addListener(SWT.Selection, clearBaseLink);
		GridLayout layout = new GridLayout(3, false); 
		layout.marginHeight = 0; 
		layout.marginWidth = 0; 
		
		target = new Text(parent, SWT.READ_ONLY);
		target.setText("");
		target.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		target.setBackground(parent.getBackground());

		Composite row = new Composite(parent, SWT.NONE);
		row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		row.setLayout(new GridLayout(2, false));
		row.setBackground(parent.getBackground());

		l = new Label(row, SWT.NONE);
		l.setText("Iteration method:");
		l.setBackground(parent.getBackground());
		childGenList = new Combo(row, SWT.READ_ONLY);
		childGenList.add("Reuse");		
		childGenList.add("Base element");		

		childGenList.addModifyListener(new ModifyListener()
		{
			
			@Override
			public void modifyText(ModifyEvent e)
			{
				// Ignored while the database storage is a TransactionStorage, the same guard the
				// variable-row listeners use.
				if(isDisposed||instancer.getTreeDB().getStorage() instanceof TransactionStorage)
				{
					return;
				}
				RequalityChildIterator ci = instancer.getChildIterator();
				// No-op when nothing is selected or the selection already equals the current type,
				// so a select that keeps the type starts no transaction.
				if(ci!=null&&(childGenList.getSelectionIndex()==-1||
						ci.getChildIteratorType().ordinal()==
							childGenList.getSelectionIndex()))
				{
					return;
				}
				int sel = childGenList.getSelectionIndex();
				// Only reached with -1 when there is no iterator yet; the method then falls back
				// to index 0.
				if(sel<0)
				{
					sel = 0;
				}
				// Combo index maps straight to the enum: picking "Base element" gives sel 1 and
				// values()[1].
				final RequalityChildIteratorType type = RequalityChildIteratorType.values()[sel];
				
				if(instancer.getTreeDB().startTransaction("Change iterator type", true))
				{
					// The target is cleared before the iterator is replaced and set again
					// afterwards, so it is reapplied under the new iterator.
					TreeNode targ = instancer.getTarget();
					try
					{
						instancer.setTarget(null);
						// For sel 1 the attribute string is "1|UUID:|1".
						instancer.setChildIterator(RequalityChildIterator.fromAttributeString(null, 
								instancer, type.ordinal()+"|UUID:|"+Integer.toString(sel)));
						instancer.saveAttributes();
						instancer.setTarget(targ);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					// Commit runs even after a caught exception.
					instancer.getTreeDB().commit();
				}
				else
				{
					// When no transaction can start, the combo is put back on the current
					// iterator's type.
					childGenList.select(instancer.getChildIterator().getType().ordinal());
				}
				// The panel is rebuilt in both cases to match the resulting type.
				updateSpecPanel();
			}
		});
		
		specPanel = new Composite(parent, SWT.NONE);

		specPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		specPanel.setLayout(new GridLayout(2, false));
		specPanel.setBackground(parent.getBackground());
		updateSpecPanel();
		return parent;
	}
	
	/**
	 * Selects the current method in childGenList. For REUSE_CARTESIAN it then makes childGenVars
	 * hold exactly one row per iteration variable: it reuses, creates or trims rows and installs
	 * fresh listeners on each.
	 */
	private void updateChildGenList()
	{
		String newChildGenDesctiption = instancer.getStringAttributeValue("_childiterators");
		oldChildGenDescription = newChildGenDesctiption;
		if(newChildGenDesctiption==null)
		{
			oldChildGenDescription="";
		}
		
		RequalityChildIterator rci = instancer.getChildIterator();
		if(rci!=null)
		{			
			childGenList.select(rci.getChildIteratorType().ordinal());
		}
		else
		{
			// Without an iterator the combo shows the first method.
			childGenList.select(0);
			rci = instancer.getChildIterator();
		}
		
		if(rci!=null&&rci.getChildIteratorType()==RequalityChildIteratorType.REUSE_CARTESIAN)
		{
			ReuseRequalityChildIterator ci = 
					(ReuseRequalityChildIterator)rci;
			List<String> possibleVars = ci.getAttributeNames(instancer.getTreeDB());
			int i = 0;
			List<String> vars = ci.getAttributeVars();
			// Surplus rows are disposed from the end until there is one per variable; e.g. 3 rows
			// and 2 variables drops row 2.
			while(vars.size()<childGenVarsCombos.size())
			{
				int ind = childGenVarsCombos.size();
				childGenVarsCombos.get(ind-1).dispose();
				childGenVarsCombos.remove(ind-1);
				childGenVarsButtons.get(ind-1).dispose();
				childGenVarsButtons.remove(ind-1);
			}
			for(final String varName:vars)
			{
				final int j = i;
				Combo combo = null;
				Button button = null;
				// A new row is built when the index is past the lists or its combo was disposed.
				if(j>=childGenVarsCombos.size()||childGenVarsCombos.get(j).isDisposed())
				{
					combo = new Combo(childGenVars, SWT.READ_ONLY);
					childGenVarsCombos.add(combo);
					button = new Button(childGenVars, SWT.NONE);
					button.setFont(specFont);
					childGenVarsButtons.add(button);
					GridData gd = new GridData();
					gd.heightHint = gd.widthHint = childGenList.getSize().y;
					button.setLayoutData(gd);
					button.setText("\u2297");
				}
				else
				{
					combo = childGenVarsCombos.get(j);
					button = childGenVarsButtons.get(j);
					// A reused row first loses its old listeners and items, so each row keeps
					// exactly one of each.
					if(lastComboSelectionListeners.containsKey(j))
					{
						combo.removeFocusListener(lastComboSelectionListeners.get(j));
						button.removeListener(SWT.MouseDown, lastDelPressListeners.get(j));
						combo.removeAll();
					}
				}
				final Combo varCombo = combo;
				final Button varButton = button;
								
				// On focus loss, writes the combo's choice as variable j in a transaction, or
				// reverts the combo when no transaction can start.
				lastComboSelectionListeners.put(j, new FocusListener()
				{
					@Override
					public void focusLost(FocusEvent e)
					{
						if(e.widget.isDisposed()||instancer.getTreeDB().getStorage() instanceof TransactionStorage)
						{
							return;
						}
						if(varCombo.getText().equals(((ReuseRequalityChildIterator)instancer.getChildIterator()).
								getAttributeVar(j)))
						{
							return;
						}
						((Combo)e.widget).removeFocusListener(lastComboSelectionListeners.get(j));
						if(instancer.getTreeDB().startTransaction("Set parameter in iterator", true))
						{
							((ReuseRequalityChildIterator)instancer.getChildIterator()).
										setAttributeVar(instancer.getTreeDB(),
										j, varCombo.getText());
							instancer.saveAttributes();
							instancer.getTreeDB().commit();
						}
						else
						{
							((Combo)e.widget).select(((Combo)e.widget).indexOf(
									((ReuseRequalityChildIterator)instancer.getChildIterator())
									.getAttributeVar(j)));
						}
						((Combo)e.widget).addFocusListener(lastComboSelectionListeners.get(j));
					}
					
					@Override
					public void focusGained(FocusEvent e){}
				});
				lastDelPressListeners.put(j, new Listener()
				{
					
					@Override
					public void handleEvent(Event event)
					{
						if(event.widget.isDisposed()||instancer.getTreeDB().getStorage() instanceof TransactionStorage)
						{
							return;
						}
						
						if(instancer.getTreeDB().
								startTransaction("Remove parameter from iterator", true))
						{
							// The row is found by the button's current position, not j, because
							// earlier deletions shift rows up.
							int id = childGenVarsButtons.indexOf(event.widget);
							((ReuseRequalityChildIterator)instancer.getChildIterator()).
										removeAttributeVar(instancer.getTreeDB(), id);
							event.widget.dispose();
							childGenVarsCombos.get(id).dispose();
							childGenVarsCombos.remove(id);
							childGenVarsButtons.remove(id);
							// Map entries above the removed row move down one key; deleting row 1
							// of 3 copies entry 2 to key 1, and key 2 is then removed.
							for(int i=id;i<childGenVarsCombos.size();i++)
							{
								lastComboSelectionListeners.put(i, lastComboSelectionListeners.get(i+1));
								lastDelPressListeners.put(i, lastDelPressListeners.get(i+1));
							}
							lastComboSelectionListeners.remove(childGenVarsCombos.size());
							lastDelPressListeners.remove(childGenVarsCombos.size());
							instancer.getTreeDB().commit();
						}
						// Rows are rebuilt even when no transaction could start.
						updateChildGenList();
						childGenVars.layout();
						childGenVars.getParent().layout();
					}
				});

				// Names starting with "_" are skipped and k counts only added names, so tosel is a
				// combo index: for [_id, name, prio] and varName prio the items are name, prio and
				// tosel is 1; an unmatched name leaves 0.
				int tosel = 0;
				int k = 0;
				for(String name:possibleVars)
				{
					if(name.startsWith("_"))
					{
						continue;
					}
					varCombo.add(name);
					if(name.equals(varName))
					{
						tosel = k;
					}
					k++;
				}
				varCombo.select(tosel);
				varCombo.addFocusListener(lastComboSelectionListeners.get(j));
				varButton.addListener(SWT.MouseDown, lastDelPressListeners.get(j));
				i++;
			}
		}
		parent.layout();
		parent.redraw();
	}
		
	/**
	 * Lays out par, builds the section's widgets through createComposite and then creates
	 * specFont.
	 */
	@Override
	public void 
	createControls(Composite par, TabbedPropertySheetPage aTabbedPropertySheetPage)
	{
		super.createControls(parent, aTabbedPropertySheetPage);
		par.setLayout(new GridLayout(1, true));
		par.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent = createComposite(par, aTabbedPropertySheetPage);
		
		specFont = new Font(aTabbedPropertySheetPage.getSite().getShell().getDisplay(), 
				"Monospaced", 14, SWT.NORMAL);
	}
	
	/**
	 * Binds the section to a VirtualNode, moving iteratorChange from the previous instancer and
	 * rebuilding the panel; it does nothing for other node types or once widgets are disposed.
	 */
	@Override
	protected void setTreeNode(TreeNode node)
	{
		if((node instanceof VirtualNode)&&!isDisposed&&!target.isDisposed())
		{
			if(this.instancer!=null)
			{
				this.instancer.removeGuiChangeListener(iteratorChange);
			}
			this.instancer = (VirtualNode) node;
			if(isDisposed)
			{
				return;
			}
			if(!target.isDisposed())
			{
				target.setText("");
			}
			// The lists and maps are emptied because updateSpecPanel disposes every old row
			// widget, so all rows are built afresh.
			childGenVarsCombos.clear();
			childGenVarsButtons.clear();
			lastComboSelectionListeners.clear();
			lastDelPressListeners.clear();
			updateSpecPanel();
			switch(instancer.getChildIterator().getChildIteratorType())
			{
			default:
				if(instancer.getTarget()!=null)
				{
					TreeNode t = instancer.getTarget();
					// Removed before being added, so targetChange stays registered only once on
					// the target.
					t.removeGuiChangeListener(targetChange);
					target.setText(t.getUserFriendlyName());
					t.addGuiChangeListener(targetChange);
				}
				if(addchildGen!=null&&!addchildGen.isDisposed())
				{
					// The same for the "+" button, which updateSpecPanel has just wired already.
					addchildGen.removeListener(SWT.MouseDown, addChildGenLink);
					addchildGen.addListener(SWT.MouseDown, addChildGenLink);
				}
				break;
			}
			node.addGuiChangeListener(iteratorChange);
			parent.layout();
			parent.redraw();
		}
	}
}
