package com.galdafen.requality.eclipse.reports;

/**
 * Provides a path to a report template.
 */
public interface ITemplatePathSource {
	/**
	 * Returns the location of the template to use.
	 */
	String getPath();
}
