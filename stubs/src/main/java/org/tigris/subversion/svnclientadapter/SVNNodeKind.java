// Stand-in for Subclipse's SVNNodeKind, written for this project (Subclipse is served by no
// registry). It maps SVNKit's node kinds.
package org.tigris.subversion.svnclientadapter;

/**
 * Kind of a repository item
 */
public enum SVNNodeKind {
	NONE, FILE, DIR, UNKNOWN;

	static SVNNodeKind of(org.tmatesoft.svn.core.SVNNodeKind kind) {
		if (kind == org.tmatesoft.svn.core.SVNNodeKind.FILE) {
			return FILE;
		}
		if (kind == org.tmatesoft.svn.core.SVNNodeKind.DIR) {
			return DIR;
		}
		if (kind == org.tmatesoft.svn.core.SVNNodeKind.NONE) {
			return NONE;
		}
		return UNKNOWN;
	}
}
