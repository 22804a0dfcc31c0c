// Part of the stand-in for Subclipse written for this project (Subclipse is served by no
// registry): the repository a working copy comes from, as SVNKit reports it.
package org.tigris.subversion.subclipse.core;

import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * A repository
 */
public class SVNRepositoryLocation {

	private final SVNUrl root;

	SVNRepositoryLocation(SVNUrl root) {
		this.root = root;
	}

	/**
	 * @return URL of the repository root
	 */
	public SVNUrl getRepositoryRoot() {
		return root;
	}
}
