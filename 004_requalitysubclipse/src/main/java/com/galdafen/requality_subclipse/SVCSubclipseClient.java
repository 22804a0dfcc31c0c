package com.galdafen.requality_subclipse;

import com.galdafen.requality.eclipse.cvs.CVSException;
import com.galdafen.requality.core.FileSpaceTimePoint;
import com.galdafen.requality.eclipse.cvs.ICVSClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.team.core.RepositoryProvider;
import org.tigris.subversion.subclipse.core.SVNTeamProvider;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.ISVNLogMessage;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNNodeKind;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * CVS client using the Subclipse plug-in
 * 
 */
public class SVCSubclipseClient implements ICVSClient {

	/**
	 * CVS client ID
	 */
	public static final String ID = "Subclipse.SVNClientAdapter";

	/*
	 * (non-Javadoc)
	 * @see com.galdafen.requality.eclipse.cvs.ICVSClient#getID()
	 */
	public String getID() {
		return ID;
	}

	/*
	 * Marks the given file or directory for deletion on exit.
	 */
	private void markDelFile (File f) {
		if (f.isFile()) {
			f.deleteOnExit();
		}
		else {
			f.deleteOnExit();
		}
	}
	
	/**
	 * Current revision, if any 
	 */
	private String currentRevision = null;
	
	/**
	 * SVN client (referenced from the CVCL over Subclipse plugin)
	 */
	ISVNClientAdapter svnClient = null;
	/**
	 * Repository URL
	 */
	String repoURL = null;
	
	/**
	 * Set by construct(). rev0 is the default start of a history query, and revHEAD is the default
	 * peg.
	 */
	SVNRevision revHEAD = null;
	SVNRevision rev0 = null;
	/**
	 * Current revision may be null. If it is null, HEAD is used
	 */
	SVNRevision revCURRENT = null;
	
	/**
	 * Instance of given CVS provider (Subclipse, SVNKit, Git...)
	 */
	SVNTeamProvider teamProvider = null;
	
	
	/**
	 * Stays null until init(), as do teamProvider and repoURL. The methods that use them need
	 * init() first.
	 */
	IProject project = null;
	
	
	/**
	 * Constructor
	 * @throws Exception 
	 */
	public SVCSubclipseClient() throws Exception {
		super();
		construct();
	}
	
	/**
	 * Another constructor, using known project
	 * @param proj
	 * @throws Exception 
	 */
	public SVCSubclipseClient(IProject proj) throws Exception {
		super();
		construct();
		if (null!=proj) {
			init (proj);
		}
	}

	/**
	 * Constructor code extracted to a method called from
	 * constructors.
	 * @throws Exception 
	 */
	private void construct () throws Exception {
		this.svnClient = ((CVCLOverSubclipsePlugin)CVCLOverSubclipsePlugin.getDefault()).
				getSubclipseClientAdapter();
		// Without the plugin's adapter no client can be created, so this constructor only works
		// after the plugin has started.
		if (null==svnClient) {
			throw new Exception ("construct: repository client is null");
		}
		this.revHEAD = SVNRevision.HEAD;
		this.rev0 = SVNRevision.getRevision("0");
	}
	
