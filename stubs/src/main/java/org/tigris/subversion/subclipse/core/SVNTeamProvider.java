// Stand-in for Subclipse's SVNTeamProvider, written for this project (Subclipse is served by no
// registry). It marks a project as shared through SVN and does the work through SVNKit.
package org.tigris.subversion.subclipse.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.team.ResourceRuleFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.variants.IResourceVariant;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Team provider of projects whose folder is an SVN working copy
 */
public class SVNTeamProvider extends RepositoryProvider {

	/**
	 * Id the provider is registered under (extension org.eclipse.team.core.repository)
	 */
	public static final String ID = "org.tigris.subversion.subclipse.core.svnnature";

	@Override
	public String getID() {
		return ID;
	}

	/**
	 * Called when the project is mapped to this provider
	 * @throws TeamException when the project folder is no working copy
	 */
	@Override
	public void configureProject() throws CoreException {
		getSVNWorkspaceRoot().getRepository();
	}

	public void deconfigure() throws CoreException {
		// The provider keeps nothing in the project, so unmapping leaves nothing to undo
	}

	/**
	 * The workspace's own rules, as Subclipse gives: the default of a team provider locks the
	 * whole workspace for any change in the project, which also clashes with the jobs (refresh)
	 * scheduled for the project before it was shared
	 */
	@Override
	public IResourceRuleFactory getRuleFactory() {
		return new ResourceRuleFactory(ResourcesPlugin.getWorkspace()) {
		};
	}

	public SVNWorkspaceRoot getSVNWorkspaceRoot() {
		return new SVNWorkspaceRoot(getProject());
	}

	/**
	 * @return the repository item the working copy resource was checked out from, in the
	 * revision of the working copy
	 */
	public IResourceVariant getResourceVariant(IResource resource) throws TeamException {
		SVNInfo info = info(resource.getLocation().toFile());
		return new RemoteResource(info.getURL(), info.getRevision().getNumber(), info.getKind() == SVNNodeKind.DIR);
	}

	/**
	 * Commits the given working copy resources
	 * @param keepLocks true to keep the locks of committed files
	 * @param depth IResource.DEPTH_ZERO, DEPTH_ONE or DEPTH_INFINITE for folders
	 */
	public void checkin(IResource[] resources, String comment, boolean keepLocks, int depth,
			IProgressMonitor monitor) throws TeamException {
		SubMonitor sub = SubMonitor.convert(monitor, "Committing", 1);
		File[] paths = new File[resources.length];
		for (int i = 0; i < resources.length; i++) {
			paths[i] = resources[i].getLocation().toFile();
		}
		SVNDepth svnDepth = SVNDepth.INFINITY;
		if (depth == IResource.DEPTH_ZERO) {
			svnDepth = SVNDepth.EMPTY;
		} else if (depth == IResource.DEPTH_ONE) {
			svnDepth = SVNDepth.IMMEDIATES;
		}
		org.tmatesoft.svn.core.wc.SVNClientManager manager = org.tmatesoft.svn.core.wc.SVNClientManager.newInstance();
		try {
			manager.getCommitClient().doCommit(paths, keepLocks, comment, null, null, false, false, svnDepth);
		} catch (SVNException ex) {
			throw new TeamException(ex.getMessage(), ex);
		} finally {
			manager.dispose();
			sub.done();
		}
	}

	/**
	 * "svn info" of a working copy item, read from the working copy alone
	 */
	static SVNInfo info(File path) throws TeamException {
		org.tmatesoft.svn.core.wc.SVNClientManager manager = org.tmatesoft.svn.core.wc.SVNClientManager.newInstance();
		try {
			return manager.getWCClient().doInfo(path, SVNRevision.UNDEFINED);
		} catch (SVNException ex) {
			throw new TeamException(ex.getMessage(), ex);
		} finally {
			manager.dispose();
		}
	}

	/**
	 * A repository item in one revision. A file is its own storage; a folder has none.
	 */
	private static class RemoteResource implements IResourceVariant, IStorage {

		private final SVNURL url;
		private final long revision;
		private final boolean container;

		RemoteResource(SVNURL url, long revision, boolean container) {
			this.url = url;
			this.revision = revision;
			this.container = container;
		}

		public String getName() {
			return SVNPathUtil.tail(url.getPath());
		}

		public boolean isContainer() {
			return container;
		}

		public IStorage getStorage(IProgressMonitor monitor) {
			return container ? null : this;
		}

		public String getContentIdentifier() {
			return String.valueOf(revision);
		}

		public byte[] asBytes() {
			return getContentIdentifier().getBytes(StandardCharsets.UTF_8);
		}

		public InputStream getContents() throws CoreException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			org.tmatesoft.svn.core.wc.SVNClientManager manager = org.tmatesoft.svn.core.wc.SVNClientManager.newInstance();
			try {
				SVNRevision rev = SVNRevision.create(revision);
				manager.getWCClient().doGetFileContents(url, rev, rev, true, out);
			} catch (SVNException ex) {
				throw new TeamException(ex.getMessage(), ex);
			} finally {
				manager.dispose();
			}
			return new ByteArrayInputStream(out.toByteArray());
		}

		/**
		 * "URL:revision" as an Eclipse path, which folds "//" into "/" ("http:/host/repo/f:5").
		 * A URL without host keeps its "///" in the device part ("file:///repo/f:5"): folded, it
		 * could not be told from a URL with a host.
		 */
		public IPath getFullPath() {
			String text = url.toString() + ":" + revision;
			int i = text.indexOf(":///");
			if (i < 0) {
				return new Path(text);
			}
			return new Path(text.substring(0, i + 3), text.substring(i + 3));
		}

		public boolean isReadOnly() {
			return true;
		}

		public <T> T getAdapter(Class<T> adapter) {
			return null;
		}

		@Override
		public String toString() {
			return getFullPath().toString();
		}
	}
}
