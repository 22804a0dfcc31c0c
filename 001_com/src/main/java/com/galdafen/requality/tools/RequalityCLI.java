/*
 * Command-line entry point for the requirements catalogue tool, plus static helpers that other
 * code can call. main reads the first argument and prints help, imports a document into a project
 * (convert), renders a report from a template (report), deletes nodes by qualified id (remove),
 * re-imports documents by matching an HTML folder tree against the project's document folders
 * (fixdocs), or moves stray resource folders next to their document descriptors (fixdocscontent).
 * fixdocs keeps its state in static maps. recReq and recHandle fill those maps, locateFile and
 * calcSim read them, and they persist across the recursive main calls that fixdocs makes. The
 * other helpers copy files and pictures into node resources or report folders, rewrite img/object
 * sources in HTML, delete pictures no longer referenced, and compute the next sequential
 * identifier among siblings.
 */
package com.galdafen.requality.tools;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.FSStorage;
import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.Pair;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.documents.OmnivorousImporter;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.TestPurpose;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.report.ReportGenerator;
import com.galdafen.requality.report.Template;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

public class RequalityCLI {
	/**
	 * Program name shown in every usage text.
	 */
	public static final String cmdName = "requality";
	/**
	 * Detailed help per subcommand, filled once by the static block below and read by usageHelp.
	 */
	private static Map<String,String> usages = new HashMap<String,String>();
	
	/**
	 * Builds a path string by joining the project location and filename with a slash, with no
	 * normalization.
	 */
	public static String getSemiAbsolutePath(String filename, TreeDB tree){
	    TreeDB root = tree;
	    // A virtual tree that Instantiator can map to a root tree is resolved to that root, so the
	    // file is located in the real project's folder.
	    if(root.isVirtual() && Instantiator.getRootTree(root) != null){
	        root = Instantiator.getRootTree(root);
	    }
	    return ResManager.getManager().getLocation(root) + "/" + filename;
	}
       
       
       static {
		// Only report, convert and fixdocs get detailed help; any other subject falls back to the
		// generic usage line in usageHelp.
		usages.put("report", "Usage: " +
			   cmdName +
			   " report <template> <catalogue> <output folder> [-root=\"<root qid>\"] [-<param>=\"<value>\"]\n" + 
			   "Here: \n" +
			   "<template> - a path to a report template (.xml file). All templates delivered with Requality plugin are placed in \"templates\" subfolder.\n" +
			   "<catalogue> - a path to the Requality project to be used as a source for report generation.\n" +
			   "<output folder> - a path to the folder where report to be generated.\n" +
			   "<root qid> - qualified identifier of requirement to be used as a root for report generation. Default value - \"/Requirements\".\n" +
			   "[-<param>=\"<value>\"] - a set of report-specific parameters. See documentation for the corresponding report template if it supports additional parameters.");
		usages.put("convert", "Usage: " +
			   cmdName +
			   " convert <path to database> <path to document> [<document folder qid>] [<group requirement qid>]");
		usages.put("fixdocs", "Usage: " +
			   cmdName +
			   " fixdocs <path to database> <path to html documents>"); 
	}
	
	
	public static void usage(){
		log("Usage: " +
			   cmdName +
			   " <help|convert|report|fixdocs> [params]");
	}
	
	/**
	 * Deletes the folder's contents depth-first, then the folder itself; only the final delete's
	 * result is returned, so a child that could not be removed shows up as false because the
	 * folder is still not empty.
	 */
	public static boolean deleteDirectory(File directory) {
		if(directory.exists()){
			// listFiles yields null for a path that is not a readable directory, in which case
			// only the final delete is attempted.
			File[] files = directory.listFiles();
			if(null!=files){
				for(int i=0;i<files.length;i++){
					if(files[i].isDirectory()){
						deleteDirectory(files[i]);
					}else{
						files[i].delete();
					}
				}
			}
		}
		return directory.delete();
	}
	
	/**
	 * Reads the whole file as text using the platform default charset, 1024 characters at a time.
	 */
	public static String getFileContent(File f) {
		StringBuffer fileData = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(f));
			char[] buf = new char[1024];
			int numRead = 0;
			while((numRead=reader.read(buf)) != -1){
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileData.toString();
	}

	/**
	 * For an unknown or empty subject this prints the generic usage and then logs an empty line.
	 */
	public static void usageHelp(String param){
		StringBuilder result = new StringBuilder();
		if(usages.containsKey(param)){
			result.append(usages.get(param));
		}else{
			usage();
		}
		log(result.toString());
	}
	
	private static void log(String string) {
		RLogger.logInfo(string);		
	}

	/**
	 * Looks only at direct children and returns the first directory whose name equals the given
	 * one exactly, or null.
	 */
	private static File findDir(File fl, String replace) {
		for(File f: fl.listFiles()){
			if(f.isDirectory()&&f.getName().equals(replace)){
				return f;				
			}
		}
		return null;
	}

	/**
	 * Same as findDir but for regular files.
	 */
	private static File findFile(File fl, String replace) {
		for(File f: fl.listFiles()){
			if(f.isFile()&&f.getName().equals(replace)){
				return f;				
			}
		}
		return null;
	}	
	/**
	 * Symmetric cache of folder-to-folder similarity scores, so calcSim(File, File) runs once per
	 * pair even though locateFile is called for every HTML file.
	 */
	private static Map<File,Map<File,Double>> simMap = new HashMap<File,Map<File,Double>>();
	/**
	 * Keyed by an HTML folder's relative path plus "/" plus a file name; maps each candidate
	 * project folder's score to that folder, and an equal score overwrites the earlier folder.
	 */
	private static Map<String,SortedMap<Double,File>> sortedPossPar = new HashMap<String,SortedMap<Double,File>>();

	/**
	 * Picks the project document folder (a key of rdirs1) that best fits the HTML file s found in
	 * source folder f. The score is the cached folder similarity, plus 1 for an existing
	 * "<name>.xhtml.json" and 1 for an existing "<name>.xhtml_resources" when the candidate
	 * already lists s. Only a strictly greater score replaces the current best, so among equal
	 * scores the first in HashMap order wins. Returns null if there is no candidate.
	 */
	private static File locateFile(File f, String s) {
		if(!simMap.containsKey(f)){
			simMap.put(f,new HashMap<File,Double>());
		}
		Double best = -1.;
		File bestF = null;
		// Each new pair is scored once and stored both ways, so a later lookup from either folder
		// finds it.
		for(File f2:rdirs1.keySet()){
			if(!simMap.get(f).containsKey(f2)){
				simMap.get(f).put(f2,calcSim(f,f2));
				if(!simMap.containsKey(f2)){
					simMap.put(f2,new HashMap<File,Double>());
				}
				simMap.get(f2).put(f,simMap.get(f).get(f2));
			}
			// The pair is cached before this skip, so the map stays complete even for a folder
			// present in both trees.
			if(f==f2)continue;
			Double sim = simMap.get(f).get(f2);
			// For s = "a.html" the extra checks look for "a.xhtml.json" and the folder
			// "a.xhtml_resources"; the names come from s.replace("html", "xhtml").
			if(fchildnames.get(f2).contains(s)){
				sim += (findFile(f2,s.replace("html", "xhtml")+".json")!=null?1:0)+
						(findDir(f2,s.replace("html", "xhtml")+"_resources")!=null?1:0);
				String k = dirs2.get(f)+"/"+s;
				if(!sortedPossPar.containsKey(k)){
					sortedPossPar.put(k,new TreeMap<Double, File>());
				}
				sortedPossPar.get(k).put(sim,f2);
			}
			if(sim>best){
				best = sim;
				bestF = f2;
			}
		}
		return bestF;
	}

	/**
	 * Prefix-overlap score between two relative paths. j is set to the first index in s2 whose
	 * character equals s1's first character; the loop then counts how many characters of s1 match
	 * s2 from there, and the count is divided by the longer length. Example: s1 "docs/a/", s2
	 * "x/docs/a/" gives j = 2 and 7 matching characters, so 7/9 ≈ 0.78.
	 */
	private static Double calcSim(String s1, String s2) {
		int i = 0;
		int j = 0;
		for(;j<s2.length();j++){
			if(i>=s1.length())break;
			if(s2.charAt(j)==s1.charAt(i)){
				break;
			}
		}
		// No character of s2 equals s1's first character, or s2 is empty, so the score is 0.
		if(j>=s2.length())return 0.;
		for(;i<s1.length()&&i+j<s2.length();i++){
			if(s1.charAt(i)!=s2.charAt(i+j))break;
		}
		// An empty s1 reaches this line with i = 0, so its score is 0 too.
		return i*1./Math.max(s1.length(), s2.length());
	}

