/*
 * Exposes the projects held by a ResManager as REST-style operations on projects, requirements,
 * attributes, documents and reports, each addressed by a project name plus a node path. Every
 * node-level method resolves the project with getTreeDB and then the node with getNode, and
 * returns null or false as soon as either step finds nothing. Most exceptions raised by tree, DOM
 * or file operations are caught, printed or logged, and turned into null or false, so callers
 * never see a thrown error. The only state is the ResManager passed to the constructor, which
 * every method reads.
 */
package com.galdafen.requality.core.api;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.operations.GenerateReportHandler;
import com.galdafen.requality.core.operations.ReportGenResult;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.ReportData;
import com.galdafen.requality.nodetypes.ReportSettings;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

public class ReqRESTMethods {

	/**
	 * Source of the project list; every lookup in this class iterates its getTreeDBs() result.
	 */
	ResManager resManager;

	public ReqRESTMethods(ResManager resManager) {
		this.resManager = resManager;
	}

	/**
	 * Linear search by exact, case-sensitive name; the first match wins and null means no such
	 * project. A null name throws NullPointerException at name.equals.
	 */
	private TreeDB getTreeDB(String name) {
		for (TreeDB db : resManager.getTreeDBs()) {
			if (name.equals(db.getName())) {
				return db;
			}
		}
		return null;
	}

	/**
	 * Accepts a null db so callers can chain getNode(getTreeDB(project), path) and test only the
	 * result. The Path.QID, Path.UUID and Path.UV flags are OR-ed together, enabling all three
	 * lookup modes in one call. A RuntimeException from the lookup is printed and treated as not
	 * found.
	 */
	private TreeNode getNode(TreeDB db, String path) {
		if (db == null) {
			return null;
		}
		try {
			return db.getNode(path, Path.QID | Path.UUID | Path.UV);
		} catch (RuntimeException re) {
			re.printStackTrace();
			return null;
		}
	}

	// projects

	/**
	 * Creates new project
	 * 
	 * @param name
	 * 
	 * @return true on success
	 */
	public boolean createProject(String name) {
		// Gathers the existing names first so a duplicate name is rejected with false before any
		// creation is tried; otherwise success means resManager returned a non-null TreeDB.
		Set<String> ret = new HashSet<String>();
		for (TreeDB db : resManager.getTreeDBs()) {
			ret.add(db.getName());
		}
		if (ret.contains(name)) {
			return false;
		}
		TreeDB db = resManager.createProject(name);
		if (db != null) {
			return true;
		}
		return false;
	}

