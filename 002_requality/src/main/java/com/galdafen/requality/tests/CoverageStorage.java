package com.galdafen.requality.tests;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.io.File;
import java.io.OutputStream;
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

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class keeps information about test-to-requirement coverage coming from
 * the coverage source.
 */

public class CoverageStorage {

	
	/** Related tree DB. */
	private TreeDB relatedTreeDB;

	
	/** Related coverage source. */
	private ICoverageStorageSource source;
	
	
	/** 
	 * Last generated error during the processing of this storage
	 * (converting, loading, storing, etc.)
	 */
	private String lastErrors;
	
	
	/** 
	 * Current relations between the tests and the covered requirements.
	 * Made for speeding up operation returning the requirement nodes 
	 * for test node.
	 */
	private Map<String,List<String>> testtoreqs = new HashMap<String,List<String>>();
	

	/** 
	 * Keys are qualified IDs of requirements. Values are coverage
	 * information regarding the corresponding requirements.  
	 */
	public Map<String, TreeNodeCoverageInfo> coverageInfos = new HashMap<String, TreeNodeCoverageInfo>();
	
	
	/** Errors for test paths. */
	public Map<String, TestErrorInfo[]> errorsInfos = new HashMap<String, TestErrorInfo[]>();
	
	
	/** Adds new coverage info to the storage. */
	public void addTest(String qid, String testPath, int cnt) { 
		// Requirement keys are normalised to qualified IDs, so a short ID and its qualified form
		// reach the same entry.
		qid = getQualifyingId(qid);
		if (coverageInfos == null)
			coverageInfos = new HashMap<String, TreeNodeCoverageInfo>();
		if (!containsInfoAbout(qid))
			coverageInfos.put(qid, new TreeNodeCoverageInfo());
		
		TreeNodeCoverageInfo cinfo = coverageInfos.get(qid);
		cinfo.registerTest(testPath, cnt);
		
		//TODO Do we need to update testtoreqs here?
	}

	
	/** Returns the source object of the coverage source for the related tree DB. */
	public Object getCoverageSourceObject() {
		// A fresh, empty property map is passed on every call.
		return source.getSourceObject(this.relatedTreeDB,new HashMap<String,Object>());
	}
	
	/** Sets the source object thought which the storage will get the coverage info. */
	public void setInputSource(ICoverageStorageSource src) {
		source = src;
		// Both maps stay null until loadStorage (or addTest, for coverageInfos) assigns them.
		coverageInfos = null;
		errorsInfos = null;
		testtoreqs = new HashMap<String,List<String>>();
		lastErrors = null;
		// Cached coverage classes are dropped so they are recalculated against the new source.
		classes = new HashMap<TreeNode, Integer>();
		src.setTargetStorage(this);
	}
	

