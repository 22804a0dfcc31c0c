/*
 * Finds the repository client for a project's team provider and collects revision points for
 * projects and resources. Before it collects anything, initManagerWithProject creates the .reqcvs,
 * history and tmp folders under the project's file-system path, then looks up and initializes the
 * client. getCVSClient repeats that lookup on every revision query and overwrites svcClient each
 * time. Errors are kept in two places: the integer lastError, which indexes
 * CVCLMNGR_ERROR_MESSAGES and is set by the client and init paths, and the string lasterror, which
 * only getRevisions(IResource, String) sets.
 */
package com.galdafen.requality.eclipse.cvs;

import com.galdafen.requality.core.FileSpaceTimePoint;
import com.galdafen.requality.eclipse.Activator;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.team.core.RepositoryProvider;

/**
 * Class as manager for working with repository
 * for basic operations as synchronization, CRUD operations
 * and so on.
 */
@SuppressWarnings({"unused"})
public class CVSManager {
    // Holds the client from the most recent getCVSClient or initManagerWithProject call.
    private ICVSClient svcClient = null;
    private IProject project = null;
    // These path fields are assigned only by initManagerWithProject and stay null until it has
    // run.
    private File workingPlace = null;
    private String projectAbsolutePath = null;
    private File compHistoryFile = null;
    private File historyFolder = null;
    private File tempFile = null;
    private File tempFolder = null;

    // Copies the client's list into a HashSet, so entries equal under FileSpaceTimePoint's equals
    // are kept once; client exceptions propagate to the caller.
    private Set<FileSpaceTimePoint> getRevisions(ICVSClient man, IContainer p) throws CoreException, Exception {
        Set<FileSpaceTimePoint> list = new HashSet<FileSpaceTimePoint>();
        list.addAll(man.getResourceRevisions(p, null));

        return list;
    }

    // A null version is passed on to the client unchanged.
    public Set<FileSpaceTimePoint> getRevisions(IResource p) {
        return getRevisions(p, null);
    }

    // Text of the last exception caught by getRevisions(IResource, String), or null after a query
    // that succeeded.
    private String lasterror = null;

    public String getLastRevError() {
        return lasterror;
    }

    // Clears lasterror, then builds a fresh client for the resource's own project. Any exception
    // is caught here, including a missing team provider thrown by getCVSClient; its toString goes
    // into lasterror and an empty set is returned, so callers can tell failure from "no revisions"
    // only through getLastRevError.
    public Set<FileSpaceTimePoint> getRevisions(IResource p, String specificVersion) {
        try {
            lasterror = null;
            ICVSClient man = getCVSClient(p.getProject());
            Set<FileSpaceTimePoint> s = new HashSet<FileSpaceTimePoint>();
            if (man != null) {
                if (p instanceof IFile)
                    s.addAll(man.getResourceRevisions(p, specificVersion, null));
                else
                    s.addAll(man.getResourceRevisions(p, specificVersion, null));
            }
            return s;
        } catch (Exception e) {
            lasterror = e.toString();
        }

        // Collections.EMPTY_SET is immutable, unlike the HashSet returned on success, so callers
        // must not add to a result without checking which one they got.
        return Collections.EMPTY_SET;
    }

    // Merges revisions of the project's direct members, one query per member. Each query builds
    // its own client and absorbs its own errors. The catch below therefore handles only a failed
    // client lookup or members() call, and returns whatever was gathered before the failure.
    public Set<FileSpaceTimePoint> getRevisions(IProject p) {
        Set<FileSpaceTimePoint> list = new HashSet<FileSpaceTimePoint>();
        try {
            ICVSClient man = getCVSClient(p);
            if (man == null)
                return list;
            for (IResource r : p.members()) {
                list.addAll(getRevisions(r));
            }
        } catch (Exception e) {
            // Cannot update the history of the project, leaving fot now
            e.printStackTrace();
        }
        return list;
    }

