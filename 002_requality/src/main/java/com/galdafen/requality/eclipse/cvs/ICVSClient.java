package com.galdafen.requality.eclipse.cvs;

import com.galdafen.requality.core.FileSpaceTimePoint;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An abstract interface for plugin
 * *
 */
public interface ICVSClient {

    /**
     * Get server name, used in config
     * *
     *
     * @return client identifier
     */
    public String getID();

    /**
     * Takes the repository URL and server path explicitly and returns the whole content as one
     * String.
     */
    public String getFileContentFromRepoS(String repositoryURL, String serverPath, IProgressMonitor monitor) throws Exception;

    /**
     * Same as the form above, but for the given version instead of the default one.
     */
    public String getFileContentFromRepoS(String repositoryURL, String serverPath, String version, IProgressMonitor monitor) throws Exception;

    /**
     * CVSManager calls this with a null monitor, so implementations must accept one. The returned
     * list is copied into a HashSet, so its order is not kept.
     */
    public ArrayList<FileSpaceTimePoint> getResourceRevisions(IResource resource, IProgressMonitor monitor) throws Exception;

    /**
     * CVSManager passes a null version when none is specified, and always a null monitor. Both
     * must be accepted. It calls this for files and containers alike.
     */
    public ArrayList<FileSpaceTimePoint> getResourceRevisions(IResource p, String version, IProgressMonitor monitor) throws Exception;

    /**
     * Initializes connection between repository and client
     * *
     *
     * @param forProject project repo client will point to - preferred way
     * @throws Exception for unpredicteble things
     */
    public void init(IProject forProject) throws Exception;

    /**
     * Returns revision number of local copy
     * *
     *
     * @param fileToCheck resource to check version of
     * @return string containing revision (or null for error)
     * @throws Exception for unpredicteble things
     */
    public String getLocalCopyRevision(IResource fileToCheck) throws Exception;

    /**
     * Upload file to the repository
     * *
     *
     * @param file file to commit
     * @param message commit message
     * @param monitor progress monitor
     * @throws Exception for unpredicteble things
     */
    public void commit(IFile file, String message, IProgressMonitor monitor) throws Exception;

    /**
     * Returns repo URL
     * *
     *
     * @return repo url
     */
    public String getRepoURL();

    /**
     * Returns relpath and revision string
     * *
     *
     * @param ifile Eclipse file
     * @return array of 2 elements: first one is relative path regarding tp:/serverName/components/files/pkg
     *         secon element - is current revision
     * @throws Exception for unpredicteble things
     */
    public String[] getRelativePathAndLatestRevForAFile(IFile ifile) throws Exception;

    /**
     * Excludes .reqcvs from the revision management system
     * *
     */
    public void excludeDotReqCSVDir() throws Exception;

    /**
     * Exports a container of the given version from the repository
     */
    public File getContainerFromRepoS(String repositoryURL, String version, IProgressMonitor monitor) throws Exception;

    /**
     * Sets the revision the history is read up to (null, "HEAD" or "-2" for the head)
     */
    public void setCurrentRevision(String rev) throws Exception;

    /**
     * A try-out of the client on a file
     */
    public String scratchYard(File file, String message);
}
