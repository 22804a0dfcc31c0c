/*
 * Gives the compare framework a new TreeNodeCompareViewer, built on the given parent and
 * configuration, each time it asks for a viewer.
 */
package com.galdafen.requality.eclipse.views.compare;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

public class JSONCompareViewerCreator implements IViewerCreator {

    @Override
    public Viewer createViewer(Composite parent, CompareConfiguration config) {
        return new TreeNodeCompareViewer(parent, config);
    }

}