    // Each code is an index into CVCLMNGR_ERROR_MESSAGES (19 entries, 0 to 18), so a new code
    // needs its message at the same position.
    public static final int CVCLMANAGER_OK = 0;             // no errors
    public static final int CVCLMANAGER_WORKINGPLACEFAILED = 1;     // failed to create/open .cvcl folder
    public static final int CVCLMANAGER_HISTORYFOLDERFAILED = 2;    // failed to create/open history folder
    public static final int CVCLMANAGER_TEMPFOLDERFAILED = 3;       // failed to create/open temp folder
    public static final int CVCLMANAGER_TEMPFILEFAILED = 4;         // failed to create/open temp file
    public static final int CVCLMANAGER_NOTIMPLEMENTED = 5;         // feature is not implemented yet
    public static final int CVCLMANAGER_REPOMISMATCH = 6;           // repoURL in project is miss-config
    public static final int CVCLMANAGER_PACKFOLDERFAILED = 7;       // failed to create/open package history
    public static final int CVCLMANAGER_FAILED = 8;                 // some error or exception
    public static final int CVCLMANAGER_COMPHISTFILEFAILED = 9;     // cannot create or open component history file
    public static final int CVCLMANAGER_NOTEAMPROVIDER = 10;        // no team provider is assigned for given project
    public static final int CVCLMANAGER_REPOINTERFACEFAILED = 11;   // Failed to setup or initialize repository interface
    public static final int CVCLMANAGER_REPO_AUTH_EFAILED = 12;     // User name/password is not correct
    public static final int CVCLMANAGER_OK_NO_PACKAGE_FOUND = 13;
    public static final int CVCLMANAGER_OK_NO_FILE_IN_REPO_OR_NO_CONNECTION = 14;
    public static final int CVCLMANAGER_OK_REV_MISMATCH = 15;
    public static final int CVCLMANAGER_OK_COMMIT_NO_CHANGES = 16;
    public static final int CVCLMANAGER_OK_REVERT_NO_COMPONENT_IN_REPO = 17;
    public static final int CVCLMANAGER_OK_REVERT_NO_CHANGES = 18;

    public static final String[] CVCLMNGR_ERROR_MESSAGES = {
            "OK",   // et 0
            "Failed to create/open .cvcl folder", // 1
            "Failed to create/open history folder", // 2
            "Failed to create/open temp folder", // 3
            "Failed to create/open temp file", // 4
            "The required feature is not implemented (either support for team provider in use is not built in CVCL manager" +
                    " or repository client is not comprehended)",  // et 5
            "File seems to be not within the given repository (repository/file URLs mismatch, the log might help)", // 6
            "Failed to create/open folder for package history", // 7
            "Some error has happened (the log might help)",     // 8
            "Failed to create/open component history file",    // 9
            "There is no team provider assigned to the project, CVCL manager cannot work without it.", //10
            "Repository interface has failed: either initialization problems, or reading history problem, or getting file problems", // 11
            "Repository authentication problems", // 12
            "The demanded package has not been found in aadl program. The reason might be the fact, that this package is new and has not been commited to the repository yet. Please, commit the local copy of the file.",
            "The CVCL was not able to get revision of the file. Either there is problem with connection to the repository or file is not in the repository yet. Try to roll in file to the repostory first.", //14
            "The local revision of the file is different from the revision in the repository. Please, update your local copy and then try again.", // 15
            "CVCL has not found any changes in the component, so there is nothing to commit.", //16
            "Component seems to be absent in the repository version of the file. Nothing to revert.",
            "CVCL has not found any changes in the component, so there is nothing to revert."
    };

    // getRevisions never resets this code, so after a failed revision query it may still hold an
    // earlier value.
    private int lastError = CVCLMANAGER_OK;

    public int getLastErrorCode() {
        return lastError;
    }

