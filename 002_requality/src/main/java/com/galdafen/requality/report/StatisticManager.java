/*
 * Builds and stores per-revision statistics for a requirements tree: counts of requirements, test
 * purposes, leaf nodes, and leaves the coverage storage reports as covered (green) or not (red).
 * Records live in one XML file of statistic elements kept in ascending numeric revision order.
 * refreshRecordsList adds an empty header per repository revision, isInfoExist reads the file
 * against the bounds set by isDateCorrect to find revisions still lacking counts, and
 * getDateRecord checks out each such revision, rebuilds its tree and coverage, and writes the
 * counts under its header. The current root, coverage, revision and counters are instance state
 * shared by createNewRecord, calculateStatistics and writeContentReport, so one record is computed
 * at a time. getArrayData uses the same counting without touching the file.
 */
package com.galdafen.requality.report;

import com.galdafen.requality.core.FSStorage;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.eclipse.cvs.CVSManager;
import com.galdafen.requality.eclipse.cvs.FileSpaceTimePoint;
import com.galdafen.requality.nodetypes.NodeType;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tests.CoverageStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
	 * Project whose revisions are listed, checked out and counted; its location is also used to
	 * drop it from the linked projects.
	 */
	private IProject project;
	IProject[] cvnProjects; // selected projects that are cvn
	File[] copyProjects; // selected projects that aren't cvn

	private String filePath; //statistic file path

	/**
	 * Set by createNewRecord for each record: req is the root being counted, cs the coverage that
	 * calculateStatistics asks, svnInfo the revision that writeContentReport looks up in the file.
	 */
	private Requirement req;
	private CoverageStorage cs;
	/**
	 * Coverage passed to the constructor; it supplies the coverage source, the file name part and
	 * the settings copied into each per-revision coverage.
	 */
	private CoverageStorage basecs;
	private FileSpaceTimePoint svnInfo;

	//Errors in svn connection
	private String error = null;

	//Revisions for revision statistic creation
	private ArrayList<String> revisionList = new ArrayList<String>();

	//Empty revision records
	private ArrayList<String> revEmptyList = new ArrayList<String>();

	//Point for special case in revision search algorithm
	private String speshRev = "";

	//Constraints on point of time
	private Long dateFrom = Long.MIN_VALUE;
	/**
	 * Both bounds left at these extremes mean no date filter, and isInfoExist tests for exactly
	 * these values. isDateCorrect never resets them, so bounds from an earlier call stay in force.
	 */
	private Long dateTo = Long.MAX_VALUE;

	//Statistic elements
	private Integer rq = 0;
	private Integer tp = 0;
	private Integer leaves = 0;
	/**
	 * Holds the "green" (covered leaf) and "red" (uncovered leaf) counts; createNewRecord resets
	 * both to zero and writeContentReport writes one status element per entry.
	 */
	private Map<String, Integer> covCount = new HashMap<String, Integer>();

	//UUIDs of treenodes that are already checked
	private List<UUID> calculated = new ArrayList<UUID>();

	/**
	 * Loads the base coverage, derives the statistics file path and splits the linked projects of
	 * the coverage source into workspace projects read through version control and plain
	 * directories copied as they are.
	 */
	public StatisticManager(CoverageStorage coverage, IProject project,
							String path) {
		fstpPoints.clear();
		this.project = project;
		error = null;
		basecs = coverage;
		basecs.loadStorage();
		// The path loses its first five and last eleven characters before the file name is
		// appended, so a path shorter than sixteen characters throws here. The name ends in the
		// coverage source's simple class name, giving one statistics file per source type.
		filePath = path.substring(5, path.length() - 11) + File.separator
				   + "statistics_"
				   + basecs.getCoverageSource().getClass().getSimpleName()
				   + ".xml";
		File[] linkedProjects = null;

		// get linked projects
		Object o = basecs.getCoverageSourceObject();
		// The coverage source object may be a single File or a File array; in both cases the
		// project's own location is dropped, compared by canonical path.
		try {
			if (o instanceof File) {
				if (!((File) o).getCanonicalPath().equals(
						project.getLocation().toOSString()))
					linkedProjects = new File[] { (File) o };
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (o instanceof File[]) {
			List<File> list = new ArrayList<File>();
			for (File linked : (File[]) o) {
				try {
					if (!linked.getCanonicalPath().equals(
							project.getLocation().toOSString()))
						list.add(linked);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			linkedProjects = list.toArray(new File[0]);
		}
		List<IProject> cvn = new ArrayList<IProject>();
		List<File> ncvn = new ArrayList<File>();
		if (linkedProjects != null) {
			for (File linked : linkedProjects) {

				CVSManager cvsm = Activator.getDefault().getCVSManager();
				boolean cvned = false;
				// only CVN
				try {
					String linkedPath = linked.getCanonicalPath();
					String workspacePath = Platform.getLocation().toOSString();
					// Measures the common prefix of the linked path and the workspace location;
					// only a linked path that starts with the whole workspace path is looked up as
					// a workspace project.
					int commonLength = 0;
					while (commonLength < linkedPath.length()
						   && commonLength < workspacePath.length()
						   && linkedPath.charAt(commonLength) == workspacePath
						   		.charAt(commonLength)) {
						commonLength++;
					}
					if (commonLength == workspacePath.length()) {
						// Skips the workspace path and the separator after it, then takes the
						// first segment as the project name. A path with no further separator, or
						// one equal to the workspace path, throws and ends up in the copied list.
						linkedPath = linkedPath.substring(commonLength + 1);
						IProject proj = Activator.getProjectByName(linkedPath
								.substring(0, linkedPath
										.indexOf(File.separator)));
						if (proj != null) {
							// If getting the client throws, the project is not added here and is
							// copied as a plain directory instead.
							cvsm.getCVSClient(proj);
							cvn.add(proj);
							cvned = true;
						}

					}
				} catch (Exception e) {
				}
				if (!cvned) {
					ncvn.add(linked);
				}
			}
		}
		cvnProjects = cvn.toArray(new IProject[0]);
		copyProjects = ncvn.toArray(new File[0]);

	}

	/**
	 * Returns the last error recorded by refreshRecordsList, or null if there was none since
	 * construction.
	 */
	public String getErrorMsg() {
		return error;
	}

	/**
	 * Returns the coverage source's simple class name, the part that distinguishes this statistics
	 * file, not a file path.
	 */
	public String getPath() {
		return basecs.getCoverageSource().getClass().getSimpleName();
	}

	/**
	 * Sets constraints on point of time for the report.
	 * @param dateAfter Selected date time 'from'
	 * @param dateBefore Selected date time 'to'
	 * @return true - date format is correct, false - date format is incorrect or wrong
	 */
	public boolean isDateCorrect(String dateAfter, String dateBefore) {
		//Searching records size constraints
		SimpleDateFormat format = new SimpleDateFormat(
				"EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
		// Both fields keep their new values even when the method then returns false, and an empty
		// or null argument leaves the matching bound as it was. The pattern matches the text
		// Date.toString produces, which is how createHeaderElement stores record times.
		try {
			if (dateAfter != null && !dateAfter.isEmpty())
				dateFrom = format.parse(dateAfter).getTime();
			if (dateBefore != null && !dateBefore.isEmpty())
				dateTo = format.parse(dateBefore).getTime();
			// The order check runs only when both dates are given; equal instants count as wrong,
			// e.g. from and to at the same second give a difference of zero and return false.
			if (dateAfter != null && !dateAfter.isEmpty() && dateBefore != null
					&& !dateBefore.isEmpty() && (dateTo - dateFrom) <= 0) {
				System.out
						.println("Wrong dates. Date 'from' can't be equals or after date 'to'.");
				return false;
			}
		} catch (ParseException e) {
			System.out.println("Wrong date format.");
			return false;
		}
		return true;
	}

	/**
	 * Update revision history, add to the statistic file all revisions
	 */
	public void refreshRecordsList() {
		try {
			CVSManager cvsm = Activator.getDefault().getCVSManager();
			// The set removes duplicate revision points before each gets a header record;
			// writeHeaderReport adds nothing for a revision already in the file, so repeated
			// refreshes only add new ones.
			Set<FileSpaceTimePoint> ps = new HashSet<FileSpaceTimePoint>(cvsm
					.getRevisions(project));
			for (FileSpaceTimePoint pp : ps) {
				writeHeaderReport(pp);
			}

			// A revision listing error is kept for getErrorMsg even though the headers found so
			// far are already written.
			if (cvsm.getLastRevError() != null) {
				error = cvsm.getLastRevError();
			}
		} catch (Exception e) {
			error = e.toString();
			System.out.println(e.toString());
		}

	}

	/**
	 * @return true - content saved in statistic file, false - not saved or saved with another filters
	 */
	public boolean isInfoExist() {
		// Resets the three outputs that getDateRecord relies on, so this must run before it each
		// time.
		revisionList = new ArrayList<String>();
		revEmptyList = new ArrayList<String>();
		speshRev = "";
		Boolean next = true;
		try {
			File file = new File(filePath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
			doc.getDocumentElement().normalize();
			NodeList nlist = doc.getElementsByTagName("statistic");
			SimpleDateFormat format = new SimpleDateFormat(
					"EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
			//For special case in revision search algorithm
			int rev = -1;
			// Walks records from last to first, which with writeHeaderReport's ascending order
			// means from the highest revision down. A record counts as uncomputed when it has no
			// child elements and no noChild mark.
			for (int s = nlist.getLength() - 1; s >= 0; s--) {
				Node node = nlist.item(s);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element elm = (Element) node;
					Long attTime = format.parse(elm.getAttribute("time"))
							.getTime();
					// With no date bounds every uncomputed record is collected.
					if (dateFrom == Long.MIN_VALUE && dateTo == Long.MAX_VALUE) {
						if (!node.hasChildNodes()
								&& !elm.hasAttribute("noChild"))
							revisionList.add(elm.getAttribute("numRevision"));
					} else if (dateFrom <= attTime && dateTo >= attTime) {
						// Because the walk goes downward, rev ends as the index of the earliest
						// record inside the interval.
						rev = s;
						if (!node.hasChildNodes()
								&& !elm.hasAttribute("noChild"))
							revisionList.add(elm.getAttribute("numRevision"));
					} else {
						// Records before the interval are gathered into revEmptyList, nearest
						// first, until the first computed or noChild record stops the collection;
						// records after dateTo are ignored.
						if (dateFrom > attTime && next) {
							if (!node.hasChildNodes()
									&& !elm.hasAttribute("noChild"))
								revEmptyList.add(elm
										.getAttribute("numRevision"));
							else
								next = false;
						}
					}
				}
			}
			//Record just before the first one in the interval
			rev--;
			// If no record fell in the interval rev is now -2, and if the earliest one is the
			// first in the file it is -1; both skip this. Only child nodes are checked here, so a
			// record marked noChild can still be chosen.
			if (rev >= 0) {
				Node nodePrev = nlist.item(rev);
				if (nodePrev.getNodeType() == Node.ELEMENT_NODE) {
					Element elmPrev = (Element) nodePrev;
					if (!nodePrev.hasChildNodes()) {
						speshRev = elmPrev.getAttribute("numRevision");
					}
				}
			}
			// True means nothing is left to compute; remaining work and any parse or file error
			// both end in false.
			if (revisionList.isEmpty() && speshRev.equals(""))
				return true;

		} catch (ParseException e) {
			System.out.println("Wrong date format.");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("File doesn't exist.");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Select only revisions in interval of date and write averages into statistic file
	 */
	public void getDateRecord() {
		// Relies on revisionList and speshRev filled by isInfoExist: computes each listed revision
		// in ascending order, then the record just before the interval if one was found.
		CVSManager cvsm = Activator.getDefault().getCVSManager();
		Set<FileSpaceTimePoint> ps = new HashSet<FileSpaceTimePoint>(cvsm
				.getRevisions(project));
		List<FileSpaceTimePoint> revList = getRevisions(cvsm, ps);
		for (FileSpaceTimePoint rev : revList) {
			getRevisionInfo(project, cvsm, rev);
		}
		if (!speshRev.equals("")) {
			getPrevRevision(cvsm, ps);
		}
	}

	/**
	 * Get revisions in correct order
	 * @param cvsm
	 * @param ps list of all revisions
	 * @return ordered list of all revisions
	 */
	public List<FileSpaceTimePoint> getRevisions(CVSManager cvsm,
			Set<FileSpaceTimePoint> ps) {
		// Keeps only points whose revision is in revisionList; if two points share a revision the
		// later one in iteration wins.
		Map<String, FileSpaceTimePoint> map = new HashMap<String, FileSpaceTimePoint>();
		for (FileSpaceTimePoint pp : ps) {
			if (revisionList.contains(pp.getRevision())) {
				map.put(pp.getRevision(), pp);

			}
		}
		// Sorts numerically rather than as text, e.g. revisions "12", "3", "7" come out as 3, 7,
		// 12; intToString maps each number back to its map key. A non-numeric revision throws
		// NumberFormatException.
		SortedSet<Integer> sortedRev = new TreeSet<Integer>();
		Map<Integer, String> intToString = new HashMap<Integer, String>();
		for (String s : map.keySet()) {
			intToString.put(Integer.parseInt(s), s);
			sortedRev.add(Integer.parseInt(s));
		}
		List<FileSpaceTimePoint> result = new LinkedList<FileSpaceTimePoint>();

		for (Integer i : sortedRev) {
			result.add(map.get(intToString.get(i)));
		}
		return result;
	}

	/**
	 * Create record and write it to statistic file
	 * @param proj selected project
	 * @param cvsm
	 * @param pp particular revision
	 */
	public void getRevisionInfo(IProject proj, CVSManager cvsm,
			FileSpaceTimePoint pp) {
		try {
			// The current workspace tree is used only for its node types, which are added to the
			// tree loaded from the checked-out revision.
			TreeDB odb = TreesTracker.getTracker().getTree(proj);
			File f = cvsm.getCVSClient(proj.getProject()).getContainerFromRepoS(pp.getPath(),
					pp.getRevision(), null);
			FSStorage fs = new FSStorage(f.getAbsolutePath() + "/");
			TreeDB db = TreeDB.load(fs);
			for (NodeType nt : odb.getTypes().values()) {
				db.addNodeType(nt.getTypeClass());
			}
			// Related projects are placed in the directory two levels above the checked-out
			// container.
			loadRelatedProjects(cvsm, f.getParentFile().getParentFile()
					.getAbsolutePath(), pp);

			CoverageStorage cs = getNewCoverage(basecs, db);

			// A null pointer inside the counting, such as from a tree with no requirements root,
			// marks the revision noChild in the file instead of writing counts.
			try {
				createNewRecord((Requirement) db.getNode(Requirement
						.getTypeRootQId()), cs, pp);
			} catch (NullPointerException e) {
				writeNoContentReport(pp.getRevision());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caches each version-controlled linked project's revision list for this instance; the
	 * constructor clears it.
	 */
	private Map<IProject, FileSpaceTimePoint[]> fstpPoints = new HashMap<IProject, FileSpaceTimePoint[]>();

	/**
	 * Create catalog with info about related project
	 * @param cvsm
	 * @param absolutePath
	 * @param pp particular revision
	 */
	private void loadRelatedProjects(CVSManager cvsm, String absolutePath,
			FileSpaceTimePoint pp) {
		// Plain linked directories are copied unchanged for every revision.
		for (File c : copyProjects)
			copy(c, absolutePath);
		for (IProject c : cvnProjects) {
			if (!fstpPoints.containsKey(c))
				fstpPoints.put(c, cvsm.getRevisions(c).toArray(
						new FileSpaceTimePoint[0]));
			FileSpaceTimePoint[] points = fstpPoints.get(c);
			int mn = 0;
			int mx = 0;
			for (int i1 = 0; i1 < points.length; i1++) {
				FileSpaceTimePoint tp = points[i1];
				if ((points[mx].getEpochTimeSec() >= pp.getEpochTimeSec() && tp
						.getEpochTimeSec() >= points[mx].getEpochTimeSec())
						|| tp.getEpochTimeSec() <= pp.getEpochTimeSec())
					continue;
				mx = i1;
			}
			// Picks the point with the latest time strictly before pp, starting from index 0.
			// Example with times 50, 10, 30, 70 and pp at 40: 50 and 70 are skipped, 10 replaces
			// 50, then 30 replaces 10, so 30 is used. If no point is earlier, index 0 stays
			// selected; an empty list throws outside the try.
			for (int i = 0; i < points.length; i++) {
				FileSpaceTimePoint tp = points[i];
				if ((points[mn].getEpochTimeSec() <= pp.getEpochTimeSec() && tp
						.getEpochTimeSec() <= points[mn].getEpochTimeSec())
						|| tp.getEpochTimeSec() >= pp.getEpochTimeSec())
					continue;
				mn = i;
			}
			FileSpaceTimePoint sel = points[mn];
			try {
				copy(cvsm.getCVSClient(c).getContainerFromRepoS(sel.getPath(),
						sel.getRevision(), null), absolutePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Revision set from selected date time to the first saved revision (a little more) or actual last
	 * @param cvsm
	 * @param ps records list
	 */
	private void getPrevRevision(CVSManager cvsm, Set<FileSpaceTimePoint> ps) {
		// Looks up the point for speshRev; if none matches, rev stays null and getPrevRevisionInfo
		// returns false.
		FileSpaceTimePoint rev = null;
		for (FileSpaceTimePoint pp : ps) {
			if (pp.getRevision().equals(speshRev)) {
				rev = pp;
				break;
			}
		}
		Boolean next = getPrevRevisionInfo(project, rev);
		Integer revNum = Integer.parseInt(speshRev);
		//goes back while records are empty, down to the first revision
		while (!next && revNum.intValue() > 1) {
			revNum = revNum - 1;
			speshRev = revNum.toString();
			if (revEmptyList.contains(speshRev)) {
				for (FileSpaceTimePoint pp : ps) {
					if (pp.getRevision().equals(speshRev)) {
						rev = pp;
						break;
					}
				}
				next = getPrevRevisionInfo(project, rev);
			}
		}

	}

	/**
	 * Create record and write it to statistic file
	 * @param proj selected project
	 * @param pp particular revision
	 * @return true - record created and written successfully, false - record is empty
	 */
	public boolean getPrevRevisionInfo(IProject proj, FileSpaceTimePoint pp) {
		// Same steps as getRevisionInfo, but the loaded tree goes into the static db field and the
		// result says whether counts were written: false on a missing root or any other failure.
		try {
			CVSManager cvsm = Activator.getDefault().getCVSManager();
			TreeDB odb = TreesTracker.getTracker().getTree(proj);
			File f = cvsm.getCVSClient(proj.getProject()).getContainerFromRepoS(pp.getPath(),
					pp.getRevision(), null);
			FSStorage fs = new FSStorage(f.getAbsolutePath() + "/");
			db = TreeDB.load(fs);
			for (NodeType nt : odb.getTypes().values()) {
				db.addNodeType(nt.getTypeClass());
			}
			loadRelatedProjects(cvsm, f.getParentFile().getParentFile()
					.getAbsolutePath(), pp);

			CoverageStorage cs = getNewCoverage(basecs, db);

			try {
				createNewRecord((Requirement) db.getNode(Requirement
						.getTypeRootQId()), cs, pp);
			} catch (NullPointerException e) {
				writeNoContentReport(pp.getRevision());
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Copy a file or directory tree into the given directory
	 * @param source
	 * @param absolutePath
	 */
	private void copy(File source, String absolutePath) {
		// Breadth-first copy: queue and parents are parallel lists, and the loop index walks them
		// while they grow, so each directory is created before its children are copied into it.
		// The source itself becomes an entry of the same name inside absolutePath. Any exception,
		// such as from a directory that cannot be listed, stops the rest of the copy.
		try {
			File root = source;

			List<File> queue = new ArrayList<File>();
			List<String> parents = new ArrayList<String>();
			queue.add(root);
			parents.add(absolutePath);
			for (int i = 0; queue.size() > i; i++) {
				File current = queue.get(i);
				String targetPath = parents.get(i) + File.separator
						+ current.getName();
				if (current.isDirectory()) {
					new File(targetPath).mkdir();
					for (File child : current.listFiles()) {
						queue.add(child);
						parents.add(targetPath);
					}
				} else {
					File targetFile = new File(targetPath);
					targetFile.createNewFile();
					FileInputStream fr = new FileInputStream(current);
					FileOutputStream fw = new FileOutputStream(targetFile);
					// Copies one byte at a time.
					int b;
					while ((b = fr.read()) != -1) {
						fw.write(b);
					}
					fw.close();
					fr.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create new coverage storage
	 * @param base
	 * @param db
	 * @return new storage, or base if the tree has no requirements root
	 */
	private CoverageStorage getNewCoverage(CoverageStorage base, TreeDB db) {
		// Builds coverage for the given tree from the same source as the base.
		CoverageStorage cs = CoverageStorage.getStorage(db, base
				.getCoverageSource());
		TreeNode node = null;
		try {
			node = db.getNode(Requirement.getTypeRootQId());
		} catch (Exception e) {
		}
		// Settings are taken from the base for the new tree's requirements root; without that
		// root, or if the lookup throws, the base coverage is returned unchanged.
		if (node != null) {
			cs.getCoverageSource().setSettings(base.getSettings(node));
			cs.loadStorage();
			return cs;
		}
		return base;
	}

	/**
	 * Create statistic table in deep project
	 * @param rootReq root requirement
	 * @param cs coverage storage
	 * @return map objects of report
	 */
	public Map<String, Integer> getArrayData(Requirement rootReq,
			CoverageStorage cs) {
		// Passing null as the revision counts without writing to the file.
		createNewRecord(rootReq, cs, null);

		Map<String, Integer> data = new HashMap<String, Integer>();
		data.put("number of requirements", rq);
		data.put("number of test purposes", tp);
		data.put("number of leaves", leaves);
		data.put("number coverage (green status)", covCount.get("green"));
		data.put("number coverage (red status)", covCount.get("red"));
		// Percentages share the green plus red total; e.g. 3 green and 1 red give 75 and 25. With
		// no leaves the division yields NaN, which Math.round turns into 0.
		float sum = covCount.get("green") + covCount.get("red");
		data.put("percent coverage (green status)", Math.round(covCount
				.get("green") * 100f / sum));
		data.put("percent coverage (red status)", Math.round(covCount
				.get("red") * 100f / sum));
		return data;
	}

	/**
	 * Create record and write it to statistic file
	 * @param rootReq root requirement
	 * @param cs coverage storage
	 * @param svnInfo revision to write the record for, or null to only calculate
	 */
	private void createNewRecord(Requirement rootReq, CoverageStorage cs,
			FileSpaceTimePoint svnInfo) {
		// Every counter and the visited list are reset, so the results describe only this root.
		cs.loadStorage();
		req = rootReq;
		this.cs = cs;
		this.svnInfo = svnInfo;
		rq = 0;
		tp = 0;
		leaves = 0;
		covCount.put("green", 0);
		covCount.put("red", 0);
		calculated = new ArrayList<UUID>();

		// A null root throws here, which the revision callers treat as an empty record.
		int sc = req.sizeChildren();

		// The root counts as a requirement when its type is "Requirement" but is never a leaf or
		// coverage entry, even with no children.
		if (req.getType().equals("Requirement")) {
			rq++;
		}
		for (int i = 0; i < sc; i++) {
			TreeNode node = req.getChild(i);
			calculateStatistics(node);
		}

		// Records are written only for a revision, and only under that revision's existing header
		// in the file.
		if (svnInfo != null)
			writeContentReport();

	}

	/**
	 * Recursion for statistic object search
	 * @param current previous object
	 */
	private void calculateStatistics(TreeNode current) {
		// Nodes are keyed by UUID so a node reachable along more than one path is counted once;
		// the list lookup is linear in the nodes seen so far.
		if (calculated.contains(current.getUUId()))
			return;
		if (current.getType().equals("Requirement")) {
			rq++;
		}
		if (current.getType().equals("TestPurpose")) {
			tp++;
		}
		// A node with no children is a leaf, green when the coverage storage reports its qualified
		// id covered, red otherwise.
		if (current.sizeChildren() == 0) {
			leaves++;
			if (cs.isCovered(current.getQualifiedId()))
				covCount.put("green",
						covCount.get("green") + 1);
			else
				covCount.put("red",
						covCount.get("red") + 1);
		}
		// Marked before its children are visited.
		calculated.add(current.getUUId());
		for (int i = 0; i < current.sizeChildren(); i++) {
			TreeNode node = current.getChild(i);
			calculateStatistics(node);
		}
	}

	//XML parser reused by writeHeaderReport
	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	/**
	 * Created on the first header write, after the factory is told to reject DOCTYPE declarations,
	 * then reused for later calls on this instance.
	 */
	DocumentBuilder dBuilder = null;

	/**
	 * Write record file block for report
	 * @param pp revision that has been reviewed
	 */
	private void writeHeaderReport(FileSpaceTimePoint pp) {

		try {
			File file = new File(filePath);

			if (dBuilder == null) {
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				dBuilder = dbFactory.newDocumentBuilder();
			}

			Document doc;
			// Records are kept in ascending numeric revision order: an existing record with the
			// same number means nothing is added, otherwise the new one goes before the first
			// record with a higher number.
			if (file.exists()) {
				doc = dBuilder.parse(file);
				doc.getDocumentElement().normalize();
				boolean insert = false;
				Integer rev = Integer.parseInt(pp.getRevision());
				NodeList statList = doc.getElementsByTagName("statistic");
				for (int s = 0; s < statList.getLength(); s++) {
					Node statNode = statList.item(s);
					if (statNode.getNodeType() == Node.ELEMENT_NODE) {
						Element elm = (Element) statNode;
						Integer attRev = Integer.parseInt(elm
								.getAttribute("numRevision"));
						if (rev.intValue() == attRev.intValue()) {
							insert = true;
							break;
						} else if (rev < attRev) {
							Element newChild = createHeaderElement(doc, pp);
							elm.getParentNode().insertBefore(newChild, elm);
							insert = true;
							break;
						}
					}
				}
				// A revision higher than all others is appended to the first statistics element.
				if (!insert) {
					Node stat = doc.getElementsByTagName("statistics").item(0);
					Element newChild = createHeaderElement(doc, pp);
					stat.appendChild(newChild);
				}
			} else {
				// A new file gets a statistics root holding this single record; parent directories
				// are created before the file.
				doc = dBuilder.newDocument();

				// add statistics
				Element rootlvl1 = doc.createElement("statistics");
				doc.appendChild(rootlvl1);
				Element rootlvl2 = createHeaderElement(doc, pp);
				rootlvl1.appendChild(rootlvl2);
				file.getParentFile().mkdirs();
				file.createNewFile();
			}

			// The whole document is written back on every call, including when nothing was added.
			TransformerFactory tfFactory = TransformerFactory.newInstance();
			Transformer transformer = tfFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult strRes = new StreamResult(file);
			transformer.transform(source, strRes);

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
	 * Create xml data part
	 * @param doc file
	 * @param pp revision
	 * @return xml element
	 */
	private Element createHeaderElement(Document doc, FileSpaceTimePoint pp) {
		Element newChild = doc.createElement("statistic");
		// The time is stored in Date.toString form, which isInfoExist and isDateCorrect parse back
		// with their matching pattern. Without a revision the record takes the current time, the
		// user.name property and revision "0".
		if (pp != null) {
			newChild.setAttribute("time", new Date(pp.getEpochTimeSec())
					.toString());
			newChild.setAttribute("author", pp.getAuthor());
			newChild.setAttribute("numRevision", pp.getRevision());
		} else {
			newChild.setAttribute("time", new Date().toString());
			newChild.setAttribute("author", System.getProperty("user.name"));
			newChild.setAttribute("numRevision", "0");
		}

		return newChild;
	}

	/**
	 * Write record file block for report
	 */
	private void writeContentReport() {
		try {
			File file = new File(filePath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc;
			if (file.exists()) {
				doc = dBuilder.parse(file);
				doc.getDocumentElement().normalize();
				Element node;
				// Matches records by exact string revision, unlike the numeric comparison in
				// writeHeaderReport, and appends counts to every matching record; once a record
				// has children isInfoExist treats it as computed.
				String rev = svnInfo.getRevision();

				NodeList statList = doc.getElementsByTagName("statistic");

				for (int s = 0; s < statList.getLength(); s++) {
					Node statNode = statList.item(s);
					if (statNode.getNodeType() == Node.ELEMENT_NODE) {
						Element elm = (Element) statNode;
						if (rev.equals(elm.getAttribute("numRevision"))) {
							node = doc.createElement("reqCount");
							node.setAttribute("name",
									"number of requirements");
							node.setAttribute("value", rq.toString());
							elm.appendChild(node);

							node = doc.createElement("tpCount");
							node.setAttribute("name",
									"number of test purposes");
							node.setAttribute("value", tp.toString());
							elm.appendChild(node);

							node = doc.createElement("leaves");
							node.setAttribute("name", "leaves");
							node.setAttribute("value", leaves.toString());
							elm.appendChild(node);

							// One status element per covCount entry, that is the green and red
							// leaf counts.
							node = doc.createElement("statuses");
							for (Map.Entry<String, Integer> entry : covCount
									.entrySet()) {
								Element statusNode = doc
										.createElement("status");
								statusNode.setAttribute("name", entry.getKey());
								statusNode.setAttribute("value", entry
										.getValue().toString());
								node.appendChild(statusNode);
							}
							elm.appendChild(node);
						}
					}
				}

				TransformerFactory tfFactory = TransformerFactory.newInstance();
				Transformer transformer = tfFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				StreamResult strRes = new StreamResult(file);
				transformer.transform(source, strRes);
			} else {
				System.out.println("File" + filePath + "doesn't exist!");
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
	 * Write record file block for report
	 * @param revNum  revision that has been reviewed
	 */
	private void writeNoContentReport(String revNum) {
		try {

			File file = new File(filePath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc;
			if (file.exists()) {
				doc = dBuilder.parse(file);
				doc.getDocumentElement().normalize();

				NodeList statList = doc.getElementsByTagName("statistic");

				for (int s = 0; s < statList.getLength(); s++) {
					Node statNode = statList.item(s);
					if (statNode.getNodeType() == Node.ELEMENT_NODE) {
						Element elm = (Element) statNode;
						// The noChild mark keeps isInfoExist from listing this revision again and
						// ends its collection of earlier empty records.
						if (revNum.equals(elm.getAttribute("numRevision"))) {
							elm.setAttribute("noChild", "true");
						}
					}
				}
				TransformerFactory tfFactory = TransformerFactory.newInstance();
				Transformer transformer = tfFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				StreamResult strRes = new StreamResult(file);
				transformer.transform(source, strRes);
			} else {
				System.out.println("File" + filePath + "doesn't exist!");
			}
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last tree loaded by getPrevRevisionInfo; static, so it is shared by every instance.
	 */
	private static TreeDB db;

}
