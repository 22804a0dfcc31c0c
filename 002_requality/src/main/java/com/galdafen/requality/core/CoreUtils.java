/*
 * Static string helpers: cutting qualified ids, splitting camelCase words, HTML escaping, joining
 * lists and balancing HTML tags. htmlEncapsulate keeps its working state in static stacks that it
 * clears at the start of each call.
 */
package com.galdafen.requality.core;

import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoreUtils {

	/**
	 * Drops the last "/" and everything after it, so "a/b/c" gives "a/b"; with no "/" lastIndexOf
	 * returns -1 and substring throws StringIndexOutOfBoundsException.
	 */
	public static String getParentQualifiedId(String QId) {
		return QId.substring(0, QId.lastIndexOf("/"));
	}

	/**
	 * Inserts a space at each ASCII lowercase-to-uppercase boundary, so "treeNodeId" becomes "tree
	 * Node Id"; null gives null.
	 */
	public static String splitWords(String s) {
		if (s == null)
			return null;
		// After an insert the loop continues on the longer string; the new space now sits between
		// the pair, so the same boundary is not matched again.
		for (int i = 1; i < s.length(); i++) {
			if ((s.charAt(i - 1) >= 'a') && (s.charAt(i - 1) <= 'z') && (s.charAt(i) >= 'A') && (s.charAt(i) <= 'Z')) {
				s = s.substring(0, i) + " " + s.substring(i);
			}
		}
		return s;
	}

	public static String htmlEscape(String text) {
		if (text == null)
			return null;
		// "&" is replaced first, since replacing it later would turn the new "&lt;" into
		// "&amp;lt;".
		return htmlSpaces(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}

	public static String htmlSpaces(String text) {
		if (text == null)
			return null;
		// Each pair of spaces becomes two non-breaking spaces so HTML does not collapse them;
		// three spaces give two non-breaking spaces and one plain space.
		return text.replace("  ", "\u00A0\u00A0");
	}

	public static String listToString(List<String> list, String separator) {
		return listToString(list.toArray(), separator);
	}

	public static String listToString(Object[] list, String separator) {
		return listToString(list, separator, false);
	}

	/**
	 * Joins elements with the separator, and a null array gives "". When quoted is set, elements
	 * not already starting with "'" are wrapped, so {"a", "'b'"} with ", " gives "'a', 'b'".
	 */
	public static String listToString(Object[] list, String separator, boolean quoted) {
		String result = "";
		String quote = quoted ? "'" : "";
		if (list == null)
			list = new Object[] {};
		for (int i = 0; i < list.length; i++) {
			if (quoted && !list[i].toString().startsWith("'")) {
				result += quote + list[i] + quote + separator;
			} else {
				result += list[i] + separator;
			}
		}
		if (result.equals(""))
			return result;
		// Cuts the separator that was appended after the last element.
		return result.substring(0, result.length() - separator.length());
	}

	/**
	 * Matches an opening, closing or self-closing tag; group 1 is the letters-only tag name, and
	 * attributes are skipped up to ">".
	 */
	private static Pattern tagFind = Pattern.compile("\\<[/]?([a-zA-Z]+)(?:[^>]*)\\>");

	/**
	 * Names of currently open tags, innermost on top; tagsBasic holds their full opening text in
	 * step, and closed/closedNames hold tags shut early so they can be reopened.
	 */
	private static Stack<String> tags = new Stack<>();

	private static Stack<String> closed = new Stack<>();

	private static Stack<String> closedNames = new Stack<>();

	private static Stack<String> tagsBasic = new Stack<>();

	/**
	 * Balances tags: an end tag with no open match is dropped, and inner tags are closed before an
	 * outer end tag and reopened after it. Tags still open at the end are closed. For example,
	 * "<b><i>x</b>y" gives "<b><i>x</i></b><i>y</i>".
	 */
	public static String htmlEncapsulate(String newDescr) {
		if (newDescr == null)
			return null;
		StringBuilder res = new StringBuilder();
		Matcher m = tagFind.matcher(newDescr);
		tags.clear();
		closed.clear();
		closedNames.clear();
		tagsBasic.clear();
		int beg = 0;
		boolean ignore = false;
		while (m.find()) {
			ignore = false;
			String tag = m.group(0);
			String name = m.group(1);
			if (tag.startsWith("</")) {
				// Text before an end tag is flushed and beg moved to the tag start, so the later
				// append copies only the tag or nothing.
				res.append(newDescr.substring(beg, m.start()));
				beg = m.start();
				if (!tags.isEmpty()) {
					// An end tag whose name is not open anywhere is marked to be dropped, as in
					// "a</p>b" giving "ab".
					if (!tags.contains(name)) {
						ignore = true;
					} else {
						while (!tags.empty() && !tags.peek().equals(name)) {
							String t = tags.pop();
							res.append("</").append(t).append(">");
							closed.add(tagsBasic.pop());
							closedNames.add(t);
						}
					}
				}
				// With no open tags the end tag is dropped as well.
				if (tags.isEmpty() || ignore) {
					ignore = true;
				} else {
					tags.pop();
					tagsBasic.pop();
				}
			} else if (!tag.endsWith("/>")) {
				// Only tags not ending in "/>" are tracked, so self-closing tags are copied but
				// never need an end tag.
				tags.add(name);
				tagsBasic.add(tag);
			}
			if (!ignore)
				res.append(newDescr.substring(beg, m.end()));
			else
				res.append(newDescr.substring(beg, m.start()));
			// Reopens the early-closed tags with their original attributes, outermost first, which
			// restores the previous nesting order.
			while (!closed.isEmpty()) {
				String t = closed.pop();
				tags.add(closedNames.pop());
				tagsBasic.add(t);
				res.append(t);
			}
			beg = m.end();
		}
		if (beg < newDescr.length())
			res.append(newDescr.substring(beg));
		// Closes the remaining tags innermost first; tagsBasic is popped alongside to keep both
		// stacks in step.
		while (!tags.isEmpty()) {
			res.append("</").append(tags.pop()).append(">");
			tagsBasic.pop();
		}
		return res.toString();
	}
}
