/*
 * Lets Eclipse adapt a TreeDB to the IProject that EclipseTracker holds for it; any other adapter
 * type yields null.
 */
package com.galdafen.requality.eclipse;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdapterFactory;

public class TreeDBAdapterFactory implements IAdapterFactory {

    @Override
    public Object getAdapter(Object adaptableObject, Class adapterType) {

        if (adapterType.equals(IProject.class)) {
            // The cast relies on the adaptable being a TreeDB, the only class named in
            // getAdapterList.
            return EclipseTracker.getTracker().getProject((TreeDB) adaptableObject);
        }

        return null;
    }

    @Override
    public Class[] getAdapterList() {
        return new Class[]{TreeDB.class};
    }

}
