/*
 * Publishes a web service for RPCInterface with read-only queries over the ResManager's projects:
 * project names, user-visible requirement names, and whether an id resolves. An unknown project
 * gives null or false.
 */
package com.galdafen.requality.core.api;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.jws.WebService;

@WebService(endpointInterface = "com.galdafen.requality.core.api.RPCInterface")
public class ReqService implements RPCInterface {

	ResManager resManager;

	public ReqService(ResManager resManager) {
		this.resManager = resManager;
	}

	@Override
	public String[] getProjectNames() {
		String[] ret = new String[resManager.getTreeDBs().length];
		int i = 0;
		for (TreeDB db : resManager.getTreeDBs()) {
			ret[i++] = db.getName();
		}
		return ret;
	}

	@Override
	public String[] getIds(String proj) {
		// Resolves the requirement root with Path.QID alone and returns getUserVisibleName(true)
		// for each visited node.
		for (TreeDB db : resManager.getTreeDBs()) {
			if (db.getName().equals(proj)) {
				DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(db.getNode(Requirement.getTypeRootQId(),
						Path.QID));
				Iterator<TreeNode> it = dftw.iterator();
				List<String> ids = new LinkedList<String>();
				while (it.hasNext()) {
					ids.add(it.next().getUserVisibleName(true));
				}
				return ids.toArray(new String[0]);
			}
		}
		return null;
	}

	@Override
	public boolean isCorrect(String proj, String id) {
		for (TreeDB db : resManager.getTreeDBs()) {
			if (db.getName().equals(proj)) {
				// True when the id resolves in any of the Path.QID, Path.UV or Path.XPATH modes.
				return db.getNode(id, Path.QID | Path.UV | Path.XPATH) != null;
			}
		}
		return false;
	}
}
