package com.galdafen.requality.tests;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Класс для хранения информации о тестовом покрытии. 
 *
 */
public class CoverageStorage {
	/**
	 * TreeDB, с которым связано это покрытие
	 */
	private TreeDB relatedTreeDB; 
	/**
	 * Supplies the coverage and error maps and is replaced by setInputSource. setSettings,
	 * getSettings and getLastErrors return early while it is null.
	 */
	private ICoverageStorageSource source;

	/**
	 * Set by saveCoverageToFile and by a loadStorage that throws. getLastErrors reads the source's
	 * text instead of this field.
	 */
	private String lastErrors;

	/**
	 * Map тест -> массив требований, которые этот тест "покрывает"
	 */
	private Map<String, List<String>> testtoreqs = new HashMap<String, List<String>>();

	/**
	 * Добавление теста к информации о покрытии 
	 * @param qid -- идентификатор узла дерева требований
	 * @param testPath -- полный путь к тесту
	 * @param cnt -- количество "хитов" данного теста
	 */
	public void addTest(String qid, String testPath, int cnt){
		// Ids given as QID, UV or UUID become the node's qualified id, so the different ids of one
		// node share a single key.
		qid = getQualifyingId(qid);
		
		// The first test registered for a node creates its coverage entry, and later tests are
		// added to that entry.
		if (coverageInfos == null)
			coverageInfos = new HashMap<String, TreeNodeCoverageInfo>();
		if (!containsInfoAbout(qid))
			coverageInfos.put(qid, new TreeNodeCoverageInfo());

		TreeNodeCoverageInfo cinfo = coverageInfos.get(qid);
		cinfo.registerTest(testPath, cnt);	
	}
	
	/**Получение исходника покрытия*/
	public Object getCoverageSourceObject() {
	    // Each call passes a fresh empty value map, so values the source puts into it do not carry
	    // over to the next call.
	    return source.getSourceObject(this.relatedTreeDB, new HashMap<String, Object>());
	}

	/**
	 * Switches to a new source and drops everything derived from the old one. The coverage and
	 * error maps stay null until loadStorage (or addTest, for coverage) runs, and cached coverage
	 * classes are discarded.
	 */
	public void setInputSource(ICoverageStorageSource s){
		this.source = s;
		coverageInfos = null;
		errorsInfos = null;
		testtoreqs = new HashMap<String, List<String>>();
		lastErrors = null;
		classes = new HashMap<TreeNode, Integer>();
		s.setTargetStorage(this);
	}
	
	/**
	 * Загрузка информации о покрытии из исходника
	 * @return true, если загрузка прошла без ошибок
	 */
	public boolean loadStorage(){
		try{
		    source.setTargetStorage(this);
			// The maps are assigned before any check, so even a false return leaves the source's
			// output in this storage's fields.
			coverageInfos = source.getCoverage(); 
			errorsInfos = source.getErrors();
			
			if (coverageInfos == null)
				return false;

			// The test-to-requirements index is built only when the source reports no error text.
			// Otherwise the load counts as failed.
			if (source.getLastErrors() == null || source.getLastErrors().equals("")){

				for (String s:coverageInfos.keySet()){
					TreeNodeCoverageInfo ci = getCoverageInfo(s);
					if (ci != null)
						for (String path : ci.getTestPaths()){
							// This inverts coverage. Tests A and B covering q1, plus A covering
							// q2, give A -> {q1, q2} and B -> {q1}.
							if (!testtoreqs.containsKey(path)) testtoreqs.put(path, new ArrayList<String>());
							testtoreqs.get(path).add(s);
						}
				}

			}else return false;	
			
			return true;
		}catch (Exception e){
			// Any exception is logged and kept in lastErrors, and the method then returns false.
			RLogger.logError(CoreUtils.getTrace(e));
			lastErrors = e.toString();
		}
		return false;
	}
	
	/**
	 * Проверка наличия информации о покрытии узла с данным QID
	 * @param qid -- идентификатор узла, информация о покрытии которого проверяется
	 * @return <b>true</b>  --  данный QID встречается в таблице охватов; <b>false</b> - в противном случае
	 */
	public boolean containsInfoAbout(String qid){
		qid = getQualifyingId(qid);
		return coverageInfos != null && coverageInfos.containsKey(qid);
	}
	