	/** Performs loading the data from external source.*/
	public boolean loadStorage() {
		try {
			source.setTargetStorage(this);
			coverageInfos = source.getCoverage();
			errorsInfos = source.getErrors();
			// The load succeeds only if the source returned coverage and reported no error text,
			// where null and "" both mean no error. The two maps are assigned even when the load
			// fails.
			if (coverageInfos != null && (source.getLastErrors()==null||source.getLastErrors().equals(""))) {
				// Builds the reverse index from test path to requirement QIDs. testtoreqs is only
				// reset by setInputSource, so a second load appends the same QIDs again.
				for (String s : coverageInfos.keySet()) {
					TreeNodeCoverageInfo ci = this.getCoverageInfo(s);
					if (ci != null) {
						for (String path : ci.getTestPaths()) {
							if (!testtoreqs.containsKey(path))
								testtoreqs.put(path, new ArrayList<String>());
							testtoreqs.get(path).add(s);
						}
					}
				}
				return true;
			}
			else
			{ //TODO Show the error log to the user.
				return false;
			}
		} catch (Exception e) {
			// lastErrors keeps this text, but getLastErrors reports the source's errors instead.
			lastErrors = e.toString();
			return false;
		}
	}
	
	
	/** Checks if the coverage information about the specified 
	 * requirement presents in the storage. */
	public boolean containsInfoAbout(String qid) { 
		qid = getQualifyingId(qid);
		return coverageInfos.containsKey(qid); 
	}
	
	
	/** Returns the associated coverage info about the requirement. */
	public TreeNodeCoverageInfo getCoverageInfo(String qid) { 
		qid = getQualifyingId(qid);
		return coverageInfos.get(qid); 
	}

	
	/** Returns the qualifying id of the specified requirement. */
	private String getQualifyingId(String qid) { 
		// Any failure falls back to the ID as given, such as an unknown node or a null
		// relatedTreeDB for the default storage.
		try {
			return relatedTreeDB.getNode(qid).getQualifiedId();
		} catch (Exception e) {
			return qid;
		}
	}

	
	/** Returns whether the requirement with the specified ID is covered by
	 * its tests or not. */
	public boolean isCovered(String qid) {
	   qid = getQualifyingId(qid);
	   // Only this query tolerates maps that have not been loaded.
	   if(coverageInfos==null)
		   return false;
	   TreeNodeCoverageInfo tci = coverageInfos.get(qid);
       // A requirement is covered when its counts array is non-empty, whatever the hit values are.
       if (tci != null && tci.getTestCounts().length > 0) {
           return true;
       } else {
           return false;
       }
	}

	
	/** Returns the number of tests covering the specified 
	 * requirement. */
	public int getCoverageTestCount(String qid) {
		qid = getQualifyingId(qid);
		TreeNodeCoverageInfo tci = coverageInfos.get(qid);
         if (tci == null) {
             return 0;
         }
         // This counts tests, not hits. Two tests with 5 and 3 hits give 2.
         return tci.getTestCounts().length;
	}
	
	
	/** Returns the tests covering the specified requirement. */
	public String[] getCoveragePaths(String qid) {
		qid = getQualifyingId(qid);
		TreeNodeCoverageInfo tci = coverageInfos.get(qid);
        if (tci == null) {
            return new String[0];
        }
        return tci.getTestPaths();
	}
	
	/**
	 * Per-node coverage class cache. getCoverageClass fills it lazily; setInputSource and
	 * clearStorage reset it.
	 */
	private Map<TreeNode, Integer> classes = new HashMap<TreeNode, Integer>();
	
