package com.galdafen.requality.tests;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Coverage read from an XML file in the format CoverageStorage.saveCoverageToFile writes: a
 * coverageInfo root holding reqcoverage elements (qid, and either hits or covered_by children with
 * uri and hits) and error elements (name, testuri, uri, a description with its format, and
 * violates children with uri). The only setting is the file, as a path or a file URI.
 */
public class CoverageFromFile implements ICoverageStorageSource {

	/**
	 * Only the first entry is used; any later entries are ignored.
	 */
	private String[] settings;

	private String lastErrors = "";

	private CoverageStorage target;

	/**
	 * Errors of the last read, keyed by test path.
	 */
	private Map<String, TestErrorInfo[]> errors;

	@Override
	public void setSettings(String... values) {
		settings = values;
		// New settings drop the cached errors, so the next getErrors reads the file again.
		errors = null;
	}

	/**
	 * The same settings for every node; null until a file is set.
	 */
	@Override
	public String[] getSettings(TreeNode node) {
		// A null array, an empty array and a null first entry all mean that no file is set.
		if (settings == null || settings.length == 0 || settings[0] == null)
			return null;
		return settings;
	}

	@Override
	public String getLastErrors() {
		return lastErrors;
	}

	@Override
	public void setTargetStorage(CoverageStorage s) {
		target = s;
	}

	/**
	 * A file needs no connection settings, so there is no wizard.
	 */
	@Override
	public Object getWizard(TreeNode tn) {
		return null;
	}

	/**
	 * Coverage from a file is stored nowhere else.
	 */
	@Override
	public Object getSourceObject(TreeDB base, Map<String, Object> valueMap) {
		return null;
	}

	private File getFile() {
		String path = settings[0].trim();
		// A file: value goes through URI, so escapes like %20 are decoded. A malformed or non-file
		// URI throws, and getCoverage catches that as a read failure.
		if (path.startsWith("file:"))
			return new File(URI.create(path));
		return new File(path);
	}

	/**
	 * Reads the file; null, with the reason in getLastErrors, when no file is set or it cannot be
	 * read. The errors are read along with the coverage.
	 */
	@Override
	public Map<String, TreeNodeCoverageInfo> getCoverage() {
		lastErrors = "";
		// Cleared first, so a failed read leaves no errors from an earlier file.
		errors = null;
		if (getSettings(null) == null) {
			lastErrors = "Coverage file is not set";
			return null;
		}
		Document document;
		try {
			File f = getFile();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			document = factory.newDocumentBuilder().parse(f);
		} catch (Exception e) {
			RLogger.logError(CoreUtils.getTrace(e));
			// The message is HTML-escaped for getLastErrors; the full trace goes only to the log.
			lastErrors = CoreUtils.htmlEscape(e.toString());
			return null;
		}

		Map<String, TreeNodeCoverageInfo> coverage = new LinkedHashMap<String, TreeNodeCoverageInfo>();
		Map<String, List<TestErrorInfo>> errs = new LinkedHashMap<String, List<TestErrorInfo>>();
		Element root = document.getDocumentElement();
		// Only direct children of the root are scanned, and non-element nodes are skipped.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if (e.getTagName().equals("reqcoverage")) {
				// keyed as the storage looks nodes up (on an instance tree: /Instances/<template id>/...)
				String qid = target.getQualifyingId(e.getAttribute("qid"));
				// Repeated reqcoverage elements with one qid merge into one entry, and their hits
				// add up.
				TreeNodeCoverageInfo info = coverage.get(qid);
				if (info == null) {
					info = new TreeNodeCoverageInfo();
					coverage.put(qid, info);
				}
				// This searches all descendants, not only direct children.
				NodeList covered = e.getElementsByTagName("covered_by");
				if (covered.getLength() == 0) {
					// Without covered_by, the element's own hits count toward the total with no
					// test named.
					info.registerTest(null, parseHits(e.getAttribute("hits")));
				}
				for (int i = 0; i < covered.getLength(); i++) {
					Element k = (Element) covered.item(i);
					info.registerTest(k.getAttribute("uri"), parseHits(k.getAttribute("hits")));
				}
			} else if (e.getTagName().equals("error")) {
				String desc = null;
				boolean plain = true;
				NodeList descs = e.getElementsByTagName("description");
				if (descs.getLength() > 0) {
					// Only the first description is read; any format other than html means plain
					// text.
					Element d = (Element) descs.item(0);
					desc = d.getTextContent();
					plain = !"html".equals(d.getAttribute("format"));
				}
				List<String> qids = new ArrayList<String>();
				NodeList violates = e.getElementsByTagName("violates");
				for (int i = 0; i < violates.getLength(); i++) {
					qids.add(((Element) violates.item(i)).getAttribute("uri"));
				}
				String testPath = e.getAttribute("testuri");
				// A missing uri becomes null rather than the empty string that getAttribute
				// returns.
				String uri = e.hasAttribute("uri") ? e.getAttribute("uri") : null;
				if (!errs.containsKey(testPath))
					errs.put(testPath, new ArrayList<TestErrorInfo>());
				errs.get(testPath).add(new TestErrorInfo(e.getAttribute("name"), testPath, uri, desc, plain,
						qids.toArray(new String[0])));
			}
		}
		// Set only after the whole document is walked, so errors stays null after any earlier
		// return.
		errors = new HashMap<String, TestErrorInfo[]>();
		for (Map.Entry<String, List<TestErrorInfo>> entry : errs.entrySet()) {
			errors.put(entry.getKey(), entry.getValue().toArray(new TestErrorInfo[0]));
		}
		return coverage;
	}

	/**
	 * Missing or malformed counts read as 0.
	 */
	private static int parseHits(String hits) {
		try {
			// Values outside the int range also throw here and read as 0.
			return Integer.parseInt(hits.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The errors of the last read, read now when the file was not read yet; empty when it cannot be.
	 */
	@Override
	public Map<String, TestErrorInfo[]> getErrors() {
		if (errors == null)
			getCoverage();
		if (errors == null)
			return new HashMap<String, TestErrorInfo[]>();
		return errors;
	}
}
