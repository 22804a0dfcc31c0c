/*
 * Manages the Requality projects of a workspace folder, each opened as a TreeDB over an FSStorage.
 * init scans the workspace for subfolders whose .project carries the catalogue nature and that
 * hold root.json, then follows Eclipse project metadata to track further projects. createProject
 * and trackTreeDB add more later. Three maps hold name to TreeDB, TreeDB to name and TreeDB to
 * folder. init must run first, as it creates these maps and sets the paths the other methods use.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.nodetypes.Comment;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.ErrorNode;
import com.galdafen.requality.nodetypes.InstancesFolder;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.ReportData;
import com.galdafen.requality.nodetypes.ReportFolder;
import com.galdafen.requality.nodetypes.ReportSettings;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.RestrictedFolder;
import com.galdafen.requality.nodetypes.TestPurpose;
import com.galdafen.requality.nodetypes.TextNode;
import com.galdafen.requality.nodetypes.ToDoItem;
import com.galdafen.requality.nodetypes.VirtualNode;
import com.galdafen.requality.report.Template;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FilesTracker implements IResTracker {

	/**
	 * Text written as a new project's .project file. {name} is replaced by the project name, and
	 * the nature line is what init and trackTreeDB search for.
	 */
	private static final String projEx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
										 "<projectDescription>\n" + 
										 "<name>{name}</name>\n" + 
										 "<comment></comment>\n" + 
										 "<projects>\n" + 
										 "</projects>\n" + 
										 "<buildSpec>\n" + 
										 "<buildCommand>\n" + 
										 "<name>com.galdafen.requality.checkers</name>\n" + 
										 "<arguments>\n" + 
										 "</arguments>\n" + 
										 "</buildCommand>\n" + 
										 "</buildSpec><natures><nature>com.galdafen.requality.natures.reqcatalogue</nature>\n" + 
										 "</natures>\n" + 
										 "</projectDescription>";
	
	/**
	 * Workspace and templates folders as URI strings, since both are passed to URI.create.
	 */
	private String path = null;
	private String templpath = null;
	
	/**
	 * Workspace folder as a Path, also the base getLocation falls back on.
	 */
	private java.nio.file.Path ppath = null;
	
	
	/**
	 * dbs and dbnames map both ways between project name and TreeDB. Each method that adds or
	 * drops a project updates both.
	 */
	private Map<String,TreeDB> dbs;
	private Map<TreeDB,String> dbnames;
	/**
	 * Folder of each TreeDB, filled when a project is loaded or later by getLocation.
	 */
	private Map<TreeDB, java.nio.file.Path> locations;
	/**
	 * Report templates by id. This is null until the first getReportTemplates call and is reset to
	 * null by init.
	 */
	private Map<String, Template> templates;
	
	@Override
	public TreeDB[] getTreeDBs() {
		return dbs.values().toArray(new TreeDB[0]);
	}

	@Override
	public TreeDB createProject(String name) {
		// The project folder must not exist yet. After the storage is created and .project
		// written, loadDB opens it again under the folder name, which equals name, and that loaded
		// TreeDB is returned.
		File f = new File(URI.create(path+"/"+name));
		if( f.exists() ) throw new RuntimeException("Project with name '" + name + "' is already exists");
		f.mkdirs();
		TreeDB.create(name, new FSStorage(f.toURI().toString()));
		emulateDotProjectCreate(name, new File(URI.create(path+"/"+name+"/"+".project")));
		loadDB(f);
		return dbs.get(name);
	}

	private void emulateDotProjectCreate(String name, File file)
	{
		try{
			// Errors are only printed, and createProject goes on regardless.
			FileWriter fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(projEx.replace("{name}", name));
			bw.close();
			fw.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Accepts only a file named .project, the marker of a project folder.
	 */
	private static FileFilter ff = new FileFilter(){
		@Override
		public boolean accept(File pathname) {
			return pathname.getName().equals(".project");
		}		
	};
	
	/**
	 * Accepts only root.json, the file holding a project's root node.
	 */
	private static FileFilter root = new FileFilter(){
		@Override
		public boolean accept(File pathname) {
			return pathname.getName().equals("root.json");
		}		
	};
	
	@Override
	public void init(String... params) {
		// Takes exactly two URI strings: the workspace folder, then the templates folder.
		if(params.length != 2) throw new RuntimeException("Two parameters should be provided - path to workspace and path to templates folder");
		this.path = params[0];
		this.templpath = params[1];
		// All state is reset, so calling init again forgets earlier projects.
		templates = null;
		dbs = new HashMap<>();
		dbnames = new HashMap<>();
		locations = new HashMap<>();
		File f = new File(URI.create(path));
		// A missing workspace is created, so the scan below simply finds nothing.
		if(!f.exists()) f.mkdirs();
		ppath = f.toPath();
		for(File ch : f.listFiles()){
			if(ch.isDirectory()) {
				File[] fa = ch.listFiles(ff);
				// A folder counts as a project only if its .project names the catalogue nature and
				// a root.json sits directly inside it.
				if(fa!= null && fa.length == 1){
					// read .project file
					if(findString(fa[0], "com.galdafen.requality.natures.reqcatalogue")){
						File[] rt = ch.listFiles(root);
						if(rt.length == 1){
							loadDB(ch);
						}
					}
				}
			}
		}
		
		// eclipse location information
		
		File sidep = f.toPath().resolve(".metadata/.plugins/org.eclipse.core.resources/.projects").toFile();
		// Each project folder under the Eclipse resources metadata may hold a .location file. Each
		// one found is read and tracked; a failure is printed and the next one tried.
		if( sidep.exists() )
			for( File pp : sidep.listFiles() )
				if( pp.exists() && pp.isDirectory() )
				{
					File loc = pp.toPath().resolve(".location").toFile();
					if(loc.exists())
					{
						// The first 16 bytes are skipped and one modified-UTF-8 string is read.
						// Its first five characters are dropped and the rest is parsed as a URI.
						byte[] trash = new byte[16]; 
						try {
							FileInputStream fis = new FileInputStream(loc);
							DataInputStream dis = new DataInputStream(fis);
							dis.read(trash);
							String sos = dis.readUTF();
							dis.close();
							fis.close();
							// trackTreeDB takes the name from .project and throws for folders that
							// are not Requality projects; the throw lands in the catch below.
							trackTreeDB( URI.create(sos.substring(5)) );
						} catch (Exception e) {
							e.printStackTrace();
						}
										
					}
				}
	}

	private void loadDB(File ch) 
	{
		// The steps run in order: load, register node types, record name and folder, mark as
		// loaded, drop temporary instances, build the link and terms caches, then load instances.
		// The project name is the folder name.
		TreeDB db = TreeDB.load(new FSStorage(ch.toURI().toString()));
		initClasses(db);
		dbs.put(ch.getName(), db);
		dbnames.put(db, ch.getName());
		locations.put(db, ch.toPath());
		db.setIsLoaded();
		Instantiator.removeTempInstances( db );
		db.getLinkResolver().initCaches();
		db.getTermsStorage().initCaches();
		Instantiator.loadDBs(db);
	}

	/**
	 * Scans lines as a sliding window. Each trimmed line is appended, and after the check the
	 * buffer is cut to its last string.length() characters, so a match split over lines is still
	 * found. For "abc" with lines "xa" and "bc", the buffer is "xa" and then "xabc", which
	 * matches. An unreadable file gives false.
	 */
	private boolean findString(File fa, String string) {
		List<String> ln = null;
		try {
			ln = Files.readAllLines(fa.toPath());
		} catch (IOException e) {
			e.printStackTrace();
		};
		if(ln == null) return false;
		StringBuffer sb = new StringBuffer();
		boolean found = false;
		Iterator<String> it = ln.iterator();
		while((!found) && it.hasNext()){
			String l = it.next();
			l = l.trim();
			sb.append(l);
			if(sb.indexOf(string) > -1){
				found = true;
			}
			if(sb.length() > string.length()){
				sb.delete(0, sb.length() - string.length());
			}
		}
		return found;
	}

	@Override
	public String getName(TreeDB db) {
		return dbnames.get(db);
	}

	@Override
	public TreeDB getTreeDB(String name) {
		return dbs.get(name);
	}

	/**
	 * Works depth first, so each folder is empty by the time it is deleted.
	 */
	public void recDelete(File f){
		if(f.isDirectory()){
			for(File f2 : f.listFiles()){
				recDelete(f2);
			}
		}
		f.delete();
	}
	
	@Override
	public void remove(String name) {
		// The project is forgotten and its folder under the workspace deleted. A name that is not
		// tracked still has its folder deleted if one exists.
		TreeDB db = dbs.remove(name);
		if(db != null){
			dbnames.remove(db);
		}
		File f = new File(URI.create(path + "/" + name));
		if(f.exists()){
			recDelete(f);
		}
		
	}

	@Override
	public String getLocation(TreeDB treeDB) {
		// Falls back to workspace/name, cached for later calls, and returns the result as a URI
		// string.
		java.nio.file.Path location = locations.get(treeDB);
		if(location == null){
			location = ppath.resolve(getName(treeDB));
			locations.put(treeDB, location);
		}
		return location.toUri().toString();
	}

	/**
	 * Every subfolder of the templates folder that holds template.xml is a template. They are
	 * read once, on the first call after init.
	 */
	@Override
	public Map<String, Template> getReportTemplates() {
		if (templates == null) {
			templates = new HashMap<>();
			String[] folders = templpath == null ? null : new File(URI.create(templpath)).list();
			if (folders != null)
				for (String tplFolder : folders) {
					if (new File(URI.create(templpath + "/" + tplFolder + "/template.xml")).exists()) {
						Template template = new Template(templpath + "/" + tplFolder);
						templates.put(template.getId(), template);
					}
				}
		}
		return templates;
	}

	@Override
	public void clearCache(TreeDB db) {
		// Forgets the project without touching its files, so trackProject or trackTreeDB can add
		// it again.
		String name = dbnames.remove(db);
		if(name != null){
			dbs.remove(name);
		}
	}

	@Override
	public void trackProject(String name, TreeDB db) {
		// Registers an already open TreeDB. No folder is recorded, so getLocation falls back to
		// workspace/name.
		dbs.put(name, db);
		dbnames.put(db, name);		
	}

	@Override
	public void reOpen(TreeDB treeDB) {
		
	}

	@Override
	public void initClasses(TreeDB db) {
		// Registers fifteen node types, each under its class's simple name.
		db.addNodeType("Comment", Comment.class);
		db.addNodeType("DocFolder", DocFolder.class);
		db.addNodeType("Document", Document.class);
		db.addNodeType("ErrorNode", ErrorNode.class);
		db.addNodeType("InstancesFolder", InstancesFolder.class);
		db.addNodeType("Location", Location.class);
		db.addNodeType("ReportData", ReportData.class);
		db.addNodeType("ReportFolder", ReportFolder.class);
		db.addNodeType("ReportSettings", ReportSettings.class);
		db.addNodeType("Requirement", Requirement.class);
		db.addNodeType("RestrictedFolder", RestrictedFolder.class);
		db.addNodeType("TestPurpose", TestPurpose.class);
		db.addNodeType("TextNode", TextNode.class);
		db.addNodeType("ToDoItem", ToDoItem.class);
		db.addNodeType("VirtualNode", VirtualNode.class);
	}

	@Override
	public TreeDB trackTreeDB(URI path) throws IOException
	{
		return trackTreeDB(path, null);
	}

	@Override
	public TreeDB trackTreeDB(URI path, String name) throws IOException
	{
		// Checks in order that the folder exists, is a folder, has a .project and that the
		// .project names the catalogue nature; each failure throws.
		File f = new File( path );
		if( ! f.exists() ) throw new FileNotFoundException("Directory on path " + path + " is not exist");
		if( ! f.isDirectory() ) throw new IOException("Object on path " + path + " is file instead of directory");
		File[] fs = f.listFiles(ff);
		if( fs.length == 0 ) throw new FileNotFoundException(".project file is not found in given dir "+path);
		if( !findString( fs[0], "com.galdafen.requality.natures.reqcatalogue") ) throw new RuntimeException("Project on given path is not a Requality project "+path);
		List<String> ln = Files.readAllLines(fs[0].toPath());
		// With no name given, the folder name is used unless some line has <name> after other
		// text. An indented "  <name>p</name>" gives "p", but a tag at the very start of a line is
		// not taken.
		if(name == null)
		{
			name = f.getName();
			for( String s : ln )
			{
				int i = s.indexOf("<name>");
				if( i > 0 )
				{
					name = s.substring(i+6, s.indexOf("</name>", i+1));
					break;
				}
			}
		}
		// Loaded as in loadDB, except that instances are loaded before the link and terms caches
		// are built.
		TreeDB db = TreeDB.load(new FSStorage(path.toString()));
		initClasses(db);
		dbs.put(name, db);
		dbnames.put(db, name);
		locations.put(db, f.toPath());
		db.setIsLoaded();
		Instantiator.removeTempInstances(db);
		Instantiator.loadDBs(db);
		db.getLinkResolver().initCaches();
		db.getTermsStorage().initCaches();
		return db;
	}

	/**
	 * This and getGlobalCacheLocation both return the workspace folder.
	 */
	@Override
	public java.nio.file.Path getRootLocation()
	{
		return ppath;
	}

	@Override
	public java.nio.file.Path getGlobalCacheLocation()
	{
		return ppath;
	}

}
