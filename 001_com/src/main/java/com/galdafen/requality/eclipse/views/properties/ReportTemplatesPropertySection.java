/*
 * Shows the registered report templates in a property sheet tab and lets the user add or delete
 * template folders. The text fields show the selected template's name and path, and the buttons
 * add or delete templates. The `tpls` map and the `templates` list widget are kept in the same
 * order, so a list row index maps to the key at the same position. `selectedTemplateId` links the
 * two. The add and delete handlers change files under the plugin's templates folder. They then
 * call `updateTemplates`, which reloads the map from `Activator`, rebuilds the list and reselects
 * a row.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.report.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class ReportTemplatesPropertySection extends TreeNodePropertiesTab {

	/**
	 * Rows hold template names in the same order as the keys of `tpls`.
	 */
	private List templates;
	private Text namepan;
	private Text pathpan;
	private Button deletetemplate;

	/**
	 * Template id to template, in insertion order; row positions in `templates` depend on this
	 * order.
	 */
	private LinkedHashMap<String, Template> tpls = new LinkedHashMap<String, Template>();
	/**
	 * Stays null until `createSelectTemplatePanel` sets a default; it may name an id that is not
	 * in `tpls`.
	 */
	private String selectedTemplateId;

	@Override
	protected void setTreeNode(TreeNode node) {
		// Only report folders with at least one template reach the selection code.
		if (!node.getType().equals("ReportFolder") || tpls.isEmpty())
			return;

		selectedTemplateId = tpls.keySet().iterator().next(); // default
																// selection

		Iterator<String> it = tpls.keySet().iterator();
		// The loop advances `curId` and `i` together and stops once `curId` matches, so `i - 1` is
		// the key's position. Example: if the id is the first key, "" fails, `curId` becomes key
		// 0, `i` becomes 1, the match stops the loop and row 0 is selected. If no key matches, the
		// loop stops at `i == size` and the last row is selected.
		int i = 0;
		for (String curId = ""; i < tpls.size()
				&& !selectedTemplateId.equals(curId); curId = it.next(), i++) {
		}

		templates.select(i - 1);
	}

	protected boolean copyDirectory(File sourceLocation, File targetLocation)
			throws IOException {

		// A directory is copied only when its target does not yet exist, at every level. The first
		// failure stops the whole copy and leaves what was already copied.
		if (sourceLocation.isDirectory()) {
			if (targetLocation.exists()) {
				return false;
			}

			targetLocation.mkdir();

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				if (!copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]))) {
					return false;
				}
			}
		} else {

			// The target file is created or truncated, then filled in 1024-byte chunks until
			// `read` signals the end of the stream.
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from in stream to out stream
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
		return true;
	}

	protected void removeFile(File file) throws IOException {
		// Children are deleted first because `File.delete` fails on a directory that is not empty.
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				removeFile(child);
			}
		}
		// Any file that cannot be deleted aborts the recursion with an exception, so later
		// siblings stay on disk.
		if (!file.delete()) {
			throw new FileNotFoundException("Failed to delete file: " + file);
		}
	}

	@Override
	public void createControls(Composite parent,
			final TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		// The two-column grid holds label and text pairs; the button row and the list panel below
		// span both columns.
		parent.setLayout(new GridLayout(2, false));
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		TabbedPropertySheetWidgetFactory wf = tabbedPropertySheetPage
				.getWidgetFactory();
		wf.createLabel(parent, "Name:");
		namepan = wf.createText(parent, "", SWT.NONE);
		namepan.setEditable(false);
		namepan.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		wf.createLabel(parent, "Path:");
		pathpan = wf.createText(parent, "", SWT.NONE);
		pathpan.setEditable(false);
		pathpan.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite pbuttons = wf.createComposite(parent);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		pbuttons.setLayoutData(gd);
		pbuttons.setLayout(new GridLayout(2, false));

		Button addtemplate = wf.createButton(pbuttons, "Add new template",
				SWT.NONE);
		addtemplate.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				try {
					DirectoryDialog dd = new DirectoryDialog(parent.getShell());
					dd.setMessage("Select folder which contains template files");
					String path = dd.open();
					// `DirectoryDialog.open` returns null when the user cancels.
					if (path == null || path.equals(""))
						return;
					File from = new File(path);
					// The copy goes into a folder of the same name under the plugin's templates
					// location.
					File to = new File(new File(URI.create(Activator.getUrl("templates").toString())),
							from.getName());

					if (from.getAbsolutePath().equals(to.getAbsolutePath()))
						return;
					// The source must hold a `template.xml` file, and no template folder of that
					// name may already exist.
					if (to.exists() || !new File(URI.create(from.toURI().toString()
							+ "/template.xml")).exists()) {

						MessageDialog
								.openError(
										PlatformUI.getWorkbench()
												.getActiveWorkbenchWindow()
												.getShell(),
										"Add template",
										"Target folder is not a template folder or requality already contains added template!");
						return;
					}

					try {
						copyDirectory(from, to);
					} catch (IOException e) {

					}

					// The new folder's path is passed so that `updateTemplates` can select the
					// template whose report path equals it.
					String answ = updateTemplates(to.getParentFile().toURI().toString() + '/' + to.getName());

					if (answ == null) {
						Template tmpl = getTemplate();
						if (tmpl != null) {
							namepan.setText(tmpl.getName());
							pathpan.setText(to.getPath());
						} else {
							namepan.setText("");
							pathpan.setText("");
						}

					} else {
						MessageDialog
								.openError(
										PlatformUI.getWorkbench()
												.getActiveWorkbenchWindow()
												.getShell(),
										"Add template",
										answ);
						// When the reload reports no new template, the copied folder is deleted
						// again.
						removeFile(to);
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});

		deletetemplate = wf.createButton(pbuttons, "Delete template", SWT.NONE);
		// The button stays disabled until a template that is not read-only is clicked in the list.
		deletetemplate.setEnabled(false);
		deletetemplate.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Template t = getTemplate();
				if (t == null)
					return;
				if (t.getReadOnly())
					MessageDialog
							.openError(
									PlatformUI.getWorkbench()
											.getActiveWorkbenchWindow()
											.getShell(),
									"Add template",
									"Cannot delete read-only template");
				else {
					try {
						// The template folder is deleted before the reload, so the renewed
						// registry no longer lists it.
						removeFile(new File(t.getReportPath()));
						updateTemplates(t.getReportPath());
					} catch (IOException e) {
						e.printStackTrace();
					}
					namepan.setText("");
					pathpan.setText("");

				}

			}
		});

		createSelectTemplatePanel(parent).addListener(SWT.Modify,
				new Listener() {
					public void handleEvent(Event event) {

					}
				});
	}

	public Template getTemplate() {
		// Returns null when no id is selected or the id is not a key of the map.
		return tpls.get(selectedTemplateId);
	}

	private String updateTemplates(String path) { // returns an error message, or null
		LinkedHashMap<String, Template> previousTpls = tpls;
		int tcnt = 0;

		// The old map is kept in `previousTpls` so the reload can be compared against it. If the
		// renewed set is empty, the method returns early and the list keeps its old rows.
		tpls = new LinkedHashMap<String, Template>(Activator.getDefault()
				.getRenewedReportTemplates());
		if (tpls.size() == 0) {
			return null;
		}

		templates.removeAll();
		for (Template tpl : tpls.values()) {
			templates.add(tpl.getName());
			if (previousTpls.containsKey(tpl.getId())) {
				tcnt++;
			}
		}
		// Counts how many renewed ids were already known. An error means the old and new ids are
		// the same set, so nothing was added. Example: old {a,b} and new {a,b} give `tcnt` 2,
		// which is an error. New {a,b,c} passes, and after a delete old {a,b,c} and new {a,b} pass
		// as well.
		if (tcnt == previousTpls.size() && tpls.values().size() == tcnt) {
			return "Target folder is not a template folder or requality already contains added template!";
		}
		// Both iterators come from the same `LinkedHashMap` and advance in step, so `id` belongs
		// to `t`. If no report path matches, the previous selection is kept.
		Iterator<Template> i = tpls.values().iterator();
		Iterator<String> iid = tpls.keySet().iterator();
		while (i.hasNext()) {
			String id = iid.next();
			Template t = i.next();
			if (t.getReportPath().equals(path))
				selectedTemplateId = id;
		}

		templates.setSelection(new String[] { selectedTemplateId });
		templates.redraw();
		templates.update();
		return null;
	}

	private Composite createSelectTemplatePanel(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new FillLayout());
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		panel.setLayoutData(gd);
		templates = new List(panel, SWT.BORDER | SWT.H_SCROLL | SWT.READ_ONLY);
		// This first fill uses `getReportTemplates`, while reloads use
		// `getRenewedReportTemplates`.
		tpls = new LinkedHashMap<String, Template>(Activator.getDefault()
				.getReportTemplates());

		if (tpls.size() == 0) {
			return panel;
		}

		if (selectedTemplateId == null) {
			selectedTemplateId = "com.galdafen.requality.reports.requirements"; // default
																				// template
		}
		for (Template tpl : tpls.values()) {
			templates.add(tpl.getName());
		}

		Iterator<String> it = tpls.keySet().iterator();
		int i = 0;
		for (String curId = ""; i < tpls.size()
				&& !selectedTemplateId.equals(curId); curId = it.next(), i++) {
		}

		templates.select(i - 1);
		templates.addMouseListener(new MouseListener() {

			public void mouseUp(MouseEvent e) {
			}

			public void mouseDown(MouseEvent e) {
				Iterator<String> it = tpls.keySet().iterator();
				// The iterator advances selection index plus one times, so it ends on the key at
				// the clicked row. With no selection (index -1) the loop does not run and the
				// previous id stays.
				for (int i = 0; i < templates.getSelectionIndex() + 1; i++) {
					selectedTemplateId = it.next();
				}
				Template t = getTemplate();
				if (t != null) {
					namepan.setText(t.getName() == null ? "" : t.getName());
					pathpan.setText(t.getReportPath() == null ? "" : t
							.getReportPath());
					// Read-only templates can be viewed but not deleted.
					deletetemplate.setEnabled(!t.getReadOnly());
				} else {
					namepan.setText("");
					pathpan.setText("");
				}

			}

			public void mouseDoubleClick(MouseEvent e) {
			}
		});

		return panel;
	}

	@Override
	protected boolean affectedByAttribute(String attribute) {
		return false;
	}

	@Override
	public boolean requireUpdate(TreeNode source,
			ChangesSet<Attribute> changeSet) {
		return false;
	}

}
