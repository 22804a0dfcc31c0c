/*
 * Callbacks that TreesTracker fires when a project's tree is opened, closed or deleted; deletion
 * passes the project rather than the tree.
 */
package com.galdafen.requality.eclipse.tools;

import com.galdafen.requality.core.TreeDB;

import org.eclipse.core.resources.IProject;

public interface ITreeStateListener {

  void open(TreeDB db);

  void close(TreeDB db);

  void delete(IProject project);

}
