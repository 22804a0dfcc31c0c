/*
 * Edits a list-valued table cell through a modal dialog. openDialogBox reads the selected row's
 * data as an Attribute, a ListValue or a ValueItem and turns it into a ListValue. The dialog then
 * shows the elements in a sorted TableViewer, with an element type combo and up, down and remove
 * icon columns. Row order comes from each ValueItem's double id. Moves assign an id between the
 * neighbours' ids and then rebuild the list. The per-type lists in vals are shared between the
 * editor and the dialog. On OK the list stored for the chosen type becomes the new ListValue.
 */
package com.galdafen.requality.eclipse.views.atypeeditors;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.eclipse.Activator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ListValueEditor extends DialogCellEditor {

  /**
   * Element lists keyed by element type, so switching the combo back and forth keeps a separate
   * list per type; entries persist for the lifetime of this editor instance.
   */
  private Map<AttributeType, List> vals = new HashMap<AttributeType, List>();

  /**
   * Element type currently edited; it selects the list in vals, the cell editor and the label
   * formatting, and is the type of the returned ListValue.
   */
  private AttributeType lasttype;

  private static final String TITLE = "List Values Editor";

  private TreeNode node;

  private static String inds = "";

  /**
   * Attribute key, set only when an Attribute row is opened, used as the prefix of reference
   * labels such as key[2].
   */
  private String name;

  /**
   * When set, the list edited for an Attribute row is the attribute's value (for example reference
   * items as ReferenceValue), as the attributes table reads it back; otherwise its raw value.
   */
  private boolean attributeValue = false;

  public ListValueEditor(TreeNode node, Composite table, int style) {
    super(table, style);
    this.node = node;
  }

  public ListValueEditor(TreeNode node, Composite table, int style, boolean attributeValue) {
    this(node, table, style);
    this.attributeValue = attributeValue;
  }

  /**
   * Opening expects a selected row in the parent Table, since getSelection()[0] is read without a
   * check. It returns a new ListValue on OK, or null when the dialog is cancelled.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected Object openDialogBox(Control cellEditorWindow)
  {
    Object o = ((Table) cellEditorWindow.getParent()).getSelection()[0].getData();
    List val = null;
    ListValue ol;
    
    if (o instanceof Attribute)
    {
      Attribute a = (Attribute) o;
      name = a.getKey();
      // The cast assumes the attribute holds a ListValue; attributeValue chooses between the
      // attribute's value and its raw value.
      ol = (ListValue) (attributeValue ? a.getValue() : a.getRawValue());
    }
    else 
      if (o instanceof ListValue)
        ol = (ListValue) o;
      else {
        //item
        o = ((ValueItem)o).getValue();
        // A nested list row whose value is a plain List is wrapped as a STRING list.
        if (o instanceof ListValue) 
          ol = (ListValue) o;
        else
          ol = new ListValue(AttributeType.STRING, (List) o);
      }
    
    // lasttype must be set before the dialog is built, because the ListDialog constructor files
    // the values under it.
    lasttype = ol.getType();
    val = ol.getValues();

    ListDialog ld = new ListDialog(cellEditorWindow.getShell(), val);
    if (ld.open() == Dialog.OK)
      return ld.getResult();
    else
      return null;
  }

  /**
   * Wraps one list element with a double id that only orders the rows, so an element can move
   * between two rows by taking a fractional id.
   */
  protected class ValueItem
  {
    private Object value;

    public ValueItem(Object val, double id)
    {
      value  = val;
      ind = id;
    }

    public Object getValue()
    {
      return value;
    }

    @Override
    public String toString()
    {
      if (value == null)
        return "";
      return value.toString();
    }

    /**
     * A null value is ignored, so an edit can never clear an element back to null.
     */
    public void setValue(Object newValue)
    {
      if (newValue == null)
        return;
      value = newValue;
    }

    private double ind = 0;

    public double getId()
    {
      return ind;
    }

    public void setId(double id)
    {
      ind = id;
    }

    /**
     * Equality needs the same id and the identical value object (reference comparison), which is
     * how getNextId and getPreviousId find a row's item.
     */
    public boolean equals(Object obj)
    {
      if (!(obj instanceof ValueItem))
        return false;
      if (((ValueItem) obj).getId() == this.getId() && ((ValueItem) obj).getValue() == this.getValue())
        return true;
      return false;
    }
  }

  /**
   * Edits the list in a TableViewer whose last row is always a placeholder with id
   * Double.MAX_VALUE, used to append new values.
   */
  private class ListDialog extends Dialog {
    boolean sure = false;

    /**
     * Closing without OK asks for confirmation when the enclosing cell editor has been marked
     * dirty; sure is set by okPressed to skip that prompt.
     */
    @Override
    public boolean close() {
      if (!sure && isDirty() && !MessageDialog.openConfirm(PlatformUI
          .getWorkbench().getActiveWorkbenchWindow().getShell(),
          "Cancel request",
          "Are you sure want to cancel all changes?"))
        return false;
      return super.close();
    }

    /**
     * Registers the incoming list as the list for lasttype before any widget exists, so
     * createDialogArea and getResult find it in vals.
     */
    public ListDialog(Shell shell, List value) {
      super(shell);
      vals.put(lasttype, value);
      setShellStyle(super.getShellStyle() | SWT.RESIZE);
    }

    /**
     * Builds the result from whatever list is stored for the type chosen last, which okPressed
     * replaces with the table's contents.
     */
    public Object getResult() {
      return new ListValue(lasttype, vals.get(lasttype));
    }

    public int MAXATTRID;

    @Override
    protected Control createDialogArea(Composite parent)
    {
      Composite container = createClientContainer(parent, 1);
      container.setLayoutData(new GridData(GridData.FILL_BOTH));

      Composite topPanel = new Composite(container, SWT.NULL);
      GridLayout gl = new GridLayout(1, false);
      gl.marginWidth = 0;
      gl.marginHeight = 0;
      topPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      topPanel.setLayout(gl);

      // Combo entries follow AttributeType.visibleValues(), and the selection index is compared
      // with ordinal(), so this relies on the visible types being listed in ordinal order from the
      // first.
      ltype = new Combo(topPanel, SWT.NULL);
      ltype.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      for (AttributeType at : AttributeType.visibleValues())
        ltype.add(at.toString());
      ltype.select(lasttype.ordinal());
      // Choosing another type shows that type's list, creating an empty one on first use; the list
      // of the previous type is kept in vals.
      ltype.addSelectionListener(new SelectionListener() {

        public void widgetSelected(SelectionEvent e) {
          int ind = ltype.getSelectionIndex();
          if (ind < 0) return;
          if (lasttype.ordinal() != ind) {
            lasttype = AttributeType.visibleValues()[ind];
            if (vals.get(lasttype) == null)
                vals.put(lasttype, new ArrayList());
            table.setInput(vals.get(lasttype));
            table.refresh();
          }

        }

        public void widgetDefaultSelected(SelectionEvent e) {
        }

      });
      
      // Focus loss repeats the selection handling so a type change is applied even if no selection
      // event arrived.
      ltype.addFocusListener(new FocusListener()
        {

          public void focusLost(FocusEvent e) {
            int ind = ltype.getSelectionIndex();
            if (ind < 0) return;
            if (lasttype.ordinal() != ind) {
              lasttype = AttributeType.visibleValues()[ind];
              if (vals.get(lasttype) == null)
                vals.put(lasttype, new ArrayList());
              table.setInput(vals.get(lasttype));
              table.refresh();
            }
          }

          public void focusGained(FocusEvent e)
          {
          }
          
        });

      // SWT.SINGLE keeps one selected row, which the keyboard moves and removeSelected rely on.
      Table basetable  = new Table(container, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
      GridData gd = new GridData(GridData.FILL_HORIZONTAL);
      gd.heightHint = 250;
      basetable.setLayoutData(gd);
      
      table = new TableViewer (basetable);
      

      TableViewerColumn column = new TableViewerColumn(table, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
      column.getColumn().setText("value") ;
      column.getColumn().setWidth(300) ;
      column.getColumn().setResizable(true) ;
      column.getColumn().setMoveable(true) ;
      
      // The value column edits elements with an editor chosen by lasttype; an edit on the
      // placeholder turns it into a real element.
      column.setEditingSupport(new EditingSupport(column.getViewer())
      {
        @Override
        protected void setValue(Object element, Object value)
        {
           ValueItem it = (ValueItem) element;
           if (value == null || it == null) return;
           // Editing the placeholder gives it an id one above the last real row, read at cnt - 2
           // because the placeholder sits at cnt - 1; with only the placeholder present the id
           // becomes 1.
           if (it.getId() == Double.MAX_VALUE)
           {
             int cnt = table.getTable().getItemCount();
             if (cnt > 1)
               it.setId(((ValueItem)table.getTable().getItems()[cnt - 2].getData()).getId() + 1.0);
             else 
               it.setId(1);
           }
           // A ValueItem returned by the cell editor only rebinds the local variable, so only
           // plain values are stored into the item.
           if (!(value instanceof ValueItem))
           {
             it.setValue(value);
           } else
               it =  (ValueItem) value;
           markDirty();
           table.refresh(it);
           // If the last row is no longer the placeholder, a fresh one is added so there is always
           // an empty row to type into.
           if (((ValueItem)table.getTable().getItems()[table.getTable().getItemCount() - 1].getData()).getId() != Double.MAX_VALUE)
              table.add(new ValueItem(null,Double.MAX_VALUE));  
          
        }
  
        @Override
        protected Object getValue(Object element)
        {
          // Empty items start editing from the type's default value rather than null.
          Object o = ((ValueItem)element).getValue(); 
          if (o == null)
            o = AttributeType.getDefaultValue(lasttype);
           
          return o;
        }
  
        @Override
        protected CellEditor getCellEditor(Object element)
        {
          // A new cell editor is created on every edit for the current lasttype.
          return getEditor(node, lasttype,table.getTable(), SWT.FULL_SELECTION);
        }
  
        @Override
        protected boolean canEdit(Object element)
        {
          return true;
        }
        
      });

      //up
      TableViewerColumn cup = new TableViewerColumn(table, SWT.FULL_SELECTION);
      cup.getColumn().setResizable(false) ;
      cup.getColumn().setWidth(25) ;
      // The up column uses canEdit as a click handler: it moves the row and returns false so no
      // text editor opens; setValue and getValue are never used.
      cup.setEditingSupport(new EditingSupport(cup.getViewer())
      {
        @Override
        protected void setValue(Object element, Object value)
        {
        }
  
        @Override
        protected Object getValue(Object element)
        {
          return "";
        }
  
        @Override
        protected CellEditor getCellEditor(Object element)
        {
          return new TextCellEditor();
        }
  
        // The placeholder row cannot be moved.
        @Override
        protected boolean canEdit(Object element)
        {
          if (((ValueItem)element).getId() == Double.MAX_VALUE) return false;
          moveUp(element);
          return false;
        }
        
      });
      
      //down
      TableViewerColumn cdown = new TableViewerColumn(table, SWT.FULL_SELECTION);
      cdown.getColumn().setResizable(false) ;
      cdown.getColumn().setWidth(25) ;
      // Same click pattern as the up column, moving the row one place down.
      cdown.setEditingSupport(new EditingSupport(cup.getViewer())
      {
        @Override
        protected void setValue(Object element, Object value)
        {
        }
  
        @Override
        protected Object getValue(Object element)
        {
          return "";
        }
  
        @Override
        protected CellEditor getCellEditor(Object element)
        {
          return new TextCellEditor();
        }
  
        @Override
        protected boolean canEdit(Object element)
        {
          if (((ValueItem)element).getId() == Double.MAX_VALUE) return false;
          moveDown(element);
          return false;
        }
        
      });
      
      //remove
      TableViewerColumn cdel = new TableViewerColumn(table, SWT.FULL_SELECTION);
      cdel.getColumn().setResizable(false) ;
      cdel.getColumn().setWidth(25) ;
      cdel.setEditingSupport(new EditingSupport(cup.getViewer())
      {
        @Override
        protected void setValue(Object element, Object value)
        {
        }
  
        @Override
        protected Object getValue(Object element)
        {
          return "";
        }
  
        @Override
        protected CellEditor getCellEditor(Object element)
        {
          return new TextCellEditor();
        }
  
        // Removes the clicked element from the viewer and marks the editor dirty; the placeholder
        // cannot be removed.
        @Override
        protected boolean canEdit(Object element)
        {
          if (((ValueItem)element).getId() == Double.MAX_VALUE) return false;
          table.remove(element);
          markDirty();
          return false;
        }
        
      });
      
      // Column 0 shows the element text; columns 1 to 3 show only the up, down and remove icons,
      // which the placeholder row never gets.
      table.setLabelProvider(new ITableLabelProvider()  {

        public Image getColumnImage(Object element, int columnIndex)
        {
          if (columnIndex == 3 && ((ValueItem) element).getId() != Double.MAX_VALUE) 
            return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ELCL_REMOVE);
          else
          if (columnIndex == 1 && ((ValueItem) element).getId() != Double.MAX_VALUE) 
            return Activator.getDefault().getImageRegistry().get("arrowup");
          else
          if (columnIndex == 2 && ((ValueItem) element).getId() != Double.MAX_VALUE) 
            return Activator.getDefault().getImageRegistry().get("arrowdown");
          else
            return null;
        }

        public String getColumnText(Object element, int columnIndex)
        {
          if (columnIndex == 0)
          {
            // Reference elements are shown as link labels whose path is name[row index], with the
            // index found by getIndex.
            if (lasttype == AttributeType.REFERENCE && ((ValueItem) element).getId() != Double.MAX_VALUE) 
            return TreeNode.getLinkLabel(node, ((ValueItem)element).getValue().toString(), name + "[" + getIndex((ValueItem) element) + "]");
            
            if (((ValueItem)element).getValue() == null) 
              return "";
    
            return Attribute.valueToString(lasttype, ((ValueItem)element).getValue());
          }
          else
          return null;
        }
        
        // binary search of the row position by the item id
        private int getIndex(ValueItem vi) {
          
          // Binary search over the table rows by id. If a row has no data, its id is taken as the
          // average of the nearest rows with data on each side, and k and m let the bounds skip
          // past those rows. Example with ids 1, 2, 3, MAX searching 3: ci 1 with c 2 gives l 2,
          // then ci 2 with c 3 matches and returns 2.
          TableItem[] its = table.getTable().getItems();
          int l = 0, k = -1, m = -1;
          int r = its.length - 1;
          int ci = (l + r)/2;
          ValueItem vi2 = (ValueItem) its[ci].getData();
          double c = 0;
          if (vi2 != null) {
            c = vi2.getId();
          }
          else
          {
            k = ci - 1; m = ci + 1; 
            while (k > 0 && its[k].getData() == null) k--;
            while (m < its.length - 1 && its[m].getData() == null) m ++;
            c = (((ValueItem)its[k].getData()).ind + ((ValueItem)its[m].getData()).ind)/2;
          }
          while (l < r)
          {
            if (vi.getId() > c)
              l = m != -1 ? m : ci + 1;
            if (vi.getId() < c)
              r = k != -1 ? k : ci - 1;
            
            k = -1; m = -1;
            
            if (vi.getId() == c) return ci;
            
            ci = (l + r)/2;
           
            vi2 = (ValueItem) its[ci].getData();
            if (vi2 != null) {
              c = vi2.getId();
            }
            else
            {
              k = ci - 1; m = ci + 1; 
              while (k > 0 && its[k].getData() == null) k--;
              while (m < its.length - 1 && its[m].getData() == null) m ++;
              c = (((ValueItem)its[k].getData()).ind + ((ValueItem)its[m].getData()).ind)/2;
            }
          }
          // When no exact match is found, the left bound is returned as the position.
          return l;
        }

        public void addListener(ILabelProviderListener listener)
        {
        }

        public void dispose()
        {
        }

        public boolean isLabelProperty(Object element, String property)
        {
          return true;
        }

        public void removeListener(ILabelProviderListener listener)
        {
        }
        
      });
      
      // Sorting by id keeps rows in list order and the MAX_VALUE placeholder last.
      table.setSorter(new ViewerSorter()
      {
        
        @Override
        public int compare(Viewer viewer, Object e1, Object e2)
        {
          
          if (e1 instanceof ValueItem && e2 instanceof ValueItem)
            return ((Double)((ValueItem)e1).getId()).compareTo(((Double)((ValueItem) e2).getId()));
          else
            return super.compare(viewer, e1, e2);
              
        }}
      );
      


      // The input is the raw list for lasttype.
      table.setContentProvider(new IStructuredContentProvider()
      {
        public Object[] getElements(Object inputElement)
        {
          List l = (List) inputElement;
          // One slot more than the list for the placeholder. Items get ids 1 to n, because the
          // array index is evaluated before the post-increment while the ValueItem receives the
          // incremented i.
          Object[] vals = new Object[l.size() + 1];
          int i = 0;
          for (Object o : l)
            if (o instanceof ValueItem)
               vals[i ++] = o;
            else
               vals[i ++] = new ValueItem(o,i);
          vals[vals.length - 1] = new ValueItem(null,Double.MAX_VALUE);
          return vals;
        }

        public void dispose()
        {
        }

        public void inputChanged(Viewer viewer, Object oldInput,
            Object newInput)
        {
        }
        
      }) ;
    
      // Guards against a null list, for example when the opened value had no values.
      if (vals.get(lasttype) == null)
          vals.put(lasttype, new ArrayList());

      table.setInput(vals.get(lasttype));

      // Keyboard shortcuts: Enter confirms, Delete removes the selected row, F2 edits column 0,
      // and Ctrl+Up or Ctrl+Down moves the selected row and keeps the selection on it.
      basetable.addKeyListener(new KeyListener() {

        public void keyReleased(KeyEvent e) {
        }

        public void keyPressed(KeyEvent e) {
          if (e.keyCode == SWT.CR) {
            okPressed();
          }
          if (e.keyCode == SWT.DEL) {
            removeSelected();
          }
          if (e.keyCode == SWT.F2)
          {
            StructuredSelection ss = (StructuredSelection) table.getSelection();
            if (ss != null && !ss.isEmpty()) {
              Object o = ss.getFirstElement();
              table.editElement(o, 0);
            }
          }
          
          //up
          if (e.keyCode == SWT.ARROW_UP && (e.stateMask & SWT.CTRL) != 0) {
            StructuredSelection ss = (StructuredSelection) table.getSelection();
            if (ss != null && !ss.isEmpty() && ((ValueItem) ss.getFirstElement()).getId() != Double.MAX_VALUE) {
              Object o = ss.getFirstElement();
              int ind = table.getTable().getSelectionIndex();
              moveUp(o);
              // After moveUp the input is rebuilt, so the row is reselected by its new index,
              // clamped at 0.
              table.setSelection(new StructuredSelection(table.getTable().getItem(ind > 0 ? ind - 1 : 0).getData()));
              
            }
            
          }
          if (e.keyCode == SWT.ARROW_DOWN && (e.stateMask & SWT.CTRL) != 0) {
            StructuredSelection ss = (StructuredSelection) table.getSelection();
            if (ss != null && !ss.isEmpty()) {
              Object o = ss.getFirstElement();
              int ind = table.getTable().getSelectionIndex();
              moveDown(o);
              // The selection is cleared and then set to the row below, clamped to the last row.
              table.setSelection(new StructuredSelection());
              int limit = table.getTable().getItemCount() - 1; 
              table.setSelection(new StructuredSelection(table.getTable().getItem(ind < limit ? ind + 1 : limit).getData()));
            }
          }
        }

      });

      getShell().setText(TITLE);
      getShell().setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT));
      return container;
    }

    /**
     * Gives the item an id just after the next row and re-sorts. The list is then rebuilt from a
     * TreeMap keyed by id, so ids must be distinct or values would collapse into one entry. The
     * new input renumbers the ids from 1.
     */
    protected void moveDown(Object element)
    {
      ValueItem vi = (ValueItem) element;
      vi.setId(getNextId(vi));
      table.refresh(vi);
      SortedMap<Double, Object> v = new TreeMap<Double, Object>();
      for(TableItem ti : table.getTable().getItems())
      {
        ValueItem vi2 = (ValueItem) ti.getData();
        v.put(vi2.getId(), vi2.getValue());
      }
      // Drops the placeholder so it does not become a list element.
      v.remove(Double.MAX_VALUE);
      markDirty();
      vals.put(lasttype,new ArrayList(v.values()));
      table.setInput(vals.get(lasttype));
      table.refresh();
    }

    /**
     * Mirror of moveDown using getPreviousId; the rebuilt list is renumbered the same way.
     */
    protected void moveUp(Object element)
    {
      ValueItem vi = (ValueItem) element;
      vi.setId(getPreviousId(vi));
      table.refresh(vi);
      SortedMap<Double, Object> v = new TreeMap<Double, Object>();
      for(TableItem ti : table.getTable().getItems())
      {
        ValueItem vi2 = (ValueItem) ti.getData();
        v.put(vi2.getId(), vi2.getValue());
      }
      v.remove(Double.MAX_VALUE);
      vals.put(lasttype,new ArrayList(v.values()));
      markDirty();
      table.setInput(vals.get(lasttype));
      table.refresh();
    }

    /**
     * Returns an id that sorts the item one place earlier. The first row keeps its id and the
     * second gets the first id minus 1. Otherwise it takes the average of the two rows before it:
     * with ids 1, 2, 3 moving 3 gives 1.5.
     */
    protected double getPreviousId(ValueItem vi)
    {
      TableItem[] tis = table.getTable().getItems();
      if (tis.length > 0)
      {
        if (tis[0].getData().equals(vi)) return vi.getId();
        if (tis.length > 1 && tis[1].getData().equals(vi)) return ((ValueItem)tis[0].getData()).getId() - 1;
          for (int i = 2; i < tis.length; i++)
            if (tis[i].getData().equals(vi))
              return (((ValueItem)tis[i - 2].getData()).getId() + ((ValueItem)tis[i - 1].getData()).getId())/2.0;            
      } 
      return vi.getId();
    }

    /**
     * Returns an id that sorts the item one place later. The last real row keeps its id because
     * the placeholder follows it, and the row before it gets the next id plus 1. Otherwise it
     * takes the average of the next two ids: with ids 1, 2, 3, MAX, moving 1 gives 2.5 and moving
     * 2 gives 4.
     */
    protected double getNextId(ValueItem vi)
    {
      TableItem[] tis = table.getTable().getItems();
      for (int i = 0; i < tis.length; i++)
          if (tis[i].getData().equals(vi))
          {
            if (i+2 >= tis.length) return vi.getId(); //last value
            if (i+3 >= tis.length) return (((ValueItem)tis[i + 1].getData()).getId() + 1); //up 1
            return (((ValueItem)tis[i + 1].getData()).getId() + ((ValueItem)tis[i + 2].getData()).getId())/2.0; //average
          }
      return vi.getId();
    }

    /**
     * Maps the element type to its cell editor; a LIST element reopens this editor for a nested
     * list.
     */
    protected CellEditor getEditor(TreeNode node, AttributeType lasttype, Composite table,
      int style)
    {
      if (lasttype == AttributeType.STRING)
        return new TextCellEditor(table, style);
      if (lasttype == AttributeType.LIST)
        return new ListValueEditor(node, table, style);
      if (lasttype == AttributeType.INT)
        return new IntValueEditor(table, style);
      if (lasttype == AttributeType.BOOL)
        return new BoolValueEditor(table, style);
      if (lasttype == AttributeType.FLOAT)
        return new FloatValueEditor(table, style);
      if (lasttype == AttributeType.REFERENCE)
        return new ReferenceValueEditor(node, table, style);
      if (lasttype == AttributeType.RESOURCE)
        return new ResourceValueEditor(table, style);

      // Types not listed here have no editor.
      return null;
    }

    private void insertAfterSelected() {
      int ind = table.getTable().getSelectionIndex();
      if (ind == -1)
        ind = table.getTable().getItemCount() - 1;
      double d = 1.0;  
      if (ind > 0)
          d = getNextId((ValueItem) table.getTable().getItem(ind).getData());
      table.insert(new ValueItem("", d), ind);
    }

    /**
     * Removes the selected widget row, unless it is the placeholder, then selects the row now at
     * that index or the previous one if the last row was removed. okPressed reads the widget rows,
     * so the removed value is left out of the result.
     */
    private void removeSelected() {
      Table t = table.getTable();
      int sel = t.getSelectionIndex();
      if (sel > -1 && sel < t.getItemCount()) {
        if (((ValueItem)t.getItem(sel).getData()).getId() == Double.MAX_VALUE)
          return;
        t.remove(sel);
        t.setFocus();
        if (sel >= t.getItemCount()) {
          t.select(sel - 1);
          t.setFocus();
        } else {
          t.select(sel);
          t.setFocus();
        }
      }
    }

    /**
     * Creates and returns the container for the dialog's UI
     * 
     * @param parent
     *          the parent component
     * @return the container
     */
    private Composite createClientContainer(Composite parent, int span) {
      Composite container = new Composite(parent, SWT.NONE);
      container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      GridLayout layout = new GridLayout();

      layout.marginHeight = 10;
      layout.marginWidth = 10;
      layout.verticalSpacing = 2;
      layout.numColumns = span;
      container.setLayout(layout);

      return container;
    }

    private Combo ltype;

    public TableViewer table;

    /**
     * Collects the values of every row except the last one, which is the placeholder, and stores
     * them as the list for lasttype, which getResult returns.
     */
    @Override
    protected void okPressed() {
      sure = true;
      ArrayList<Object> l = new ArrayList<Object>();
      Object val;
      TableItem[] items = table.getTable().getItems();
      // the last row is the empty placeholder for new values
      for (int i = 0; i < items.length - 1; i++)
      {
        TableItem s = items[i];
        val = s.getData();
        if (val != null)
        {
          if (val instanceof ValueItem)
            l.add(((ValueItem)val).getValue());
          else
            l.add(val);
        }
      }
      // Replaces the stored list so that reordering and removals done in the table become the
      // result.
      vals.put(lasttype, l);
      sure = true;
      super.okPressed();
    }

  }

}