	/** Coverage classes: 0 - not covered, 1 - partially covered, 2 - covered. */
	private void calculateClasses(TreeNode node) {
		TreeNode[] children = node.getSortedChildren();
		// A directly covered node is class 2 whatever its children are, and they are not visited.
		if (isCovered(node.getQualifiedId())){
			classes.put(node, 0x02);
			return;
		}
		int cnt=children.length;
		int cntyellow=0;
		int cntred=0;
		// Recursing through getCoverageClass caches every child, so each subtree is computed once
		// per cache lifetime.
		for(TreeNode child:children) {
			int coverageClass=getCoverageClass(child);
			cntred+=coverageClass==0?1:0;
			cntyellow+=coverageClass==1?1:0;
		}

		// With no children the class is 0. If any child is 0, the class is 1 when some other child
		// is not 0, else 0. Otherwise it is 1 if any child is 1, else 2. Children 0,2,2 give 1;
		// 0,0 give 0; 2,1 give 1; 2,2 give 2.
		classes.put(node, cnt==0?0:cntred>0?(cnt-cntred>0?1:0):cntyellow>0?1:2);
	}
	public int getCoverageClass(Object obj) {
		// Objects that are not tree nodes are always treated as not covered.
		if (!(obj instanceof TreeNode))
			return 0;
		TreeNode node = (TreeNode)obj;

		if(!classes.containsKey(node))
			calculateClasses(node);
		
		return classes.get(node);
	}
	
	
	/** Returns the number of hits of the specified requirement by the 
	 * tests. */
	public Integer[] getCoverageCounts(String qid) {
		qid = getQualifyingId(qid);
		TreeNodeCoverageInfo tci = coverageInfos.get(qid);
		if (tci == null) {
			return new Integer[0];
		}
		return tci.getTestCounts();
	}

	
	/** Saves the coverage information for this relatedTreeDB to the 
	 * specified file in XML format. Does not perform any checks 
	 * @param filename The name of file to which the coverage data should be stored. */
	public OperationResult saveCoverageToFile(String filename){
		// This local shadows the field and is copied into it on both the success and the error
		// path.
		String lastErrors="";
		OutputStream os = null;
		try {
			File file=new File(filename);
			// Build DOM tree.
		   DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		   DocumentBuilder builder = factory.newDocumentBuilder();
		   DOMImplementation domImpl = builder.getDOMImplementation();
		   Document document = domImpl.createDocument(null, null, null);
		   Element root = document.createElement("coverageInfo");
		   document.appendChild(root);
		   
		    // Maps nulled by setInputSource are loaded on demand. A failed load is not reported,
		    // and the file then holds only the root.
		    if(coverageInfos==null)
		    	loadStorage();

		    if(coverageInfos!=null) {
		    	for(String s:coverageInfos.keySet()) {
			        Element reqElement = document.createElement("reqcoverage");
			        root.appendChild(reqElement);
			    	TreeNodeCoverageInfo inf=  coverageInfos.get(s);
		    	    String[] paths = inf.getTestPaths();
		    	    Integer[] cnts =inf.getTestCounts(); 
					reqElement.setAttribute("qid", s);
					// Without test paths, only the total hit count is written. Otherwise paths[i]
					// pairs with cnts[i] by index.
					if(paths.length==0) {
						reqElement.setAttribute("hits", Integer.toString(inf.getCntAll()));
					}
					else {
						for(int i=0;i<paths.length;i++) {
							Element coveredElement = document.createElement("covered_by");
					        reqElement.appendChild(coveredElement);
					        coveredElement.setAttribute("uri", paths[i]);
							coveredElement.setAttribute("hits", Integer.toString(cnts[i]));
						}
					}
		    	}
		    }
		    if(errorsInfos!=null) {
		    	for(String s:errorsInfos.keySet()) {
		    		TestErrorInfo[] infs = errorsInfos.get(s);
		    		for(TestErrorInfo inf:infs) {
		    			Element errorElement = document.createElement("error");
				        root.appendChild(errorElement);
				        String name = inf.getName();
				        String desc = inf.getDescription();
				        String path = inf.getRawTestPath();
				        String[] qids = inf.getRequirementsQIDs();
				        String uri = inf.getURI();
				        errorElement.setAttribute("name", name);
				        errorElement.setAttribute("testuri", path);
						// Optional attributes are left out when null or empty.
						if(uri!=null && !uri.equals(""))
							errorElement.setAttribute("uri", uri);

						if(desc!=null && !desc.equals("")) {
					        Element descElement = document.createElement("description");
					        errorElement.appendChild(descElement);
					        // Tells readers whether the description text is plain or HTML.
					        descElement.setAttribute("format",inf.isPlainText()?"plain":"html");
					        descElement.setTextContent(desc);						
						}
						
				        for(String qid:qids) {
							Element violatesElement = document.createElement("violates");
					        errorElement.appendChild(violatesElement);
							violatesElement.setAttribute("uri", qid);
				        }
		    		}
		    	}
		    }
		    // Only the root subtree is serialised, using the identity transformer's default output
		    // settings.
		    Source xmlSource = new DOMSource(root);
		    Result result = new StreamResult(file);
		    Transformer xformer = TransformerFactory.newInstance()
		                                            .newTransformer();
		    xformer.transform(xmlSource, result);
		    this.lastErrors = lastErrors;
		    return new OperationResult(lastErrors,true);
		 } catch (ParserConfigurationException e) {             
		    // Messages are HTML-escaped and joined with <br>, so the result message is HTML.
		    // Exceptions not listed here propagate to the caller.
		    lastErrors+= CoreUtils.htmlEscape(e.getMessage())+"<br>";
		 } catch (TransformerConfigurationException e) {
			lastErrors+= CoreUtils.htmlEscape(e.getMessage())+"<br>";
		 } catch (TransformerFactoryConfigurationError e) {
			lastErrors+= CoreUtils.htmlEscape(e.getMessage())+"<br>";
		 } catch (TransformerException e) {
			lastErrors+= CoreUtils.htmlEscape(e.getMessage())+"<br>";
		}
		 this.lastErrors = lastErrors;
		 return new OperationResult(lastErrors,false);
	}
	
	
	/** Returns the information about the last error occurred during 
	 * the processing of this storage (converting, loading, storing, etc.). */
	public String getLastErrors() {
		// Returns "" when no source is set.
		if(source!=null)
			return source.getLastErrors();
		else return "";
	}
	
	
	/** Returns the errors (if any) for the specified path. */
	public TestErrorInfo[] getErrorsForPath(String path) {
		// An unknown path gives null, not an empty array.
		if( !errorsInfos.containsKey(path) )
			return null;
		else
			return errorsInfos.get(path);
	}
	
	
	/** Returns the errors for the specified node and testing path. */
    public String[] getErrorLinksForNodeAndTest(String qid, String test) {
		qid = getQualifyingId(qid);
		// null means the requirement has no coverage info. An empty array means it is covered but
		// no error matches.
		TestErrorInfo[] tei = getErrorsByNodeAndTest(qid,test);	
		if(tei==null)
			return null;
		String[] links = new String[tei.length];
		int i=0;
		for(TestErrorInfo t:tei) {
			String uri = t.getURI();
			// Null URIs become "" so links stay index-aligned with the errors.
			if(uri==null) 
				uri="";
			links[i++]=uri;
		}
    	return links;
	}
	

