// Stand-in for Subclipse's SVNWorkspaceRoot, written for this project (Subclipse is served by no
// registry). It reads the project's working copy through SVNKit.
package org.tigris.subversion.subclipse.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.team.core.TeamException;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * The SVN side of a shared project
 */
public class SVNWorkspaceRoot {

	private final IProject project;

	public SVNWorkspaceRoot(IProject project) {
		this.project = project;
	}

	/**
	 * @return the repository the project's working copy was checked out from
	 * @throws TeamException when the project folder is no working copy
	 */
	public SVNRepositoryLocation getRepository() throws TeamException {
		return new SVNRepositoryLocation(new SVNUrl(
				SVNTeamProvider.info(project.getLocation().toFile()).getRepositoryRootURL()));
	}
}
