/*
 * Edits the traceability report settings stored as attributes on a report node, through a one-page
 * JFace wizard. The constructor reads the "filter", "traceabilitySettings" and "toggleEnabled"
 * attributes into the wizard's fields. The page's createControl builds widgets seeded from those
 * fields and lists the reference attribute names found under the start requirement. It also lets
 * the user change how many group rows exist. performFinish reads the widgets back and writes all
 * three attributes inside one tree database transaction, so addPages and createControl must have
 * run before it.
 */
package com.galdafen.requality.eclipse.wizards.reports;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.transaction.TransactionStorage;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TraceabilityReportSettingsWizard extends Wizard {

	TreeNode req;
	/**
	 * Name of the reference attribute chosen as filter; loaded only when the stored attribute is
	 * STRING, replaced by list selections, and written back only if it is a String.
	 */
	Object filter;
	/**
	 * Group index to its four strings (text, link, missing-ref text, wrong-link text); keys run 0,
	 * 1, 2… in the order qualifying rows were stored.
	 */
	Map<Integer, String[]> settings;
	boolean showHideMech = true;
	String ftpl, stpl;
	/**
	 * -1 means not yet known; createControl sets it to the stored group count or 4, after which it
	 * tracks the number of group rows on screen and bounds the loop in performFinish.
	 */
	int groupsnum = -1;
	/**
	 * Suggested entries for each group's Text combo; the combos are editable, so any other text
	 * can be typed.
	 */
	private static String[] texts = new String[] { "{user-visible-name}",
			"{id}", "{name-or-id}", "{attribute-name}",
			"{revert-attribute-name}" };
	/**
	 * Link suggestions; the first entry is empty, and it is what a group beyond the defaults
	 * starts with.
	 */
	private static String[] links = new String[] { "", "{this-page}#{value}",
			"{next-page}#{value}", "{requality-cnf}{value}" };
	private static String[] referror = new String[] {
			"<span style='margin-left:40px;color: red;'>{value}</span>", "",
			"{user-visible-name}", "{id}", "{name-or-id}", "{attribute-name}",
			"{revert-attribute-name}", "{skip-line}" };
	private static String[] linkerror = new String[] {
			"<span style='margin-left:40px;color: red;'>{value}</span>", "",
			"{user-visible-name}", "{id}", "{name-or-id}", "{attribute-name}",
			"{revert-attribute-name}", "{skip-line}" };
	/**
	 * Report settings node the wizard reads from and writes to; the constructor casts it to
	 * ReportSettings.
	 */
	TreeNode rep;
	TraceabilitySettPage page;

	class TraceabilitySettPage extends WizardPage {

		org.eclipse.swt.widgets.List refs;
		Composite p, setts;

		protected TraceabilitySettPage() {
			super("TraceabilityReportSettings");
		}

		boolean changed = false;
		String def = "";
		/**
		 * Per-group widget maps keyed by group index, filled by newComposite and emptied by
		 * removeComposite.
		 */
		Map<Integer, Composite> groupComp = new HashMap<Integer, Composite>();
		Map<Integer, Label> groupLabel = new HashMap<Integer, Label>();
		public Map<Integer, Combo> groupText = new HashMap<Integer, Combo>();
		public Map<Integer, Combo> groupLink = new HashMap<Integer, Combo>();
		public Map<Integer, Combo> groupRefError = new HashMap<Integer, Combo>();
		public Map<Integer, Combo> groupLinkError = new HashMap<Integer, Combo>();
		public Combo te;
		public Text templ1, templ2;

		public void createControl(Composite parent) {
			// Stored group rows override the default count of 4 chosen further down.
			if ((settings != null) && (settings.size() > 0)) {
				groupsnum = settings.size();
			}
			p = new Composite(parent, SWT.NONE);
			parent.setLayout(new GridLayout(1, true));
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.minimumWidth = 200;
			gd.widthHint = 400;
			parent.setLayoutData(gd);
			p.setLayoutData(gd);
			p.setLayout(new GridLayout(2, false));

			Label prompt = new Label(p, SWT.NONE);
			prompt.setText("Select target Reference name:");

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

			// Count reference attributes by name over the whole subtree
			DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(req);
			Iterator<TreeNode> iter = dftw.iterator();
			Map<String, Integer> cnt = new HashMap<String, Integer>();
			// Only the sign is used later, as "filter was found among reference keys"; the list
			// index is recomputed from the key set, since HashMap order is not insertion order.
			int sel = -1;
			while (iter.hasNext()) {
				TreeNode node = iter.next();
				for (Attribute a : node.getAttributes().values()) {
					if (!(a.getResultType().equals(AttributeType.REFERENCE))) {
						continue;
					}
					if (!(cnt.containsKey(a.getKey()))) {
						if ((filter != null) && (filter instanceof String)
								&& (filter.equals(a.getKey()))) {
							sel = cnt.keySet().size();
						}
						cnt.put(a.getKey(), 0);
					}
					// Each occurrence adds one, so a reference named "covers" on three nodes ends
					// at 3 and is shown as "covers(3)".
					cnt.put(a.getKey(), cnt.get(a.getKey()) + 1);
				}
			}
			// Items are added in key set order; the selection listener maps an index back through
			// the same order, which holds because cnt is not modified afterwards.
			Iterator keyIter = cnt.keySet().iterator();
			while (keyIter.hasNext()) {
				String key = (String) keyIter.next();
				refs.add(key + "(" + cnt.get(key) + ")");
			}
			if (sel > -1) {
				refs.select(new ArrayList<Object>(cnt.keySet())
						.indexOf(filter));
			}

			refs.addSelectionListener(new SelectionListener() {

				public void widgetSelected(SelectionEvent e) {
					// A selection index of -1 means nothing is selected, and filter is then left
					// as it was.
					if (refs.getSelectionIndex() > -1) {
						filter = cnt.keySet().toArray()[refs
								.getSelectionIndex()];
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			Label l = new Label(c2, SWT.NONE);
			l.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Display.getCurrent();
			l.setImage(Activator.getImageDescriptor(
					"/icons/traceabilityhelp.png").createImage());

			l = new Label(c2, SWT.NONE);
			l.setText("Hyperlinks options. Numbered options below are related to\n elements marked on image.");

			Composite cn = new Composite(c2, SWT.BORDER);
			cn.setLayoutData(new GridData(GridData.FILL_BOTH));
			cn.setLayout(new GridLayout(1, true));

			l = new Label(cn, SWT.NONE);
			l.setText("Primary template:");

			templ1 = new Text(cn, SWT.NONE);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			templ1.setLayoutData(gd);
			// The data source default is shown unless the constructor found a stored template.
			templ1.setText(TraceabilityDataSource.defaultTemplates[0]);
			if (ftpl != null)
				templ1.setText(ftpl);

			l = new Label(cn, SWT.NONE);
			l.setText("Secondaty template:");

			templ2 = new Text(cn, SWT.NONE);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			templ2.setLayoutData(gd);
			templ2.setText(TraceabilityDataSource.defaultTemplates[1]);
			if (stpl != null)
				templ2.setText(stpl);

			l = new Label(cn, SWT.NONE);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			l.setLayoutData(gd);
			l.setText("Groups options. Number of groups:");

			// With no stored rows, four groups are offered initially.
			if (groupsnum == -1)
				groupsnum = 4;
			final Text groupCountText = new Text(cn, SWT.NONE);
			groupCountText.setText(Integer.toString(groupsnum));
			groupCountText.addModifyListener(new ModifyListener() {
				// Text that does not parse, including empty text, is ignored and leaves groupsnum
				// unchanged. Growing from 2 to 4 builds rows 2 and 3; shrinking from 4 to 2
				// removes rows 2 and 3. groupsnum is updated last because both loops start from
				// the old count.
				public void modifyText(ModifyEvent e) {
					int newnum;
					try {
						newnum = Integer.parseInt(groupCountText.getText());
					} catch (NumberFormatException ex) {
						return;
					}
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

			ScrolledComposite sc = new ScrolledComposite(cn,
					SWT.H_SCROLL
					| SWT.V_SCROLL
					| SWT.BORDER);
			sc.setAlwaysShowScrollBars(true);
			gd = new GridData(GridData.FILL_BOTH);
			gd.horizontalSpan = 2;
			sc.setLayoutData(gd);
			sc.setLayout(new GridLayout(1, true));
			sc.setExpandHorizontal(true);
			sc.setExpandVertical(true);

			// Two-column grid: a "Group N:" label and a four-combo composite per row, with the
			// first row serving as the column header.
			this.setts = new Composite(sc, SWT.NONE);
			this.setts.setLayout(new GridLayout(2, false));
			gd = new GridData(GridData.FILL_VERTICAL);
			gd.widthHint = sc.getSize().x;
			this.setts.setLayoutData(gd);
			sc.setContent(this.setts);

			l = new Label(this.setts, SWT.NONE);
			l.setText("N");

			Composite comp = new Composite(this.setts, SWT.NONE);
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
			// Rows are created after the header so their labels and composites fill the grid in
			// order.
			for (int i = 0; i < groupsnum; i++) {
				newComposite(i);
			}

			// Index 0 means enabled; performFinish stores exactly "selection index is 0" as the
			// boolean.
			te = new Combo(cn, SWT.READ_ONLY);
			te.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			te.add("Enable Hide\\Show mechanism");
			te.add("Disable Hide\\Show mechanism");
			te.select(showHideMech ? 0 : 1);

			setControl(p);
		}

		/**
		 * Disposing the composite also disposes its combos as children. Map entries are dropped so
		 * the index can be rebuilt by newComposite. The scrolled area's minimum size is then
		 * recomputed so the scrollbars fit the remaining rows.
		 */
		private void removeComposite(int i) {
			this.groupComp.get(i).dispose();
			this.groupLabel.get(i).dispose();
			this.groupComp.remove(i);
			this.groupRefError.remove(i);
			this.groupLink.remove(i);
			this.groupText.remove(i);
			this.groupLabel.remove(i);

			((ScrolledComposite) this.setts.getParent()).setMinSize(
					this.setts.getSize().x,
					this.setts.computeSize(-1, -1, true).y);
			this.setts.getParent().layout(true, true);
		}

		/**
		 * Builds one group row of four editable combos, registers them under index i, and resizes
		 * the scrolled area. It then fills the combos from stored settings for i if present,
		 * otherwise from TraceabilityDataSource.defaultSettings[i] when i is within its length,
		 * otherwise with the first entry of each suggestion list.
		 */
		private void newComposite(int i) {
			Label l = new Label(this.setts, SWT.NONE);
			l.setText("Group " + Integer.toString(i + 1) + ":");
			this.groupLabel.put(i, l);

			Composite comp = new Composite(this.setts, SWT.NONE);
			comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			comp.setLayout(new GridLayout(4, true));
			this.groupComp.put(i, comp);

			Combo text = new Combo(comp, SWT.NONE);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			for (String item : TraceabilityReportSettingsWizard.texts) {
				text.add(item);
			}
			this.groupText.put(i, text);

			Combo link = new Combo(comp, SWT.NONE);
			link.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			for (String item : TraceabilityReportSettingsWizard.links) {
				link.add(item);
			}
			this.groupLink.put(i, link);

			Combo error = new Combo(comp, SWT.NONE);
			error.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			for (String item : TraceabilityReportSettingsWizard.referror) {
				error.add(item);
			}
			this.groupRefError.put(i, error);

			Combo lerror = new Combo(comp, SWT.NONE);
			lerror.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			for (String item : TraceabilityReportSettingsWizard.linkerror) {
				lerror.add(item);
			}
			this.groupLinkError.put(i, lerror);

			((ScrolledComposite) this.setts.getParent()).setMinSize(
					this.setts.getSize().x,
					this.setts.computeSize(-1, -1, true).y);
			this.setts.getParent().layout(true, true);

			// Stored values win over defaults, so reopening the wizard shows what was saved.
			if (TraceabilityReportSettingsWizard.this.settings.containsKey(i)) {
				text.setText(TraceabilityReportSettingsWizard.this.settings
						.get(i)[0]);
				link.setText(TraceabilityReportSettingsWizard.this.settings
						.get(i)[1]);
				error.setText(TraceabilityReportSettingsWizard.this.settings
						.get(i)[2]);
				lerror.setText(TraceabilityReportSettingsWizard.this.settings
						.get(i)[3]);
			} else if (i < TraceabilityDataSource.defaultSettings.length) {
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

	/**
	 * Reads the report's attributes into fields before any page exists. Example: a stored list
	 * [[t1,t2],[a,b,c,d],[e,f,g,h]] yields ftpl=t1, stpl=t2 and settings {0:[a,b,c,d],
	 * 1:[e,f,g,h]}, so the page shows two groups.
	 */
	public TraceabilityReportSettingsWizard(TreeNode rep) {
		this.rep = rep;
		Attribute ft = rep.getAttribute("filter");
		if ((ft != null) && (ft.getResultType() == AttributeType.STRING)) {
			this.filter = ft.getValue().toString();
		}
		// The start requirement is the subtree root whose reference attributes the page counts.
		this.req = rep.getTreeDB().getNode(
				((ReportSettings) rep).getStartRequirementQId());
		this.settings = new HashMap<Integer, String[]>();
		this.ftpl = null;
		this.stpl = null;
		Attribute a = rep.getAttribute("traceabilitySettings");
		if ((a != null) && (a.getListType() == AttributeType.LIST)) {
			for (Object o : ((ListValue) a.getRawValue()).getValues()) {
				if (o instanceof ListValue) {
					ListValue oa = (ListValue) o;
					// Inner lists whose element type is not STRING are skipped entirely.
					if (oa.getType() != AttributeType.STRING) {
						continue;
					}
					if (oa.getValues().size() > 2) {
						List<String> l = new ArrayList();
						for (Object o2 : oa.getValues()) {
							l.add(o2.toString());
						}
						// Keying by current size gives consecutive indices in stored order,
						// matching the row order performFinish writes.
						this.settings.put(this.settings.keySet().size(),
								l.toArray(new String[0]));
					} else {
						// Short lists hold the primary and secondary templates
						this.ftpl = ((String) oa.getValues().get(0));
						this.stpl = ((String) oa.getValues().get(1));
					}
				}
			}
		}

		// Defaults to enabled when "toggleEnabled" is absent; otherwise only a value whose text
		// lowercases to "true" enables it.
		this.showHideMech = true;
		a = rep.getAttribute("toggleEnabled");
		if (a != null)
			this.showHideMech = a.getValue().toString().toLowerCase()
					.equals("true");
	}

	public void addPages() {
		this.page = new TraceabilitySettPage();
		addPage(this.page);
	}

	/**
	 * Returns false when no transaction can be started, which keeps the wizard open. Otherwise it
	 * writes one template row of two values followed by one row of four values per group. The
	 * constructor tells these apart by length when it reads them back. On any exception it prints
	 * the trace, rolls back only when the storage is a TransactionStorage, and shows an error
	 * dialog before returning false.
	 */
	public boolean performFinish() {
		try {
			if (!(this.rep.getTreeDB()
					.startTransaction("Change report settings"))) {
				return false;
			}
			if ((this.filter != null) && (this.filter instanceof String)) {
				this.rep.putAttribute(new Attribute(this.rep,
						AttributeType.STRING, "filter", this.filter));
			}
			ArrayList rows = new ArrayList();
			ArrayList row = new ArrayList();
			row.add(this.page.templ1.getText());
			row.add(this.page.templ2.getText());
			rows.add(new ListValue(AttributeType.STRING, row));
			// Iterates groupsnum, which the modify listener keeps equal to the rows on screen, so
			// every map lookup has an entry.
			for (int i = 0; i < this.groupsnum; i++) {
				row = new ArrayList();
				row.add(this.page.groupText.get(i).getText());
				row.add(this.page.groupLink.get(i).getText());
				row.add(this.page.groupRefError.get(i).getText());
				row.add(this.page.groupLinkError.get(i).getText());
				rows.add(new ListValue(AttributeType.STRING, row));
			}
			this.rep.putAttribute(new Attribute(this.rep,
					AttributeType.LIST, "traceabilitySettings",
					new ListValue(AttributeType.LIST, rows)));

			this.rep.putAttribute(new Attribute(this.rep,
					AttributeType.BOOL, "toggleEnabled",
					Boolean.valueOf(this.page.te.getSelectionIndex() == 0)));
			// Attributes are saved before commit so the write is part of the open transaction.
			this.rep.saveAttributes();
			this.rep.getTreeDB().commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (this.rep.getTreeDB().getStorage() instanceof TransactionStorage)
				this.rep.getTreeDB().rollback();
			MessageDialog.openError(getShell(), "Change report settings", e.toString());
		}
		return false;
	}
}
