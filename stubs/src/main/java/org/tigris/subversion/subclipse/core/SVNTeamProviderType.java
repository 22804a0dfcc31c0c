// Stand-in for Subclipse's SVNTeamProviderType, written for this project (Subclipse is served by no
// registry). Like Subclipse, it shares a project whose folder is an SVN working copy when the
// project comes into the workspace (import, checkout).
package org.tigris.subversion.subclipse.core;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.team.core.TeamException;

/**
 * Type of the SVN team provider (extension org.eclipse.team.core.repository, typeClass)
 */
public class SVNTeamProviderType extends RepositoryProviderType {

	/**
	 * Called by the team plug-in for an unshared project in which the SVN metadata
	 * (metaFilePaths) appeared: maps the project to SVNTeamProvider when the metadata stands
	 * in the project's own folder, in a job, since the workspace is locked during the call
	 */
	@Override
	public void metaFilesDetected(final IProject project, IContainer[] containers) {
		for (IContainer container : containers) {
			if (container.equals(project)) {
				new Job("Sharing " + project.getName() + " through SVN") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						try {
							RepositoryProvider.map(project, SVNTeamProvider.ID);
						} catch (TeamException ex) {
							return ex.getStatus();
						}
						return Status.OK_STATUS;
					}
				}.schedule();
			}
		}
	}
}
