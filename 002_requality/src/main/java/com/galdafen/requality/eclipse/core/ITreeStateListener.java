/*
 * Callbacks for a tree opening or closing and for a project's deletion.
 */
package com.galdafen.requality.eclipse.core;

import com.galdafen.requality.core.TreeDB;

import org.eclipse.core.resources.IProject;

public interface ITreeStateListener
{
	void open(TreeDB tree);

	void close(TreeDB tree);

	void delete(IProject project);

}
