/*
 * Turns imported XHTML into requirements while copying it to the writer. Lines before the body are
 * copied unchanged, and lines up to a match of the section pattern are copied as plain text with
 * line breaks. From then on each paragraph is checked against the requirement-id pattern. A match
 * creates a Requirement nested by the level of its id, plus a Location whose anchor and span mark
 * the following paragraphs in the output. Those paragraphs are searched for "key: value"
 * attributes, and the remaining text is added to the requirement's description. configure must run
 * first, since it supplies setts and the level pattern that process relies on.
 */
package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CustomTextParser extends DocumentProcessor {
	/**
	 * Keys into the settings map; configure and process read each key's value as a TypedValue
	 * whose value is the pattern string.
	 */
	public static final String START_SECTION_PATTERN = "section_pattern";
	public static final String REQ_ID_PATTERN = "req_id_pattern";
	public static final String ATTRIB_PATTERN = "attribute_pattern";
	public static final String LEVEL_PATTERN = "level_pattern";
	/**
	 * Set by configure; getLevel fails until it is.
	 */
	private Pattern levelPattern;
    /**
     * Replaced by the params given to configure; process reads the section, requirement and
     * attribute patterns from it.
     */
    Map<String, Object> setts = new HashMap<String, Object>();

	/**
	 * Holds plain pattern Strings, while configure and process cast the settings they get to
	 * TypedValue.
	 */
	public static Map<String, Object> defaultSettings = new HashMap<String, Object>();

	static {
		defaultSettings.put(START_SECTION_PATTERN,"^(.*)Page 2(.*)$");
		defaultSettings.put(REQ_ID_PATTERN, "<p>[\\s]*((RA[^\\s]+)[^\\n]*)");
		defaultSettings.put(ATTRIB_PATTERN,
				"[ \\t\\x0b\\r\\f]*([ \\t\\x0b\\r\\f\\w]+):[ \\t\\x0b\\r\\f]*([^\\n]*)");
		defaultSettings.put(LEVEL_PATTERN, "[\\W]");
	}

	@Override
	public boolean configure(Document doc, Map<String, Object> params,
			PrintStream pw) {
		setts = params;
		TypedValue pt = (TypedValue) params.get(LEVEL_PATTERN);
		// Without a level pattern requirements cannot be nested, so configuration fails before the
		// base class is consulted.
		if (pt == null) {
			return false;
		}
		levelPattern = Pattern.compile((String) pt.getGValue());
		return super.configure(doc, params, pw);
	}

	// The nesting level of an id is the number of level pattern matches in it
	private byte getLevel(String id) {
		Matcher m = levelPattern.matcher(id);
		// With the default "[\W]" pattern, "RA1.2.3" has two dots and so level 2; the count is a
		// byte and wraps past 127 matches.
		byte i = 0;
		while (m.find()) {
			i++;
		}
		return i;
	}

	/**
	 * Parser states; process keeps its state in a short and compares it with these values.
	 */
	private static byte BEFORE_BODY = 0;
	private static byte BEFORE_SECTION = 1;
	private static byte IN_SECTION = 2;
	private static byte REQUIREMENT = 3;

	@Override
	protected boolean process(String docId, Reader reader, Writer writer,
			TreeNode rootNode, PrintStream ps) throws IOException {
		byte level = 0;
		// Maps each level to the requirement last created at it; level 0 holds the requirements
		// type root, the parent of top-level ids.
		Map<Byte, Requirement> lastReqs = new HashMap<Byte, Requirement>();
		Requirement rootReq = (Requirement) rootNode.getTreeDB().getNode(
				Requirement.getTypeRootQId(), Path.QID);
		Document doc = (Document) rootNode.getTreeDB().getNode(docId, Path.QID);
		lastReqs.put(level, rootReq);
		// The imported XHTML has no line breaks between its tags (the import drops the whitespace
		// there), so the body, its paragraphs and their ends are put on lines of their own first.
		String html = new BufferedReader(reader).lines().collect(Collectors.joining("\n"))
				.replace("<body>", "<body>\n").replaceAll("<p( [^>]*)?>", "$0\n")
				.replace("</p>", "\n</p>").replace("</body>", "\n</body>");
		// The normalized text is read again line by line.
		BufferedReader br = new BufferedReader(new CharArrayReader(html.toCharArray()));
		String s, textC;
		short state = BEFORE_BODY;
		// text gathers the plain text that becomes the current requirement's description,
		// pcomposer the raw lines of the current paragraph and ptextcomposer the same lines
		// without tags.
		StringBuffer text = new StringBuffer("");
		StringBuffer pcomposer = new StringBuffer("");
		StringBuffer ptextcomposer = new StringBuffer("");
		TypedValue tv = (TypedValue) setts.get(ATTRIB_PATTERN);
		String attrS = tv != null ? (String) tv.getGValue() : null;

		tv = (TypedValue) setts.get(START_SECTION_PATTERN);
		Pattern section = Pattern
				.compile(tv != null ? (String) tv.getGValue() : null);
		tv = (TypedValue) setts.get(REQ_ID_PATTERN);
		Pattern requirement = Pattern.compile(tv != null ? (String) tv
				.getGValue() : null);
		Location location;
		// An absent or empty attribute pattern turns attribute extraction off.
		Pattern attribute = attrS == null || attrS.equals("") ? null : Pattern
				.compile(attrS);
		Requirement req;
		Matcher ma;
		boolean ended = false;
		boolean inP = false;
		boolean isr;
		String pContent, pTextContent;
		String lastAKey;
		String locId = null;
		String locA = "";
		// Text pushed back here is taken as the next line before reading on.
		String temps = null;
		int end;
		String v;
		while (br.ready()) {
			s = null;
			if (temps != null && temps.length() > 0) {
				s = temps;
				temps = null;
			} else {
				s = br.readLine();
			}

			// A closing body line ends parsing, and the rest of the input is copied unchanged.
			if (s.contains("</body>")) {
				state = BEFORE_BODY;
			}
			if (state == BEFORE_BODY) {
				writer.append(s);
				writer.append("\n");
				if (s.contains("<body>")) {
					state = BEFORE_SECTION;
				}
				continue;
			} else if (state == BEFORE_SECTION) {
				// Before the section start, tags are stripped and non-blank lines end with a line
				// break; the line that matches the section pattern is written this way too.
				writer.append(s.replaceAll("\\<[^>]*>", ""));
				if (!"</p>".equals(s)
						&& !s.replaceAll("\\<[^>]*>", "").replace("\n", "")
								.trim().isEmpty()) {
					writer.append("<br/>");
				}
				writer.append("\n");
				if (section.matcher(s).find()) {
					state = IN_SECTION;
				}
				continue;
			}

			textC = s.replaceAll("\\<[^>]*>", "");
			// After normalizing, "</p>" starts its own line and may be followed by the next
			// paragraph's opening tag, so this line is carried into the next paragraph, where the
			// requirement pattern can see that "<p>".
			inP = s.contains("</p>");
			if (inP) {
				pContent = pcomposer.toString();
				pTextContent = ptextcomposer.toString();
				pcomposer.setLength(0);
				ptextcomposer.setLength(0);
				boolean skipstr=false;
				// The prefixed newline makes mr offsets one higher than offsets in pContent, hence
				// the "- 1" below.
				Matcher mr = requirement.matcher("\n" + pContent);
				if ((isr = mr.find())) {
					text.setLength(0);
					state = REQUIREMENT;
					// Group 2 is the id and group 1 the whole heading used as the name; with the
					// default pattern, group 1 is the id plus the rest of its line.
					String id = mr.group(2);
					String name = mr.group(1).trim();
					byte ol = level;
					level = getLevel(id);
					// Entries from the old level down to the new one are dropped, keeping level 0,
					// so no deeper requirement remains as a parent; going from level 3 to level 2
					// removes entries 3 and 2.
					for (byte i = ol; i >= level && i > 0; i--) {
						if (lastReqs.containsKey(i)) {
							lastReqs.remove(i);
						}
					}

					// The parent is the nearest recorded lower level, searched down to level 1,
					// else the root; with entries {0, 1} a level-3 id tries level 2, then takes
					// level 1.
					Requirement parent = lastReqs.get((byte) 0);
					if (level > 0) {
						ol = (byte) (level - 1);
						while (ol - 1 > 0 && !lastReqs.containsKey(ol)) {
							ol--;
						}
						if (lastReqs.containsKey(ol)) {
							parent = lastReqs.get(ol);
						}
					}
					Requirement newR = (Requirement) parent.createChild(id);

					lastReqs.put(level, newR);

					location = doc.createLocation();
					locId = location.getUUId().toString();

					// The anchor goes only into the first span written for this location and is
					// cleared after that write.
					locA = "<a name=\"" + locId + "\" id=\"id_" + locId
							+ "\" class=\"requality_id\"/>";
					newR.addLocation(location.getUUId());
					if (name.length() > 50) {
						name = name.substring(0, 50);
					}
					newR.setName(name);
					newR.commitAttributes();
					ended = false;

					// Text after the heading is pushed back with the closing line to be read
					// again, and skipstr keeps the text before the match out of the new span.
					temps = pContent.substring(mr.end() - 1) + s;
					pTextContent = pContent.substring(0, mr.end() - 1)
							.replaceAll("\\<[^>]*>", "");
					skipstr = true;
				} else {
					
					// As for an ordinary line, the closing line starts the next paragraph's raw
					// text.
					pcomposer.append(s);
					ptextcomposer.append(textC);
					if(!textC.replace("\n", "").trim().isEmpty()) {
						ptextcomposer.append("\n");
						pcomposer.append("\n");
					}

					text.append(pTextContent + "\n");
				}

				// Only paragraphs with content produce output or description text.
				if (!pContent.trim().replace("\n", "").isEmpty()) {
					String w = pTextContent;
					if (w.startsWith("\n")) {
						w = w.substring(1);
					}
					
					// Paragraphs of a requirement go into a span whose class carries the location
					// id, matching the spans that locations are looked up by.
					if (state == REQUIREMENT && !skipstr) {
						writer.append("<span class=\"requality_text id_"
								+ locId
								+ "\">"
								+ locA
								+ w.replaceAll("\n", "<br/>")
								+ "</span><br/>");
						writer.append("\n");
						locA = "";
					} else {
						writer.append(w.replaceAll("\n", "<br/>") + "<br/>");
						writer.append("\n");
					}

					// The requirement at the current level is the one created last.
					req = lastReqs.get(level);

					if (req != null && state == REQUIREMENT) {
						String val = text.toString();
						// Spaces before line breaks and runs of empty lines are collapsed: "a
						// \n\n\nb" becomes "a\nb".
						while ((end = val.indexOf(" \n")) > -1) {
							val = val.replaceAll(" \n", "\n");
						}
						while ((end = val.indexOf("\n\n")) > -1) {
							val = val.replaceAll("\n\n", "\n");
						}
						text.setLength(0);
						if (!ended) {
							ended = true;
						}

						ma = null;
						if (attribute != null
								&& (ma = attribute.matcher("\n" + val)) != null) {

							// Each match is cut out of val and the matcher rebuilt on the shorter
							// text, so every pass finds the next remaining attribute.
							for (boolean isa = ma.find(); isa; isa = ma.find()) {
								lastAKey = ma.group(1);
								end = ma.end();
								v = "";
								// Group 2, when the pattern has it, is the value on the key's line.
								if (ma.groupCount() >= 2
										&& ma.group(2) != null
										&& !ma.group(2).trim()
												.equals("")) {
									v = ma.group(2);
								}
								// Match offsets count the leading "\n" of the matched text.
								val = val.substring(0, ma.start() - 1)
										+ val.substring(ma.end() - 1);

								// With the default attribute pattern the match stops before its
								// line break, so end, still counted with the prefixed newline,
								// falls just past that break in val.
								end = ma.start();
								ma = attribute.matcher("\n" + val);

								for (v = v.trim(); v.startsWith("\n"); v = v
										.substring(1)) {
								}
								for (; v.endsWith("\n"); v = v.substring(0,
										v.length() - 2)) {
								}
								// A blank value means the value is the text up to the next
								// attribute or to the end, and that text is cut out of val too.
								if (v.trim().equals("")) {
									// The value continues up to the next attribute or the end of the text
									String pval = val.substring(end);
									Matcher mch = attribute.matcher("\n"
											+ pval);
									if (!mch.find()) {
										v = pval;
										val = val.substring(0, end);
									} else {
										v = pval.substring(0,
												mch.start() - 1);
										val = val.substring(0, end)
												+ pval.substring(mch.start() - 1);
									}
									ma = attribute.matcher("\n" + val);
								}
								for (v = v.trim(); v.startsWith("\n"); v = v
										.substring(1)) {
								}
								for (; v.endsWith("\n"); v = v.substring(0,
										v.length() - 2)) {
								}
								req.attrs().setConstAttribute(lastAKey, v,
										AttributeDefinition.detectFlags(lastAKey));
							}
						}

						// One leading and one trailing newline are dropped from what is left as
						// description.
						if (val.startsWith("\n")) {
							val = val.substring(1);
						}

						if (val.endsWith("\n")) {
							val = val.substring(0, val.length() - 1);
						}

						// Later paragraphs of the same requirement add to the description already
						// stored.
						if (req.getDescription() != null) {
							val = req.getDescription() + "\n" + val;
						}
						req.setDescription(val);
						req.commitAttributes();

					}
				}

			} else {
				pcomposer.append(s);
				ptextcomposer.append(textC);
				if(!textC.replace("\n", "").trim().isEmpty()) {
					ptextcomposer.append("\n");
					pcomposer.append("\n");
				}
			}
		}
		// After the input ends, the text still pending for the last requirement becomes its
		// description.
		String val = text.toString();
		req = lastReqs.get(level);
		if (state == REQUIREMENT) {
			if (!ended) {
				ended = true;

			}
			req.setDescription(val);
			req.commitAttributes();

		}
		ps.append("Processing completed");
		return true;
	}

}
