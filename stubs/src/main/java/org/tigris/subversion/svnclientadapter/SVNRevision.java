// Stand-in for Subclipse's SVNRevision, written for this project (Subclipse is served by no
// registry). It holds an SVNKit revision; SVNKit parses the revision strings.
package org.tigris.subversion.svnclientadapter;

import java.text.ParseException;

/**
 * A revision: a number, or a keyword such as HEAD
 */
public class SVNRevision {

	/**
	 * Only HEAD is declared here, unlike Subclipse's SVNRevision, which also declares BASE and
	 * WORKING.
	 */
	public static final SVNRevision HEAD = new SVNRevision(org.tmatesoft.svn.core.wc.SVNRevision.HEAD);

	final org.tmatesoft.svn.core.wc.SVNRevision revision;

	SVNRevision(org.tmatesoft.svn.core.wc.SVNRevision revision) {
		this.revision = revision;
	}

	/**
	 * Parses a revision number ("12"), a keyword ("HEAD", "BASE", "COMMITTED", "PREV") or a date
	 * ("{2024-01-31}"). A number gives a {@link Number}.
	 * @throws ParseException when the string is none of these (null included)
	 */
	public static SVNRevision getRevision(String revision) throws ParseException {
		org.tmatesoft.svn.core.wc.SVNRevision parsed = org.tmatesoft.svn.core.wc.SVNRevision.parse(revision);
		if (!parsed.isValid()) {
			throw new ParseException("Not a revision: " + revision, 0);
		}
		if (parsed.getNumber() >= 0) {
			return new Number(parsed.getNumber());
		}
		return new SVNRevision(parsed);
	}

	@Override
	public String toString() {
		return revision.toString();
	}

	/**
	 * A numbered revision
	 */
	public static class Number extends SVNRevision {

		public Number(long number) {
			super(org.tmatesoft.svn.core.wc.SVNRevision.create(number));
		}

		public long getNumber() {
			return revision.getNumber();
		}
	}
}