	/**
	 * Needs init() for repoURL. Returns null when the path at the given revision is not a
	 * directory. The rev string serves as both peg and operative revision.
	 */
	public File getContainerFromRepoS(String filePathInRepo, String rev, IProgressMonitor monitor) throws Exception {
		long k = new Date().getTime();

		if (null==svnClient){
			throw new Exception ("getFileFromRepoS: repository client is null");
		}
		else {
			if (null==repoURL || repoURL.isEmpty()) {
				throw new Exception ("getFileFromRepoS: repository URL is null or empty");
			}
			if (null==filePathInRepo) {
				throw new Exception ("getFileFromRepoS: filePathInRepo is null");
			}
		}
		
		// Prepare  and get directory
		System.out.println ("some bla bla: "+(new Date().getTime() - k));
		k = new Date().getTime();
		
		if (null!=monitor) {
			monitor.beginTask("Getting file "+filePathInRepo, 1);
		}

		SVNUrl url = buildFullURLToFile (filePathInRepo);
		
		System.out.println ("build path: "+(new Date().getTime() - k));
		k = new Date().getTime();
		
		// Get revision
		SVNRevision peg = SVNRevision.getRevision(rev);
		
		System.out.println ("get rev: "+(new Date().getTime() - k));
		k = new Date().getTime();
		
		// Check whether the file is a file or a diectory may be appropriate at this point
		// because we compose container here
		ISVNInfo dir = svnClient.getInfo(url, peg, peg);
		if (dir.getNodeKind() != SVNNodeKind.DIR) {
			// Returning null instead of exception
			return null;
		}
		
		// Get file out of the repository
		// Temporary dir for the container.
		File par = this.getRevisionDirectory(filePathInRepo, rev);
		
		System.out.println ("precheck: "+(new Date().getTime() - k));
		k = new Date().getTime();
		
		// getRevisionDirectory has just created par with mkdirs, so this normally holds and the
		// checkout runs.
		if (par.isDirectory()) {
			this.svnClient.checkout(url, par, peg, true);
		}

		System.out.println ("checkout: "+(new Date().getTime() - k));
		k = new Date().getTime();
		
		// Delete on exit:
		markDelFile (par.getParentFile().getParentFile());
		
		System.out.println ("markdel: "+(new Date().getTime() - k));
		k = new Date().getTime();
		
		return par;
	}
	
	/**
	 * Parent folder for temporary files.
	 */
	File tempParent=null;

	/**
	 * Store location. Must be created in project init!
	 */
	private File workingPlace;
	
	/**
	 * Returns (and creates if needed) the cache directory for the given path.
	 * @param name path in repository
	 * @param rev revision
	 * @return cache directory
	 * @throws IOException
	 */
	private File getRevisionDirectory(String name, String rev) throws IOException {
		// The .reqcvs folder from init() is reused when it exists. Otherwise each call makes a new
		// temp location.
		if(workingPlace!=null && workingPlace.exists()){
			tempParent = workingPlace;
		}
		else {
			// createTempFile creates a file, not a folder. The directory is therefore a sibling
			// with "_content" appended.
			tempParent = File.createTempFile("requality", "svnRevisions");
			tempParent=new File(tempParent.getAbsolutePath()+"_content");
			tempParent.mkdir();
		}
		
		// For name "trunk/doc" under base P this yields P/cache/trunk/doc/svn.
		File newDir = new File (tempParent.getAbsolutePath()+'/'+"cache", name);
		newDir = new File (newDir.getAbsolutePath(), "svn");
		if (!newDir.exists()) {
			newDir.mkdirs();
		}
		return newDir;
	}
	
	
	
