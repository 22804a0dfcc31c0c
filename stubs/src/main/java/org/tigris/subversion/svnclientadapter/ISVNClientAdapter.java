// Stand-in for Subclipse's ISVNClientAdapter, written for this project (Subclipse is served by no
// registry). SVNKitClientAdapter does the work through SVNKit.
package org.tigris.subversion.svnclientadapter;

import java.io.File;
import java.io.InputStream;

/**
 * SVN client operations
 */
public interface ISVNClientAdapter {

	/**
	 * "svn info" of a repository item
	 * @param url item URL
	 * @param revision revision to look at
	 * @param peg revision in which the URL names the item
	 */
	public ISVNInfo getInfo(SVNUrl url, SVNRevision revision, SVNRevision peg) throws SVNClientException;

	/**
	 * "svn info" of a working copy item, read from the working copy alone
	 */
	public ISVNInfo getInfo(File path) throws SVNClientException;

	/**
	 * Content of a file in the repository
	 * @param revision revision to read
	 * @param peg revision in which the URL names the file
	 */
	public InputStream getContent(SVNUrl url, SVNRevision revision, SVNRevision peg) throws SVNClientException;

	/**
	 * Checks out url at revision into destPath; recurse false takes only the files directly
	 * under url.
	 */
	public void checkout(SVNUrl url, File destPath, SVNRevision revision, boolean recurse) throws SVNClientException;

	/**
	 * Log entries of url from start to end, in that order
	 */
	public ISVNLogMessage[] getLogMessages(SVNUrl url, SVNRevision start, SVNRevision end) throws SVNClientException;

	/**
	 * Adds pattern to the svn:ignore property of the working copy folder dir
	 */
	public void addToIgnoredPatterns(File dir, String pattern) throws SVNClientException;
}
