/*
 * Builds the main property form for a requirement: an identifier field, a check box that unlocks a
 * separate name field, an alternative description field, and a location area rebuilt from the
 * requirement's locations. setRequirement fills the widgets and keeps the requirement as the
 * baseline that isChanged compares with the current field values. Edits to the fields and clicks
 * on the check box reach the inherited modifyListener. Each location with a non-empty description
 * appears as HTML in a Browser next to a hyperlink holding that Location, and activating the link
 * opens the location's document in an editor.
 */
package com.galdafen.requality.eclipse.editors.panels;

import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.editors.NodeIdVerifyListener;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class RequirementMainPropertiesPanel extends AbstractPanel {

	private static final String EDIT_DESC = "Description:";
	private static final String EDIT_UID = "Requirement identifier:";
	private static final String EDIT_ALT = "Alternative description:";
	private static final String BUT_LOOK = "Look...";
	private static final String EDIT_NAME = "Name:";

	/**
	 * Pixel height hint for the alternative description field.
	 */
	private static int HEIGHT_MULT = 100;

	private Requirement req;

	private Text IdText;
	private Text nameText;
	private Text altText;

	public String getId() {
		return IdText.getText();
	}

	public String getDescription() {
		return altText.getText();
	}

	/**
	 * When the check box is cleared, the name follows the identifier. For example, with id REQ-1
	 * and the box cleared, this returns REQ-1 whatever the name field holds.
	 */
	public String getReqName() {
		if (nameLock.getSelection()) {
			return nameText.getText();
		}
		return getId();
	}

	/**
	 * The requirement is stored even when the panel is already disposed, so isChanged still
	 * compares against it. The widgets are filled only while the panel is alive.
	 */
	public void setRequirement(Requirement req) {
		this.req = req;

		if (isDisposed()) {
			return;
		}

		IdText.setText(req.getId());
		// The verify listener is built from the requirement's parent node, not from the
		// requirement itself.
		IdText.addVerifyListener(new NodeIdVerifyListener(req.getParent()));

		altText.setText(req.getDescription());
		nameText.setText(req.getName());

		createLocations(req.getLocations());

		// A name equal to the id is read as having no separate name, so the box starts cleared and
		// the name field disabled. Any other name unlocks the field.
		if (req.getName().equals(req.getId())) {
			nameLock.setSelection(false);
			nameText.setEnabled(false);
		} else {
			nameLock.setSelection(true);
			nameText.setEnabled(true);
		}

	}

	public RequirementMainPropertiesPanel(Composite parent, int style) {

		super(parent, style | SWT.NONE);

		setLayout(new GridLayout(1, false));

		new Label(this, SWT.NONE).setText(EDIT_UID);

		IdText = new Text(this, SWT.BORDER);
		IdText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// The check box field is declared near the end of the class.
		nameLock = new Button(this, SWT.CHECK);
		nameLock.setText(EDIT_NAME);

		nameLock.setSelection(false);
		nameLock.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				nameText.setEnabled(nameLock.getSelection());
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		nameText = new Text(this, SWT.BORDER);
		nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(this, SWT.NONE).setText(EDIT_ALT);

		altText = new Text(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP);
		GridData altTextLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		altTextLayoutData.heightHint = HEIGHT_MULT;
		// A zero width hint keeps long wrapped text from widening the layout. FILL_HORIZONTAL
		// still stretches the field to the available width.
		altTextLayoutData.widthHint = 0;
		altText.setLayoutData(altTextLayoutData);

		// Runs last because it registers on the widgets created above.
		initModifyListener();
	}

	// ================ Locations ================
	private Composite locationPanel;

	/**
	 * Can be called repeatedly. The container is created once, its children are disposed each
	 * time, and the content is rebuilt from the list, so entries from an earlier call do not
	 * remain.
	 */
	public void createLocations(List<Location> locations) {
		if (isDisposed()) {
			return;
		}

		if (locationPanel == null) {
			locationPanel = new Composite(this, SWT.NONE);
			locationPanel.setLayout(new GridLayout(1, false));

			GridData data = new GridData(GridData.FILL_BOTH);
			data.minimumHeight = 400;
			locationPanel.setLayoutData(data);
		}
		for (Control kid : locationPanel.getChildren()) {
			kid.dispose();
		}

		// The width is captured before rebuilding, so the parent can be resized to its new
		// preferred height at the same width.
		final int x = getParent().getSize().x;

		if (locations.size() > 0) {

			Label l = new Label(locationPanel, SWT.NONE);
			l.setText(EDIT_DESC);

			Composite locContainer = new Composite(locationPanel, SWT.NONE);
			locContainer.setLayout(new GridLayout(2, false));
			locContainer.setLayoutData(new GridData(GridData.FILL_BOTH));

			for (Location loc : locations) {
				if (loc == null) {
					continue;
				}

				String descr = loc.getDescription();
				// Each location's parent is cast to Document, so a parent of another type throws
				// ClassCastException. The HTML path becomes the base href, so relative links in
				// the description resolve against the document's file.
				String htmlPath = new java.io.File(((Document) loc.getParent()).getHTMLPath()).getPath();

				// Locations with an empty description get neither a browser nor a link, so the
				// two-column grid stays paired as browser and link.
				if (descr.length() > 0) {

					Browser descText = new Browser(locContainer, 34882);
					GridData ldata = new GridData(GridData.FILL_HORIZONTAL);
					ldata.minimumHeight = 400;
					descText.setLayoutData(ldata);

					String prefix = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/><base href='file:///" + htmlPath + "'/></head><body>";
					String postfix = "</body></html>";

					descText.setText(prefix + loc.getDescription() + postfix);
					GridData locationTextLayoutData = new GridData(GridData.FILL_BOTH);
					descText.setLayoutData(locationTextLayoutData);

					Hyperlink descrLink = new Hyperlink(locContainer, SWT.NONE);

					descrLink.setText(BUT_LOOK);
					// The href carries the Location object itself, which openDoc reads back when
					// the link is activated.
					descrLink.setHref(loc);
					descrLink.addHyperlinkListener(openDoc);
				}
			}
		}

		// Pack first, then force the parent to the width captured earlier with a height computed
		// for that width.
		getParent().pack();
		getParent().setSize(getParent().computeSize(x, SWT.DEFAULT));
	}

	@Override
	public boolean isChanged() {
		// With no requirement set, nothing counts as changed.
		if (req == null) {
			return false;
		}
		if (!getId().equals(req.getId())) {
			return true;
		}
		if (!getDescription().equals(req.getDescription())) {
			return true;
		}

		if (!getReqName().equals(req.getName())) {
			return true;
		}

		return false;
	}

	@Override
	protected void initModifyListener() {
		IdText.addListener(SWT.Modify, modifyListener);
		altText.addListener(SWT.Modify, modifyListener);
		nameText.addListener(SWT.Modify, modifyListener);
		nameLock.addListener(SWT.Selection, modifyListener);
	}

	@Override
	public boolean setFocus() {
		return IdText.setFocus();
	}

	public IHyperlinkListener openDoc = new IHyperlinkListener() {
		public void linkEntered(HyperlinkEvent e) {
		}

		public void linkExited(HyperlinkEvent e) {
		}

		public void linkActivated(HyperlinkEvent link) {
			Object href = ((Hyperlink) link.widget).getHref();
			if (href instanceof Location) {
				Location loc = (Location) href;

				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				if ((page != null) && (loc != null)) {
					try {
						String docId = loc.getParent().getQualifiedId();
						// The document is fetched by its qualified id from the current
						// requirement's tree database.
						Document doc = (Document) req.getTreeDB().getNode(docId);

						NodeEditorInput input = new NodeEditorInput(doc);
						input.setData(loc);
						// The location is passed as input data so the opened editor can act on it.
						page.openEditor(input, "com.galdafen.requality.editors.browser.ReqMarker", true);
					} catch (PartInitException e) {
						// An editor that fails to open only prints a stack trace; no error reaches
						// the user.
						e.printStackTrace();
					}
				}
			}
		}

	};
	private Button nameLock;

	/**
	 * Rebuilds only the location area from the given node and leaves the text fields untouched.
	 */
	public void updateLocations(Requirement node) {
		createLocations(node.getLocations());
	}

}
