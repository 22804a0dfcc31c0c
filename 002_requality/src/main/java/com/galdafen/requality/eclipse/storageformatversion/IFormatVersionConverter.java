package com.galdafen.requality.eclipse.storageformatversion;

import org.eclipse.core.resources.IProject;

/**
 * Converts a project's stored data from one format version to another.
 */
public interface IFormatVersionConverter {
	
	/**
	 * Process convertion on a given project
	 */
	public boolean convert(IProject proj);
	
	/**
	 * Returns true if this converter can be applied to a given project
	 */
	public boolean isAppliable(IProject p);

}
