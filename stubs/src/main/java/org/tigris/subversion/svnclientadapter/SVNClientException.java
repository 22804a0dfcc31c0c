// Stand-in for Subclipse's SVNClientException, written for this project (Subclipse is served by
// no registry). It carries the SVNKit error as its cause.
package org.tigris.subversion.svnclientadapter;

/**
 * A failed SVN operation
 */
public class SVNClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public SVNClientException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
