/*
 * Copies foreign ids from a ReqIF export onto requirement nodes as a "ForeignID" attribute.
 * applySettings loads the file named under PATH and maps each tree database resource name to a
 * specification. performAction runs inside execute's transaction: it looks up the specification
 * for the node's database, builds origin maps, and writes the mapped id to each node whose stored
 * id differs.
 */
package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.ReqIFConverter;
import com.galdafen.requality.tools.reqif.ReqIFModel;
import com.galdafen.requality.tools.reqif.Specification;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MassDoorsIDImporter extends AbstractNodeOperation {
	public static String SPEC = "com.galdafen.pm.specifications", TREEDBS = "com.galdafen.pm.treedbs",
			PATH = "com.galdafen.requality.reqIFFIleName";

	public static final String ID = "com.galdafen.requality.doorsIdImporter";
	private ReqIFModel model;
	private Map<String, Specification> ss = null;

	public MassDoorsIDImporter() {
		super("Sets foreign ids on nodes");
	}

	@Override
	public String getName() {
		return "Doors Id Importer";
	}

	Map<String, String> setts = null;

	@Override
	public void applySettings(Map<String, String> args) {
		setts = args;
		model = null;
		String path = setts.get(PATH);
		ss = null;
		// Without a path, both model and ss stay null and performAction does nothing.
		if (path != null) {
			File f = new File(path);
			File p = f.getParentFile();
			model = new ReqIFModel(p.toURI().toString());
			try {
				// SPEC and TREEDBS are "|||"-separated lists paired by index. For example, SPEC
				// "s1|||s2" with TREEDBS "a|||b" maps the specification with id s2 to database b.
				String[] specs = setts.get(SPEC).split("\\|\\|\\|");
				String[] dbs = setts.get(TREEDBS).split("\\|\\|\\|");

				FileInputStream fis = new FileInputStream(f);
				try {
					model.loadDoors(ReqIFConverter.loadDoc(fis));
					ss = new HashMap<String, Specification>();
					for (Specification si : model.getSpecifications()) {
						for (int i = 0; i < specs.length; i++) {
							if (si.getId().equals(specs[i])) {
								ss.put(dbs[i], si);
							}
						}
					}
				} finally {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void performAction(TreeNode root) {
		if (ss == null) {
			return;
		}
		Specification s = ss.get(root.getTreeDB().getResName());
		model.buildOriginMaps(s, root.getTreeDB(), ReqIFModel.ORIGIN);

		// The walk starts at the requirement type root of root's database, whatever node was
		// passed in.
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(root.getTreeDB().getNode(Requirement.getTypeRootQId()));
		for (Iterator<TreeNode> it = dftw.iterator(); it.hasNext();) {
			TreeNode node = it.next();
			String fid = model.getFidMapping(root.getTreeDB()).get(node.getUUId());
			if (fid != null) {
				String sfid = node.attrs().getStringAttributeValue("ForeignID");
				// Nodes that already carry the same id are skipped without a commit.
				if (sfid != null && sfid.equals(fid)) {
					continue;
				}
				node.attrs().setConstAttribute("ForeignID", fid, 0);
				node.commitAttributes();
			}
		}

	}

}
