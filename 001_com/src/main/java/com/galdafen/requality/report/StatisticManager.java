/*
 * Keeps an XML statistics file for a project and a coverage source, with one "statistic" element
 * per repository revision, each holding counts of requirements, test purposes, leaves, and covered
 * ("green") versus uncovered ("red") leaves. The constructor sorts linked coverage projects into
 * two groups: those inside the workspace, which are checked out per revision, and others, which
 * are copied as they are. refreshRecordsList writes a header for each revision, and isInfoExist
 * collects the headers that still lack content into revisionList. getDataRecord then checks out
 * each of those revisions, oldest first, and counts through createNewRecord, which appends results
 * or marks the header "noChild". The counters are shared fields that each record resets, so
 * records must be computed one at a time.
 */
package com.galdafen.requality.report;

import com.galdafen.requality.core.FSStorage;
import com.galdafen.requality.core.FileSpaceTimePoint;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.cvs.CVSManager;
import com.galdafen.requality.nodetypes.NodeType;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tests.CoverageStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StatisticManager {

	/**
	 *  Statistics manager
	 */

	private IProject project;
	/**
	 * Linked projects found inside the workspace; for each revision they are fetched at their
	 * latest earlier revision in loadRelatedProjects.
	 */
	IProject[] cvnProjects;
	/**
	 * Linked locations outside the workspace, or ones whose project lookup failed; they are copied
	 * unchanged for every revision.
	 */
	File[] copyProjects;
	private URI filePath;
	private Requirement req;
	private CoverageStorage cs;
	private CoverageStorage basecs;
	private FileSpaceTimePoint cvsInfo;
	private String error = null;
	/**
	 * Raw "timeLong" values of headers that have no content yet; isInfoExist fills it and
	 * getRevisions matches on it.
	 */
	private ArrayList<Long> revisionList = new ArrayList<Long>();

	/**
	 * covCount:
	 * This map has two elements (covered leaves, not covered leaves)
	 */
	private Map<String, Integer> covCount = new HashMap<String, Integer>();
	/**
	 * UUIDs already counted in the current record, so a node reachable from several parents is
	 * counted once.
	 */
	private List<UUID> calculated = new ArrayList<UUID>();

	public StatisticManager(CoverageStorage	coverage, TreeDB db, URI path) {
		IProject p = EclipseTracker.getTracker().getProject(db);
		fstpPoints.clear();
		project = p;
		error = null;
		basecs = coverage;
		// The file sits in the directory that contains path and is named after the coverage
		// source's class, so each source type keeps its own statistics file.
		filePath = URI.create(new File(path).getParentFile().toURI().toString() + "/statistics_" + basecs.getCoverageSource().getClass().getSimpleName() + ".xml");

		basecs.loadStorage();
		Object coverageObject = basecs.getCoverageSourceObject();
		File[] linkedProjects = null;
		try {
			// A single linked location counts only if its canonical path differs from the
			// project's own location.
			if ((coverageObject instanceof File) && !((File)coverageObject).getCanonicalPath().equals(p.getLocation().toOSString()))
				linkedProjects = new File[] {(File)coverageObject};
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// An array of locations is filtered the same way, dropping the project's own location.
		if (coverageObject instanceof File[]) {
			List<File> list = new ArrayList<File>();
			for(File linked : (File[])coverageObject)
				try {
					if(!linked.getCanonicalPath().equals(p.getLocation().toOSString()))
						list.add(linked);
				} catch (IOException e) {
					e.printStackTrace();
				}
			linkedProjects = list.toArray(new File[] {});
		}

		List<IProject> cvn = new ArrayList<IProject>();
		List<File> ncvn = new ArrayList<File>();
		if (linkedProjects != null)
			for (File linked : linkedProjects) {
				CVSManager cvsm = Activator.getDefault().getCVSManager();
				boolean cvned = false;
				try {
					String linkUri = linked.toURI().toString();
					String rootUri = Platform.getLocation().toFile().toURI().toString();
					// c ends as the length of the common prefix of the two URIs; for example, root
					// "file:/ws/" and link "file:/ws/lib/src/" give c = 9.
					int c;
					for (c = 0; c < linkUri.length() && c < rootUri.length(); c++)
						if (linkUri.charAt(c) != rootUri.charAt(c))
							break;
					// Only when the whole root is a prefix is the first remaining segment ("lib"
					// in that example) looked up as a workspace project. A remainder with no "/"
					// throws inside the try, so that location is copied instead.
					if (c == rootUri.length()) {
						linkUri = linkUri.substring(c);
						IProject proj = Activator.getProjectByName(linkUri.substring(0, linkUri.indexOf("/")));
						if (proj != null) {
							// The client is requested only for its side effect; any exception here
							// leaves cvned false and the location goes to the copy list.
							cvsm.getCVSClient(proj);
							cvn.add(proj);
							cvned = true;
						}
					}
				} catch (Exception e) {}
				if (!cvned)
					ncvn.add(linked);
			}
		cvnProjects = cvn.toArray(new IProject[] {});
		copyProjects = ncvn.toArray(new File[] {});
	}

	public String getErrorMsg() {
		return error;
	}

	public String getPath() {
		return basecs.getCoverageSource().getClass().getSimpleName();
	}

	/**
	 * Bounds of the accepted range, in milliseconds; isDateCorrect sets them and isInfoExist reads
	 * them.
	 */
	private Long dateFrom = Long.MIN_VALUE;
	private Long dateTo = Long.MAX_VALUE;

	/** Check date values on validity
	 *
	 * @param dateAfter date
	 * @param dateBefore date
	 * @return true if dates are correct
	 */
	public boolean isDateCorrect(String dateAfter, String dateBefore) {
		// This pattern is the form Date.toString() produces, which is how createHeaderElement
		// writes the "time" attribute.
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy",
			Locale.ENGLISH);
		try {
			if ((dateAfter != null) && !dateAfter.isEmpty()) {
				// A null or empty argument leaves the earlier bound in place. A parsed bound is
				// stored even when the method then returns false.
				dateFrom = format.parse(dateAfter).getTime();
			}
			if ((dateBefore != null) && !dateBefore.isEmpty()) {
				dateTo = format.parse(dateBefore).getTime();
			}
			if ((dateAfter != null) && !dateAfter.isEmpty()
				&& (dateBefore != null) && !dateBefore.isEmpty()
				&& (dateTo - dateFrom <= 0)) {
				RLogger.logInfo("Wrong dates. Date 'from' can't be equals or after date 'to'.");
				return false;
			}
		} catch (ParseException e) {
			RLogger.logInfo("Wrong date format.");
			return false;
		}
		return true;
	}

	public void refreshRecordsList() {
		try {
			CVSManager cvsm = Activator.getDefault().getCVSManager();
			// The HashSet drops duplicate revisions before headers are written.
			Set<FileSpaceTimePoint> ps = new HashSet<FileSpaceTimePoint>(
				cvsm.getRevisions((IResource) project));
			for (FileSpaceTimePoint pp : ps)
				writeHeaderReport(pp);

			// The error message is replaced only when the manager reports one, so an earlier
			// message survives a run without errors.
			if(cvsm.getLastRevError() != null)
				error = cvsm.getLastRevError();
		} catch (Exception e) {
			error = e.toString();
			RLogger.logInfo(e.toString());
		}
	}

	public boolean isInfoExist() {
		revisionList = new ArrayList<Long>();
		try {
			File file = new File(filePath);

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
			doc.getDocumentElement().normalize();

			NodeList nlist = doc.getElementsByTagName("statistic");
			// Walks the headers from last to first, so revisionList ends up in reverse document
			// order.
			for (int s = nlist.getLength() - 1; s >= 0; s--) {
				Node node = nlist.item(s);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element elm = (Element) node;

					// Truncate milliseconds to whole seconds
					Long attTime = Long.parseLong(elm.getAttribute("timeLong"));
					// The range check uses whole seconds, for example 12345 becomes 12000, but the
					// untruncated value is what gets stored.
					attTime = attTime - attTime % 1000;
					// A header outside the range throws; the generic catch below turns that into a
					// false result.
					if (dateFrom > attTime || attTime > dateTo)
						throw new IllegalArgumentException(
							"Not existing revision has been found.");

					// Headers that already have statistics, or that are marked as having no
					// requirements, are not pending.
					if (node.hasChildNodes() || elm.hasAttribute("noChild"))
						continue;
					revisionList.add(Long.parseLong(elm
							.getAttribute("timeLong")));
				}
			}
			// Returns true only when the file parsed and no header is pending. A missing file or
			// parse failure returns false.
			return revisionList.isEmpty();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			RLogger.logInfo("File doesn't exist.");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public void getDataRecord() {
		CVSManager cvsm = Activator.getDefault().getCVSManager();
		Set<FileSpaceTimePoint> ps = new HashSet<FileSpaceTimePoint>(
			cvsm.getRevisions((IResource) project));
		// Only revisions whose epoch appears in revisionList are processed, in ascending time
		// order.
		List<FileSpaceTimePoint> revList = getRevisions(cvsm, ps);
		for (FileSpaceTimePoint rev : revList)
			getRevisionInfo(project, cvsm, rev);
	}

	public List<FileSpaceTimePoint> getRevisions(CVSManager cvsm,
												 Set<FileSpaceTimePoint> ps) {
		Map<Long, FileSpaceTimePoint> map = new HashMap<Long, FileSpaceTimePoint>();
		for (FileSpaceTimePoint pp : ps)
			if (revisionList.contains(pp.getEpochTimeSec())) {
				map.put(pp.getEpochTimeSec(), pp);
			}

		// The TreeSet orders keys ascending. For example, revisionList {300, 100} and revisions at
		// 100, 200 and 300 yield [100, 300].
		SortedSet<Long> sortedRev = new TreeSet<Long>();
		for (final Long key : map.keySet())
			sortedRev.add(key);
		List<FileSpaceTimePoint> result = new LinkedList<FileSpaceTimePoint>();
		for (final Long i : sortedRev)
			result.add(map.get(i));
		return result;
	}

	public void getRevisionInfo(IProject proj, CVSManager cvsm,
								FileSpaceTimePoint pp) {
		try {
			TreeDB odb = EclipseTracker.getTracker().getTree(proj);
			// Checks out the project container as it was at this revision into a local directory.
			File f = cvsm
					.getCVSClient(((IResource) proj).getProject())
					.getContainerFromRepoS(pp.getPath(), pp.getRevision(), null);
			FSStorage fs = new FSStorage(f.toURI().toString());
			TreeDB db = TreeDB.load(fs);
			// Registers the current tree's node types on the old tree, so its nodes load with the
			// same type classes.
			for (NodeType nt : odb.getTypes().values())
				db.addNodeType(nt.getTypeClass());

			// Linked projects are placed beside the checked-out project, two directory levels up
			// from the checkout.
			loadRelatedProjects(cvsm, f.getParentFile().getParentFile().getAbsolutePath(), pp);


			CoverageStorage cs = getNewCoverage(basecs, db);
			try {
				// A missing requirement root leads to a NullPointerException inside
				// createNewRecord, which marks this revision as having no content.
				createNewRecord((Requirement) db.getNode(Requirement.getTypeRootQId(), Path.QID), cs, pp);
			} catch (NullPointerException e) {
				writeNoContentReport(pp.getRevision());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Revision lists of linked workspace projects, fetched once per instance and reused for every
	 * revision.
	 */
	private Map<IProject, FileSpaceTimePoint[]> fstpPoints = new HashMap<IProject, FileSpaceTimePoint[]>();

	private void loadRelatedProjects(CVSManager cvsm, String absolutePath,
									 FileSpaceTimePoint pp) {
		for (File c : copyProjects)
			copy(c, absolutePath);

		for (IProject c : cvnProjects) {
			if (!fstpPoints.containsKey(c))
				fstpPoints.put(c, cvsm.getRevisions(c).toArray(
									 new FileSpaceTimePoint[] {}));
			FileSpaceTimePoint[] points = fstpPoints.get(c);
			int mn = 0, mx = 0;
			// mn tracks the latest point strictly before pp and mx the earliest strictly after.
			// For points at 10, 20, 30 and pp at 25, mn ends at index 1 (20). Only mn is used
			// below.
			for (int i = 0; i < points.length; i++) {
				FileSpaceTimePoint tp = points[i];
				if ((points[mx].getEpochTimeSec() < pp.getEpochTimeSec()
					 || tp.getEpochTimeSec() < points[mx].getEpochTimeSec())
					&& tp.getEpochTimeSec() > pp.getEpochTimeSec())
					mx = i;
				if ((points[mn].getEpochTimeSec() > pp.getEpochTimeSec()
					 || tp.getEpochTimeSec() > points[mn].getEpochTimeSec())
					&& tp.getEpochTimeSec() < pp.getEpochTimeSec())
					mn = i;
			}
			// An empty list skips the loop body, so the check after the loop never indexes into an
			// empty array.
			if (points.length == 0)
				continue;
			FileSpaceTimePoint sel = points[mn];
			try {
				copy(cvsm.getCVSClient(c).getContainerFromRepoS(sel.getPath(),
						sel.getRevision(), null), absolutePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void copy(File src, String absolutePath) {
		try {
			File f = src;
			// queue and parents are parallel lists: entry i pairs a source file with the directory
			// it is copied into, giving a breadth-first walk.
			List<File> queue = new ArrayList<File>();
			List<String> parents = new ArrayList<String>();
			queue.add(f);
			parents.add(absolutePath);
			for (int i = 0; queue.size() > i; i++) {
				File t = queue.get(i);
				String target = parents.get(i) + File.separator + t.getName();
				if (t.isDirectory()) {
					new File(target).mkdir();
					for (File f1 : t.listFiles()) {
						queue.add(f1);
						parents.add(target);
					}
				} else {
					File cf = new File(target);
					cf.createNewFile();
					FileInputStream fr = new FileInputStream(t);
					// FileOutputStream truncates an existing target, so repeated copies overwrite
					// earlier ones.
					FileOutputStream fw = new FileOutputStream(cf);
					// Copies one byte at a time.
					int b;
					while ((b = fr.read()) != -1)
						fw.write(b);
					fw.close();
					fr.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private CoverageStorage getNewCoverage(CoverageStorage base, TreeDB db) {
		// Builds storage for the revision's tree with the same coverage source, taking its
		// settings from the base storage for the requirement root.
		CoverageStorage cs = CoverageStorage.getStorage(db, base.getCoverageSource());
		TreeNode node = null;
		try {
			node = db.getNode(Requirement.getTypeRootQId(), Path.QID);
		} catch (Exception e) {}
		if (node != null) {
			cs.getCoverageSource().setSettings(base.getSettings(node));
			cs.loadStorage();
			return cs;
		}
		// With no requirement root, the base storage is returned unchanged.
		return base;
	}

	/**
	 * Get map of statistics data from a needed requirement element
	 *
	 * @param rootReq element to calculate statistics for
	 * @param cs All covering data
	 * @return a hash map with data
	 */
	public Map<String, Integer> getArrayData(Requirement rootReq, CoverageStorage cs) {
		// A null revision means the counts are computed without writing to the file.
		createNewRecord(rootReq, cs, null);

		Map<String, Integer> data = new HashMap<String, Integer>();
		data.put("number of requirements", rq);
		data.put("number of test purposes", tp);
		data.put("number of leaves", leaves);
		data.put("number coverage (green status)", covCount.get("green"));
		data.put("number coverage (red status)", covCount.get("red"));
		// For example, green 3 and red 1 give a sum of 4 and percentages 75 and 25. With no leaves
		// the division yields NaN and Math.round returns 0.
		float sum = covCount.get("green") + covCount.get("red");
		data.put("percent coverage (green status)", Math.round(covCount.get("green") * 100F / sum));
		data.put("percent coverage (red status)", Math.round(covCount.get("red") * 100F / sum));

		return data;
	}

	private Integer rq = 0;
	private Integer tp = 0;
	private Integer leaves = 0;

	private void createNewRecord(Requirement rootReq, CoverageStorage cs,
								 FileSpaceTimePoint cvsInfo) {
		cs.loadStorage();
		req = rootReq;
		this.cs = cs;
		this.cvsInfo = cvsInfo;

		// All counters and the visited list are reset, so results never carry over between
		// records.
		rq = 0;
		tp = 0;
		leaves = 0;
		covCount.put("green", 0);
		covCount.put("red", 0);
		calculated = new ArrayList<UUID>();
		int shownCount = req.sizeShownChildren();
		// The root adds to the requirement count but is never counted as a leaf or test purpose,
		// and only its shown children are walked.
		if (req.getType().equals("Requirement"))
			rq++;
		for (int i = 0; i < shownCount; i++) {
			TreeNode node = req.getShownChild(i);
			calculateStatistics(node);
		}

		// Only revision runs write results; getArrayData passes null.
		if (cvsInfo != null)
			writeContentReport();

	}

	private void calculateStatistics(TreeNode treeNode) {
		if (calculated.contains(treeNode.getUUId()))
			return;
		if (treeNode.getType().equals("Requirement"))
			rq++;
		if (treeNode.getType().equals("TestPurpose"))
			tp++;
		// A leaf is a node with no work children, even though the walk follows shown children.
		if (treeNode.sizeWorkChildren() == 0) {
			leaves++;
			if (cs.isCovered(treeNode.getQualifiedId()))
				covCount.put("green", covCount.get("green") + 1);
			else
				covCount.put("red", covCount.get("red") + 1);
		}
		calculated.add(treeNode.getUUId());
		for (int i = 0; i < treeNode.sizeShownChildren(); i++) {
			TreeNode node = treeNode.getShownChild(i);
			calculateStatistics(node);
		}
	}

	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	/**
	 * Created on first use in writeHeaderReport and reused for later headers.
	 */
	DocumentBuilder dBuilder = null;

	/**
	 * write header of report
	 *
	 * @param pp revision information
	 */
	private void writeHeaderReport(FileSpaceTimePoint pp) {
		try {

			File file = new File(filePath);
			if (dBuilder == null)
				dBuilder = dbFactory.newDocumentBuilder();
			boolean isChanged = true;

			Document doc = null;
			if (file.exists()) {
				doc = dBuilder.parse(file);
				doc.getDocumentElement().normalize();

				boolean isInserted = false;
				Long revTime = pp.getEpochTimeSec();
				NodeList statList = doc.getElementsByTagName("statistic");
				// Headers are kept in ascending "timeLong" order: a new one goes before the first
				// later header, and an equal time means nothing changes. For example, with 100 and
				// 300 present, 200 is inserted before 300.
				for (int s = 0; s < statList.getLength(); s++) {
					Node statNode = statList.item(s);

					if (statNode.getNodeType() == Node.ELEMENT_NODE) {
						Element elm = (Element) statNode;
						Long attRevTime = Long.parseLong(
							elm.getAttribute("timeLong"));
						if (revTime.equals(attRevTime)) {
							isInserted = true;
							isChanged = false;
							break;
						}
						else if (revTime < attRevTime) {
							Element newChild = createHeaderElement(doc, pp);
							elm.getParentNode().insertBefore(newChild,elm);
							isInserted = true;
							break;
						}
					}
				}
				// A revision later than every existing header is appended to the root "statistics"
				// element.
				if (!isInserted) {
					Node stat = doc.getElementsByTagName("statistics").item(0);
					Element newChild = createHeaderElement(doc, pp);
					stat.appendChild(newChild);
				}

			} else {
				doc = dBuilder.newDocument();
				Element rootlvl1 = doc.createElement("statistics");
				doc.appendChild(rootlvl1);
				Element rootlvl2 = createHeaderElement(doc, pp);
				rootlvl1.appendChild(rootlvl2);
				file.getParentFile().mkdirs();
				file.createNewFile();
			}

			// The file is rewritten only when a header was added.
			if (isChanged) {
				TransformerFactory tfFactory = TransformerFactory.newInstance();
				Transformer transformer = tfFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				DOMSource source = new DOMSource(doc);
				StreamResult strRes = new StreamResult(file);
				transformer.transform(source, strRes);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private Element createHeaderElement(Document doc, FileSpaceTimePoint pp) {
		Element newChild = doc.createElement("statistic");
		if (pp != null) {
			// Both time attributes come from the same value; "time" uses the Date.toString() form
			// that isDateCorrect parses.
			newChild.setAttribute("time",
				new Date(pp.getEpochTimeSec()).toString());
			newChild.setAttribute("timeLong",
				String.valueOf(pp.getEpochTimeSec()));
			newChild.setAttribute("author", pp.getAuthor());
			newChild.setAttribute("numRevision", pp.getRevision());
		} else {
			// With no revision, the header describes the current moment and local user, with
			// revision "0".
			newChild.setAttribute("time", new Date().toString());
			newChild.setAttribute("timeLong", String.valueOf(System
					.currentTimeMillis()));
			newChild.setAttribute("author", System.getProperty("user.name"));
			newChild.setAttribute("numRevision", "0");
		}
		return newChild;
	}

	/**
	 * write content of report
	 */
	private void writeContentReport() {
		try {

			File file = new File(filePath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			if (file.exists()) {
				Document doc = dBuilder.parse(file);
				doc.getDocumentElement().normalize();

				String rev = cvsInfo.getRevision();
				NodeList statList = doc.getElementsByTagName("statistic");
				for (int s = 0; s < statList.getLength(); s++) {
					Node statNode = statList.item(s);

					if (statNode.getNodeType() == Node.ELEMENT_NODE) {
						Element elm = (Element) statNode;
						// Headers are matched by revision string, not by time, so every header
						// with this revision receives the counts.
						if (rev.equals(elm.getAttribute("numRevision"))) {
							Element node = doc.createElement("reqCount");
							node.setAttribute("name", "number of requirements");
							node.setAttribute("value", rq.toString());
							elm.appendChild(node);
							node = doc.createElement("tpCount");
							node.setAttribute("name", "number of test purposes");
							node.setAttribute("value", tp.toString());
							elm.appendChild(node);
							node = doc.createElement("leaves");
							node.setAttribute("name", "leaves");
							node.setAttribute("value", leaves.toString());
							elm.appendChild(node);
							node = doc.createElement("statuses");
							// One status element is written per covCount key, green and red, in
							// HashMap iteration order.
							for(Map.Entry<String, Integer> entry : covCount.entrySet()) {
								Element nodelvl2 = doc.createElement("status");
								nodelvl2.setAttribute("name", entry.getKey());
								nodelvl2.setAttribute("value", entry.getValue().toString());
								node.appendChild(nodelvl2);
							}
							elm.appendChild(node);
						}
					}
				}

				TransformerFactory tfFactory = TransformerFactory.newInstance();
				Transformer transformer = tfFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				DOMSource source = new DOMSource(doc);
				StreamResult strRes = new StreamResult(file);
				transformer.transform(source, strRes);

			} else {
				// Content is written only into an existing file; headers must already exist from
				// writeHeaderReport.
				RLogger.logInfo("File" + filePath + "doesn't exist!");
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * write for report information about absence of content (No requirements)
	 *
	 * @param revNum number of revision
	 */
	private void writeNoContentReport(String revNum) {
		try {
			File file = new File(filePath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			if (file.exists()) {
				Document doc = dBuilder.parse(file);
				doc.getDocumentElement().normalize();

				NodeList statList = doc.getElementsByTagName("statistic");
				for (int s = 0; s < statList.getLength(); s++) {
					Node statNode = statList.item(s);

					if (statNode.getNodeType() == Node.ELEMENT_NODE) {
						Element elm = (Element) statNode;
						if (revNum.equals(elm.getAttribute("numRevision"))) {
							// The marker makes isInfoExist skip this revision on later runs.
							elm.setAttribute("noChild", "true");
						}
					}
				}
				TransformerFactory tfFactory = TransformerFactory.newInstance();
				Transformer transformer = tfFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				DOMSource source = new DOMSource(doc);
				StreamResult strRes = new StreamResult(file);
				transformer.transform(source, strRes);
			} else {
				RLogger.logInfo("File" + filePath + "doesn't exist!");
			}
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
