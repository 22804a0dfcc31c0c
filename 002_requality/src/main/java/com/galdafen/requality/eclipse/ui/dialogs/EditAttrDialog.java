/*
 * Edits one attribute's name and value in a modal dialog and returns the result through getKey and
 * getValue. createDialogArea always builds a name field. By the target type it adds a typed value
 * field, a reorderable table of strings for LIST, or nothing more for RESOURCE. Every edit re-runs
 * getNameError and getValueError; together they enable or disable OK, and error decorations mark
 * the faulty field. okPressed copies the trimmed name and the collected value into curVal, so
 * until OK is pressed the getters return the constructor arguments.
 */
package com.galdafen.requality.eclipse.ui.dialogs;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class EditAttrDialog extends Dialog {
	/**
	 * True when the text, after trimming and dropping one leading minus sign, holds only '0'
	 * characters and at most one '.'. For example "-0.00" and "0" pass, and an empty or
	 * all-whitespace text also counts as zero.
	 */
	private boolean isZero(String val, boolean onedot) {
		val=val.trim();
		if( val.length()>0 && val.charAt(0)=='-' )
			val=val.substring(1);
		int dc=0;
		for(int i=0; i<val.length(); i++ )
			if( val.charAt(i)!='0' )
				if( val.charAt(i)=='.' ) {
					if( ++dc>1 )
						return false;
				}
				else
					return false;
		return true;
	}
	/**
	 * Returns the message for the value field under the current target type, or null when the text
	 * is acceptable; types other than BOOL, FLOAT and INT accept any text. BOOL needs "true" or
	 * "false" in any letter case, with no surrounding spaces.
	 */
	private String getValueError(String val) {
		String err=null;
		if( targetType==AttributeType.BOOL || targetType==AttributeType.FLOAT || targetType==AttributeType.INT ) {
			if( targetType==AttributeType.BOOL && !val.toLowerCase().equals("true") && !val.toLowerCase().equals("false") )
				err=BOOL_ERROR;
			if( targetType==AttributeType.FLOAT ) {
				String prevErr=err; err=FLOAT_ERROR;
				try {
					// Float.parseFloat tolerates surrounding whitespace and exponent forms such as
					// "1e3". A result no larger than 0.0001 in magnitude passes only if the text
					// itself is a plain zero, so "0.0" passes but "0.00005" gets FLOAT_ERROR.
					if( Math.abs(Float.parseFloat(val))>0.0001 || isZero(val, true) )
						err=prevErr;
				}
				catch(NumberFormatException ex) {
					err=FLOAT_ERROR;
				}
			}
			// Integer.parseInt accepts no spaces and nothing outside int range, so " 5" or
			// "3000000000" yields INT_ERROR.
			if( targetType==AttributeType.INT ) {
				String prevErr=err; err=INT_ERROR;
				try {
					// Any nonzero parse passes. A zero parse passes only when the text is all
					// zeros.
					if( Math.abs(Integer.parseInt(val))>0 || isZero(val, false) )
						err=prevErr;
				}
				catch(NumberFormatException ex) {
					err=INT_ERROR;
				}
			}
		}
		return err;
	}
	
	/**
	 * Runs on every change of the name field. Both errors are recomputed so that OK reflects the
	 * whole form; value is null for LIST and RESOURCE, where only the name counts. OK is null when
	 * name.setText in createDialogArea fires this before the button bar exists. Only the name
	 * decoration is updated here.
	 */
	ModifyListener updateDecorator=new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			String err=getNameError(name.getText().trim());
			String err2 = value!=null?getValueError(value.getText()):null;
			if( getButton(IDialogConstants.OK_ID)!=null) {
				if( err==null && err2==null )					
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				else
					getButton(IDialogConstants.OK_ID).setEnabled(false);
			}
			if(err!=null) {
				attrNameDecorator.setDescriptionText(err); attrNameDecorator.show();}
			else
				attrNameDecorator.hide();
		}
	};
	/**
	 * Counterpart of the name listener for the value field, updating only the value decoration.
	 * Its first run comes from value.setText in createDialogArea, while the name field is still
	 * empty and OK does not exist yet, so that run only decorates the value.
	 */
	ModifyListener valueUpdateDecorator=new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			String err2 = getNameError(name.getText().trim());
			String err = getValueError(value.getText());
			if( getButton(IDialogConstants.OK_ID)!=null) {
				if( err==null && err2==null )					
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				else
					getButton(IDialogConstants.OK_ID).setEnabled(false);
			}
			if( err!=null) {
				attrValueDecorator.setDescriptionText(err); attrValueDecorator.show(); }
			else
				attrValueDecorator.hide();
		}
	};
	static String TITLE="Attribute Editor";
	static String LBL_NAME="Input a name of the attribute:";
	static String LBL_VALUE="Input a value of the attribute:";
	static String LBL_VALUE2="Attribute values:";
	static String MES_EXIST="Attribute with the same name already exists";
	static String MES_EMPTY="Name of the attribute can not be empty";
	static String MES_WRONG_FORMAT="Name contains illegal characters or starts with _ or $";
	static String BOOL_ERROR="Value of BOOL attribute must be 'true' or 'false'";
	static String FLOAT_ERROR="Value of FLOAT attribute must be in numerical format with '.' delimeter";
	static String INT_ERROR="Value of INT attribute must be in numerical format";
	static int SINGLE_WIDTH=267;

	ControlDecoration attrNameDecorator, attrValueDecorator;
	
	/**
	 * Attaches the workbench's standard error image at the field's top-left corner; the modify
	 * listeners show or hide it.
	 */
	private ControlDecoration createDecorator(Text text)
	{
	  ControlDecoration controlDecoration = new ControlDecoration(text, SWT.LEFT | SWT.TOP);

	  FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(
	          FieldDecorationRegistry.DEC_ERROR );

	  controlDecoration.setImage(fieldDecoration.getImage());

	  return controlDecoration;
	}
	
	private Text name=null, value=null;
	private TableViewer table=null;
	private Button del=null;
	/**
	 * Index 0 holds the name and index 1 the value. initalVal keeps the constructor arguments for
	 * widget setup and the rename check; curVal is overwritten by okPressed and read by getKey and
	 * getValue.
	 */
	private Object[] initalVal=new Object[2];
	private Object[] curVal=new Object[2];
	private AttributeType targetType;
	private Map<String,Object> attrs;
	private boolean createMode=true;
	
	/**
	 * Enter in the name field moves focus to the value field; Enter in the value field presses OK,
	 * but only while OK is enabled. The key code is compared with SWT.Selection, whose value
	 * equals the carriage-return code.
	 */
	private final Listener keyLink = new Listener () {
		public void handleEvent (Event event) {		
			if( event.type==SWT.KeyDown && event.keyCode==SWT.Selection && name.isFocusControl() ) {
				if( value!=null )
					value.setFocus();
			}
			else if( event.type==SWT.KeyDown && event.keyCode==SWT.Selection && value.isFocusControl()
					&& getButton(IDialogConstants.OK_ID)!=null && getButton(IDialogConstants.OK_ID).isEnabled() )
				okPressed();
		}
	};
	
	public EditAttrDialog(Shell parentShell, AttributeType at, String name, Object value, Map<String,Object> attrs) {
		this(parentShell,at,name,value,attrs,true);
	}
	
	/**
	 * The name must be non-null, because getNameError calls equals on it and createDialogArea puts
	 * it into a Text. attrs must be non-null, because it is wrapped read-only. For LIST the value
	 * must be an ArrayList of strings. createMode false turns off the duplicate-name check.
	 */
	public EditAttrDialog(Shell parentShell, AttributeType at, String name, Object value, Map<String,Object> attrs, boolean createMode) {
		super(parentShell);
		curVal[0]=name; curVal[1]=value;
		initalVal[0]=name; initalVal[1]=value;
		targetType=at;
		this.attrs = Collections.unmodifiableMap(attrs);
		this.createMode=createMode;
	}
	
	public String getKey() {
		return (String)curVal[0];
	}
	
	public Object getValue() {
		return curVal[1];
	}
	
	/**
	 * Shared by all dialogs, so every AttrItem gets a distinct Id; dragFinished uses it to tell
	 * the dragged item from its dropped copy.
	 */
	private static long MAXATTRID = 0;
	/**
	 * Table row for one LIST entry. During a drag dataString carries an empty value as "\n", and
	 * the constructor turns it back into "".
	 */
	private class AttrItem {
		private String value;
		private long ind;
		
		public AttrItem(String val) {
			value = val;
			ind = MAXATTRID++;
			if( val.equals("\n") )
				value = "";
		}
		
		public String dataString() {
			return value.equals("")?"\n":value;
		}
		
		public String toString() {
			return value; 
		}
		
		public long Id() {
			return ind; 
		}
	}
	
	protected Control createDialogArea(Composite parent) {
		
		Composite container = createClientContainer(parent,1);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText(LBL_NAME);
		nameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL, GridData.CENTER, true, true));
		name = new Text(container, SWT.BORDER);
		name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		name.addListener(SWT.KeyDown, keyLink);
		attrNameDecorator = createDecorator(name);
		name.addModifyListener(updateDecorator);
		
		// Scalar types get a text field and LIST gets the editable table; RESOURCE gets no value
		// control, so value and table stay null.
		if( targetType!=AttributeType.LIST && targetType!=AttributeType.RESOURCE ) {
			Label valueLabel = new Label(container, SWT.NONE);
			valueLabel.setText(LBL_VALUE);
			valueLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL, GridData.CENTER, true, true));
			value = new Text(container, SWT.BORDER);
			value.setLayoutData(new GridData(SINGLE_WIDTH,SWT.DEFAULT));
			value.addListener(SWT.KeyDown, keyLink);
			value.addModifyListener(valueUpdateDecorator);
			attrValueDecorator = createDecorator(value);
			// setText fires valueUpdateDecorator, so attrValueDecorator must already exist by this
			// point.
			if( initalVal[1]!=null )
				value.setText(initalVal[1].toString());
		}
		else if( targetType==AttributeType.LIST ) {
			Composite topPanel = new Composite(container, SWT.NONE);
			GridLayout gl = new GridLayout(2,false);
			gl.marginWidth=0;
			gl.marginHeight=0;
			topPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			topPanel.setLayout(gl);
			Label valueLabel = new Label(topPanel, SWT.NONE);
			valueLabel.setText(LBL_VALUE2);
			valueLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true));
			Composite buttons = new Composite(topPanel, SWT.NONE);
			buttons.setLayout(gl);
			buttons.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, true));
			Button add = new Button(buttons, SWT.NONE);
			add.setText("Add");
			add.addMouseListener(new MouseListener() {
				public void mouseUp(MouseEvent e) {}
				public void mouseDown(MouseEvent e) {
					insertAfterSelected();
				}
				public void mouseDoubleClick(MouseEvent e) {}
			});
			del = new Button(buttons, SWT.NONE);
			del.setText("Delete");
			del.setEnabled(false);
			del.addMouseListener(new MouseListener() {
				public void mouseUp(MouseEvent e) {}
				public void mouseDown(MouseEvent e) {
					removeSelected();
				}
				public void mouseDoubleClick(MouseEvent e) {}
			});
			Table basetable = new Table(container,SWT.SINGLE|SWT.V_SCROLL|SWT.BORDER);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL); gd.heightHint=250;
			basetable.setLayoutData(gd);
			table = new TableViewer(basetable);
			// A single text editor column; "var" is the property name the cell modifier receives.
			table.setCellEditors(new CellEditor[]{new TextCellEditor(basetable)});
			table.setColumnProperties(new String[]{"var"});
			table.setUseHashlookup(true);
			
			TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(table, new FocusCellOwnerDrawHighlighter(table));
			// cells are edited on double click, but not with the right mouse button
			ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(table) {
				  protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
					  if ( event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION ) {
						  if( event.sourceEvent instanceof MouseEvent && ((MouseEvent)event.sourceEvent).button==3 )
							  return false;
						  return true;
					  }
					  return false;
				  }
			  };
			table.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					del.setEnabled(!event.getSelection().isEmpty());
				}
			});
			  
			TableViewerEditor.create(table, focusCellManager, activationSupport, 0);
			
			int ops = DND.DROP_MOVE;
			
			Transfer[] transfers = new Transfer[] { TextTransfer.getInstance() };
			
			table.addDropSupport(ops, transfers, new DropTargetListener() {
				public void dragEnter( DropTargetEvent event ) {}
				public void dragLeave( DropTargetEvent event ) {}
				public void dragOperationChanged(DropTargetEvent event) {}
				public void dragOver(DropTargetEvent event) {}
				// Inserts the dropped text after the item under the cursor. Dropping on the last
				// item or on empty space gives -1, which TableViewer.insert treats as append; with
				// A,B,C, a drop on B inserts at 2 and a drop on C appends.
				public void drop(DropTargetEvent event) {
					int sel = -1;
					if( event.item != null ) {
						sel = table.getTable().indexOf((TableItem)event.item)+1;
						if( sel<0 || sel>=table.getTable().getItemCount() )
							sel=-1;
					}
					String sel2 = (String)event.data;
					if( sel2 != null )
						table.insert(new AttrItem(sel2), sel);
				}
				public void dropAccept(DropTargetEvent event) {
				}
			});


			table.addDragSupport(ops, transfers, new DragSourceListener() {
				int sel;
				AttrItem selval;
				// Example: with A,B,C, dragging C onto A inserts at 1, giving A,C',B,C. Index 2
				// now holds B, so sel becomes 3 and the original C is removed.
				public void dragFinished( DragSourceEvent event ) {
					if( selval!=null && event.detail==DND.DROP_MOVE ) {
						// the dropped copy may have been inserted before the dragged item
						if( ((AttrItem)table.getElementAt(sel)).Id() != selval.Id()) sel++;;
						table.getTable().remove(sel);
					}
				}
				public void dragSetData(DragSourceEvent event) {
					event.data = selval.dataString();
				}
				// Records the selected row and its item for dragSetData and dragFinished; the
				// table is SWT.SINGLE, so there is at most one index.
				public void dragStart( DragSourceEvent event ) {
					event.doit = true;
					sel = table.getTable().getSelectionIndex();
					selval = (AttrItem)table.getTable().getItem(sel).getData();
					event.data = selval.dataString();
				}
			});

			table.setCellModifier(new ICellModifier() {
				public boolean canModify(Object element, String property) {
					return true;
				}
				public Object getValue(Object element, String property) {
					return element.toString();
				}
				// JFace passes the TableItem here, not the AttrItem. The item gets a fresh
				// AttrItem with a new Id, and okPressed reads this data, not the item text.
				public void modify(Object element, String property, Object value) {
					TableItem it = (TableItem)element;
					if( value!=null && it!=null ) {	
						it.setText((String)value);
						it.setData(new AttrItem((String)value));
					}
				}
			});
			// For LIST the constructor's value must be a non-null ArrayList of strings, or this
			// cast or loop fails.
			ArrayList<String> vals = (ArrayList<String>)initalVal[1];
			for(String s: vals )
				table.add(new AttrItem(s));
			
			basetable.addKeyListener(new KeyListener() {
				public void keyReleased(KeyEvent e) {
				}
				// Enter presses OK without checking whether OK is enabled; Delete and Insert reuse
				// the button actions.
				public void keyPressed(KeyEvent e) {
					if( e.keyCode==SWT.Selection )
						okPressed();
					else if( e.keyCode==SWT.DEL )
						removeSelected();
					if( e.keyCode==SWT.INSERT )
						insertAfterSelected();
					// Up moves the selection one row up; with row 0 selected or nothing selected
					// it selects row 0.
					if( e.keyCode==SWT.UP ) {
						int ind = table.getTable().getSelectionIndex();
						if( ind>0 && ind<table.getTable().getItemCount() ) {
							table.getTable().select(ind-1);
							table.getTable().setFocus();
						}
						else if( table.getTable().getItemCount()>0 ) {
							table.getTable().select(0);
							table.getTable().setFocus();
						}
					}
					// Down moves one row down and wraps to row 0 from the last row or when nothing
					// is selected; with three rows, Down on row 2 selects row 0.
					if( e.keyCode==SWT.DOWN ) {
						int ind = table.getTable().getSelectionIndex();
						if( ind>-1 && ind<table.getTable().getItemCount()-1 ) {
							table.getTable().select(ind+1);
							table.getTable().setFocus();
						}
						else if( table.getTable().getItemCount()>0 ) {
							table.getTable().select(0);
							table.getTable().setFocus();
						}
					}
				}
			});
		}
		// Setting the name fires updateDecorator; it runs after the value field is filled, so both
		// checks see the initial texts.
		name.setText((String)initalVal[0]);
		getShell().setText(TITLE);
		getShell().setImage(PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_ELEMENTS"));
		return container;
	}
	
	/**
	 * Adds an empty entry right after the selection. With nothing selected the index is 0, so the
	 * entry goes to the top; with the last row selected the index equals the count and becomes -1,
	 * which appends.
	 */
	private void insertAfterSelected() {
		int ind = table.getTable().getSelectionIndex()+1;
		if( ind >= table.getTable().getItemCount() || ind<0 )
			ind = -1;
		table.insert(new AttrItem(""), ind);
	}

	/**
	 * After removal the same index, now the next row, is selected, or the previous row if the last
	 * one was removed. When the table becomes empty, SWT ignores select(-1).
	 */
	private void removeSelected() {
		Table t=table.getTable();
		int sel = t.getSelectionIndex();
		if( sel>-1 && sel<t.getItemCount() ) {
			t.remove(sel);
			t.setFocus();
			if( sel >= t.getItemCount() ) {
				t.select(sel-1);
				t.setFocus();
			}
			else {
				t.select(sel);
				t.setFocus();
			}
		}
	}

	/**
	 * Grid container with the given number of columns and 10-pixel margins; createDialogArea then
	 * widens its layout data to fill both directions.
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
	
	/**
	 * Reads the widgets before the base class closes the dialog, since closing disposes them.
	 */
	protected void okPressed() {
		String attrname = name.getText().trim();
		curVal[0]=attrname;
		Object toReturn=null;
		// Scalar types return the raw, untrimmed text as a String, not a parsed value; RESOURCE
		// returns null.
		if( targetType!=AttributeType.RESOURCE ) {
			if( targetType==AttributeType.LIST ) {
				// Collects each row's AttrItem text in table order and drops only a trailing empty
				// row, so "a","","b","" yields "a","","b".
				ArrayList<String> list = new ArrayList<String>();
				TableItem[] vals = table.getTable().getItems();
				int cnt = vals.length;
				for(int i=0; i<cnt; i++) {
					TableItem s=vals[i];
					String val = s.getData().toString();
					if( !val.equals("") || i<cnt-1 ) // last item may be empty
						list.add(val);
				}
				toReturn = list;

			}
			else
				toReturn=value.getText();
		}
		curVal[1]=toReturn;
		super.okPressed();
	}
	
	/**
	 * The duplicate check runs only when the name differs from the initial one and createMode is
	 * on, so keeping the original name never clashes. After it, an empty name and then
	 * Attribute.checkNameIsValid decide the message; null means valid.
	 */
	protected String getNameError(String attrname) {
		if( !initalVal[0].equals(attrname) )
			for(String key: attrs.keySet())
				if( key.equals(attrname) && createMode )
		  			return MES_EXIST;
		if( attrname.length()==0 )
			return MES_EMPTY;
		if( !Attribute.checkNameIsValid(attrname,false) )
			return MES_WRONG_FORMAT;
		return null;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// OK starts enabled only for RESOURCE and LIST. For scalar types the validation from
		// setText ran before the button existed, so OK stays disabled until an edit passes both
		// checks.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false).setEnabled(targetType==AttributeType.RESOURCE || targetType==AttributeType.LIST);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);	
	}
}