	/**
	 * Similarity of an HTML folder f to a project folder f2: the shared child names divided by all
	 * child names, plus the path score of f's relative path (rdirs2) against f2's (rdirs1). The
	 * argument order matters, because f must be a key of rdirs2 and f2 a key of rdirs1. Example:
	 * names {a, b} and {b, c} share 1 of 3, giving 1/3 plus the path score.
	 */
	private static Double calcSim(File f, File f2) {
		Set<String> plusSet = new HashSet<String>(fchildnames.get(f));
		plusSet.addAll(fchildnames.get(f2));
		Double k = (double) plusSet.size();
		Set<String> d1 = new HashSet<String>(plusSet);
		Set<String> d2 = new HashSet<String>(plusSet);
		// d1 now holds the names only in f2, and the next line leaves d2 with the names only in f.
		d1.removeAll(fchildnames.get(f));
		d2.removeAll(fchildnames.get(f2));
		// Removing both one-sided sets leaves the intersection in plusSet, while k keeps the
		// union's size.
		plusSet.removeAll(d1);
		plusSet.removeAll(d2);
		// When both name sets are empty, k is 0 and the first term is 0/0 (NaN); a NaN score loses
		// every comparison in locateFile.
		return plusSet.size()*1./k+calcSim(rdirs2.get(f),rdirs1.get(f2));	
	}

	/**
	 * HTML source folders visited by recHandle.
	 */
	static Set<File> folders = new HashSet<File>();
	/**
	 * Names used for matching, per folder. For HTML folders these are the *html files. For project
	 * folders they are the .xhtml.json files and the ".html" names derived from *_resources
	 * folders. One map serves both trees because the keys are distinct File objects.
	 */
	static Map<File,Set<String>> fchildnames = new HashMap<File, Set<String>>();
	/**
	 * HTML relative path to the project folder chosen for it, or null when none was found.
	 */
	static Map<String,File> mapFiles = new HashMap<String,File>();
	/**
	 * Project document folders visited by recReq.
	 */
	static Set<File> rfolders = new HashSet<File>();
	/**
	 * Project relative path ("" for the root, "specs/" for a subfolder) to folder; rdirs1 is its
	 * inverse.
	 */
	static Map<String, File> dirs1 = new HashMap<String,File>();
	/**
	 * HTML relative path to folder, built the same way by recHandle; rdirs2 is its inverse.
	 */
	static Map<String, File> dirs2 = new HashMap<String,File>();
	/**
	 * Project folder back to its relative path; its keys are the candidates that locateFile scans.
	 */
	static Map<File, String> rdirs1 = new HashMap<File,String>();
	/**
	 * HTML folder back to its relative path; fixdocs iterates over its keys.
	 */
	static Map<File, String> rdirs2 = new HashMap<File,String>();
	static Map<String,Integer> cntNames = new HashMap<String,Integer>();
	/**
	 * Matches an img or object tag with a quoted src or data attribute: group 1 is the tag name,
	 * group 2 the attribute name, group 3 the opening quote, and group 4 the value. The
	 * backreference makes the closing quote the same as the opening one. The pattern also accepts
	 * img with data or object with src, which is why every caller checks the two valid pairings.
	 */
	private static final Pattern patternImages = Pattern.compile("<(img|object)\\s+[^>]*(src|data)\\s*=\\s*(\\\"|\')([^\\\"\']+)(?:\\3)[^>]*>");
	
	/**
	 * Walks the project's document tree and registers each folder under its relative path. pth
	 * gains the folder name plus "/" at each level.
	 */
	private static void recReq(File docroot, String pth) {
		rfolders.add(docroot);
		dirs1.put(pth, docroot);
		rdirs1.put(docroot, pth);
		fchildnames.put(docroot, new HashSet<String>());
		for(File sf:docroot.listFiles()){
			// Only document descriptor files count as child names here, not the .xhtml content
			// files.
			if(sf.isFile()&&sf.getName().endsWith(".xhtml.json")){
				fchildnames.get(docroot).add(sf.getName());				
			}
		}
		for(File sf:docroot.listFiles()){
			if(sf.isDirectory()){
				String name = sf.getName();
				if(name.endsWith("_resources")){
					// Dropping the 10 characters of "_resources" and swapping the extension turns
					// "a.xhtml_resources" into "a.html", the name the HTML source file carries, so
					// both trees can be compared by name.
					fchildnames.get(docroot).add(name.substring(0, name.length()-10).replace(".xhtml", ".html"));
				}else if(!name.endsWith(".xhtml")){// a document's folder holds its locations
					recReq(sf,pth+sf.getName()+"/");
				}
			}			
		}
	}

	/**
	 * Walks the HTML source tree, recording each file whose name ends in "html" (which also takes
	 * .xhtml files) and recursing into every subfolder.
	 */
	private static void recHandle(File docroot, String pth) {
		folders.add(docroot);
		dirs2.put(pth, docroot);
		rdirs2.put(docroot, pth);
		fchildnames.put(docroot, new HashSet<String>());
		for(File sf:docroot.listFiles()){
			if(sf.isFile()&&sf.getName().endsWith("html")){
				fchildnames.get(docroot).add(sf.getName());				
			}
		}
		for(File sf:docroot.listFiles()){
			if(sf.isDirectory()){
				recHandle(sf,pth+sf.getName()+"/");
			}			
		}
	}

	/**
	 * Deletes a directory tree depth-first; f must be a directory, and delete failures are
	 * ignored.
	 */
	public static void recRemove(File f) {
		for(File f2:f.listFiles()){
			if(f2.isFile()){
				f2.delete();
			}else{
				recRemove(f2);
			}
		}
		f.delete();
	}
	