	/**
	 * Получение информации о покрытии для данного узла
	 * @param qid -- идентификатор узла, информация о покрытии которого проверяется
	 * @return	если <b>null</b>, то для данного QID покрытие не задано; если нет, то объект класса TreeNodeCoverageInfo
	 */
	public TreeNodeCoverageInfo getCoverageInfo(String qid){
		qid = getQualifyingId(qid);
		return coverageInfos.get(qid);
	}
	
	/**
	 * Any exception during lookup leaves the id unchanged, so unknown ids are used as keys as
	 * given.
	 */
	String getQualifyingId(String qid) {
		try {
			return relatedTreeDB.getNode(qid , Path.QID | Path.UV | Path.UUID).getQualifiedId(true);
		} catch (Exception e) {
			return qid;
		}
	}
	
	/**
	 * Проверка покрытия заданного QID-а дерева требований
	 * @param qid --	идентификатор узла
	 * @return	<b>true</b>, если узел покрыт хотя бы одним тестом; иначе <b>false</b>
	 */
	public boolean isCovered(String qid){
		qid = getQualifyingId(qid);

		// Having no loaded coverage counts as not covered rather than as an error.
		if (coverageInfos == null)
			return false;

		TreeNodeCoverageInfo tci = coverageInfos.get(qid);
		// A node counts as covered once at least one test is registered for it, whatever the hit
		// count.
		return tci != null && tci.getTestCounts().length > 0;
	}
	
	/**
	 * Запрос количества покрывающих тестов для заданного QID-а дерева требований
	 * @param qid --	идентификатор узла
	 * @return	количество тестов, если тестового охвата для данного узла не существует, то 0
	 */
	public int getCoverageTestCount(String qid){
		qid = getQualifyingId(qid);
		TreeNodeCoverageInfo tci = coverageInfos.get(qid);
		if (tci == null)
			return 0;
		return tci.getTestCounts().length;
	}
	
	/**
	 * Запрос путей к тестам, покрывающим заданный QID
	 * @param qid --	идентификатор узла
	 * @return	String[], если тестового охвата для данного узла не существует,
	 * то размерность массива равна 0
	 */
	public String[] getCoveragePaths(String qid){
		qid = getQualifyingId(qid);

		TreeNodeCoverageInfo tci = coverageInfos.get(qid);
		if (tci == null)
			return new String[0];

		return tci.getTestPaths();
	}

	/**
	 * Coverage class per node, filled lazily by getCoverageClass. It is emptied only by
	 * setInputSource and clearStorage, and later addTest calls do not update it.
	 */
	private Map<TreeNode, Integer> classes = new HashMap<TreeNode, Integer>();

	/**
	 * A covered node is class 2 and an uncovered leaf is class 0. Any other node takes its class
	 * from its children's classes.
	 */
	private void calculateClasses(TreeNode node) {

		TreeNode[] children = node.getWorkChildren();
		String qid = node.getQualifiedId();

		if (isCovered(qid)) 
			{ classes.put(node, 2);  return; }

		int cnt = children.length;
		int cntyellow = 0;
		int cntred = 0;
		int c2 = 0;
		// Recurses through getCoverageClass, so every descendant is classified and cached along
		// the way.
		for (TreeNode child : children) {
			c2 = getCoverageClass(child);
			cntred += c2 == 0 ? 1 : 0;
			cntyellow += c2 == 1 ? 1 : 0;
		}

		// With three children classed 0,2,2 the result is 1. With 0,0,0 it is 0, with 2,1,2 it is
		// 1, and with 2,2,2 it is 2.
		classes.put(node,
				cnt == 0 
				? 0 
						: cntred > 0 
						? (cnt - cntred > 0 ? 1 : 0) 
								: cntyellow > 0 ? 1 : 2);
	}

	/**
	 * getCoverageClass -- result in (0, 1, 2)
	 * if 2 then node is covered or all its children have class 2
	 * if 1 then children are partially covered
	 * if 0 then has no covered children
	 * @param obj TreeNode
	 * @return int
	 */
	public int getCoverageClass(Object obj) {
		// Anything that is not a TreeNode, including null, is class 0.
		if (!(obj instanceof TreeNode)) return 0;
		TreeNode node = ((TreeNode) obj);

		if (!classes.containsKey(node)) {
			calculateClasses(node);
		}

		return classes.get(node);
	}
	
