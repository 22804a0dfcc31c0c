/*
 * Builds the initial layout of the Requality perspective around the editor area. The explorer is
 * on the left, the property sheet is below the editor, the outline is on the right, and the links
 * explorer takes the lower half of the outline's space.
 */
package com.galdafen.requality.eclipse.ui.perspective;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ReqEditorPerspectiveFactory implements IPerspectiveFactory {

	public static final String ID = "com.galdafen.requality.main.perspective";

	public void createInitialLayout(IPageLayout layout) {
		layout.addView("com.galdafen.requality.views.RequalityExplorer", IPageLayout.LEFT, 0.2f, layout.getEditorArea());
		layout.addView("org.eclipse.ui.views.PropertySheet", IPageLayout.BOTTOM, 0.7f, layout.getEditorArea());
		// Each ratio is the share of the reference part kept by its top or left side. So 0.7
		// leaves the property sheet 30% of the height, and 0.8 leaves the outline 20% of the
		// width.
		layout.addView("org.eclipse.ui.views.ContentOutline", IPageLayout.RIGHT, 0.8f, layout.getEditorArea());
		layout.addView("com.galdafen.requality.views.RequalityLinksExplorer", IPageLayout.BOTTOM, 0.5f, "org.eclipse.ui.views.ContentOutline");
		layout.setEditorAreaVisible(true);
	}

}