	/*
	 * (non-Javadoc)
	 * @see com.galdafen.requality.eclipse.cvs.ICVSClient#getFileContentFromRepoS(java.lang.String, java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public String getFileContentFromRepoS(String filePathInRepo, String rev,
			IProgressMonitor monitor) throws Exception {
		// The peg revision and the revision of interest are the same here.
		return getFileContentFromRepoS (filePathInRepo, rev, rev, monitor);
	}
	
	@Override
	public String getFileContentFromRepoS(String filePathInRepo, String pegRev, 
			String revOfIntrst, IProgressMonitor monitor) throws Exception {
		if (null==svnClient){
			throw new Exception ("getFileFromRepoS: repository client is null");
		}
		else {
			if (null==repoURL || repoURL.isEmpty()) {
				throw new Exception ("getFileFromRepoS: repository URL is null or empty");
			}
			if (null==filePathInRepo) {
				throw new Exception ("getFileFromRepoS: filePathInRepo is null");
			}
		}
		
		// Prepare  and get file content
		
		if (null!=monitor) {
			monitor.beginTask("Getting file "+filePathInRepo, 1);
		}

		SVNUrl url = buildFullURLToFile (filePathInRepo);

		// Get revision
		SVNRevision peg = SVNRevision.getRevision(pegRev);
		SVNRevision rev = SVNRevision.getRevision(revOfIntrst);
		
		// Parse input stream
		
		String str = null;
		// The operative revision comes before the peg revision in this call.
		InputStream is = svnClient.getContent(url, rev, peg);
		
		// For a ByteArrayInputStream, available() is the whole remaining length, so a single read
		// gets all bytes. The content is always decoded as UTF-8.
		if (is instanceof ByteArrayInputStream) {
			// A plain to-string conversion will return object info
			int num = ((ByteArrayInputStream)is).available();
			byte[] b = new byte[num];
			((ByteArrayInputStream)is).read(b);
			str = new String (b, "UTF-8");
		}
		else {
			// Collect all bytes first so that no character is split between reads
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The buffer is at least 4096 bytes, even when available() reports 0.
			byte b[] = new byte [Math.max(is.available(), 4096)];
			int numRead = is.read(b);
			while (numRead!=-1) {
				bytes.write(b, 0, numRead);
				numRead=is.read(b);
			}
			str = new String (bytes.toByteArray(), "UTF-8");
			
		}

		if (null!=monitor) {
			monitor.worked(1);
			monitor.done();
		}
		return str;
	}
	

	
	/*
	 * (non-Javadoc)
	 * @see com.galdafen.requality.eclipse.cvs.ICVSClient#getResourceRevisions(org.eclipse.core.resources.IResource, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public ArrayList<FileSpaceTimePoint> getResourceRevisions(
			IResource componentFile, IProgressMonitor monitor)
					throws Exception {
		return this.getResourceRevisions(componentFile, null, monitor);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.galdafen.requality.eclipse.cvs.ICVSClient#getResourceRevisions(org.eclipse.core.resources.IResource, java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public ArrayList<FileSpaceTimePoint> getResourceRevisions(
			IResource componentFile, String startRev, IProgressMonitor monitor) throws Exception {

		// Check inits
		if (null==svnClient) {
			throw new Exception ("getFileFromRepoF: repository client is null");
		}
		else {
			if (null==repoURL || repoURL.isEmpty()) {
				throw new Exception ("getFileFromRepoF: repository URL is null or empty");
			}
		}

		// Sub monitors
		SubProgressMonitor sbMonitor = null;
		if (monitor==null) {
			monitor=new NullProgressMonitor();
		}
		monitor.beginTask("File history", 3);

		// Initialize
		ArrayList <FileSpaceTimePoint> list = new ArrayList<FileSpaceTimePoint> ();
		FileSpaceTimePoint stp = null;

		sbMonitor = new SubProgressMonitor(monitor, 1);

		// teamProvider is set only by init(). When there is no storage, the resource variant's
		// string form supplies the path.
		IStorage st = teamProvider.getResourceVariant(componentFile).getStorage(sbMonitor);
		String fullPath = null;

		if (st==null){
			fullPath = teamProvider.getResourceVariant(componentFile).toString();
		} else {
			fullPath = st.getFullPath().toString();
		}

		sbMonitor.done();
		if (sbMonitor.isCanceled()) {
			// This is not a good way of doing that
			monitor.setCanceled(true);
			monitor.done();

			// Cancelled
			throw new InterruptedException();
		}

		sbMonitor=null;
		fullPath = fullPath.replaceFirst(":/", "://");
		fullPath = fullPath.replaceFirst(":\\d+$", "");
		fullPath = fullPath.replaceFirst(":///", "://");

		SVNUrl url = new SVNUrl(fullPath);

		// Log messages of file such as revision numbers and commit messages

		SVNRevision sRevision = null;
		// A null or empty start covers the history from revision 0.
		if (startRev==null || startRev.isEmpty()) {
			sRevision = this.rev0;
		}
		else {
			sRevision = SVNRevision.getRevision(startRev);
		}

		sbMonitor = new SubProgressMonitor(monitor, 1);
		sbMonitor.beginTask("Getting log messages", 1);

		SVNRevision eRevision = null;
		// An explicit current revision ends the log there. Otherwise the log ends at the working
		// copy's last changed revision.
		if (null!=this.currentRevision &&
				null!=this.revCURRENT) {
			eRevision = this.revCURRENT;
		}
		else {
			eRevision = SVNRevision.getRevision(this.getLocalCopyRevision(componentFile));
		}

		ISVNLogMessage svnLogMsgs[] = svnClient.getLogMessages(url, sRevision, eRevision);

		sbMonitor.worked(1);
		sbMonitor.done();
		if (sbMonitor.isCanceled()) {
			// This is not a good way of doing that
			monitor.setCanceled(true);
			monitor.done();

			throw new InterruptedException();
		}

		sbMonitor = null;

		if (svnLogMsgs==null) {
			throw new Exception ("null pointer when getting log messages");
		}
		
		ISVNInfo info=null;
		SVNRevision revision = null;
		
		// Now get detailed info about file revisions
		sbMonitor = new SubProgressMonitor(monitor, 1);
		// One unit of work per log message.
		sbMonitor.beginTask("Getting info out of log messages", svnLogMsgs.length);
		
		for (int i=0; i < svnLogMsgs.length; i++) {

			revision = SVNRevision.getRevision(svnLogMsgs[i].getRevision().toString());

			// Each revision is looked up with revCURRENT as peg when a current revision is set,
			// otherwise with HEAD.
			if (null!=this.currentRevision &&
			null!=this.revCURRENT) {
				info = svnClient.getInfo(url, revision, revCURRENT);
			}
				else {
					info = svnClient.getInfo(url, revision, revHEAD);
				}
			stp = new FileSpaceTimePoint();
			// Path relative to the repository root
			stp.setPath(info.getUrlString().replaceFirst(repoURL, ""));
			stp.setRevision(String.valueOf(info.getRevision().getNumber()));
			stp.setEpochTimeSec(info.getLastChangedDate().getTime());
			stp.setMessage(svnLogMsgs[i].getMessage());
			stp.setAuthor(svnLogMsgs[i].getAuthor());
			list.add(stp);
			stp=null;

			sbMonitor.worked(1);
			if (sbMonitor.isCanceled()) {
				// This is not a good way of doing that
				monitor.setCanceled(true);
				monitor.done();

				throw new InterruptedException();
			}
		}
		
		sbMonitor.done();
		return list;
	}
	
	


	
	/*
	 * (non-Javadoc)
	 * @see com.galdafen.requality.eclipse.cvs.ICVSClient#init(org.eclipse.core.resources.IProject)
	 */
	@Override
	public void init(IProject proj) throws Exception {
		if (null==proj) {
			throw new Exception ("NULL project");
		}
		
		// The project is stored before the provider check, so it stays set even when init()
		// throws.
		this.project = proj;

		long k = new Date().getTime();

		// Identify team provider
		RepositoryProvider tProv = RepositoryProvider.getProvider(project, CVCLOverSubclipsePlugin.ID);

		if (!(tProv instanceof SVNTeamProvider)) {
			// Currently Subclipse only
			throw new Exception ("Team provider seems to be NOT Subclipse, but should BE Subclipse");
		}

		System.out.println ("svn team: "+(new Date().getTime() - k));
		k = new Date().getTime();

		teamProvider = (SVNTeamProvider)tProv;

		// Open the working place
		String projectAbsolutePath = 
				new File (project.getWorkspace().getRoot().getLocation().toFile().toString()+
						"/"+project.getFullPath().toString()).
						getAbsolutePath()
						;

		
		// An existing .reqcvs folder is reused. A CVSException is thrown only when creating it
		// fails.
		workingPlace = new File (projectAbsolutePath+"/.reqcvs/");
		if(!workingPlace.exists()){
			if(!workingPlace.mkdir()){
				throw new CVSException("Cannot create folder "+workingPlace.getAbsolutePath());
			}
		}

		// Setup repository URL
		repoURL =  teamProvider.getSVNWorkspaceRoot().getRepository().getRepositoryRoot().toString();

		// Strip trailing slash
		if (repoURL.charAt(repoURL.length()-1) == '/') {
			repoURL = repoURL.substring (0, repoURL.length()-1);
		}

		System.out.println ("end of init : "+(new Date().getTime() - k));
		k = new Date().getTime();

	}
	