	/**
	 * Запрос количества "хитов" покрывающих тестов для заданного QID-а дерева требований
	 * @param qid --	идентификатор узла
	 * @return	Integer[], если тестового охвата для данного узла не существует,
	 * то размерность массива равна 0
	 */
	public Integer[] getCoverageCounts(String qid){
		qid = getQualifyingId(qid);
		TreeNodeCoverageInfo tci = coverageInfos.get(qid);
		if (tci == null)
			return new Integer[0];
		return tci.getTestCounts();
	}

	/**
	 * Writes coverage and errors as XML. The result message holds HTML-escaped errors separated by
	 * "<br>".
	 */
	public OperationResult saveCoverageToFile(String filename) {
		// Shadows the field and is copied into it only at the end, so the field holds just this
		// call's messages.
		String lastErrors = "";
		try {
			// The name is used as the file path as given.
			File f = new File(filename);
			if (!f.exists())
				try {
					// Missing parent directories are created. A failure to create the file is only
					// logged, and the write is still attempted.
					File parent = f.getParentFile();
					if (parent != null)
						parent.mkdirs();
					f.createNewFile();
				} catch (IOException e1) {
					RLogger.logError(CoreUtils.getTrace(e1));
				}
			DocumentBuilderFactory factory;
			factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			DOMImplementation impl = builder.getDOMImplementation();
			Document document = impl.createDocument(null, null, null);
			Element e = document.createElement("coverageInfo");
			document.appendChild(e);
			// If nothing is loaded yet, coverage is pulled from the source first. If that still
			// gives null, only errors are written.
			if (coverageInfos == null) loadStorage();

			if (coverageInfos != null)
				for (String s : coverageInfos.keySet()) {
					// over requirements
					Element e2 = document.createElement("reqcoverage");
					e.appendChild(e2);

					TreeNodeCoverageInfo inf = coverageInfos.get(s);
					String[] paths = inf.getTestPaths();
					Integer[] cnts = inf.getTestCounts();
					// отображаем QID
					e2.setAttribute("qid", s);
					// без путей к тестам сохраняется только общее количество хитов
					if (paths.length == 0) {
						e2.setAttribute("hits", Integer.toString(inf
								.getCntAll()));
						continue;
					} else
						// over tests
						for (int i = 0; i < paths.length; i++) {
							// paths and cnts are parallel arrays, so the hits for paths[i] are
							// cnts[i].
							Element k = document.createElement("covered_by");
							e2.appendChild(k);
							k.setAttribute("uri", paths[i]);
							k.setAttribute("hits", Integer.toString(cnts[i]));
						}
				}
			
			// Error elements follow all reqcoverage elements as siblings under the same root.
			if (errorsInfos != null)
				for (String s:errorsInfos.keySet()){
					 //over tests
					TestErrorInfo[] infs = errorsInfos.get(s);
					for (TestErrorInfo inf : infs){
						Element e2 = document.createElement("error");
						e.appendChild(e2);
						
						String name = inf.getName();
						String desc = inf.getDescription();
						String path = inf.getRawTestPath();
						String[] qids = inf.getRequirementsQIDs();
						String uri = inf.getURI();
    					
						e2.setAttribute("name", name);
						e2.setAttribute("testuri", path);
            			// The uri attribute and the description element are written only for
            			// non-empty values.
            			if (uri != null && !uri.equals(""))
    						e2.setAttribute("uri", uri);
    						
            			if (desc != null && !desc.equals("")){
            				Element d = document.createElement("description");
            				e2.appendChild(d);
            				d.setAttribute("format", inf.isPlainText() ? "plain": "html");
            				d.setTextContent(desc);
            			}
            				
						// There is one violates element per requirement id of the error, written
						// as given rather than qualified.
						for (String qid : qids){
							Element k = document.createElement("violates");
							e2.appendChild(k);
							k.setAttribute("uri", qid);
						}
					}
				}

			// Only the root element is serialized, as UTF-8 XML.
			Source source = new DOMSource(e);
			Result result = new StreamResult(f.getPath());
			Transformer xformer = TransformerFactory.newInstance()
					.newTransformer();
			xformer.setOutputProperty("encoding", "UTF-8");
			xformer.setOutputProperty("method", "xml");
			xformer.transform(source, result);
			
			this.lastErrors = lastErrors;
			return new OperationResult(lastErrors, true);

		} catch (ParserConfigurationException e) {
			String s = e.getMessage();
			lastErrors += CoreUtils.htmlEscape(s) + "<br>";
		} catch (TransformerConfigurationException e1) {
			String s = e1.getMessage();
			lastErrors += CoreUtils.htmlEscape(s) + "<br>";
		} catch (TransformerFactoryConfigurationError e1) {
			String s = e1.getMessage();
			lastErrors += CoreUtils.htmlEscape(s) + "<br>";
		} catch (TransformerException e1) {
			String s = e1.getMessage();
			lastErrors += CoreUtils.htmlEscape(s) + "<br>";
		}
		// сохраняем информацию об ошибках
		this.lastErrors = lastErrors;
		return new OperationResult(lastErrors, false);
	}
		  
