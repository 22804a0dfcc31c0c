// Stand-in for Subclipse's SVNClientManager, written for this project (Subclipse is served by no
// registry). It keeps a pool of SVN clients that hand their work to SVNKit.
package org.tigris.subversion.subclipse.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.SVNKitClientAdapter;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;

/**
 * Hands out SVN clients and takes them back for reuse
 */
public class SVNClientManager {

	private final List<ISVNClientAdapter> pool = new ArrayList<ISVNClientAdapter>();

	/**
	 * Sets up repository access over http(s)://, svn:// and file://
	 */
	public void startup(IProgressMonitor monitor) {
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	/**
	 * @return a client from the pool, or a new one when the pool is empty
	 */
	public synchronized ISVNClientAdapter getSVNClient() {
		if (pool.isEmpty()) {
			return new SVNKitClientAdapter();
		}
		return pool.remove(pool.size() - 1);
	}

	public synchronized void returnSVNClient(ISVNClientAdapter client) {
		pool.add(client);
	}

	/**
	 * Closes the clients in the pool
	 */
	public synchronized void shutdown(IProgressMonitor monitor) {
		for (ISVNClientAdapter client : pool) {
			if (client instanceof SVNKitClientAdapter) {
				((SVNKitClientAdapter) client).dispose();
			}
		}
		pool.clear();
	}
}