	/** Returns the errors for the specified node (over all the tests). */
    public String[] getErrorNamesForNode(String qid) {
		qid = getQualifyingId(qid);
		TestErrorInfo[] tei = getErrorsByNode(qid);	
		if(tei==null)
			return null;
		String[] names = new String[tei.length];
		int i=0;
		for(TestErrorInfo t:tei) {
			names[i++]=t.getName();
		}
    	return names;
	}
	
	
	/** Returns the errors for the specified node and testing path. */
    public String[] getErrorNamesForNodeAndTest(String qid, String test) {
		qid = getQualifyingId(qid);
		TestErrorInfo[] tei = getErrorsByNodeAndTest(qid,test);	
		if(tei==null)
			return null;
		String[] names = new String[tei.length];
		int i=0;
		for(TestErrorInfo t:tei) {
			names[i++]=t.getName();
		}
    	return names;
	}
    
    
    /** Returns true if there any errors available for the specified 
     * requirement node. */
    public boolean hasErrors(String qid){
		qid = getQualifyingId(qid);
		TestErrorInfo[] tei = getErrorsByNode(qid);
    	return tei!=null&&tei.length!=0;
    }

    
    /** Returns true if there any errors available for the specified 
     * requirement node and one of its associated test. */
    public boolean hasErrors(String qid, String test){
		qid = getQualifyingId(qid);
		TestErrorInfo[] tei = getErrorsByNodeAndTest(qid,test);
		if(tei == null || tei.length==0)
			return false;
		if(tei!=null && tei.length>0) 
			return true;
		else
			return false;
	}   

	
	/** Returns the descriptions of errors for the specified test node
	 * and associated backward hyperlink. */
    public String[] getErrorDescriptionsForNode(String qid) {
		qid = getQualifyingId(qid);
		TestErrorInfo[] tei = getErrorsByNode(qid);	
		if(tei==null)
			return null;
		String[] descs = new String[tei.length];
		int i=0;
		for(TestErrorInfo t:tei) {
			descs[i++]=t.getDescription();
		}
    	return descs;
	}

	
	/** Returns the errors for the specified node and testing path. */
    public String[] getErrorDescriptionsForNodeAndTest(String qid, String test) {
		qid = getQualifyingId(qid);
		TestErrorInfo[] tei = getErrorsByNodeAndTest(qid,test);	
		if(tei==null)
			return null;
		String[] descs = new String[tei.length];
		int i=0;
		for(TestErrorInfo t:tei) {
			descs[i++] = t.getDescription();
		}
    	return descs;
	}
    
