// Stand-in for Subclipse's ISVNLogMessage, written for this project (Subclipse is served by no
// registry). SVNKitClientAdapter fills it from SVNKit's SVNLogEntry.
package org.tigris.subversion.svnclientadapter;

/**
 * One entry of "svn log"
 */
public interface ISVNLogMessage {

	public SVNRevision.Number getRevision();

	public String getAuthor();

	public String getMessage();
}
