/*
 * Edits a traceability report node's settings in a single-page wizard. The settings are the
 * reference attribute name used as the filter, two hyperlink templates, a variable number of
 * groups with four options each, and a hide/show toggle. The constructor loads these from the
 * node's "filter", "traceabilitySettings" and "toggleEnabled" attributes and resolves the start
 * requirement node. The page builds its widgets from those outer fields, counting reference
 * attributes in the requirement subtree to fill its list. The page writes filter and groupsnum
 * back into the outer fields. performFinish saves everything in one TreeDB transaction.
 */
package com.galdafen.requality.eclipse.wizards.reports;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.nodetypes.ReportSettings;
import com.galdafen.requality.report.TraceabilityDataSource;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TraceabilityReportSettingsWizard extends Wizard {

	TreeNode req;
	Object filter;
	/**
	 * Group options keyed by group index from zero. Each array is ordered text, link, text on
	 * missing reference, text on wrong link.
	 */
	Map<Integer, String[]> settings;
	boolean showHideMech = true;
	String ftpl;
	String stpl;
	/**
	 * -1 means no count chosen yet. createControl then uses the number of loaded groups, or 4 when
	 * there are none. Afterwards the count field's listener keeps it equal to the number of group
	 * rows built.
	 */
	int groupsnum = -1;
	/**
	 * Suggestions for the four editable combos of each group row. When a group has neither stored
	 * nor default values, the first entry of each list is selected.
	 */
	private static String[] texts = { "{user-visible-name}", "{id}", "{name-or-id}",
			"{attribute-name}", "{revert-attribute-name}" };
	private static String[] links = { "", "{this-page}#{value}", "{next-page}#{value}",
			"{requality-cnf}{value}" };
	private static String[] referror = { "<span style='margin-left:40px;color: red;'>{value}</span>",
			"", "{user-visible-name}", "{id}", "{name-or-id}", "{attribute-name}",
			"{revert-attribute-name}", "{skip-line}" };
	private static String[] linkerror = { "<span style='margin-left:40px;color: red;'>{value}</span>",
			"", "{user-visible-name}", "{id}", "{name-or-id}", "{attribute-name}",
			"{revert-attribute-name}", "{skip-line}" };

	class TraceabilitySettPage extends WizardPage {

		org.eclipse.swt.widgets.List refs;
		Composite p;
		Composite setts;
		protected TraceabilitySettPage() {
			super("TraceabilityReportSettings");
		}

		boolean changed = false;
		String def = "";
		/**
		 * Per-group widgets keyed by group index, filled by newComposite. performFinish reads the
		 * four combo maps for indexes 0 to groupsnum-1.
		 */
		Map<Integer, Composite> groupComp = new HashMap<Integer, Composite>();
		Map<Integer, Label> groupLabel = new HashMap<Integer, Label>();
		public Map<Integer, Combo> groupText = new HashMap<Integer, Combo>();
		public Map<Integer, Combo> groupLink = new HashMap<Integer, Combo>();
		public Map<Integer, Combo> groupRefError = new HashMap<Integer, Combo>();
		public Map<Integer, Combo> groupLinkError = new HashMap<Integer, Combo>();
		public Combo te;
		public Text templ1;
		public Text templ2;

		@Override
		public void createControl(Composite parent) {
			// A count loaded from the node overrides the default of 4 applied below.
			if (settings != null && settings.size() > 0) {
				groupsnum = settings.size();
			}
			p = new Composite(parent, SWT.NONE);
			parent.setLayout(new GridLayout(1, true));
			
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.minimumWidth = 200;
			gd.widthHint =  400;
			
			parent.setLayoutData(gd);
			p.setLayoutData(gd);
			p.setLayout(new GridLayout(2, false));
			new Label(p, SWT.NONE).setText("Select target Reference name:");
			Composite c2 = new Composite(p, SWT.NONE);
			gd = new GridData(GridData.FILL_BOTH);
			gd.verticalSpan = 2;
			c2.setLayoutData(gd);
			c2.setLayout(new GridLayout(1, true));
			refs = new org.eclipse.swt.widgets.List(p, SWT.NONE);
			gd = new GridData(GridData.FILL_BOTH);
			gd.minimumWidth = 200;
			gd.minimumHeight = 400;
			refs.setLayoutData(gd);

			// count reference attributes by name in the requirement subtree
			DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(req, true, true, false);
			Iterator<TreeNode> iter = dftw.iterator();
			Map<String, Integer> cnt = new HashMap<String, Integer>();
			int sel = -1;
			while (iter.hasNext()) {
				TreeNode node = iter.next();
				for (Attribute attr : node.attrs()) {
					if (attr.getType().equals(AttributeType.REFERENCE)) {
						if (!cnt.containsKey(attr.getKey())) {
							// sel only flags that the stored filter name occurs among the
							// reference names. The row actually selected is recomputed from the
							// key set's order after the loop.
							if (filter != null && filter instanceof String && filter.equals(attr.getKey())) {
								sel = cnt.keySet().size();
							}
							cnt.put(attr.getKey(), 0);
						}
						// Each REFERENCE attribute occurrence adds one to its name's count. For
						// example, three nodes each carrying a reference named "covers" produce
						// the row "covers(3)".
						cnt.put(attr.getKey(), cnt.get(attr.getKey()) + 1);
					}
				}
			}

			// Rows follow the HashMap's key iteration order. The selection listener maps a row
			// index back through the same key set, so the two agree only while cnt is unchanged.
			for (String s : cnt.keySet()) {
				refs.add(s + "(" + cnt.get(s) + ")");
			}
			if (sel > -1)
				refs.select(new ArrayList<String>(cnt.keySet()).indexOf(filter));
			refs.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// filter becomes the bare attribute name, without the count suffix shown in
					// the row.
					if (refs.getSelectionIndex() > -1)
						filter = cnt.keySet().toArray()[refs.getSelectionIndex()];
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			Label l = new Label(c2, SWT.NONE);
			l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			l.setImage(Activator.getImageDescriptor("/icons/traceabilityhelp.png").createImage());

			new Label(c2, SWT.NONE).setText("Hyperlinks options. Numbered options below are related to\n elements marked on image.");

			Composite cn = new Composite(c2, SWT.BORDER);
	        cn.setLayoutData(new GridData(GridData.FILL_BOTH));
	        cn.setLayout(new GridLayout(1, true));
	        
			l = new Label(cn, SWT.NONE);
			l.setText("Primary template:");
			templ1 = new Text(cn, SWT.NONE);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			templ1.setLayoutData(gd);
			// The default templates are shown unless the node stored its own.
			templ1.setText(TraceabilityDataSource.defaultTemplates[0]);
			if (ftpl != null) {
				templ1.setText(ftpl);
			}
			l = new Label(cn, SWT.NONE);
			l.setText("Secondaty template:");
			templ2 = new Text(cn, SWT.NONE);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			templ2.setLayoutData(gd);
			templ2.setText(TraceabilityDataSource.defaultTemplates[1]);
			if (stpl != null) {
				templ2.setText(stpl);
			}
			l = new Label(cn, SWT.NONE);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			l.setLayoutData(gd);
			l.setText("Groups options. Number of groups:");

			if (groupsnum == -1) {
				groupsnum = 4;
			}

			Text groupCountText = new Text(cn, SWT.NONE);
			groupCountText.setText(Integer.toString(groupsnum));
			groupCountText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// Any text that is not a plain non-negative integer (including an empty field
					// while typing) is ignored until a valid count is entered.
					int newnum;
					try {
						newnum = Integer.parseInt(groupCountText.getText());
					} catch (NumberFormatException ex) {
						return;
					}
					if (newnum < 0) {
						return;
					}
					// Growing builds rows for indexes groupsnum to newnum-1, and shrinking removes
					// newnum to groupsnum-1. For example, 4 to 6 adds rows 4 and 5, labelled Group
					// 5 and Group 6, while 6 to 3 removes rows 3, 4 and 5.
					if (newnum > groupsnum) {
						for (int i = groupsnum; i < newnum; i++) {
							newComposite(i);
						}
					} else if (newnum < groupsnum) {
						for (int i = newnum; i < groupsnum; i++) {
							removeComposite(i);
						}

					}
					groupsnum = newnum;
				}
			});

			ScrolledComposite sc = new ScrolledComposite(cn, SWT.BORDER | SWT.H_SCROLL
			        | SWT.V_SCROLL);
			sc.setAlwaysShowScrollBars(true);
			gd = new GridData(GridData.FILL_BOTH);
			gd.horizontalSpan = 2;
			sc.setLayoutData(gd);
			sc.setLayout(new GridLayout(1, true));
			sc.setExpandHorizontal(true);
			sc.setExpandVertical(true);

			setts = new Composite(sc, SWT.NONE);
			setts.setLayout(new GridLayout(2, false));
			gd = new GridData(GridData.FILL_VERTICAL);
			gd.widthHint = sc.getSize().x;
			
			setts.setLayoutData(gd);

			// setts is the scrolled content. newComposite and removeComposite cast
			// setts.getParent() back to this ScrolledComposite to resize its scroll area.
			sc.setContent(setts);

			new Label(setts, SWT.NONE).setText("N");
			
			Composite comp = new Composite(setts, SWT.NONE);
	        comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			comp.setLayout(new GridLayout(4, true));
			
			l = new Label(comp, SWT.NONE);
			l.setText("Text");
			l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			l = new Label(comp, SWT.NONE);
			l.setText("Link");
			l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			l = new Label(comp, SWT.NONE);
			l.setText("Text on\nmissing ref.");
			l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			l = new Label(comp, SWT.NONE);
			l.setText("Text on\nwrong link");
			l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			for (int i = 0; i < groupsnum; i++) {
				newComposite(i);
			}
			// Row 0 means enabled; performFinish stores toggleEnabled as whether row 0 is
			// selected.
			te = new Combo(cn, SWT.READ_ONLY);
			te.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			te.add("Enable Hide\\Show mechanism");
			te.add("Disable Hide\\Show mechanism");
			te.select(showHideMech ? 0 : 1);
			setControl(p);
		}

		/**
		 * Disposing the row's composite also disposes its combos, which are its children. The
		 * scroll area's minimum height is then recomputed from setts' preferred size so scrolling
		 * fits the remaining rows.
		 */
		private void removeComposite(int i) {
			groupComp.get(i).dispose();
			groupLabel.get(i).dispose();
			groupComp.remove(i);
			groupRefError.remove(i);
			groupLink.remove(i);
			groupText.remove(i);
			groupLabel.remove(i);

			((ScrolledComposite) setts.getParent()).setMinSize(setts.getSize().x, setts
			        .computeSize(-1, -1, true).y);
			setts.getParent().layout(true, true);
		}

		/**
		 * Adds one row to the two-column setts grid: a "Group n" label, then a composite with four
		 * editable combos. Values come from the stored settings for i, otherwise from
		 * defaultSettings row i when one exists, otherwise from the first suggestion of each list.
		 */
		private void newComposite(int i) {
			Label l = new Label(setts, SWT.NONE);
			l.setText("Group " + Integer.toString(i + 1) + ":");
			groupLabel.put(i, l);

			Composite comp = new Composite(setts, SWT.NONE);
			comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			comp.setLayout(new GridLayout(4, true));
			groupComp.put(i, comp);

			Combo text = new Combo(comp, SWT.NONE);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			for (String s : texts) {
				text.add(s);
			}
			groupText.put(i, text);
			Combo link = new Combo(comp, SWT.NONE);
			link.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			for (String s : links) {
				link.add(s);
			}
			groupLink.put(i, link);
			Combo error = new Combo(comp, SWT.NONE);
			error.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			for (String s : referror) {
				error.add(s);
			}
			groupRefError.put(i, error);
			Combo lerror = new Combo(comp, SWT.NONE);
			lerror.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			for (String s : linkerror) {
				lerror.add(s);
			}
			groupLinkError.put(i, lerror);

			((ScrolledComposite) setts.getParent()).setMinSize(setts.getSize().x, setts
			        .computeSize(-1, -1, true).y);
			// The min size and layout are refreshed before the values are set, so each added row
			// immediately becomes reachable by scrolling.
			setts.getParent().layout(true, true);

			if (settings.containsKey(i)) {
				text.setText(settings.get(i)[0]);
				link.setText(settings.get(i)[1]);
				error.setText(settings.get(i)[2]);
				lerror.setText(settings.get(i)[3]);
			} else {
				if (i < TraceabilityDataSource.defaultSettings.length) {
					text.setText(TraceabilityDataSource.defaultSettings[i][0]);
					link.setText(TraceabilityDataSource.defaultSettings[i][1]);
					error.setText(TraceabilityDataSource.defaultSettings[i][2]);
					lerror.setText(TraceabilityDataSource.defaultSettings[i][3]);
				} else {
					text.select(0);
					link.select(0);
					error.select(0);
					lerror.select(0);
				}
			}

		}

	}

	TreeNode rep;
	TraceabilitySettPage page;

	public TraceabilityReportSettingsWizard(TreeNode rep) {

		this.rep = rep;
		Attribute ft = rep.attrs().getAttribute("filter");
		if (ft != null && ft.getType() == AttributeType.STRING)
			filter = ft.getValue().toString();
		// req is looked up in the node's TreeDB by the report's start requirement id; the page
		// walks this node's subtree to count references.
		req = rep.getTreeDB().getNode(((ReportSettings) rep).getStartRequirementQId(),
		        Path.QID | Path.UV);
		settings = new HashMap<Integer, String[]>();
		ftpl = null;
		stpl = null;
		Attribute attr = rep.attrs().getAttribute("traceabilitySettings");
		// traceabilitySettings is a list of string lists. Lists with more than two values become
		// groups, numbered in the order they appear. A shorter list supplies the two templates
		// from its first two values.
		if (attr != null && attr.getListType() == AttributeType.LIST) {
			for (Object item : ((ListValue) attr.getValue()).getValues()) {
				if (item instanceof ListValue) {
					ListValue ilv = (ListValue) item;
					if (ilv.getType() == AttributeType.STRING) {
						// longer lists hold group settings, otherwise the two templates
						if (ilv.getValues().size() > 2) {
							List<String> l = new ArrayList<String>();
							for (Object o : ilv.getValues()) {
								l.add(o.toString());
							}
							// The current map size serves as the next index, so groups are keyed
							// 0, 1, 2 in list order.
							settings.put(settings.keySet().size(), l.toArray(new String[] {}));
						} else {
							ftpl = (String) ilv.getValues().get(0);
							stpl = (String) ilv.getValues().get(1);
						}
					}
				}
			}
		}
		// An absent toggleEnabled means enabled. Otherwise the toggle is enabled only when the
		// value's text equals "true", ignoring case.
		showHideMech = true;
		attr = rep.attrs().getAttribute("toggleEnabled");
		if (attr != null) {
			showHideMech = attr.getValue().toString().toLowerCase().equals("true");
		}
	}

	@Override
	public void addPages() {
		// Add page(s).

		page = new TraceabilitySettPage();
		addPage(page);

	}

	/**
	 * Writes the layout the constructor reads: first the two-template list, then one four-value
	 * list per group. Returning false keeps the wizard open, both when no transaction starts and
	 * after a failure.
	 */
	public boolean performFinish() {
		try {
			if (!rep.getTreeDB().startTransaction("Change report settings"))
				return false;
			if (filter != null && filter instanceof String)
				rep.attrs().setConstAttribute("filter", filter.toString(), 0);

			ArrayList<Object> k = new ArrayList<Object>();
			ArrayList<Object> m = new ArrayList<Object>();
			m.add(page.templ1.getText());
			m.add(page.templ2.getText());
			k.add(new ListValue(AttributeType.STRING, m));
			// Rows are read for indexes 0 to groupsnum-1, which the count listener keeps in step
			// with the rows built.
			for (int i = 0; i < groupsnum; i++) {
				m = new ArrayList<Object>();
				m.add(page.groupText.get(i).getText());
				m.add(page.groupLink.get(i).getText());
				m.add(page.groupRefError.get(i).getText());
				m.add(page.groupLinkError.get(i).getText());
				k.add(new ListValue(AttributeType.STRING, m));
			}

			rep.attrs().setConstAttribute("traceabilitySettings", new ListValue(AttributeType.LIST, k), 0);
			
			// Stored as a Boolean, so the constructor's toString check on "true" matches it when
			// it is read back.
			rep.attrs().setConstAttribute("toggleEnabled", page.te.getSelectionIndex()==0, 0);

			rep.commitAttributes();
			rep.getTreeDB().commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (rep.getTreeDB().inTransaction())
				rep.getTreeDB().rollback();
			MessageDialog.openError(getShell(), "Change report settings", e.toString());
			return false;
		}
	}
}