	/*
	 * (non-Javadoc)
	 * @see com.galdafen.requality.eclipse.cvs.ICVSClient#setCurrentRevision(java.lang.String)
	 */
	@Override
	public void setCurrentRevision(String rev) throws Exception {
		this.currentRevision = rev;
		// null, "HEAD" and "-2" all mean HEAD. currentRevision is cleared, so getResourceRevisions
		// ends the log at the local copy revision and uses HEAD as peg.
		if (null==this.currentRevision || this.currentRevision.compareTo("HEAD")==0 || this.currentRevision.compareTo("-2")==0) {
			this.currentRevision = null;
			revCURRENT = this.revHEAD;
		}
		else {
			revCURRENT = SVNRevision.getRevision(rev);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.galdafen.requality.eclipse.cvs.ICVSClient#getLocalCopyRevision(org.eclipse.core.resources.IResource)
	 */
	@Override
	public String getLocalCopyRevision(IResource componentFile) throws Exception {
		// Get SVN info
		try {
			// The path is the workspace location plus the resource's full path, with separators
			// converted to the platform's.
			String str=this.project.getWorkspace().getRoot().getLocation().toFile().toString()+componentFile.getFullPath().toString();
			str=str.replace('/', File.separatorChar);
			return svnClient.getInfo(new File(str)).getLastChangedRevision().toString();
		} catch (SVNClientException ex) {
			ex.printStackTrace();
			// An SVN failure gives null instead of an exception.
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.galdafen.requality.eclipse.cvs.ICVSClient#commit(org.eclipse.core.resources.IFile, java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void commit(IFile file, String commitMessage, IProgressMonitor monitor)
			throws Exception {
		if (null==monitor) {
			monitor=new NullProgressMonitor ();
		}

		//-------------------------------------------------------------------------------
		// Commit
		
		// CVS-over-Subclipse native approach
		IResource resources[] = new IResource [1];
		resources[0]= file;

		try {
			// Only this one file is checked in.
			teamProvider.checkin(resources, commitMessage, false, IResource.DEPTH_ONE, monitor);
		} 
		catch (Exception ex) {
			// When the monitor was cancelled, a failure is reported as InterruptedException. Other
			// failures are rethrown unchanged.
			if (monitor.isCanceled()) {
				monitor.done();
				throw new InterruptedException();
			}
			else {
				throw (ex);
			}
		}
		
		// TODO: wait for the repository?
		if (monitor.isCanceled()) {
			monitor.done();
			throw new InterruptedException();
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.galdafen.requality.eclipse.cvs.ICVSClient#getRepoURL()
	 */
	@Override
	public String getRepoURL() {
		return repoURL;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.galdafen.requality.eclipse.cvs.ICVSClient#getRelativePathAndLatestRevForAFile(org.eclipse.core.resources.IFile)
	 */
	@Override
	public String[] getRelativePathAndLatestRevForAFile(IFile componentFile) throws Exception {

		// Null pointer case 
		if (null==this.teamProvider) {
			// repoURL is cleared as well, so the methods that check it fail until init() runs
			// again.
			this.repoURL = null;
			throw new CVSException ("Team provider pointer is null");
		}

		String filePathInRepo =
				teamProvider.getResourceVariant(componentFile).getStorage(null).getFullPath().toString(); 

		// result[0] is the file path with the repository part removed. result[1] is the text after
		// the second colon, or null when there is none.
		String partsF[] = filePathInRepo.split(":");
		String partsR[] = repoURL.split(":/");

		if (!partsF[1].startsWith(partsR[1])) {
			throw new CVSException("File seems to be not within given repository (repository/file URLs mismatch)");
		}

		String [] result = new String [2];
		result[0] = partsF[1].replaceFirst(partsR[1], "");

		if (partsF.length>=3 && partsF[2]!=null) {
			result[1] = partsF[2];
		}
		else {
			result[1] = null;
		}

		return result;
	}	

	/**
	 * Just a demo of how Subclipse works
	 */
	@Override
	public String scratchYard(File  file, String commitMessage) {
		try {
			File files[] = new File [1];
			files[0] = file;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Always returns an empty string.
		return "";
	}

	/*
	 * Build full SVN Sub client compatible URL for a given file 
	 */
	private SVNUrl buildFullURLToFile(String filePathInRepo) throws Exception {
		SVNUrl url = null;

		if(filePathInRepo.charAt(0)=='/') {
			url = new SVNUrl(repoURL + filePathInRepo);
		}
		else{
			// File URLs do not start from slash
			url = new SVNUrl(repoURL + "/" + filePathInRepo);
		}

		return url;
	}

	@Override
	public void excludeDotReqCSVDir() throws Exception {
		// Needs both the adapter from construct() and the project from init().
		if(this.svnClient !=null && 
				this.project !=null) {
			File projectFile=new File(project.getWorkspace().getRoot().getLocation().toFile().toString()+"/"+project.getFullPath().toString());
			this.svnClient.addToIgnoredPatterns(projectFile, ".reqcvs");
		} else {
			throw new Exception("The CSV client has not been properly or successfully initialized.");
		}
	}

}
