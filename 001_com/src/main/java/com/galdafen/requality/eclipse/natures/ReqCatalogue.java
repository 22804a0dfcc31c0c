/*
 * Adds and removes the checker builder (EclipseChecker.BUILDER_ID) in the build spec of the
 * project the platform binds through setProject, so that project must be set before configure or
 * deconfigure runs. Both methods rewrite the project description and store it with setDescription.
 */
package com.galdafen.requality.eclipse.natures;

import com.galdafen.requality.eclipse.core.EclipseChecker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Nature of a Requality project (a requirements catalogue). Only projects with this nature are
 * tracked; configuring it puts the checkers builder into the project's build spec, as in the
 * .project files that FilesTracker writes.
 */
public class ReqCatalogue implements IProjectNature {

	public static final String ID = "com.galdafen.requality.natures.reqcatalogue";

	private IProject project;

	@Override
	public void configure() throws CoreException {
		IProjectDescription desc = project.getDescription();
		ICommand[] commands = desc.getBuildSpec();
		// If the builder is already in the spec, configure returns without change, so configuring
		// twice does not add it twice.
		for (ICommand command : commands) {
			if (command.getBuilderName().equals(EclipseChecker.BUILDER_ID))
				return;
		}
		ICommand command = desc.newCommand();
		command.setBuilderName(EclipseChecker.BUILDER_ID);
		ICommand[] newCommands = new ICommand[commands.length + 1];
		// The existing commands move one place right so the checker builder runs first; for
		// example, a spec [A, B] becomes [checker, A, B].
		System.arraycopy(commands, 0, newCommands, 1, commands.length);
		newCommands[0] = command;
		desc.setBuildSpec(newCommands);
		project.setDescription(desc, null);
	}

	@Override
	public void deconfigure() throws CoreException {
		IProjectDescription desc = project.getDescription();
		List<ICommand> commands = new ArrayList<ICommand>();
		// Every entry with the builder id is dropped, duplicates included, and the other entries
		// keep their order.
		for (ICommand command : desc.getBuildSpec()) {
			if (!command.getBuilderName().equals(EclipseChecker.BUILDER_ID))
				commands.add(command);
		}
		desc.setBuildSpec(commands.toArray(new ICommand[0]));
		project.setDescription(desc, null);
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}

}
