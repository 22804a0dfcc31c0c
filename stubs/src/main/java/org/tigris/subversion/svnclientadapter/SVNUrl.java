// Stand-in for Subclipse's SVNUrl, written for this project (Subclipse is served by no registry).
// It holds an SVNKit SVNURL.
package org.tigris.subversion.svnclientadapter;

import java.net.MalformedURLException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * URL of a repository item (file://, svn://, http://, https://)
 */
public class SVNUrl {

	final SVNURL url;

	public SVNUrl(String url) throws MalformedURLException {
		try {
			this.url = SVNURL.parseURIEncoded(url);
		} catch (SVNException ex) {
			MalformedURLException mex = new MalformedURLException(ex.getMessage());
			mex.initCause(ex);
			throw mex;
		}
	}

	/**
	 * Subclipse's SVNUrl has no constructor taking an SVNKit SVNURL.
	 */
	public SVNUrl(SVNURL url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return url.toString();
	}
}
