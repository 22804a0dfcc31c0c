package com.galdafen.requality.eclipse.perspective;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Creates and initializes the initial layout of the Requality perspective. For
 * details please refer to the corresponding documentation of Eclipse.
 * 
 * @see org.eclipse.ui.IPerspectiveFactory
 */
public class ReqEditorPerspectiveFactory implements IPerspectiveFactory {

	/**
	 * The identifier of the perspective.
	 */
	public static final String ID = "com.galdafen.requality.main.perspective";

	/**
	 * Creates the initial layout of the Requality perspective.
	 * 
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
	 */
	public void createInitialLayout(IPageLayout layout) {

		// The explorer takes the left 20% of the editor area; the later views are placed relative
		// to what remains of it.
		layout.addView("com.galdafen.requality.views.RequalityExplorer",
				IPageLayout.LEFT, 0.20f, layout.getEditorArea());

		// Property sheet gets the bottom 30% (ratio 0.7 keeps 70% for the editor area above it).
		layout.addView(IPageLayout.ID_PROP_SHEET, IPageLayout.BOTTOM, 0.7f,
				layout.getEditorArea());

		layout.addView(IPageLayout.ID_OUTLINE, IPageLayout.RIGHT, 0.8f, layout
				.getEditorArea());

		layout.setEditorAreaVisible(true);

	}

}