    /**
     * Collects errors of one test that list this requirement. The match is an exact string
     * comparison with the qualified ID. The set drops duplicates, and the result order is
     * unspecified.
     */
    public TestErrorInfo[] getErrorsByNodeAndTest(String qid, String tst) {
		qid = getQualifyingId(qid);
		TreeNodeCoverageInfo cnci = getCoverageInfo(qid); 
		if(cnci==null)
			return null;
		Set<TestErrorInfo> list = new HashSet<TestErrorInfo>();
			TestErrorInfo[] infos = getErrorsForPath(tst); 
			if(infos!=null)
				for(TestErrorInfo tei:infos) {
					String[] reqs  = tei.getRequirementsQIDs();
					for(String r:reqs) {
						if(r.equals(qid))
							list.add(tei);
					}
				}
		
		return list.toArray(new TestErrorInfo[0]);	
    }
    
	/** Returns the errors for the specified requirement node. */
    public TestErrorInfo[] getErrorsByNode(String qid) {
		qid = getQualifyingId(qid);
		TreeNodeCoverageInfo cnci = getCoverageInfo(qid); 
		if(cnci==null)
			return null;
		// Takes the union over every test covering the requirement.
		String[] tests = cnci.getTestPaths();
		
		Set<TestErrorInfo> list = new HashSet<TestErrorInfo>();
		for(String path:tests) {
			TestErrorInfo[] infos = getErrorsForPath(path); 
			if(infos!=null)
				for(TestErrorInfo tei:infos) {
					String[] reqs  = tei.getRequirementsQIDs();
					for(String r:reqs) {
						if(r.equals(qid))
							list.add(tei);
					}
				}
				
		}
		return list.toArray(new TestErrorInfo[0]);	
    }


	/**
	 * Registers itself: a null DB makes it the default storage, otherwise it replaces any storage
	 * already mapped to that DB.
	 */
	public CoverageStorage(TreeDB where) {
		relatedTreeDB = where;
		if(where==null)
			defStorage=this;
		else
			map.put(where, this);
	}
	private static CoverageStorage defStorage;

	private static Map<TreeDB, CoverageStorage> map = new HashMap<TreeDB, CoverageStorage>();
	
	/**
	 * There is one storage per TreeDB. For a non-null DB, src is reapplied on every call, which
	 * discards loaded data via setInputSource. For a null DB, src is ignored.
	 */
	public static CoverageStorage getStorage(TreeDB treeDB,ICoverageStorageSource src) {
		if(treeDB==null){
			if(defStorage==null) 
				defStorage = new CoverageStorage(treeDB);
			return defStorage;
		}
		else
		{
			if (!map.containsKey(treeDB)) {
				map.put(treeDB, new CoverageStorage(treeDB));
			}
			
			// By now at least the referenced storage was created. So no problems 
			// with referencing it below.
			map.get(treeDB).setInputSource(src);			
			return map.get(treeDB);
		}
	}
    
    public void clearStorage() {
    	classes = new HashMap<TreeNode,Integer>();
		// Empties this storage's maps. testtoreqs is left as it is.
		coverageInfos.clear();
		errorsInfos.clear();
    }

	public void setSettings(String[] split) {
		if(source==null) return;

		source.setSettings(split);
	}

	public String[] getSettings(TreeNode node) {
		if(source==null) return null;

		return source.getSettings(node);
	}

	public String[] getQIDsForPath(String uri) {
		// Returns null for paths not indexed by loadStorage.
		if(!testtoreqs.containsKey(uri))
			return null;
		return testtoreqs.get(uri).toArray(new String[0]);		
	}

	public TreeDB getTreeDB() {
		return this.relatedTreeDB;
	}

	public ICoverageStorageSource getCoverageSource() {
		return this.source;
	}
}
