// Part of the stand-in for Subclipse written for this project (Subclipse is served by no
// registry): the ISVNClientAdapter that hands each operation to SVNKit.
package org.tigris.subversion.svnclientadapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNPropertyData;
import org.tmatesoft.svn.core.wc.SVNWCClient;

/**
 * SVN client over SVNKit
 */
public class SVNKitClientAdapter implements ISVNClientAdapter {

	private final SVNClientManager manager = SVNClientManager.newInstance();

	public ISVNInfo getInfo(SVNUrl url, SVNRevision revision, SVNRevision peg) throws SVNClientException {
		try {
			return new Info(manager.getWCClient().doInfo(url.url, peg.revision, revision.revision));
		} catch (SVNException ex) {
			throw new SVNClientException(ex);
		}
	}

	public ISVNInfo getInfo(File path) throws SVNClientException {
		try {
			return new Info(manager.getWCClient().doInfo(path, org.tmatesoft.svn.core.wc.SVNRevision.UNDEFINED));
		} catch (SVNException ex) {
			throw new SVNClientException(ex);
		}
	}

	public InputStream getContent(SVNUrl url, SVNRevision revision, SVNRevision peg) throws SVNClientException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			manager.getWCClient().doGetFileContents(url.url, peg.revision, revision.revision, true, out);
		} catch (SVNException ex) {
			throw new SVNClientException(ex);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	public void checkout(SVNUrl url, File destPath, SVNRevision revision, boolean recurse) throws SVNClientException {
		try {
			manager.getUpdateClient().doCheckout(url.url, destPath, revision.revision, revision.revision,
					SVNDepth.fromRecurse(recurse), false);
		} catch (SVNException ex) {
			throw new SVNClientException(ex);
		}
	}

	public ISVNLogMessage[] getLogMessages(SVNUrl url, SVNRevision start, SVNRevision end) throws SVNClientException {
		final List<ISVNLogMessage> messages = new ArrayList<ISVNLogMessage>();
		try {
			// The URL is taken as it stands in the end revision
			manager.getLogClient().doLog(url.url, null, end.revision, start.revision, end.revision,
					false, false, 0, entry -> messages.add(new LogMessage(entry)));
		} catch (SVNException ex) {
			throw new SVNClientException(ex);
		}
		return messages.toArray(new ISVNLogMessage[messages.size()]);
	}

	public void addToIgnoredPatterns(File dir, String pattern) throws SVNClientException {
		SVNWCClient client = manager.getWCClient();
		try {
			SVNPropertyData data = client.doGetProperty(dir, SVNProperty.IGNORE,
					org.tmatesoft.svn.core.wc.SVNRevision.WORKING, org.tmatesoft.svn.core.wc.SVNRevision.WORKING);
			String patterns = (data == null || data.getValue() == null) ? "" : data.getValue().getString();
			for (String line : patterns.split("\n")) {
				if (line.trim().equals(pattern)) {
					return;
				}
			}
			if (!patterns.isEmpty() && !patterns.endsWith("\n")) {
				patterns += "\n";
			}
			client.doSetProperty(dir, SVNProperty.IGNORE, SVNPropertyValue.create(patterns + pattern + "\n"),
					false, SVNDepth.EMPTY, null, null);
		} catch (SVNException ex) {
			throw new SVNClientException(ex);
		}
	}

	/**
	 * Closes the connections this client holds
	 */
	public void dispose() {
		manager.dispose();
	}

	private static class Info implements ISVNInfo {

		private final SVNInfo info;

		Info(SVNInfo info) {
			this.info = info;
		}

		public SVNNodeKind getNodeKind() {
			return SVNNodeKind.of(info.getKind());
		}

		public String getUrlString() {
			return info.getURL().toString();
		}

		public SVNRevision.Number getRevision() {
			return new SVNRevision.Number(info.getRevision().getNumber());
		}

		public SVNRevision.Number getLastChangedRevision() {
			return new SVNRevision.Number(info.getCommittedRevision().getNumber());
		}

		public Date getLastChangedDate() {
			return info.getCommittedDate();
		}
	}

	private static class LogMessage implements ISVNLogMessage {

		private final SVNLogEntry entry;

		LogMessage(SVNLogEntry entry) {
			this.entry = entry;
		}

		public SVNRevision.Number getRevision() {
			return new SVNRevision.Number(entry.getRevision());
		}

		public String getAuthor() {
			return entry.getAuthor();
		}

		public String getMessage() {
			return entry.getMessage();
		}
	}
}
