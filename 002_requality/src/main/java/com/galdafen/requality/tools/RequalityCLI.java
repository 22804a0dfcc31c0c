/*
 * Provides the `requality` console command and static helpers that work on a tree of requirement
 * nodes. `main` dispatches on its first argument. "help" prints text from `usages`. "convert"
 * loads a file-system catalogue, creates a Document node for an HTML file and passes the cleaned
 * HTML to `Converter`, which writes the node's XHTML and stores its results under the requirements
 * root. "report" builds a virtual view of the catalogue, parses `-name="value"` options and calls
 * `ReportGenerator`. The other helpers copy files from paths or URLs, compute the next free
 * numbered id among a node's children, and copy, rewrite or delete images referenced by img/object
 * tags in HTML text, all through the shared regex `patternImages`.
 */
package com.galdafen.requality.tools;

import com.galdafen.requality.core.FSStorage;
import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.documents.DocumentImporter;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.ResourceStorage;
import com.galdafen.requality.eclipse.core.TreesTracker;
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
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An auxiliary functions for handling tree nodes
 *
 */
@SuppressWarnings("restriction")
public class RequalityCLI {

	public static final String cmdName = "requality"; 

	/**
	 * Holds help text keyed by subcommand name; it is filled once by the static block below and
	 * only read afterwards, by `usageHelp`.
	 */
	private static Map<String, String> usages = new HashMap<String,String>();

	static {
		usages.put("report", "Usage: requality report <template> <catalogue> <output folder> [-root=\"<root qid>\"] [-<param>=\"<value>\"]\n"+
				"Here: \n<template> - a path to a report template (.xml file). All templates delivered with Requality plugin are placed in \"templates\" subfolder.\n"+
				"<catalogue> - a path to the Requality project to be used as a source for report generation.\n"+
				"<output folder> - a path to the folder where report to be generated.\n<root qid> - qualified identifier of requirement to be used as a root for report generation. "+
				"Default value - \"/Requirements\""+
				".\n[-<param>=\"<value>\"] - a set of report-specific parameters. See documentation for the corresponding report template if it supports additional parameters."
				);
		usages.put("convert", "Usage: requality convert <path to database> <path to document> [<document folder qid>] [<group requirement qid>]");
	}

	/**
	 * Resolves a file name against the folder that holds the catalogue. For a ResourceStorage this
	 * is the Eclipse project location; for an FSStorage it is the parent of the root node's
	 * resource folder. Any other storage returns the name unchanged.
	 */
	public static String getSemiAbsolutePath(String filename, TreeDB db){
		// A virtual tree is replaced by its base tree when it has one, so that the storage checked
		// below is the one that holds the files.
		if(db.isVirtual() && VirtualNode.getBaseTree(db)!=null)
			db = VirtualNode.getBaseTree(db);
		ITreeStorage ts = db.getStorage();
		if(ts instanceof ResourceStorage)
			return TreesTracker.getTracker().getProject(db).getLocation().toOSString() + "/" + filename;
		else if(ts instanceof FSStorage)
			return ((FSStorage)ts).getResourceFolder(ts.getRootNode()).getParent() + "/" + filename;
		else {
			return filename;
		}
	}

	public static void usage() {
		log("Usage: requality <help|convert|report> [params]");
	}

