// Stand-in for Subclipse's ISVNInfo, written for this project (Subclipse is served by no
// registry). SVNKitClientAdapter fills it from SVNKit's SVNInfo.
package org.tigris.subversion.svnclientadapter;

import java.util.Date;

/**
 * What "svn info" tells about one item
 */
public interface ISVNInfo {

	public SVNNodeKind getNodeKind();

	public String getUrlString();

	/**
	 * @return the revision the item was looked at in
	 */
	public SVNRevision.Number getRevision();

	public SVNRevision.Number getLastChangedRevision();

	public Date getLastChangedDate();
}