	/**
	 * Returns an empty string when no source is set.
	 */
	public String getLastErrors(){
		return source != null? source.getLastErrors(): "";
	}
	
	/**
	 * Map путь к тесту -> массив ошибок, возникших на этом тесте
	 */
	public Map<String, TestErrorInfo[]> errorsInfos = new HashMap<String, TestErrorInfo[]>();
	
	/**
	 * Map требование -> информация о его покрытии
	 */
	public Map<String, TreeNodeCoverageInfo> coverageInfos = new HashMap<String, TreeNodeCoverageInfo>();
	
	public TestErrorInfo[] getErrorsForPath(String path){
		// null means no errors are recorded for this path.
		if (!errorsInfos.containsKey(path)) return null;
		return errorsInfos.get(path);
	}
	
	public String[] getErrorLinksForNodeAndTest(String qid, String test){
		qid = getQualifyingId(qid);
		TestErrorInfo[] tei = getErrorsByNodeAndTest(qid, test);
		if (tei == null) return null;
		String[] links = new String[tei.length];
		int i = 0;
		String uri;
		for (TestErrorInfo t: tei){
			uri = t.getURI();
			// A null URI becomes "", so the returned array never holds null.
			uri = uri == null ? "" : uri; 
			links[i++] = uri;
		}
		return links;
	}
	
	public String[] getErrorNamesForNode(String qid){
		qid = getQualifyingId(qid);
		TestErrorInfo[] tei = getErrorsByNode(qid);
		// null when the node has no coverage info, and empty when it has no errors.
		if (tei == null) return null;
		String[] names = new String[tei.length];
		int i = 0;
		for (TestErrorInfo t: tei)
			names[i++] = t.getName();
		return names;
	}
	
	public String[] getErrorNamesForNodeAndTest(String qid, String test){
		qid = getQualifyingId(qid);
		TestErrorInfo[] tei = getErrorsByNodeAndTest(qid, test);
		if (tei == null) return null;
		String[] names = new String[tei.length];
		int i = 0;
		for (TestErrorInfo t: tei)
			names[i++] = t.getName();
		return names;
	}
	
	public boolean hasErrors(String qid){
		qid = getQualifyingId(qid);
		TestErrorInfo[] tei = getErrorsByNode(qid);
		if (tei == null || tei.length == 0) return false; 
		return tei.length > 0;
	}
	
	public boolean hasErrors(String qid, String test){
		qid = getQualifyingId(qid);
		TestErrorInfo[] tei = getErrorsByNodeAndTest(qid, test);
		if (tei == null|| tei.length == 0) return false; 
		return tei.length > 0;
	}
	
	public String[] getErrorDescriptionsForNode(String qid){
		qid = getQualifyingId(qid);
		TestErrorInfo[] tei = getErrorsByNode(qid);
		if (tei == null) return null;
		String[] descs = new String[tei.length];
		int i = 0;
		for (TestErrorInfo t: tei){
			descs[i++] = t.getDescription();
		}
		return descs;
	}

	public String[] getErrorDescriptionsForNodeAndTest(String qid, String test){
		qid = getQualifyingId(qid);
		TestErrorInfo[] tei = getErrorsByNodeAndTest(qid, test);
		if (tei == null) return null;
		String[] descs = new String[tei.length];
		int i = 0;
		for (TestErrorInfo t: tei)
			descs[i++] = t.getDescription();
		return descs;
	}