    // Looks up the provider, asks the Activator for a client by provider ID, then runs init and
    // excludeDotReqCSVDir. Failures of the first two steps set lastError and throw CVSException.
    // Exceptions from init or excludeDotReqCSVDir propagate unwrapped and leave lastError as it
    // was; success does not reset it.
    public ICVSClient getCVSClient(IProject pr) throws Exception {
        RepositoryProvider teamProvider = RepositoryProvider.getProvider(pr);
        if (teamProvider == null) {
            lastError = CVCLMANAGER_NOTEAMPROVIDER;
            lastError = CVCLMANAGER_NOTEAMPROVIDER;
            // The message comes from the table entry that the code indexes.
            throw new CVSException(CVCLMNGR_ERROR_MESSAGES[lastError]);
        }

        svcClient = Activator.getDefault().getSVCClientForTeamProvider(
                teamProvider.getID());

        if (svcClient == null) {
            lastError = CVCLMANAGER_NOTIMPLEMENTED;
            throw new CVSException("There is no support for the given team provider");
        }
        svcClient.init(pr);
        svcClient.excludeDotReqCSVDir();
        return svcClient;
    }

    // Runs in a fixed order: absolute path, then the three folders, then the client. A failure
    // throws with lastError set and keeps the folders and fields assigned up to that point.
    public void initManagerWithProject(IProject pr, UsernamePasswordDialog upD, boolean needLog) throws CVSException {
        lastError = CVCLMANAGER_OK;
        if (pr == null) {
            lastError = CVCLMANAGER_FAILED;
            throw new CVSException("Project pointer is null");
        }
        // Here we are going to do Java.io.file based work and Java.io.file works with pure paths. 
        // so we need to convert our pure paths like /PAR_Project/main/main_Package 
        // to Java file absolute path like "C:/ECLIPSE_HOME/Workspace/PAR_Project/main/main_Package"

        project = pr;
        // For example, root location /home/u/ws and full path /P join to /home/u/ws//P, which File
        // normalizes to /home/u/ws/P.
        projectAbsolutePath = (new File(project.getWorkspace().getRoot().getLocation().toFile().toString() +
                "/" + project.getFullPath().toString())).getAbsolutePath();

        workingPlace = new File(projectAbsolutePath + "/.reqcvs/");
        // mkdir creates only the last path level, so .reqcvs must exist before history and tmp are
        // created inside it.
        if (!workingPlace.exists()) {
            if (!workingPlace.mkdir()) {
                lastError = CVCLMANAGER_WORKINGPLACEFAILED;
                throw new CVSException("Cannot create folder " + workingPlace.getAbsolutePath());
            }
        }

        historyFolder = new File(workingPlace.getAbsolutePath() + "/history/");
        if (!historyFolder.exists()) {
            if (!historyFolder.mkdir()) {
                lastError = CVCLMANAGER_HISTORYFOLDERFAILED;
                throw new CVSException("Cannot create folder " + historyFolder.getAbsolutePath());
            }
        }

        tempFolder = new File(workingPlace.getAbsolutePath() + "/tmp/");
        if (!tempFolder.exists()) {
            if (!tempFolder.mkdir()) {
                lastError = CVCLMANAGER_TEMPFOLDERFAILED;

                throw new CVSException("Cannot create folder " + tempFolder.getAbsolutePath());
            }
        }

        // Repeats the getCVSClient lookup, but here init failures are wrapped and given a code of
        // their own.
        RepositoryProvider teamProvider = RepositoryProvider.getProvider(pr);
        if (teamProvider == null) {
            lastError = CVCLMANAGER_NOTEAMPROVIDER;
            lastError = CVCLMANAGER_NOTEAMPROVIDER;
            throw new CVSException(CVCLMNGR_ERROR_MESSAGES[lastError]);
        }

        svcClient = Activator.getDefault().getSVCClientForTeamProvider(
                teamProvider.getID());

        if (svcClient == null) {
            lastError = CVCLMANAGER_NOTIMPLEMENTED;
            throw new CVSException("There is no support for the given team provider");
        }
        try {
            svcClient.init(pr);
            svcClient.excludeDotReqCSVDir();
        } catch (Exception ex) {
            // The cause is attached with initCause, because the two-argument constructor would put
            // the cause's trace into the message instead of keeping it as a cause.
            CVSException locEx = new CVSException("Some exception during svcClient initialisation");
            locEx.initCause(ex);
            lastError = CVCLMANAGER_REPOINTERFACEFAILED;
            throw locEx;
        }

        // Success resets the code, undoing any value set earlier in this call.
        lastError = CVCLMANAGER_OK;
    }

    void scratchYard(String filename) {
    }

}