	/**
	 * False when no project has that name. Removal goes through the static ResManager.getManager()
	 * rather than the resManager field; any exception it throws is printed and reported as false.
	 */
	public boolean removeProject(String name) {
		for (TreeDB db : resManager.getTreeDBs()) {
			if (name.equals(db.getName())) {
				try {
					ResManager.getManager().remove(db.getName());
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Fetches the names of all projects
	 * 
	 * @return array of project identifiers
	 */
	public String[] getProjectNames() {
		// The array is sized from one getTreeDBs() call and filled from a second, in the order
		// that call returns.
		String[] ret = new String[resManager.getTreeDBs().length];
		int i = 0;
		for (TreeDB db : resManager.getTreeDBs()) {
			ret[i++] = db.getName();
		}
		return ret;
	}

	// requirements

	public String[] listRequirements(String project) {
		// Walks the subtree under the requirement type root and returns qualified ids in walker
		// order, with no type filter. Null means the project or root was not found, while an
		// existing root with nothing to visit gives an empty array.
		TreeNode reqroot = getNode(getTreeDB(project), Requirement.getTypeRootQId());
		if (reqroot == null) {
			return null;
		}
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(reqroot, false, true, true);
		Iterator<TreeNode> it = dftw.iterator();
		List<String> list = new LinkedList<String>();
		while (it.hasNext()) {
			TreeNode node = it.next();
			list.add(node.getQualifiedId());
		}
		return list.toArray(new String[0]);
	}

	/**
	 * The checks run in a fixed order: an explicit id that collides with an existing work child
	 * fails, then the tree logic must allow a "Requirement" under the parent, and only then is a
	 * missing id generated. A null or empty id therefore skips the collision test and takes the id
	 * from RequalityCLI.getNextId.
	 */
	public boolean createRequirement(String project, String parent, String id) {
		TreeNode reqroot = getNode(getTreeDB(project), parent);
		if (reqroot == null) {
			return false;
		}
		if ((id != null) && (!id.isEmpty()) && (reqroot.findWorkChild(id) != null)) {
			return false;
		}
		if (!reqroot.getTreeDB().getTreeLogic().canBeChildOf("Requirement", reqroot)) {
			return false;
		}
		if ((id == null) || (id.isEmpty())) {
			id = RequalityCLI.getNextId(reqroot, "Requirement", null);
		}
		TreeNode child = reqroot.createChild(id, "Requirement");
		return child != null;
	}

	/**
	 * Deletes whatever node the id resolves to, without checking its type; a delete failure is
	 * printed and reported as false.
	 */
	public boolean removeRequirement(String project, String id) {
		TreeNode reqroot = getNode(getTreeDB(project), id);
		if (reqroot == null) {
			return false;
		}
		try {
			reqroot.delete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public String getType(String project, String id) {
		TreeNode reqroot = getNode(getTreeDB(project), id);
		if (reqroot == null) {
			return null;
		}
		return reqroot.getType();
	}

	public String getDescription(String project, String id) {
		TreeNode reqroot = getNode(getTreeDB(project), id);
		if (reqroot == null) {
			return null;
		}
		try {
			return reqroot.getDescription();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getUVId(String project, String id) {
		TreeNode reqroot = getNode(getTreeDB(project), id);
		if (reqroot == null) {
			return null;
		}
		try {
			return reqroot.getUserVisibleName();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Keys starting with "_" are left out, such as "_last_generated", which getReportContents
	 * reads. The HashSet removes duplicates, so the returned order is unspecified.
	 */
	public String[] listAttributeKeys(String project, String id) {
		TreeNode reqroot = getNode(getTreeDB(project), id);
		if (reqroot == null) {
			return null;
		}
		Set<String> keys = new HashSet<String>();
		for (String key : reqroot.attrs().getAllAttributeKeys()) {
			if (!key.startsWith("_")) {
				keys.add(key);
			}
		}
		return keys.toArray(new String[0]);
	}

	public String getAttributeValue(String project, String id, String key) {
		TreeNode reqroot = getNode(getTreeDB(project), id);
		if (reqroot == null) {
			return null;
		}
		// Null covers both an unresolved node and an absent key; the stored value is turned into
		// text by Attribute.valueToString using the attribute's own type.
		Attribute attribute = reqroot.attrs().getAttribute(key);
		if (attribute == null) {
			return null;
		}
		return Attribute.valueToString(reqroot.attrs(), attribute.getType(), attribute.getValue());
	}

	public boolean setAttributeValue(String project, String id, String key, String value) {
        TreeNode reqroot = getNode(getTreeDB(project), id);
		if (reqroot == null) {
			return false;
		}
        // Builds a LOCAL definition tied to the node's UUID, with the value provider detected from
        // the key, STRING as the type and the given text, and flags detected from the key alone.
        // The result is true whenever the node resolves.
        reqroot.attrs().setAttribute(new AttributeDefinition(reqroot.getUUId(), key,
        		AttributeAvailability.LOCAL,
        		AttributeDefinition.detectValueProvider(key, AttributeType.STRING, value),
        		AttributeDefinition.detectFlags(key)));
        reqroot.commitAttributes();
        return true;
	}

	public boolean removeAttribute(String project, String id, String key) {
		TreeNode reqroot = getNode(getTreeDB(project), id);
		if (reqroot == null) {
			return false;
		}
		// Commits only when something was removed; the return value tells whether the key existed.
		Attribute attribute = reqroot.attrs().removeAttribute(key);
		if (attribute != null) {
			reqroot.commitAttributes();
		}
		return attribute != null;
	}

	// documents

	public String[] listDocuments(String project) {
		// Walks "/Documents" and keeps only nodes whose type is "Document", so the other nodes in
		// that subtree are not returned.
		TreeNode reqroot = getNode(getTreeDB(project), "/Documents");
		if (reqroot == null) {
			return null;
		}
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(reqroot, false, true, true);
		Iterator<TreeNode> it = dftw.iterator();
		List<String> list = new LinkedList<String>();
		while (it.hasNext()) {
			TreeNode node = it.next();
			if ("Document".equals(node.getType())) {
				list.add(node.getQualifiedId());
			}
		}
		return list.toArray(new String[0]);
	}

	public String getDocumentContents(String project, String id) {
		TreeNode reqroot = getNode(getTreeDB(project), id);
		if (reqroot == null) {
			return null;
		}
		if (!"Document".equals(reqroot.getType())) {
			return null;
		}
		// The cast relies on the type check above.
		Document document = (Document) reqroot;
		org.w3c.dom.Document dom = null;
		try {
			dom = document.getDOM();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// A getDOM failure is printed and leaves dom null, giving a null result.
		if (dom == null) {
			return null;
		}
		try {
			// The writer encodes into the byte buffer as UTF-8, and the transformer declares the
			// same encoding, so decoding the bytes with UTF-8 matches. out.close() must run before
			// toString, or characters still held in the writer would be missing.
			ByteArrayOutputStream newXml = new ByteArrayOutputStream();
			Writer out = new OutputStreamWriter(newXml, "UTF-8");
			Result result = new StreamResult(out);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(dom), result);
			out.close();
			return newXml.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Refuses nodes of any type other than "Document", so a requirement or report path returns
	 * false here.
	 */
	public boolean removeDocument(String project, String id) {
		TreeNode reqroot = getNode(getTreeDB(project), id);
		if (reqroot == null) {
			return false;
		}
		if (!"Document".equals(reqroot.getType())) {
			return false;
		}
		try {
			reqroot.delete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// reports

	public String[] listReports(String project) {
		// Same walk as listReportSettings but keeps "ReportData" nodes.
		TreeNode reqroot = getNode(getTreeDB(project), "/Reports");
		if (reqroot == null) {
			return null;
		}
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(reqroot, false, true, true);
		Iterator<TreeNode> it = dftw.iterator();
		List<String> list = new LinkedList<String>();
		while (it.hasNext()) {
			TreeNode node = it.next();
			if ("ReportData".equals(node.getType())) {
				list.add(node.getQualifiedId());
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Keeps only "ReportSettings" nodes under "/Reports"; these are the ids generateReport
	 * accepts.
	 */
	public String[] listReportSettings(String project) {
		TreeNode reqroot = getNode(getTreeDB(project), "/Reports");
		if (reqroot == null) {
			return null;
		}
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(reqroot, false, true, true);
		Iterator<TreeNode> it = dftw.iterator();
		List<String> list = new LinkedList<String>();
		while (it.hasNext()) {
			TreeNode node = it.next();
			if ("ReportSettings".equals(node.getType())) {
				list.add(node.getQualifiedId());
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Returns the text of a generated report file, found through its template. A template id that
	 * has no registered template gives null. With no template id at all, the default requirements
	 * template is used.
	 */
	public String getReportContents(String project, String id) {
		TreeNode reqroot = getNode(getTreeDB(project), id);
		if (reqroot == null) {
			return null;
		}
		if (!"ReportData".equals(reqroot.getType())) {
			return null;
		}
		ReportData reportData = (ReportData) reqroot;
		Template template = API.getReportTemplates().get(reportData.getTemplateId());
		URI savePath = reportData.getSaveDir();
		URI href = null;
		if (template == null) {
			if (reportData.getTemplateId() != null) {
				String lastGen = reportData.attrs().getStringAttributeValue("_last_generated");
				if (lastGen != null) {
					template = API.getReportTemplates().get(reportData.getTemplateId());
				}
				return null;
			} else {
				// Fall back to the default requirements template
				template = API.getReportTemplates().get("com.galdafen.requality.reports.requirements");
			}
		}
		if (template != null) {
			try {
				// The file name comes from the first entry of the template's list and is
				// query-encoded before joining, so for example a save dir "file:/out" and name
				// "req report.html" give "file:/out/req%20report.html", which URI.create accepts.
				// A URIException is printed and leaves href null.
				href = URI.create(savePath.toString() + "/" + URIUtil.encodeQuery(template.getTemplates().get(0).getOutputFileName(reqroot.getTreeDB())));
			} catch (URIException e) {
				e.printStackTrace();
			}
		}
		if (href == null) {
			return null;
		}
		try {
			// new File(URI) needs an absolute "file:" URI; any other form throws and is caught
			// below, returning null.
			java.io.File file = new java.io.File(href);
			if (file.exists() && file.canRead()) {
				FileReader fileReader = new FileReader(file);
				BufferedReader reader = new BufferedReader(fileReader);
				StringBuilder sb = new StringBuilder();
				// Reads line by line while the reader reports ready, appending "\n" after each
				// line, so original line endings become "\n" and the text ends with a newline.
				while (reader.ready()) {
					sb.append(reader.readLine()).append("\n");
				}
				reader.close();
				fileReader.close();
				return sb.toString();
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only "ReportSettings" nodes can be generated; the handler is called with null as its second
	 * argument, and success means it returned a non-null result. Failures go to RLogger with the
	 * full trace instead of being printed.
	 */
	public boolean generateReport(String project, String id) {
		TreeNode reqroot = getNode(getTreeDB(project), id);
		if (reqroot == null) {
			return false;
		}
		if (!"ReportSettings".equals(reqroot.getType())) {
			return false;
		}
		ReportSettings settings = (ReportSettings) reqroot;
		try {
			ReportGenResult genResult = GenerateReportHandler.getOne().generateReport(settings, null);
			return genResult != null;
		} catch (Exception e) {
			RLogger.logError(CoreUtils.getTrace(e));
			return false;
		}
	}

	/**
	 * Deletes only "ReportData" nodes, so the matching ReportSettings node stays.
	 */
	public boolean removeReport(String project, String id) {
		TreeNode reqroot = getNode(getTreeDB(project), id);
		if (reqroot == null) {
			return false;
		}
		if (!"ReportData".equals(reqroot.getType())) {
			return false;
		}
		try {
			reqroot.delete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