	/**
	 * Collects the errors of test tst whose requirement ids resolve to this node, or null if the
	 * node has no coverage info. The set keeps an error once even if it names the node several
	 * times, and result order is unspecified.
	 */
	public TestErrorInfo[] getErrorsByNodeAndTest(String qid, String tst){
		qid = getQualifyingId(qid);
		
		TreeNodeCoverageInfo cnci = getCoverageInfo(qid);
		if (cnci == null) return null;
		Set<TestErrorInfo> list = new HashSet<TestErrorInfo>();
		
		TestErrorInfo[] infos = getErrorsForPath(tst);
		if (infos != null)
		for (TestErrorInfo tei : infos){
			String[] reqs = tei.getRequirementsQIDs();
			for (String r : reqs){
				// Requirement ids are resolved as QID or UV only, and ids that do not resolve are
				// skipped.
				TreeNode node = relatedTreeDB.getNode(r, Path.QID | Path.UV);
				if (node != null && node.getQualifiedId().equals(qid)) list.add(tei);
			}
		}
		return list.toArray(new TestErrorInfo[0]);
	}
	
	
	/**
	 * Union of errors over all tests covering the node, filtered the same way as in
	 * getErrorsByNodeAndTest.
	 */
	public TestErrorInfo[] getErrorsByNode(String qid){
		qid = getQualifyingId(qid);
		//получить информацию о покрытии по данному qid
		TreeNodeCoverageInfo cnci = getCoverageInfo(qid);
		if (cnci == null) return null;
		//пути покрывающих тестов
		String[] tests = cnci.getTestPaths();
		Set<TestErrorInfo> list = new HashSet<TestErrorInfo>();
			
		//проверить все тесты
		for (String path : tests){
			//получить ошибки по данному пути
			TestErrorInfo[] infos = getErrorsForPath(path);
			if (infos == null) continue;
			//фильтруем по qid
			for (TestErrorInfo tei : infos){
				//получить список qid-ов требований для каждой точки ошибки
				String[] reqs = tei.getRequirementsQIDs();
				//проверяем на совпадение qid-ов
				for (String r : reqs){
					TreeNode node = relatedTreeDB.getNode(r, Path.QID | Path.UV);
					if (node != null && node.getQualifiedId().equals(qid)) list.add(tei);
				}
			}
		}
		return list.toArray(new TestErrorInfo[0]);
		
	}
	
	/**
	 * A null TreeDB makes this the default storage. Otherwise it replaces any storage registered
	 * for that TreeDB.
	 */
	public CoverageStorage(TreeDB where){
		this.relatedTreeDB = where;
		if (where == null) defStorage = this;
		else map.put(where, this);
	}
	
	private static Map<TreeDB, CoverageStorage> map = new HashMap<TreeDB, CoverageStorage>();
	private static CoverageStorage defStorage;

	/**
	 * For a TreeDB, every call re-attaches src through setInputSource, which discards loaded
	 * coverage until loadStorage runs again. For null, src is ignored.
	 */
	public static CoverageStorage getStorage(TreeDB treeDB, ICoverageStorageSource src){
		if (treeDB == null){
			if (defStorage == null) defStorage = new CoverageStorage(treeDB);
			return defStorage;
		}
		if (!map.containsKey(treeDB)) map.put(treeDB, new CoverageStorage(treeDB));
		map.get(treeDB).setInputSource(src);
		return map.get(treeDB);
	}

	public void clearStorage() {
		classes = new HashMap<TreeNode, Integer>();
		// Cleared in place.
		coverageInfos.clear();
		errorsInfos.clear();
	}

	public void setSettings(String[] split) {
		if (source == null) return;
		source.setSettings(split);
	}

	public String[] getSettings(TreeNode node) {
		if (source == null) return null;
		return source.getSettings(node);
	}

	/**
	 * Filled only by a successful loadStorage. Returns null for a path that covers nothing.
	 */
	public String[] getQIDsForPath(String uri) {
		if (!testtoreqs.containsKey(uri)) return null;
		return testtoreqs.get(uri).toArray(new String[0]);
	}

	public TreeDB getTreeDB() {
		return relatedTreeDB;
	}

	public ICoverageStorageSource getCoverageSource() {
		return this.source;
	}
}