	/**
	 * Each call handles one subcommand. fixdocs calls main again with convert arguments, so the
	 * static fixdocs maps stay filled during those nested runs.
	 */
	public static void main(String[] args) throws Exception{
		// With no arguments, only the generic usage is printed, before the welcome message.
		if(args.length==0){
			usage();
			return;
		}
		RLogger.logInfo("Welcome to Requality console mode! Process started...");
		
		// "help" with no subject falls through usageHelp to the generic usage.
		if("help".equals(args[0])){
			String subj = (args.length>1?args[1]:"");
			usageHelp(subj);
			return;
		}
		
		// Takes exactly one argument, the project folder, and repairs where each document's
		// resource folder sits.
		if("fixdocscontent".equals(args[0])&&args.length==2){
			String pathToDB = args[1];
			// The list is used as a FIFO queue (pollFirst/addLast), so folders are processed
			// breadth-first and every ancestor's entries exist before its descendants are handled.
			LinkedList<File> stack = new LinkedList<File>();
			stack.add(new File(pathToDB));
			// The File for the walk is built from the plain path above; the URI form is used only
			// for loading the tree afterwards.
			pathToDB = toURI(pathToDB);
			Map<String,List<File>> pathToResFolders = new TreeMap<String, List<File>>();
			Map<String,List<File>> pathToFiles = new TreeMap<String, List<File>>();
			while(!stack.isEmpty()){
				File f = stack.pollFirst();
				String fPath = f.getAbsolutePath();
				pathToResFolders.put(fPath, new LinkedList<File>());
				pathToFiles.put(fPath, new LinkedList<File>());
				for(File f2:f.listFiles()){
					// Descriptor files are collected per folder; "*.xhtml_resources" folders are
					// recorded but not descended into; any other folder is queued.
					if(f2.isFile()&&f2.getName().endsWith(".xhtml.json")){
						pathToFiles.get(fPath).add(f2);
					}else if(f2.isDirectory()){
						if(f2.getName().endsWith(".xhtml_resources")){
							pathToResFolders.get(fPath).add(f2);
						}else{
							stack.addLast(f2);
						}
					}
				}
				// match each document json with its resource folder, taking it over from an ancestor folder if needed
				for(final File fc:pathToFiles.get(fPath)){
					File resfold = null;
					for(File fcres:pathToResFolders.get(fPath)){
						// Names are compared without ".json" (5 characters) and "_resources" (10
						// characters), so "a.xhtml.json" matches "a.xhtml_resources" through the
						// common "a.xhtml".
						if(fc.getName().
								substring(0,fc.getName().length()-5)
								.equals(fcres.getName().
								substring(0,fcres.getName().length()-10))){
							resfold = fcres;
						}
					}
					// A resource folder counts only if it holds at least one .xhtml file; an empty
					// one is treated as missing.
					if(resfold!=null){
						File[] found = resfold.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								return name.endsWith(".xhtml");
							}
						});
						if(found==null||found.length==0){
							resfold = null;
						}
					}
					// Searches the already processed ancestors, nearest first, for a matching
					// resource folder with content. The walk stops at the first folder that the
					// BFS did not visit.
					if(resfold==null){
						File fp = f.getParentFile();
						while (resfold==null&&fp!=null&&pathToFiles.containsKey(fp.getAbsolutePath())) {
							// An ancestor that has its own descriptor of the same name keeps its
							// resource folder, so that ancestor is skipped.
							boolean cont = false;
							for(File fc2:pathToFiles.get(fp.getAbsolutePath())){
								if(fc2.getName().equals(fc.getName())){
									cont = true;
									break;
								}
							}
							if(!cont){
								for(File fc2:pathToResFolders.get(fp.getAbsolutePath())){
									if(fc.getName().
											substring(0,fc.getName().length()-5)
											.equals(fc2.getName().
											substring(0,fc2.getName().length()-10))){
										// A candidate with .xhtml content is moved into the
										// current folder, replacing any folder of the same name; a
										// candidate without content is deleted instead.
										File[] found = fc2.listFiles(new FilenameFilter() {
											@Override
											public boolean accept(File dir, String name) {
												return name.endsWith(".xhtml");
											}
										});
										if(found!=null&&found.length!=0){
											resfold = new File(URI.create(f.toURI()+"/"+fc2.getName()));
											if(resfold.exists()){
												recRemove(resfold);
											}
											Files.move(fc2.toPath(), resfold.toPath(), StandardCopyOption.REPLACE_EXISTING);
											break;
										}
										recRemove(fc2);
									}									
								}
							}
							fp = fp.getParentFile();
						}
					}
					
					// Scans the descriptor line by line with the default charset. Inside the
					// "_file" block, which ends at a line with "},", it cuts each line after
					// "xhtml" and takes the text after the last quote. Example: "value":
					// "docs/a.xhtml" yields docs/a.xhtml.
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fc)));
					boolean isFile = false;
					String resname = null;
					while(br.ready()){
						String s = br.readLine();
						if(s.contains("\"_file\"")){
							isFile = true;
						}
						if(s.contains("},")){
							isFile = false;
						}
						if(isFile){
							int ind = s.indexOf("xhtml");
							if(ind>-1){
								s = s.substring(0,ind+5);
								resname = s.substring(s.lastIndexOf("\"")+1);
							}
						}
					}
					br.close();
					if(resname!=null&&resfold!=null){
						resfold.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								return name.endsWith(".xhtml");
							}
						});
					}
					
				}
			}
			// Node type names are mapped to classes before the tree is used, so that nodes of
			// these types load as the matching classes; every subcommand that opens a tree repeats
			// this.
			TreeDB db = initDB(pathToDB,null);

			db.addNodeType("Requirement",Requirement.class);
			db.addNodeType("Location",Location.class);
			db.addNodeType("DocFolder",DocFolder.class);
			db.addNodeType("Document",Document.class);
			db.addNodeType("VirtualNode",VirtualNode.class);
			db.setIsLoaded(true);
			db.startTransaction("Remove nodes");
			db.commit();
			return;
		}

		// Creates a scratch project "test" in ./workspace. If creation throws, the old one is
		// removed and it is created again. The trees are logged before and after removing it.
		if("test".equals(args[0])){
			ResManager resm = ResManager.getManager(new String[]{"./workspace","./templates"});
			try{
				resm.createProject("test");
			}catch (RuntimeException re){
				resm.remove("test");
				resm.createProject("test");
			}
			for (TreeDB db: resm.getTreeDBs()){
				RLogger.logInfo(resm.getName(db)+" found");
			}
			resm.remove("test");
			for (TreeDB db: resm.getTreeDBs()){
				RLogger.logInfo(resm.getName(db)+" found");
			}
			return;
		}
		// Needs exactly the project folder and the root of the HTML documents.
		if("fixdocs".equals(args[0])){
			if(args.length!=3){
				usageHelp(args[0]);
				return;
			}
			try{
				String dbpath = args[1];				
				File docroot = new File(args[2]);
				File projroot = new File(dbpath);
				
				// The project's document tree lives under a folder named "root" followed by the
				// document type's root qualified id, and both trees must be indexed before any
				// locateFile call.
				recReq(new File(projroot,"root"+Document.getTypeRootQId()),"");
				recHandle(docroot,"");
				
				// For every HTML file, the chosen project folder decides the action. With no
				// resources folder and no descriptor, the file is converted into that folder. A
				// descriptor without resources is only logged. A resources folder without its
				// .xhtml content is deleted along with the descriptor, then the file is converted
				// again. If no folder is found, the file is also converted.
				for(File f:rdirs2.keySet()){
					for(String s:fchildnames.get(f)){
						if(s.equals("fesetround.html"))RLogger.logInfo(123);
						File fl = locateFile(f,s);
						mapFiles.put(rdirs2.get(f), fl);
						if(fl!=null){
							File rdir = findDir(fl,s.replace(".html", ".xhtml")+"_resources");
							File rfile = findFile(fl,s.replace(".html", ".xhtml")+".json");
							if(rdir==null){
								if(rfile==null){
									fl = locateFile(f,s);
									// The target folder qid is "/Documents/" plus the folder's
									// relative project path; "specs/" becomes "/Documents/specs/".
									// Each nested convert loads the tree again from disk.
									main(new String[]{"convert", dbpath,new File(f,s).getPath(), "/Documents/"+rdirs1.get(fl)});
								}else{ 
									RLogger.logInfo("reslost "+fl.getAbsolutePath()+" "+s);
								}
							}else{
								File cont = findFile(rdir,s.replace(".html", ".xhtml"));
								if(cont==null){
									if(rfile!=null){
										rfile.delete();
									}
									recRemove(rdir);
									main(new String[]{"convert", dbpath,new File(f,s).getPath(), "/Documents/"+rdirs1.get(fl)});
									RLogger.logInfo("content lost "+fl.getAbsolutePath()+" "+s);
								}								
							}
							
						}else{
							RLogger.logInfo("Not found "+f.getAbsolutePath()+" "+s);
							main(new String[]{"convert", dbpath,new File(f,s).getPath(), "/Documents/"+rdirs1.get(fl)});
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		// Takes the project path and one to three qualified ids; each node found is deleted.
		if("remove".equals(args[0])&&args.length>2&&args.length<6){
			String pathToDB = ".";
			String name = args[1];
			int ind = name.lastIndexOf(File.separator);
			if(ind>-1){
				pathToDB = name.substring(0,ind);
				name = name.substring(ind);
			}
			TreeDB db = initDB(toURI(args[1]),null);

			db.addNodeType("Requirement", Requirement.class);
			db.addNodeType("Location", Location.class);
			db.addNodeType("DocFolder", DocFolder.class);
			db.addNodeType("Document",Document.class);
			db.addNodeType("VirtualNode",VirtualNode.class);
			for(int i = 2;i<args.length;i++){
				String id = args[i];
				// A failing id is reported and the loop goes on to the next one.
				try {
					db.getNode(id, Path.QID).delete();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			return;
		}
		if("convert".equals(args[0])){
			// Accepts the project path, the document path, an optional target folder qid and an
			// optional group requirement qid, so 3 to 5 arguments.
			if(args.length<=2||args.length>=6){
				usageHelp("convert");
				return;
			}else{
				String pathToDB = args[1];
				String pathToDoc = args[2];
				String[] qids = new String[args.length-3];
				for(int i =3;i<args.length;i++){
					qids[i-3] = args[i];
				}
				File inFile =  new File(pathToDoc);
				// This subcommand loads the tree straight from file storage instead of going
				// through ResManager as initDB does.
				TreeDB db = TreeDB.load(new FSStorage(toURI(pathToDB)));

		        db.addNodeType("Requirement", Requirement.class);
		        db.addNodeType("Location", Location.class);
		        db.addNodeType("DocFolder",DocFolder.class);
		        db.addNodeType("Document",Document.class);
		        db.addNodeType("VirtualNode",VirtualNode.class);
			
				// Default targets are the requirement type root for the generated requirements and
				// the document type root for the new Document node.
				Requirement groupNode = (Requirement)db.getNode(Requirement.getTypeRootQId(),Path.QID);
				DocFolder folderNode = (DocFolder)db.getNode(Document.getTypeRootQId(), Path.QID);
				
				// Only the requirement group is checked here; the folder node is used without a
				// null check.
				if(groupNode==null){
					RLogger.logInfo("target catalog cannot be loaded or target node does not exist");
					return;
				}
				
				// The transaction covers creating the Document node and setting its resource name.
				// It is committed before the import, which receives the tree and adds nodes under
				// groupNode itself.
				db.startTransaction("convert");
				
				// Replaces every "html" in the name, so "spec.html" becomes node id "spec.xhtml";
				// a ".docx" file keeps its name as the node id.
				String name = inFile.getName().replace("html", "xhtml");
				
				if(qids.length>0){
					folderNode = (DocFolder)db.getNode(qids[0],Path.QID);
				}
				if(qids.length>1){
					groupNode = (Requirement)db.getNode(qids[1],Path.QID);
				}
				
				Document doc = (Document)folderNode.createChild(name,"Document");
				
				// Only the last extension is stripped, so both "spec.xhtml" and "spec.docx" get
				// the resource name "spec.xhtml".
				int ind = name.lastIndexOf(".");
				if(ind>-1){
					name = name.substring(0, ind);
				}
				
				doc.setResourceName(name+".xhtml");
				doc.commitAttributes();
				db.commit();

				try {
					// The parent folder of the document's HTML path is created first, because the
					// importer writes the HTML file there.
					File res= new File(doc.getHTMLPath()).getParentFile();
					if(!res.exists()){
						res.mkdirs();
					}
					// the importer reads HTML as it is and other formats (.doc, .docx...) through Tika, copying the document's pictures beside it
					new OmnivorousImporter().importDocument(doc.getQualifiedId(), inFile, new File(doc.getHTMLPath()), db, groupNode, System.out);
					RLogger.logInfo("OK");
				} catch (Exception e) {
					RLogger.logInfo("ERROR");
					e.printStackTrace();
					return;
				}
			}		
		}else if("report".equals(args[0])){
			// Needs at least the template, catalogue and output folder; further arguments are
			// optional -name=value parameters.
			if(args.length<4){
				usageHelp("report");
				return;
			}else{
				// After the shift, [0] is the template, [1] the catalogue and [2] the output
				// folder.
				String[] reportArgs = Arrays.copyOfRange(args,1, args.length);				
				
				// The template path goes to initDB, which passes its parent folder to ResManager
				// as the templates location.
				TreeDB db = initDB(toURI(reportArgs[1]),toURI(reportArgs[0]));

				db.addNodeType("Requirement", Requirement.class);
				db.addNodeType("Location", Location.class);
				db.addNodeType("DocFolder",DocFolder.class);
				db.addNodeType("Document",Document.class);
				db.addNodeType("TestPurpose",TestPurpose.class);
				db.addNodeType("VirtualNode",VirtualNode.class);
				// TestPurpose is registered only for reports.
				db.setIsLoaded(true);

				String templatePath = toURI(reportArgs[0]);	
				// The template argument must be a folder containing template.xml; otherwise the
				// report help is printed.
				if(!new File(URI.create(templatePath+"/template.xml")).exists()){
					usageHelp("report");
					return;
				}
				Template tpl = new Template(templatePath);

				String rootQId = Requirement.getTypeRootQId();
				String saveTo = reportArgs[2];
				Map<String,Object> params = new HashMap<String,Object>();
				// This flag is passed to every report generated from the command line.
				params.put("_hiddenstate", true);

				// Arguments without a leading "-" are ignored, and a "-name" without "=" is only
				// logged. Example: -lang="en" stores lang → en with the quotes stripped, and
				// -root="/Requirements/A" changes the root instead of adding a parameter.
				for (int i = 3; i < reportArgs.length; i++) {
					if (reportArgs[i].startsWith("-")) {
						int k = reportArgs[i].indexOf("=");
						if (k < 0) {
							log("user-defined parameter '" + reportArgs[i] + "' is not provided with value in form of param=\"value\"");
						} else {
							String name = reportArgs[i].substring(1, k);
							String value = reportArgs[i].substring(k + 1);
							if (value.startsWith("\"") && value.endsWith("\"")){
								value = value.substring(1,value.length()-1);
							}
							if (name.equals("root")){
								rootQId = value;
							}else{
								params.put(name, value);
							}
						}
					} 
				}

				TreeDB instTree = db;

				Requirement rootReq=null;
				try{
					// If the given root is missing or its lookup throws, the requirement type root
					// is used instead.
					rootReq = (Requirement)instTree.getNode(rootQId,Path.QID);
					if(rootReq==null){
						rootReq = (Requirement) instTree.getNode(Requirement.getTypeRootQId(),Path.QID);
						log("target id is not valid, default value is used");						
					}
				}
				catch (Exception e){
					log("root id is not valid or catalog cannot be loaded");
					rootReq = (Requirement)instTree.getNode(Requirement.getTypeRootQId(),Path.QID);
				}

				ReportGenerator.generateReport(rootReq,tpl,toURI(saveTo),params);
				return;
			}	
		}else{
			usage();
			return;
		}
	}

	/**
	 * Splits a project URI or path at its last "/" into the parent folder and the project name,
	 * after dropping one trailing slash. Example: "file:/home/u/ws/proj/" gives parent
	 * "file:/home/u/ws" and name "proj"; a value without "/" uses "." as the parent.
	 */
	private static TreeDB initDB(String path, String reports) {
		String pathToDB = ".";
		String name = path;
		if (name.endsWith("/"))
			name = name.substring(0, name.length()-1);
		int ind = name.lastIndexOf("/");
		if(ind>-1){
			pathToDB = name.substring(0,ind);
			name = name.substring(ind+1);
		}

		// The reports value is reduced to its parent folder with the trailing slash kept:
		// "file:/x/templates/std/" becomes "file:/x/templates/". It stays null when none is given.
		if (reports!=null){
			if (reports.endsWith("/"))
				reports = reports.substring(0, reports.length()-1);
			ind = reports.lastIndexOf("/");
			if(ind>-1){
				reports = reports.substring(0,ind+1);
			}
		}
	
		return ResManager.getManager(new String[]{pathToDB,reports}).getTreeDB(name);

	}

	/**
	 * Turns a path into a file URI string. An existing plain path gives its file URI. Otherwise
	 * the value is tried as a URI: if it names an existing file, that file's URI is returned, and
	 * if not, the value is returned unchanged, e.g. "file:/tmp/none".
	 */
	public static String toURI(String path) {
		File f = new File(path);
		if(f.exists())
			return f.toURI().toString();
		else {
			try {
				f = new File(URI.create(path));
				if (!f.exists())
					return path;
				else
					return f.toURI().toString();
			}
			catch (Exception e) {
				return new File(path).toURI().toString();// a plain path of a file or folder yet to be made
			}
		}
		
	}
	
	
	/**
	 * Copies with overwrite and no node, creating missing parent folders.
	 */
	public static File copyfile(URI srFile, URI dtFile) throws IOException{
		return copyfile(null,srFile,dtFile,true);
	}
	
	/**
	 * Copies without overwriting: an existing destination is returned untouched.
	 */
	public static File copyfile(TreeNode node, URI srFile, URI dtFile) throws IOException{
		return copyfile(node,srFile,dtFile,false);
	}
	
	/**
	 * Copies a local file or, when srFile does not exist locally, the stream opened from it as a
	 * URL, into dtFile. Every failure to open a remote source becomes an IOException naming the
	 * file. With a node, the copied file is then moved into the node's resources under its file
	 * name.
	 */
	public static File copyfile(TreeNode node, URI srFile, URI dtFile, boolean rewrite) throws IOException {
		File sourceFile = new File(srFile);
		File destFile = new File(dtFile);
		boolean localfile = true;

		if (!sourceFile.exists()) {
			localfile = false;
		}

		ReadableByteChannel source = null;
		FileInputStream fis = null;
		try {
			if (!localfile){
				try{
					URL website = srFile.toURL();
					source = Channels.newChannel(website.openStream());
					if(!source.isOpen())throw new IOException(sourceFile+" not exists");
				}catch (MalformedURLException me) {
					throw new IOException(sourceFile+" not exists");
				}catch (IOException ie){
					throw new IOException(sourceFile+" not exists");
				}
			}
			// Missing parent folders are created only when there is no node; with a node the
			// destination is rebuilt from the same parent and name.
			File possibleParent = destFile.getParentFile(); 
			if(!destFile.getParentFile().exists()){
				if(node!=null){
					destFile = new File(URI.create(possibleParent.toURI().toString()+ "/" +destFile.getName()));
				}else{
					possibleParent.mkdirs();				
				}
			}
			if(!destFile.exists()){
				destFile.createNewFile();
			}else{
				// Without rewrite, an existing destination is kept and returned before any bytes
				// are read.
				if(!rewrite){
					return destFile;					
				}
				destFile.delete();
				destFile.createNewFile();
			}
			FileChannel destination = null;
			FileOutputStream fos = null;
			try {
				// For a local source, the file channel replaces the source variable, so the outer
				// finally closes it.
				if(localfile){
					fis = new FileInputStream(sourceFile);
					if(source!=null)
						source.close();
					source = fis.getChannel();
				}
				fos = new FileOutputStream(destFile);
				destination = fos.getChannel();
				// Transfers at most Long.MAX_VALUE bytes from the start of the destination, in a
				// single call.
				destination.transferFrom(source, 0, Long.MAX_VALUE);

			} finally {
				if (destination != null) {
					destination.close();
				}
				if(fis!=null){
					fis.close();
				}
				if(fos!=null){
					fos.close();
				}
			}
			if(node!=null){
				String s = destFile.getName();
				// The copy is renamed aside so its stream can be handed to the node, and any
				// existing resource of the same name is deleted first; the temporary file is
				// removed afterwards.
				File temp = new File(destFile.getAbsolutePath()+"_temp");
				destFile.renameTo(temp);
				if(node.isResourceExists(s)){
					node.deleteResource(s);					
				}
				fis = new FileInputStream(temp); 
				node.setResourceContent(s, fis);
				fis.close();
				temp.delete();
				// The returned File points at the node's resource name within the original parent
				// folder.
				destFile = new File(URI.create(possibleParent.toURI().toString()+"/"+s));
			}
			return destFile;
		} finally {
			if (source != null) {
				source.close();
			}
		}
	}


	/**
	 * Returns the trailing run of digits of an id, which is empty when the id ends in a non-digit:
	 * "REQ012" gives "012", "REQ" gives "". It returns null only when the pattern fails to match
	 * the whole id.
	 */
	public static String getNumberStringFromId(String in){
		Pattern pattern = Pattern.compile("(.*\\D|)(\\d*)$");
		Matcher m = pattern.matcher(in);
		if(m.matches())
			return m.group(m.groupCount());
		else return null;
	}

	/**
	 * Finds the next free id among a parent's working children, optionally also scanning workList.
	 * The id with the largest trailing number among children of the given type (or all children
	 * when type is null) is taken; on equal numbers the later one wins. Its number is incremented
	 * until no working child has the result. Example: REQ009 and REQ010 give REQ011. An empty
	 * trailing number makes parseInt throw and that id is skipped.
	 */
	public static String getNextId(Iterable<TreeNode> workList,TreeNode parent, String type, String defaultPrefix){
		String newId = "000";
		String fullNewId = "000";
		boolean found = false;
		for (int i=0;i<parent.sizeWorkChildren();i++){
			try{
				// An exception while reading a child is printed and that child is skipped.
				if (parent.getWorkChild(i).getType().equals(type)||type==null){
					String number = getNumberStringFromId(parent.getWorkChild(i).getId());
					if (number != null) 
						try {
							if (Integer.parseInt(number)>=Integer.parseInt(newId)){
								fullNewId = parent.getWorkChild(i).getId();
								newId = number;
								found = true;
							}
						} catch (NumberFormatException e) {}
				}
			}catch(Exception e){e.printStackTrace();}				
		}
		// Ids in workList raise the starting number, but the collision check below looks only at
		// the parent's working children.
		if(workList!=null){
			for(TreeNode nd:workList){
				if (nd.getType().equals(type)||type==null){
					String number = getNumberStringFromId(nd.getId());
					if (number == null) continue; 
					try {
						if (Integer.parseInt(number)>=Integer.parseInt(newId)){
							fullNewId = nd.getId();
							newId = number;
							found = true;
						}
					} catch (NumberFormatException e) {}
				}
			}
		}
		// With no numbered sibling the base is "000", so prefix "REQ" yields "REQ001", and no
		// prefix yields "001".
		if(!found && defaultPrefix!=null)
			fullNewId = defaultPrefix+fullNewId;
		do{
			fullNewId = incLastNumberInString(fullNewId);
		}while(parent.findWorkChild(fullNewId)!=null);
		return fullNewId;
	}

	/**
	 * Same search over a plain set of ids, without type filter or prefix; an empty set gives
	 * "001", and {A5, B7} gives "B8".
	 */
	public static String getNextId(Set<String> ids){
		String newId = "000";
		String fullNewId = "000";
		for(String id:ids){
			String number = getNumberStringFromId(id);
			if (number == null) continue; 
			try {
				if (Integer.parseInt(number)>=Integer.parseInt(newId)){
					fullNewId = id;
					newId = number;
				}
			} catch (NumberFormatException e) {}
		}

		do{
			fullNewId = incLastNumberInString(fullNewId);
		}while(ids.contains(fullNewId));
		return fullNewId;
	}
	/**
	 * Same as the four-argument form, without an extra work list.
	 */
	public static String getNextId(TreeNode parent, String type, String defaultPrefix){
		return getNextId(null,parent,type,defaultPrefix);
	}

	/**
	 * Increments the trailing number of a string and keeps its zero padding: "REQ009" gives
	 * "REQ010", while "A99" widens to "A100". The string must end in digits that fit an int,
	 * because an empty tail makes parseInt throw.
	 */
	public static String incLastNumberInString(String str){
		String regex = "\\d*";
		String tmp = str;
		// Drops leading characters until only digits remain; an empty remainder also matches
		// "\d*".
		while (!tmp.matches(regex)){
			tmp = tmp.substring(1);
		}
		int diff = str.length()-tmp.length();
		String fixture = ""; 
		if (diff>=0) 
			fixture = str.substring(0,diff);
		String tail = String.valueOf(Integer.parseInt(tmp)+1);
		// The result is left-padded back to the old width, so "007" becomes "008" rather than "8".
		if (tail.length()<tmp.length()){
			tail = makeZeroString(tmp.length()-tail.length())+tail;
		}
		return  fixture+tail;
	}

	private static String makeZeroString(int zeroCount){
		StringBuilder sb = new StringBuilder(zeroCount);
		for(int i=0;i<zeroCount;i++){
			sb.append("0");
		}
		return sb.toString();
	}

	/**
	 * True when the position holds an ASCII letter followed by ':' or '|': "/C:/x" at offset 1, or
	 * "C|/x" at offset 0.
	 */
	public static boolean isWindowsLocalPath(String path, int offset){
		if(path.length()>=2+offset&&((path.charAt(offset)>='a'&&path.charAt(offset)<='z')||
				(path.charAt(offset)>='A'&&path.charAt(offset)<='Z'))&&
				(path.charAt(offset+1)==':' ||path.charAt(offset+1)=='|')){
			return true;
		}
		return false;
		
	}
	
	/**
	 * Shared compiled pattern for img/object tags, with the group layout described at its field.
	 */
	public static Pattern getImagePattern(){
		return patternImages;
	}
	
	
	/**
	 * Recursively copies a folder's files into destinationDir with overwrite. Child names are
	 * query-encoded, so names with spaces still form valid URIs. Destination subfolders come from
	 * copyfile creating parent folders, so empty subfolders are not reproduced.
	 */
	private static void cloneDir(File sorce, File destinationDir) {
		if(!sorce.exists())return;
		for(File ch:sorce.listFiles()){
			File newch = null;
				try {
					newch = new File(new URI(destinationDir.toURI().toString()+"/"+ URIUtil.encodeQuery(ch.getName())));
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}catch (URIException e) {
					e.printStackTrace();
				}
			// An encoding failure stops copying the remaining children of this folder.
			if(newch==null)return;
			if(ch.isDirectory()) cloneDir(ch,newch);
			else try {
				copyfile(ch.toURI(), newch.toURI());
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
	
	
	/**
	 * Copies the picture that src refers to and returns the new reference "{node.resURL}/<name>",
	 * or null when it cannot be found or copied. With a node, the picture is stored under the
	 * node's "/data/" resources. Without one, it is written into the folder dpath and the new file
	 * is added to added. References already in "{node.resURL}" form and empty ones come back
	 * unchanged.
	 */
	public static String handleImage(URI dpath, String src,TreeNode n, List<File> added){
		
		if(src.startsWith("{node.resURL}")){
			return src;
		}
		
		String pathToImage = src;
		try{
			String spath = pathToImage;
			if (spath.isEmpty()) return spath;
			File srcFile=null;
			String ext = "";
			// if it's URL
			if((spath.startsWith("http:")||spath.startsWith("https:")||spath.startsWith("ftp"))){
				// http, https and ftp sources are downloaded to a temporary file and stored under
				// a random name, so repeated downloads do not clash.
				ReadableByteChannel source = null;
				int q = -1;
				File temp=null;
				try {
					try{
						URL website = new URL(spath);
						source = Channels.newChannel(website.openStream());
						q = spath.indexOf("?");
						if(!source.isOpen())throw new RuntimeException(spath+" not exists");
					}catch (MalformedURLException me) {
						throw new RuntimeException(spath+" url mailformed");
					}catch (Exception ie){
						throw new RuntimeException(spath+" exception "+ie.getMessage());
					}
					if(q==-1)q=spath.length();
					// The URL's extension is used only if its dot lies within the last four
					// characters of the whole URL: ".../pic.png" gives "png".
					int point = spath.substring(0,q).lastIndexOf(".");
					if(point>-1&&point>=spath.length()-4){
						ext = spath.substring(point+1, q);
					}
					FileChannel destination =null;
					FileOutputStream fos = null;
					try {
						temp = File.createTempFile("reqImages", null);
						fos = new FileOutputStream(temp);
						destination = fos.getChannel();
						destination.transferFrom(source, 0, Long.MAX_VALUE);
					} catch (Exception e){
						e.printStackTrace();
					}finally {
						if (destination != null) {
							try {
								destination.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if(fos!=null){
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} finally {
					if (source != null) {
						try {
							source.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// Each image reader that recognizes the data overwrites the extension with its
				// format name, so the last one wins; if none does, the URL's extension stays.
				FileImageInputStream fiis = new FileImageInputStream(temp);  
				Iterator<ImageReader> irs = ImageIO.getImageReaders(fiis);
				while(irs.hasNext()){
					ImageReader reader = irs.next();
					try {
						ext = reader.getFormatName().toLowerCase();
					} catch (IOException e) {
						e.printStackTrace();
					}  
				}
				fiis.close();
				FileInputStream fis = new FileInputStream(temp);
				String name = UUID.randomUUID().toString()+"."+ext;
				if(n!=null)
					n.setResourceContent("/data/"+name, fis);
				else{
					File f =  new File(URI.create(dpath.toString()+"/"+name)); 
					Files.copy(fis, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
					added.add(f);
				}
				fis.close();
				return "{node.resURL}/"+name;
			}
			spath = URLDecoder.decode(spath, "UTF-8").replaceAll("\\\\","/");
			if(spath.startsWith("file:"))spath = spath.substring(5);
			int ind =-1;
			// One replace pass can leave new "//" pairs behind, as in "///", so it repeats until
			// none remain.
			while((ind = spath.indexOf("//"))>-1){
				spath = spath.replace("//",	"/");
			}
			int i;
			// Only offsets 5 to 9 are searched for a drive letter, and text before one found there
			// is cut off; a drive letter nearer the start stays in place.
			for(i = 5;i<Math.min(10,spath.length())&&
				!isWindowsLocalPath(spath,i);i++){}
			if(i<spath.length()&&isWindowsLocalPath(spath,i))
				spath = spath.substring(i);
			i = 0;
			while(i+2<spath.length()&&spath.charAt(i)=='/'&&spath.charAt(i+1)=='/')i++;
			if(i<spath.length())
				spath = spath.substring(i);

			// Tries four locations in order: an absolute file URI, the path relative to dpath,
			// then both again with the path URL-encoded. A URI that fails to parse, e.g. one with
			// spaces, is printed and the next form is tried.
			try{
				srcFile = new File(new URI("file:///"+spath));
			}catch(Exception e){
				System.err.println(e.toString());
			}
			if((srcFile==null||!srcFile.exists())){
				try{
					srcFile = new File(new URI(dpath+spath));
				}catch(Exception e){
					System.err.println(e.toString());
				}
			}
			if((srcFile==null||!srcFile.exists())){
				try{
					srcFile = new File(new URI("file:///"+CoreUtils.URLEncode(spath)));
					if(srcFile.exists())
						spath = CoreUtils.URLEncode(spath);
				}catch(Exception e){
					System.err.println(e.toString());
				}
			}
			if((srcFile==null||!srcFile.exists())){
				try{
					srcFile = new File(new URI(dpath+"/"+CoreUtils.URLEncode(spath)));
					if(srcFile.exists())
						spath = CoreUtils.URLEncode(spath);
				}catch(Exception e){
					System.err.println(e.toString());
				}
			}

			// A missing file or a directory gives null, and handlePath then leaves that attribute
			// unchanged.
			if(srcFile==null||!srcFile.exists()||srcFile.isDirectory()){
				return null;
			}
			// The name is taken from the URI string, so it is still percent-encoded until it is
			// decoded below: "a%20b.png" becomes resource name "a b" with extension ".png".
			String shortDestFileName = new File(srcFile.toURI().toString()).getName();
			int nSuffix = 0;
			ext = "";
			int dot = shortDestFileName.lastIndexOf('.');
			if (dot>-1) {
				ext = shortDestFileName.substring(dot);
				shortDestFileName = shortDestFileName.substring(0, dot);
			}

			String nS = "";
			String resName =URLDecoder.decode(shortDestFileName,"UTF-8");
			if (n!=null){
				// Appends 1, 2, … until no node resource has the name, so a second "pic.png"
				// becomes "pic1.png".
				while (n.hasResource("data/"+resName+nS+ext)){
					nSuffix++;
					nS = Integer.toString(nSuffix);
				}
			}

			// copy pictures;
			try {
				if (!srcFile.exists() || !srcFile.isFile()) {
					throw new RuntimeException("Path not found or points to directory");
				}
				FileInputStream in = new FileInputStream(srcFile);
				try {
					if(n!=null){
						n.setResourceContent("/data/" + resName+nS+ext, in);
					}else{
						File f =  new File(new File(dpath), resName+nS+ext);// the decoded name may hold blanks, which a URI cannot
						Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
						added.add(f);
					}
				}finally{
					  in.close();
				}
				return "{node.resURL}/" + resName+nS+ext;
			}catch (Exception e){
				  e.printStackTrace();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rewrites picture references in descr, copying each picture through handleImage without a
	 * node.
	 */
	public static String updateImages(URI dpath, String descr,List<File> added){
		return updateImages(dpath,descr,added,new IPathHandler() {
			@Override
			public String handlePath(URI dpath, String src,TreeNode n, List<File> added) {
				return handleImage(dpath,src,n,added);
			}
		});
	}
	
	/**
	 * Runs the handler on one attribute value and, if it returns a new value and the value's
	 * offset is known, copies descr from min up to that offset, then the new value. It returns the
	 * position just after the old value, which becomes the next min. Positions must arrive in
	 * ascending order, because substring(min, offset) requires offset ≥ min.
	 */
	private static int handlePath(URI dpath,IPathHandler hndler,List<File> added, String descr, int min, Set<String> toDel, StringBuffer ret, Pair<Integer, String> path) {
		if(path!=null){
			String np = hndler.handlePath(dpath,path.getSecond().toString(),null, added);
			if(np!=null&&path.getFirst()>-1){
				ret.append(descr.substring(min, path.getFirst()));
				ret.append(np);
				min = path.getFirst()+path.getSecond().length();
				try {
					// 14 skips the 13-character "{node.resURL}" marker and the slash after it,
					// leaving the decoded resource name.
					int pos = np.indexOf("{node.resURL}");
					if(pos>-1){
						toDel.remove(URLDecoder.decode(np.substring(pos+14),"UTF-8"));
					}
				}  catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return min;
	}
	
	/**
	 * Copies descr into ret and replaces the src of each img and the data of each image object as
	 * it goes, visiting tags in document order. lim marks how far descr has been copied.
	 */
	public static String updateImages(URI dpath, String descr,List<File> added, IPathHandler hndler){
		if(dpath==null||descr==null)return descr;
		Set<String> toDel = new HashSet<String>();
		StringBuffer ret = new StringBuffer();
		int im = 		descr.indexOf("<img");
		int im2 = descr.indexOf("<object");
		int lim = 0;
		while(im>-1 || im2>-1){
			boolean isImg = true;
			int min = im;
			// Whichever of the next img and the next object starts first is handled in this round.
			if(im2!=-1&&(im==-1||im2<im)){
				isImg = false;
				min = im2;
			}
			ret.append(descr.substring(lim, min));
			int end = descr.indexOf(">", min);
			// An unclosed tag ends the scan, and the rest of descr, from the tag's start, is
			// appended unchanged.
			if(end==-1){
				lim = min;
				break;
			}
			// Attribute parsing starts after "<img" (4 characters) or "<object" (7 characters).
			int hndl = min+(isImg?4:7);
			Map<String, Pair<Integer, String>> params = gatherParams(descr, hndl, end);
			Pair<Integer, String> path = params.get(isImg?"src":"data");
			Pair<Integer, String> apath = null;
			if(!isImg){
				Pair<Integer, String> type = params.get("type");
				// An object whose type does not start with "image" is left as it is, and its text
				// is copied with the next round's prefix.
				if(type!=null&&type.getFirst()>-1&&!type.getSecond().startsWith("image")){
					lim = min;
					im2 = descr.indexOf("<object",end+1);
					continue;
				}
			} else{
				apath = params.get("alt");
			}
			// For img, both alt and src go to the handler, in the order they appear in the tag, so
			// handlePath receives ascending offsets.
			if(apath!=null&&path!=null&&apath.getFirst()<path.getFirst()){
				min = handlePath(dpath,hndler,added,descr,min,toDel,ret,apath);
				min = handlePath(dpath,hndler,added,descr,min,toDel,ret,path);					
			}else{
				min = handlePath(dpath,hndler,added,descr,min,toDel,ret,path);
				min = handlePath(dpath,hndler,added,descr,min,toDel,ret,apath);
			}
			lim = min;
			// The next search begins at this tag's ">" so the same tag is not found again.
			if(isImg)
				im = descr.indexOf("<img",end);
			else
				im2 = descr.indexOf("<object",end);
		}
		if(lim>-1) ret.append(descr.substring(lim));
		return ret.toString();
	}

	// parses the attribute name/value pairs of a tag between hndl and end, keeping each value's start offset
	public static Map<String, Pair<Integer, String>> gatherParams(String descr, int hndl, int end) {
		// Maps each attribute name to its value and the value's start offset, where the offset is
		// the first character inside the quotes for quoted values. Example: ` src="a b.png"` maps
		// src to "a b.png". A later duplicate name overwrites the earlier one.
		Map<String,Pair<Integer, String>> params = new HashMap<String,Pair<Integer, String>>();
		// -1 before the first name, 0 while reading a name, 1 while reading a value after '=', 2
		// once a pair is complete.
		int state = -1;
		StringBuilder name = new StringBuilder();
		StringBuilder value = new StringBuilder();
		// Offset of the currently open quote, or -1 outside quotes; each quote character toggles
		// it.
		int ps = -1;
		int valuestart = -1;
		for(;hndl<end;hndl++){
			char c = descr.charAt(hndl);
			// Whitespace gathered before a quote is dropped so it does not become part of the
			// value.
			if(descr.charAt(hndl)=='\''||descr.charAt(hndl)=='"'){
				if(value.toString().trim().length()==0)
					value.setLength(0);
				if(state==-1) state = 0;
				// A closing quote while reading a value completes the pair.
				if(ps!=-1){
					ps = -1;
					if(state==1)
						state++;
				}else{
					ps = hndl;
					valuestart = -1;
				}
			}else{
				// Every '=' advances the state, including one inside a quoted value.
				if(c=='=') 
					state++;
				else if(!Character.isWhitespace(c)){
					if(state==-1)
						state = 0;
					if(state == 0){
						name.append(c);
					}else if(state == 1){
						if(valuestart==-1){
							valuestart = hndl;
						} 
						value.append(c);
					}
				}else if(Character.isWhitespace(c)){
					// Whitespace ends an unquoted value that already has content, but inside
					// quotes it is kept as part of the value; a value still open when end is
					// reached is not stored.
					if(state == 1)
						if(ps==-1&&value.length()>0)
							state++;
						else{
							if(valuestart==-1){
								valuestart = hndl;
							}
							value.append(c);							
						}
				}
			}
			// The completed pair is stored and the buffers are reset for the next attribute.
			if(state==2){
				state = 0;
				params.put(name.toString(), new Pair<Integer,String>(valuestart,value.toString()));
				name.setLength(0);
				valuestart = -1;
				value.setLength(0);
			}
		}
		return params;
	}

	/**
	 * Only for a Location whose working parent is a Document. Each img src or object data value
	 * gets the document's resources path in front, and backslashes become slashes. The text is
	 * replaced only when the resulting file exists.
	 */
	public static String resolveRelativeImagesPath(String descr, TreeNode n) {
		if(!(n instanceof Location))return descr;
		n = n.getWorkParent();
		if(!(n instanceof Document))return descr;
		Matcher matcher = patternImages.matcher(descr);
		while (matcher.find()){
			if (matcher.group(1).equals("img")&&matcher.group(2).equals("src")||
				matcher.group(1).equals("object")&&matcher.group(2).equals("data")) {
				String src = matcher.group(4);
				String pathToImage = src;
				pathToImage = pathToImage.replaceAll("\\\\", "/");
				pathToImage = n.getNodeResourcesPath()+"/"+pathToImage;
				try{
					// replace changes every occurrence of the old text in descr, and the matcher
					// keeps scanning the original string.
					if(new File(URI.create(pathToImage)).exists())
						descr = descr.replace(src, pathToImage);
				}catch(Exception e){}
			}
		}
		return descr;
	}
	
	/**
	 * Only string attributes are checked. The attribute's own key is ignored when collecting
	 * references still in use, because its stored value is the old text.
	 */
	public static void deleteOldImages(Attribute attr, String descr,TreeNode n){
		if(attr!=null&&attr.getType()==AttributeType.STRING)
			deleteOldImages((String)attr.getValue(),descr,n,"",attr.getKey());
	
	}
	/**
	 * Same as the five-argument form, with no ignored attribute key.
	 */
	public static void deleteOldImages(String oldDescr, String descr,TreeNode n, String imgpref){
		deleteOldImages(oldDescr,descr,n,imgpref,null);
	}
	/**
	 * Deletes pictures referenced in oldDescr that are referenced neither in descr nor in the
	 * node's other local string attributes. With a node, they are deleted as node resources;
	 * without one, as files, removing a folder left empty.
	 */
	public static void deleteOldImages(String oldDescr, String descr,TreeNode n, String imgpref, String ignorekey){
			Matcher matcher = patternImages.matcher(oldDescr);
			List<String> oldImages = new ArrayList<String>();
			while (matcher.find()){
				if (matcher.group(1).equals("img")&&matcher.group(2).equals("src")||
					matcher.group(1).equals("object")&&matcher.group(2).equals("data")) {
					String src = matcher.group(4);
					if(src.startsWith("data:image"))continue;// inline images have no file
					// imgpref is applied only without a node; with one, "{node.resURL}" is
					// expanded to the node's resources path instead.
					String s = imgpref+src;
					if(n!=null)
						s = src.replace("{node.resURL}", n.getNodeResourcesPath().toString());
					try{
						// The expanded form is used if it names an existing file; otherwise the
						// raw value is taken as a file path, and the entry is stored as a
						// normalized file URI string.
						boolean sidefile = new File(URI.create(s)).exists();
						if(sidefile)
							src = s;
						File f = new File(src);
						sidefile = f.exists();
						oldImages.add(f.toURI().normalize().toString());
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
				
			List<String> newImages = new ArrayList<String>();
			if(descr!=null){
				matcher = patternImages.matcher(descr);
				while (matcher.find()){
					if (matcher.group(1).equals("img")&&matcher.group(2).equals("src")||
						matcher.group(1).equals("object")&&matcher.group(2).equals("data")) {
						String ss = matcher.group(4);
						// New references from descr are compared by their normalized URI text as
						// written.
						newImages.add(URI.create(ss).normalize().toString());
					}
				}
			}
			URI specPath = null;
			if(n!=null){
				for(final String key:n.attrs().getLocalAttributeKeys()){
					Object o = n.attrs().getAttributeValue(key);
					if(o!=null && o instanceof String){
						String s = (String)o;
						if(key.equals(ignorekey))continue;
						matcher = patternImages.matcher(s);
						while (matcher.find()){
							if (matcher.group(1).equals("img")&&matcher.group(2).equals("src")||
								matcher.group(1).equals("object")&&matcher.group(2).equals("data")) {
								try {
									// References in other attributes are resolved through the node
									// to full URLs, so they compare against the expanded old
									// entries.
									String ss = new URL(n.processResourcesPath(matcher.group(4))).toURI().normalize().toString();
									newImages.add(ss);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (URISyntaxException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				specPath = n.getNodeResourcesPath();
			}
			// List.remove drops one matching old entry per new reference.
			for(String newImg:newImages){
				oldImages.remove(newImg);
			}
			for(String oldImg:oldImages){
				if(new File(oldImg).exists()){
					if(n!=null){
						// A node resource is deleted only if its URI contains the node's resources
						// path, using the last path segment as the resource name.
						boolean inpath = specPath==null||oldImg.contains(specPath.toString());
						if(oldImg.contains("/")&&inpath&&new File(oldImg).exists()){
							oldImg = oldImg.substring(oldImg.lastIndexOf('/')+1);
							n.deleteResource(oldImg);
						}
					}else{
						// Without a node the file is deleted directly, and its folder too once
						// nothing is left in it.
						File f = new File(oldImg);
						f.delete();
						if(f.getParentFile().list().length==0)
							f.getParentFile().delete();
					}
				}
		}
	}
	public static String getReportDescription(TreeNode n, String htmlFolderPath, String description,String prefix, String postfix,String basePath) throws UnsupportedEncodingException {
		if(description==null)return description;
		Matcher matcher = patternImages.matcher(description);
		if(htmlFolderPath != null) 
			while (matcher.find()){
				if (matcher.group(1).equals("img")&&matcher.group(2).equals("src")||
					matcher.group(1).equals("object")&&matcher.group(2).equals("data")) {
					String mg0 = matcher.group(0);
					String src = matcher.group(4);
					String newsrc = src;
					// Null means the reference is inline, already report-relative, or not
					// resolvable, and that tag is left alone.
					File f = locateFile(n, src, htmlFolderPath);
					if(f==null)continue;
					String path = f.toURI().toString();
					// Example: node uuid U and file ".../pic.png" give "images/U/pic.png".
					String shortPath = "images/"+n.getUUId()+"/"+path.substring(path.lastIndexOf("/")+1);
					if(!f.exists()){
						try {
							// A path that does not exist locally is fetched by copyfile as a URL.
							// Both branches use the no-overwrite form, so a picture already copied
							// for this node is reused.
							File dest = copyfile(null, f.toURI(), URI.create(basePath+"/"+shortPath));
							if(dest.exists()){
								newsrc = shortPath.replace("\\","/");
							}
							
						} catch (IOException ex) {
							System.err.println(ex.toString());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}else{
						try {
							String newPath = basePath+"/"+shortPath;
							File dest = copyfile(null, f.getAbsoluteFile().toURI(), URI.create(newPath));
							if(dest.exists()){
								newsrc = shortPath;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if(!src.equals(newsrc)){
						// The whole matched tag text is replaced, including identical tags
						// elsewhere in the description.
						description = description.replace(mg0, toImg(mg0,src,newsrc));
					}
				}					
			}
		return description;
	}
	/**
	 * For an object tag, builds an img tag: attributes are re-parsed, type is dropped, data
	 * becomes src with the new value, and the rest are re-quoted with double quotes in HashMap
	 * order. For an img tag, only the src text inside the tag is swapped.
	 */
	private static String toImg(String mg0, String src, String newsrc) {
		if(!mg0.startsWith("<img")){
			// Offset 7 skips "<object", and length - 1 leaves out the closing '>'.
			Map<String, Pair<Integer, String>> params = gatherParams(mg0, 7, mg0.length()-1);
			StringBuilder im = new StringBuilder();
			im.append("<img");
			for(String k: params.keySet()){
				if(k.equals("type"))continue;
				if(k.equals("data")){
					im.append(" src=\"").append(newsrc).append("\"");
					continue;
				}
				im.append(" ").append(k).append("=\"").append(params.get(k).getSecond()).append("\"");
			}
			im.append("/>");
			return im.toString();
		}else
			return mg0.replace(src, newsrc);
	}
	/**
	 * Resolves src through the node to a file. Inline data images and "images…" paths give null. A
	 * path outside the node's resources has "file:" dropped, is cut to a drive letter found within
	 * its first 10 characters, and is turned back into a "file:/" URI.
	 */
	private static File locateFile(TreeNode n, String src, String htmlFolderPath) {
		String path = n.processResourcesPath(src);
		String nrp = n.getNodeResourcesPath().toString();
		if(path.startsWith("data:image")||path.startsWith("images"))
			return null;
		if(!path.startsWith(nrp)){
			if(path.startsWith("file:"))
				path = path.substring(5);
			for(int i = 0;i<Math.min(10, path.length());i++){
				if(isWindowsLocalPath(path,i)){
					path = path.substring(i);
					break;
				}
			}
			path = "file:/"+path;
		}
		try{
			// Skips leading slashes while two in a row follow, so "///x" becomes "/x".
			int i = 0;
			while(path.length()>i+2&&path.charAt(i)=='/'&&path.charAt(i+1)=='/')i++;
			path = path.substring(i);
			File f = new File(URI.create(path));
			// htmlFolderPath + path is tried when the direct location does not exist.
			File alt = new File(URI.create(htmlFolderPath+path));
			if(!f.exists()&&alt.exists())
				f = alt;
			if(!f.exists()){
				// A picture not found for a clone is looked up again from its clone parent,
				// recursively; without a clone parent the non-existing file is returned for the
				// caller to try as a URL.
				TreeNode cp = n.getCloneParent();
				if(cp!=null)
					return locateFile(cp, src, htmlFolderPath);
				else
					return f;
			}else return f;
		}catch (Exception e){
			  return null;
		}
	}
	
	/**
	 * Overwrites the file with the text using the platform default charset; errors are printed,
	 * not thrown.
	 */
	public static void setFileContent(File file, String content) {
		try {
			FileWriter fw = new FileWriter(file);
			fw.write(content);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies every subfolder of the node's resources folder into path/<subfolder name> through
	 * cloneDir; files directly in the resources folder are not copied.
	 */
	public static void duplicateImages(TreeNode node, String path) {
		URI spath = node.getNodeResourcesPath();
		if(spath==null)return;
		File f = new File(spath);
		if(f.exists()){
			for(File f2:f.listFiles()){
				if(f2.isDirectory()){
					File dest = new File(URI.create(path+"/"+f2.getName()));
					cloneDir(f2,dest);
				}
			}
		}
	}

	/**
	 * Same search as the TreeNode version over a node description's children, looked up by UUID,
	 * but the base is "00": no numbered sibling and prefix "T" gives "T01", and children T01 and
	 * T05 give T06.
	 */
	public static String getNextId(NodeDesc parent, String type,
			String defaultPrefix) {
		String newId = "00";
		String fullNewId = "00";
		boolean found = false;
		for (int i=0;i<parent.getChildrenUUId().size();i++){
			NodeDesc child = parent.getChildDesc(parent.getChildrenUUId().get(i));
			if (child.getType().equals(type)||type==null){
				String number = getNumberStringFromId(child.getId());
				if (number != null) 
					try {
						if (Integer.parseInt(number)>=Integer.parseInt(newId)){
							fullNewId = child.getId();
							newId = number;
							found = true;
						}
					} catch (NumberFormatException e) {}
			}
		}
		if(!found && defaultPrefix!=null)
			fullNewId = defaultPrefix+fullNewId;
		// After each increment all children's ids are checked again, and the loop repeats until
		// none equals the candidate.
		boolean stop = false;
		do{
			fullNewId = incLastNumberInString(fullNewId);
			List<UUID> uids = parent.getChildrenUUId();
			stop = true;
			for(UUID uid: uids){
				if(parent.getChildDesc(uid).getId().equals(fullNewId)){
					stop = false;
					break;
				}
			}
		}while(!stop);
		return fullNewId;
	}

}
