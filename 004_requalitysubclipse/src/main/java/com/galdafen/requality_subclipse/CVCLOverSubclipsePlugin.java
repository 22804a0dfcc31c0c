/*
 * Keeps one Subclipse SVN client adapter, borrowed from a client manager that the constructor
 * starts. On each start, actualStart returns any adapter still held and borrows a new one.
 * getInstanceOfSVCClient hands out a client only once that adapter exists, and actualStop returns
 * it and then shuts the manager down. The adapter field is static, so every instance shares it.
 */
package com.galdafen.requality_subclipse;

import com.galdafen.requality.eclipse.cvs.CVSSourcePlugin;
import com.galdafen.requality.eclipse.cvs.ICVSClient;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.tigris.subversion.subclipse.core.SVNClientManager;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;

public class CVCLOverSubclipsePlugin extends CVSSourcePlugin {

	public static String ID = "org.tigris.subversion.subclipse.core.svnnature";

	// SVN Client Adapter
	private static ISVNClientAdapter svnCl = null;
	// Subclipse SVN Client Manager:
	private SVNClientManager svnClMng = null;

	/**
	 * The constructor
	 */
	public CVCLOverSubclipsePlugin() {
		super();
		// Client manager:
		svnClMng = new SVNClientManager();
		try {
			// If startup fails, the error is only printed and construction still completes.
			svnClMng.startup(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void actualStart(BundleContext bundleContext) throws Exception {
		// If SVN adapter is not null, return it to the pool
		if(null!=svnCl){
			// Returning the held adapter first means a restart never holds two adapters from the
			// pool.
			svnClMng.returnSVNClient(svnCl);
			svnCl=null;
		}
		svnCl=svnClMng.getSVNClient();
	}
	
	/**
	 * Getting the Subclipse SVN client adapter
	 * @return SVN client adapter
	 */
	public ISVNClientAdapter getSubclipseClientAdapter (){
		return svnCl;
	}

	public List<String> getSupportedTeamProvidersIDList() throws Exception {
		List<String> result = new ArrayList<String> ();
		result.add(ID);
		result.add("org.eclipse.team.svn.core.svnnature");
		return result;
	}
	
	@Override
	public ICVSClient getInstanceOfSVCClient() throws Exception {
		ICVSClient cvsClient = null;
		// This goes through the default plug-in instance, which sees the same static adapter.
		Object clientAdapter = ((CVCLOverSubclipsePlugin)CVCLOverSubclipsePlugin.getDefault()).
		getSubclipseClientAdapter();
		
		if (clientAdapter!=null) {
			cvsClient = new SVCSubclipseClient();
		}
			else {
				// Reached when actualStart has not yet supplied an adapter.
				throw new Exception ("The CVCL over Subclipse plug-in has been badly started");
			}
		return cvsClient;
	}

	protected void actualStop(BundleContext context) throws Exception {
		if(null!=svnCl){
			svnClMng.returnSVNClient(svnCl);
		}
		// The adapter is returned before shutdown, but svnCl keeps its reference.
		svnClMng.shutdown(null);
		svnClMng=null;
	}
	
}