	/**
	 * Deletes recursively, depth first. Failures on inner entries are ignored and only show up as
	 * a false result, because `File.delete` refuses a non-empty directory. A directory that does
	 * not exist also yields false.
	 */
	public static boolean deleteDirectory(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					}
					else {
						files[i].delete();
					}
				}
			}
		}
		return (directory.delete());
	}

	/**
	 * Reads the whole file in 1024-character chunks with the platform default charset. On an
	 * IOException the trace is printed and whatever was read so far is returned, which may be an
	 * empty string.
	 */
	public static String getFileContent(File f) {
		StringBuffer fileData = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(f));
			char[] buf = new char[1024];
			int numRead=0;
			while((numRead=reader.read(buf)) != -1){
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		return fileData.toString();
	}

	/**
	 * A known topic prints its entry from `usages`. Any other topic, including "", prints the
	 * general usage line and then an empty line, because `result` stays empty.
	 */
	public static void usageHelp(String param) {
		StringBuilder result = new StringBuilder();
		if(usages.containsKey(param))
			result.append(usages.get(param));
		else
			usage();
		log(result.toString());
	}

	private static void log(String string) {
		System.out.println(string);
	}

	public static void main(final String[] args) throws Exception {

		// With no arguments only the general usage is printed, before the welcome banner.
		if (args.length == 0) {
			usage();
			return;
		}

		System.out.println("Welcome to Requality console mode! Process started...");
	
		if ("help".equals(args[0])) {
			// "help" without a topic passes "", which is never a key in `usages`, so the general
			// usage is shown.
			String subj = (args.length > 1) ? args[1] : "";
			usageHelp(subj);
			return ;
		}

		if ("convert".equals(args[0])) {
			// Accepts 3 to 5 arguments: "convert", the database path, the document path and up to
			// two optional qualified ids. For example, `convert db` (2 arguments) or six arguments
			// fall back to the convert help.
			if ((args.length <= 2) || (args.length >= 6)) { 
				usageHelp("convert");
				return;
			}
			String pathToDB = args[1];
			String pathToDoc = args[2];
			String[] qids = new String[args.length-3];
			for (int i = 3; i<args.length; i++) {
				qids[i-3] = args[i];
			}
			File inFile = new File(pathToDoc);
			TreeDB db = TreeDB.load(new FSStorage(pathToDB));

			// Node type names are registered with their classes before any node is fetched, since
			// the casts below expect these concrete classes.
			db.addNodeType("Requirement",Requirement.class);
			db.addNodeType("Location",Location.class);
			db.addNodeType("DocFolder",DocFolder.class);
			db.addNodeType("Document",Document.class);
			db.addNodeType("VirtualNode", VirtualNode.class);
			// The group node is the Requirement type root and the folder node is the Document type
			// root; only the group node is checked for null.
			Requirement groupNode = (Requirement) db.getNode(Requirement.getTypeRootQId());
			DocFolder folderNode = (DocFolder) db.getNode(Document.getTypeRootQId());
			if (groupNode==null) {
				System.out.println("target catalog cannot be loaded or target node does not exist");
				return ;
			}
			// The Document node and its attributes are created and committed in their own
			// transaction before the conversion starts, so the node stays even if the conversion
			// later fails.
			db.startTransaction("convert");
			Document doc = (Document) folderNode.createChild(inFile.getName(), "Document");
			String name = inFile.getName();
			// Only the last extension is dropped: "spec.v2.html" gives the resource
			// "spec.v2.xhtml", and a name without a dot keeps the whole name. The child id itself
			// keeps the full file name.
			int ind = name.lastIndexOf(".");
			if (ind>-1)
				name = name.substring(0, ind);
			doc.setResourceName(name+".xhtml");
			doc.saveAttributes();
			db.commit();

			Converter c = new Converter();

			try {
				// The node's HTML folder may not exist yet, and `FileWriter` cannot create missing
				// parent folders.
				File res = new File(doc.getHTMLPath()).getParentFile();
				if (!res.exists())
					res.mkdirs();

				Writer out = new FileWriter(doc.getHTMLPath());
				StringWriter tmp_out = new StringWriter();
				// The input is cleaned into memory first. The converter then reads the cleaned
				// text, writes the node's XHTML and returns a map that `store` attaches to the
				// requirements root with the document's qualified id.
				DocumentImporter.cleanHtml(new FileReader(inFile), tmp_out);

				Map<String, String[]> result = c.convert(new StringReader(tmp_out.toString()), out);
				c.store(result, doc.getQualifiedId(), db, groupNode);
				System.out.println("OK");
			}
			catch (IOException e) {
				System.out.println("ERROR");
				e.printStackTrace();
			}
			return ;
		}

		if ("report".equals(args[0])) {
			// Needs "report" plus template, catalogue and output folder, that is at least 4
			// arguments.
			if (args.length < 4) {
				usageHelp("report");
				return;
			}
			// Dropping "report" makes indexes 0, 1 and 2 the template, catalogue and output
			// folder, and option parsing starts at index 3.
			String[] reportArgs = Arrays.copyOfRange(args, 1, args.length);
			TreeDB db = TreeDB.load(new FSStorage(reportArgs[1]));
			db.addNodeType("Requirement",Requirement.class);
			db.addNodeType("Location",Location.class);
			db.addNodeType("DocFolder",DocFolder.class);
			db.addNodeType("Document",Document.class);
			db.addNodeType("TestPurpose",TestPurpose.class);
			db.addNodeType("VirtualNode", VirtualNode.class);
			String templatePath = reportArgs[0];
			Template tpl = new Template(templatePath);
			String rootQId = Requirement.getTypeRootQId();
			String saveTo = reportArgs[2];
			
			// The report runs over the virtual tree built from the loaded one, and node types are
			// registered on it as well because nodes are fetched from it.
			TreeDB instTree = VirtualNode.getVirtualTreeDB(db);
			instTree.addNodeType("Requirement",Requirement.class);
			instTree.addNodeType("Location",Location.class);
			instTree.addNodeType("DocFolder",DocFolder.class);
			instTree.addNodeType("Document",Document.class);
			instTree.addNodeType("TestPurpose",TestPurpose.class);
			instTree.addNodeType("VirtualNode", VirtualNode.class);
			
			Map<String,Object> params = new HashMap<String, Object>();
			
			// Only arguments starting with "-" are read; others are ignored. For example,
			// `-root="/Requirements/A"` sets `rootQId` to `/Requirements/A` once the surrounding
			// quotes are stripped, and `-lang=en` puts lang→en into `params`. An argument without
			// "=" is only logged.
			for (int i=3; i<reportArgs.length; ++i) {
				if (reportArgs[i].startsWith("-")) {
					int k = reportArgs[i].indexOf("=");
					if (k < 0) {
						log("user-defined parameter '"+reportArgs[i]+"' is not provided with value in form of param=\"value\"");
					}
					else {
						String name = reportArgs[i].substring(1, k);
						String value = reportArgs[i].substring(k+1);	
						if (value.startsWith("\"") && value.endsWith("\"")) 
							value = value.substring(1, value.length()-1);
						if (name.equals("root")) 
							rootQId = value;
						else {
							params.put(name, value);
						}
					}
				}
			}

			Requirement rootReq = null;

			// An id that finds no node falls back to the Requirement type root. Any exception
			// during lookup, such as a node that is not a Requirement failing the cast, falls back
			// the same way.
			try {
				rootReq =  (Requirement)instTree.getNode(rootQId);
				if (rootReq==null) {
					rootReq =  (Requirement)instTree.getNode(Requirement.getTypeRootQId());
					log("target id is not valid, default value is used");
				}
			}
			catch (Exception e) {
				log("root id is not valid or catalog cannot be loaded");

				rootReq =  (Requirement)instTree.getNode(Requirement.getTypeRootQId());
			}

			ReportGenerator.generateReport(rootReq,  tpl,  saveTo, params);

			return ;
		}

		// Any unrecognised subcommand prints the general usage.
		usage();
	}

	/**
	 * Copies without a node and without overwriting an existing destination.
	 */
	public static File copyfile(String srFile, String dtFile)
	throws IOException {
		return copyfile(null, srFile, dtFile);
	}

	public static File copyfile(TreeNode node, String srFile, String dtFile)
	throws IOException {
		return copyfile(node, srFile, dtFile, false);
	}

	/**
	 * The source is read as a local file when that path exists, and otherwise opened as a URL
	 * stream. A malformed URL or an open failure becomes an IOException "<path> not exists". With
	 * a node, the copied bytes end up as that node's resource.
	 */
	public static File copyfile(TreeNode node, String srFile, String dtFile, boolean rewrite)
	throws IOException {
		File f1 = new File(srFile);
		File f2 = new File(dtFile);
		ReadableByteChannel in=null;

		boolean localfile=true;
		if(!f1.exists())
			localfile=false;
		if(!localfile){
			try{
				URL website = new URL(srFile);
				in = Channels.newChannel(website.openStream());
				if(!in.isOpen()) throw new IOException(f1+" not exists");
			}catch(java.net.MalformedURLException me){
				throw new IOException(f1+" not exists");
			}catch(IOException ie){
				throw new IOException(f1+" not exists");
			} 
		}
		// If the destination folder is missing, a node call redirects the file into the
		// grandparent folder under the same name, because it is only a temporary copy moved into
		// the node below. Without a node, the folder is created.
		File possibleParent = f2.getParentFile();
		if (!f2.getParentFile().exists()) {
			if (node!=null) {
				f2 = new File(possibleParent.getParent()+File.separator+f2.getName());
			}
			else possibleParent.mkdirs();
		}
	
		// An existing destination is returned untouched unless `rewrite` is set, so callers cannot
		// tell from the result whether a copy happened.
		if (!f2.exists())
			f2.createNewFile();
		else {
			if (!rewrite)
				return f2;
			f2.delete();
			f2.createNewFile();
		}
		FileChannel out = null;
		try {
			if(localfile)
				in = new FileInputStream(f1).getChannel();
			out = new FileOutputStream(f2).getChannel();
			// Passing `Long.MAX_VALUE` as the count makes the transfer run until the source is
			// exhausted.
			out.transferFrom(in, 0, Long.MAX_VALUE);
		} finally {
			if (in != null)
				in.close();

			if (out != null)
				out.close();
		}	
		// The temporary file is renamed to "<name>_temp", stored as the node resource `<name>`
		// (replacing any older one) and deleted. The returned File points to `<name>` inside the
		// originally requested folder.
		if (node != null) {
			String s = f2.getName();
			File temp = new File(f2.getAbsolutePath()+"_temp");
			f2.renameTo(temp);
			if (node.isResourceExists(s))
				node.deleteResource(s);
			node.setResourceContent(s, new FileInputStream(temp));
			temp.delete();
			f2 = new File(possibleParent.getAbsolutePath()+File.separator+s);
		}
		return f2;
	}
	
	/**
	 * Returns the trailing digits of the id, possibly empty: "REQ12" gives "12", and "abc" or ""
	 * give "". The result is null only when the whole id fails to match, which can happen only if
	 * it contains a line terminator.
	 */
	public static String getNumberStringFromId(String in) {
		Pattern pattern = Pattern.compile("(.*\\D|)(\\d*)$");
		Matcher m = pattern.matcher(in);
		if (m.matches())
			return m.group(m.groupCount());
		else return null;
	}
	
	/**
	 * Among children of the given type (any type when `type` is null), and then the optional work
	 * list, keeps the id with the largest trailing number and increments it. Ties go to the later
	 * node because of `>=`. Ids without trailing digits, or with numbers beyond int range, make
	 * `parseInt` throw and are skipped.
	 */
	public static String getNextId(Iterable<TreeNode> workList, TreeNode parent,  String type, String defaultPrefix) {
		String newId = "000";
		String fullNewId = "000";
		String number;
		boolean found = false;
		for (int i=0; i<parent.sizeChildren(); ++i) {
			if (parent.getChild(i).getType().equals(type) || type==null) {
				number = getNumberStringFromId(parent.getChild(i).getId());
				if (number!=null) {
					try {
						if (Integer.parseInt(number) >= Integer.parseInt(newId)) {
							fullNewId = parent.getChild(i).getId();
							newId = number;
							found = true;
						}
					}
					catch (NumberFormatException e){}
				}
			}
		}
		if (workList!=null)
			for (TreeNode nd : workList) {
				if (nd.getType().equals(type) || type==null) {
					number = getNumberStringFromId(nd.getId());
					if (number ==null) continue;
					try {
						if (Integer.parseInt(number) >= Integer.parseInt(newId)) {
							fullNewId = nd.getId();
							newId = number;
							found = true;
						}
					}
					catch (NumberFormatException e){}
				}
			}
		// Example: children "REQ7" and "REQ12" give "REQ13". With no numbered child and prefix
		// "R", the base becomes "R000" and the result "R001"; with a null prefix it is "001".
		if (!found && defaultPrefix !=null) {
			fullNewId = defaultPrefix + fullNewId;
		}
		// Increments again while the parent already has a child with that id. Only the parent's
		// children are checked here, not the work list.
		do
			fullNewId = incLastNumberInString(fullNewId);
		while (parent.findChild(fullNewId)!=null);
		return fullNewId;
	}
	
	public static String getNextId(TreeNode parent,  String type, String defaultPrefix) {
		return getNextId(null, parent, type, defaultPrefix);
	}

	/**
	 * Strips leading characters until only trailing digits remain, adds one and left-pads with
	 * zeros to the old width. For example, "REQ009" gives "REQ010", while "REQ99" gives "REQ100"
	 * because the width grows. A string without trailing digits makes `parseInt("")` throw
	 * NumberFormatException; `getNextId` never passes such a string.
	 */
	public static String incLastNumberInString(String str) {
		// take last number from string
		String tmp = str;
		String regex =  "\\d*";
		while (!tmp.matches(regex)){
			tmp = tmp.substring(1);
		}
		int diff = str.length() - tmp.length();
		String fixture = "";
		if (diff>=0) {
			fixture = str.substring(0, diff);
		}
		String tail = String.valueOf( Integer.parseInt(tmp) + 1);
		if (tail.length() < tmp.length())
			tail = makeZeroString(tmp.length() - tail.length()) + tail;
		return fixture+tail;
	}

	private static String makeZeroString(int zeroCount) {
		StringBuilder sb = new StringBuilder(zeroCount);
		for (int i = 0; i < zeroCount; ++i)
			sb.append("0");
		return sb.toString();
	}
	
	/**
	 * True for strings like "C:/dir" or "c|/dir": an ASCII letter followed by ':' or '|'. Callers
	 * usually pass `substring(1)` so that a leading "/" before the drive letter is skipped.
	 */
	private static boolean isWindowsLocalPath(String path) {
		if ((path.length() >=2) && (((path.charAt(0)>='a') && (path.charAt(0) <='z')) || ((path.charAt(0)>='A') && (path.charAt(0) <='Z'))) &&
				((path.charAt(1) ==':') || (path.charAt(1) =='|'))) {
			return true;
		}
		else
			return false;


	}


	public static Pattern getImagePattern() {
		return patternImages;
	}
	
	/**
	 * Matches an opening `<img` or `<object` tag (case-sensitive) with a `src` or `data` attribute
	 * in single or double quotes; `\3` requires the same closing quote. Group 1 is the tag, group
	 * 2 the attribute and group 4 the value. The pattern also accepts `img` with `data` and
	 * `object` with `src`, so every caller filters the pairs.
	 */
	private final static Pattern patternImages = Pattern.compile("<(img|object)\\s+[^>]*(src|data)\\s*=\\s*(\\\"|')([^\\\"']+)(?:\\3)[^>]*>");

	/**
	 * Copies files recursively. Missing folders are created only by `copyfile` when a file goes
	 * into them, so empty subfolders are not reproduced. Existing destination files are kept, and
	 * failures are printed and skipped.
	 */
	private static void cloneDir(File source, File dest){
		//creates nonexistent dirs and copies all files
		if(!source.exists())
			return;
		for(File ch : source.listFiles()){

			File newch = new File(dest.getAbsolutePath() + File.separator + ch.getName());
			if(ch.isDirectory())
				cloneDir(ch,newch);
			else{
				try {
					copyfile(ch.getAbsolutePath(), newch.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Copies every image referenced by `descr` into the node's resources and rewrites the
	 * references to the copies. The Matcher keeps scanning the original text, so replacements made
	 * in `descr` do not disturb the scan.
	 */
	public static String copyImages(String descr, TreeNode n) {

		Matcher matcher = patternImages.matcher(descr);
		while ((matcher).find()) {
			if ((matcher.group(1).equals("img") && matcher.group(2).equals("src")) || (matcher.group(1).equals("object") && matcher.group(2).equals("data"))) {
				String src = matcher.group(4);
				String pathToImage = src;
				File srcFile, dstFile;
				pathToImage = pathToImage.replaceAll("\\\\", "/");
				if (pathToImage.startsWith("file://")) {
					if (pathToImage.startsWith("file://///"))
						pathToImage = pathToImage.substring(8);
					else
						if (isWindowsLocalPath(pathToImage.substring(7)) || pathToImage.startsWith("file:///"))
							pathToImage = pathToImage.substring(7);
				}
				if (pathToImage.startsWith("file:"))
					pathToImage = pathToImage.substring(5);
				if (pathToImage.startsWith("/") && isWindowsLocalPath(pathToImage.substring(1)))
					pathToImage = pathToImage.substring(1);

				try {
					if ((pathToImage.startsWith("http") || pathToImage.startsWith("ftp")) &&  pathToImage.contains("?"))
						pathToImage = pathToImage.substring(0, pathToImage.indexOf("?"));
					
					srcFile = new File(pathToImage);
					// Relative paths, and also http/ftp addresses since they are not absolute
					// files, are tried against the tree root: a resource path ending in
					// "_resources" is turned into the matching "root" folder. If that URI cannot
					// be built, the root folder is joined as a plain path.
					if (!srcFile.isAbsolute()) {
						String rootPath = n.getTreeDB().getRootNode().getResourcesPath();
						if (rootPath.endsWith("_resources"))
							rootPath = rootPath.substring(0, rootPath.length()-10) + "root";
						try {
							File f2 = new File (URI.create(rootPath+'/'+pathToImage));
							if (f2.exists()) srcFile = new File (URI.create(rootPath+'/'+pathToImage));
						}
						catch (IllegalArgumentException e) {
							File rootFile = new File (URI.create(rootPath));
							srcFile = new File(rootFile+File.separator+pathToImage);
						}
					}
					else
					if (!srcFile.exists()) {
						String absPath = srcFile.getAbsolutePath();
						absPath = absPath.replaceAll("\\\\", "/");
						if (isWindowsLocalPath(absPath))
							absPath = "/"+absPath; 
						if (absPath.startsWith("//"))
							absPath = "///"+absPath;
						srcFile = new File (URI.create("file:"+absPath));
					}
					if(!srcFile.exists()){
					}
					// The name comes from the URL form, so it is percent-encoded: "my pic.png"
					// yields "my%20pic.png".
					String shortDestFileName = new File(srcFile.toURI().toURL().toString()).getName();
					int nSuffix = 0;
					String ext = "";
					int dot = shortDestFileName.lastIndexOf('.');
					if (dot>-1) {
						ext = shortDestFileName.substring(dot);
						shortDestFileName = shortDestFileName.substring(0, dot);
					}
					dstFile = new File(URI.create(n.getResourcesPath()+'/'+shortDestFileName+ext));
					if (srcFile.getAbsolutePath().equals(dstFile.getAbsolutePath()))
						continue;
					// Picks a free name in the node's resources: a.png, then a1.png, a2.png and so
					// on.
					while (dstFile.exists()) {
						nSuffix++;
						dstFile = new File(URI.create(n.getResourcesPath()+'/'+shortDestFileName+nSuffix+ext));
					}
					FileInputStream in = null;

					boolean skip = false;

					try {
						// A missing source is fetched through `copyfile` using the original src
						// text, which may be a URL. If the fetch fails, the reference is left
						// unchanged.
						if (srcFile.exists()) {
							in = new FileInputStream(srcFile);
							n.setResourceContent(dstFile.getName(), in);
							in.close();
						} else {
							File f;
							try {
								f = copyfile(n, src, dstFile.getAbsolutePath());
								dstFile = f;
							}
							catch (java.io.IOException ie) {
								skip = true;
							}
						}
						if (!skip)
							descr = descr.replace(src, dstFile.toURI().toURL().toString().replace("\\", "/"));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
		return descr;
	}
	
	
	/*
	 * Returns a description with relative image paths resolved to the absolute paths,
	 * if the given node is a Location and its parent is a Document.
	 */

	public static String resolveRelativeImagesPath(String descr, TreeNode n) {
		if (!(n instanceof Location))
			return descr;
		n = n.getParent();
		if (!(n instanceof Document))
			return descr;

		// Each reference is prefixed with the parent document's resource path and replaced only if
		// the resulting file exists. All occurrences of the same src text are replaced.
		Matcher matcher = patternImages.matcher(descr);
		while ((matcher).find()) {
			if ((matcher.group(1).equals("img") && matcher.group(2).equals("src")) || (matcher.group(1).equals("object") && matcher.group(2).equals("data"))) {
				String src = matcher.group(4);
				String pathToImage = src;
				pathToImage = pathToImage.replaceAll("\\\\", "/");
				pathToImage = n.getResourcesPath() + "/" + pathToImage;
				try {
					if (new File(pathToImage).exists())
						descr = descr.replace(src, pathToImage);
				} catch (Exception e) {
				}
			}
		}
		return descr;
	}

	// delete images that are no longer referenced from the resource folder
	public static void deleteOldImages(Attribute attr, String descr, TreeNode n) {
		// Only string attributes are handled. The attribute's own key is passed as `ignorekey`
		// because its current value is the old text being replaced by `descr`.
		if (attr ==null || attr.getResultType()!=AttributeType.STRING)
			return;
		deleteOldImages((String)attr.getValue(), descr, n, "", attr.getKey());
	}
	
	/**
	 * No key is ignored here, so every string attribute of the node counts as still using its
	 * images.
	 */
	public static void deleteOldImages(String oldDescr, String descr, TreeNode n, String imgpref) {
		deleteOldImages(oldDescr, descr, n, imgpref, null);
	}

	/**
	 * Deletes files referenced by `oldDescr` that neither `descr` nor any other string attribute
	 * of the node still references. Paths are compared as exact strings after the same "file:" and
	 * drive-slash stripping.
	 */
	public static void deleteOldImages(String oldDescr, String descr, TreeNode n, String imgpref, String ignorekey) {
		Matcher matcher = patternImages.matcher(oldDescr);

		List<String> oldImages = new ArrayList<String>();
		while ((matcher).find()) {
			if ((matcher.group(1).equals("img") && matcher.group(2).equals("src")) || (matcher.group(1).equals("object") && matcher.group(2).equals("data"))) {

				String src = matcher.group(4);
				if (src.startsWith("data:image"))
					continue;
				// When a node is given, `imgpref` is not applied; the `${node.resURL}` placeholder
				// is replaced by the node's resource path instead. For example,
				// "${node.resURL}/a.png" with resources "/ws/n_res" gives "/ws/n_res/a.png".
				String s = imgpref + src;
				if (n != null)
					s = src.replace("${node.resURL}", n.getResourcesPath());

				try {
					if (s.startsWith("file:"))
						s = s.substring(5);
					if (isWindowsLocalPath(s.substring(1)))
						s = s.substring(1);
					boolean sidefile = new File(s).exists();
					// An old image is recorded only when `Activator.getDefault()` is non-null and
					// the resolved file exists.
					if (Activator.getDefault() != null && sidefile) {
						if (sidefile)
							src = s;
						sidefile = new File(src).exists();
						oldImages.add(src);
					}

				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}
		List<String> newImages = new ArrayList<String>();
		if (descr != null) {
			matcher = patternImages.matcher(descr);

			while ((matcher).find()) {
				if ((matcher.group(1).equals("img") && matcher.group(2).equals("src")) || (matcher.group(1).equals("object") && matcher.group(2).equals("data"))) {
					String ss = matcher.group(4);
					if (ss.startsWith("file:"))
						ss = ss.substring(5);
					if (isWindowsLocalPath(ss.substring(1)))
						ss = ss.substring(1);
					newImages.add(ss);
				}
			}
		}

		String specPath = "";
		if (n != null) {
			for (String key : n.getAttributeKeys()) {

				Object o = n.getAttributeValue(key);
				if (o != null && o instanceof String) {
					String s = (String) o;
					if (key.equals(ignorekey))
						continue;
					matcher = patternImages.matcher(s);
					while ((matcher).find()) {
						if ((matcher.group(1).equals("img") && matcher.group(2).equals("src")) || (matcher.group(1).equals("object") && matcher.group(2).equals("data"))) {
							try {
								String ss;
								// References in other attributes are resolved through the node,
								// then normalised via URL and URI before stripping, so they can
								// match the old paths.
								ss = new URL(n.processResourcesPath(matcher.group(4))).toURI().toString();
								if (ss.startsWith("file:"))
									ss = ss.substring(5);
								if (isWindowsLocalPath(ss.substring(1)))
									ss = ss.substring(1);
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
			specPath = n.getResourcesPath();
			if (specPath != null) {
				if (specPath.startsWith("file:"))
					specPath = specPath.substring(5);
				if (isWindowsLocalPath(specPath.substring(1)))
					specPath = specPath.substring(1);
			}
		}
		// Any old path that is still referenced is removed from the deletion list.
		for (String newImg : newImages) {
			oldImages.remove(newImg);
		}

		for (String oldImg : oldImages) {
			if (new File(oldImg).exists()) {
				if (n != null) {
					// With a node, only files whose path contains the node's resource folder are
					// deleted, through `deleteResource` by file name. Without a node, the file is
					// deleted directly and its folder is removed if it is left empty.
					boolean inpath = oldImg.contains(specPath);

					if (!oldImg.contains("/") || !inpath || !new File(oldImg).exists()) {

					} else {
						oldImg = oldImg.substring(oldImg.lastIndexOf('/') + 1);
						n.deleteResource(oldImg);
					}
				} else {
					File f = new File(oldImg);
					f.delete();
					if (f.getParentFile().list().length == 0)
						f.getParentFile().delete();
				}

			}
		}
	}

	public static String getReportDescription(TreeNode n, String htmlFolderPath, String description, String prefix, String postfix, String basePath) {

		if (description == null)
			return description;
		String mg0;
		Matcher matcher;
		matcher = patternImages.matcher(description);
		while ((matcher).find()) {
			if ((matcher.group(1).equals("img") && matcher.group(2).equals("src")) || (matcher.group(1).equals("object") && matcher.group(2).equals("data"))) {
				mg0 = matcher.group(0);
				String src = matcher.group(4);
				String newsrc = src;
				String path = n.processResourcesPath(src);

				if (path.startsWith("data:image"))
					continue;
				
				// Example: "file:/C:/res/my%20pic.png" becomes "C:\res\my pic.png" on Windows
				// after stripping, separator conversion and URL decoding.
				if (path.startsWith("file:"))
					path = path.substring(5);
				if (isWindowsLocalPath(path.substring(1)))
					path = path.substring(1);
				path = path.replace("/", File.separator);
				path = path.replace("\\", File.separator);

				// decode URL-escaped characters such as %20
				try {
					path = URLDecoder.decode(path, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				File f = new File(path);
				// A path that is not found as given is tried relative to `htmlFolderPath`. If
				// still not found, `copyfile` may fetch it as a URL.
				File alt = new File(htmlFolderPath + File.separator + path);
				if (!f.exists() && alt.exists())
					f = alt;
				String shortPath = "images" + File.separator + n.getUUId() + File.separator + path.substring(path.lastIndexOf(File.separator) + 1);
				// If image not found in resource folder
				if (!f.exists()) {
					try {
						File dest = copyfile(null, path, basePath + File.separator + shortPath);
						if (dest.exists()) {
							// replace image path in description with short
							// path to it
							newsrc = shortPath.replace("\\", "/");

						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else { // found image at path directly
					try {
						String newPath = basePath + File.separator + shortPath;
						File dest = copyfile(null, f.getAbsolutePath(), newPath);
						// An already existing copy also counts as success, since `copyfile`
						// returns it without overwriting.
						if (dest.exists()) {
							// replace image path in description with short
							// path to it
							newsrc = shortPath.replace("\\", "/");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// The src is replaced only inside this tag's text, and then that whole tag is
				// replaced in the description.
				if (!src.equals(newsrc))
					description = description.replace(mg0, mg0.replace(src, newsrc));
			}
		}

		return description;
	}
	
	/**
	 * Writes with the platform default charset; an IOException is only printed.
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
	 * Method copies all resource subfolders
	 * from node to export folder according to path
	 * but without checking find substrings in descriptions for images
	 * @param node
	 * @param path
	 */
	public static void duplicateImages(TreeNode node, String path) {

		// Only subfolders of the node's resource folder are cloned into `path`; top-level files
		// are skipped. A leading "file:" is stripped from both paths, and files already at the
		// destination are kept.
		String spath = node.getResourcesPath();
		if (spath == null)
			return;
		String tmppath;
		tmppath = spath;
		if (spath.startsWith("file:"))
			tmppath = spath.substring(5);
		if (path.startsWith("file:"))
			path = path.substring(5);
		File f = new File(tmppath);
		if (f.exists())
			for (File f2 : f.listFiles()) {
				if (f2.isDirectory()) {
					File dest = new File(path + File.separator + f2.getName());
					cloneDir(f2, dest);
				}
			}
	}
	/**
	 * Same numbering as the TreeNode version, but over node descriptors and with a two-digit seed.
	 * For example, with no numbered child and prefix "T" the result is "T01", and a null prefix
	 * gives "01". The increment repeats until no child descriptor has that id.
	 */
	public static String getNextId(NodeDesc parent, String type, String defaultPrefix) {
		String newId = "00";
		String fullNewId = "00";
		String number;
		boolean found = false;
		for (int i=0; i<parent.getChildrenUUId().size(); ++i) {
			NodeDesc child = parent.getChildDesc(parent.getChildrenUUId().get(i));
			if (child.getType().equals(type) || type==null) {
				number = getNumberStringFromId(child.getId());
				if (number!=null) {
					try {
						if (Integer.parseInt(number) >= Integer.parseInt(newId)) {
							fullNewId = child.getId();
							newId = number;
							found = true;
						}
					}
					catch (NumberFormatException e){}
				}
			}
		}
		if (!found && defaultPrefix !=null) {
			fullNewId = defaultPrefix + fullNewId;
		}
		do{
			fullNewId = incLastNumberInString(fullNewId);
			boolean stop = false;
			List<UUID> uids = parent.getChildrenUUId();
			stop = true;
			for(UUID uid:uids){
				if (parent.getChildDesc(uid).getId().equals(fullNewId)){
					stop = false;
					break;
				}
			}
			if  (stop) break;
		}
		while (true);
		return fullNewId;
	}
}
