/*
 * Replaces numeric-looking child ids with newly generated ones, across two transactions. The first
 * pass gives each matching child a unique temporary id and records its generated id by UUID. The
 * second pass assigns the recorded ids.
 */
package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.RequalityCLI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class MassIDRenames extends AbstractNodeOperation {

	public MassIDRenames() {
		super("");
	}

	@Override
	public String getName() {
		return "Change numerical ids to temporary";
	}

	/**
	 * Matches digits, then at most one underscore, then digits: "12" and "3_4" match, and so does
	 * the empty string.
	 */
	Pattern p = Pattern.compile("[0-9]*[_]?[0-9]*");

	@Override
	public void performAction(TreeNode root) {

		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(root, true, true, true);
		Map<UUID, String> newIds = new HashMap<UUID, String>();

		for (TreeNode node : dftw) {
			TreeNode[] sch = node.getWorkChildren();
			Set<String> ids = new HashSet<String>();

			for (int i = 0; i < sch.length; i++) {
				String id = sch[i].getId();
				if (p.matcher(id).matches()) {
					String tempid = sch[i].getId() + "_temp";
					int cnt = 0;
					// cnt becomes the first suffix not used by a sibling, so "12" turns into
					// "12_temp0", or into "12_temp1" if "12_temp0" already exists.
					while (node.findWorkChild(tempid + cnt) != null) {
						cnt++;
					}
					// ids holds only the ids generated for this parent's children, so getNextId
					// sees the earlier siblings' picks.
					newIds.put(sch[i].getUUId(), RequalityCLI.getNextId(ids));
					ids.add(newIds.get(sch[i].getUUId()));
					sch[i].setId(tempid + cnt);
					sch[i].commitAttributes();
				}
			}
		}
		// This commits the transaction opened by execute; execute commits the new one after this
		// method returns.
		root.getTreeDB().commit();
		// Second pass in a new transaction: replace temporary ids with the generated ones
		root.getTreeDB().startTransaction("Change numerical ids to new generated");

		for (TreeNode node : dftw) {
			if (newIds.containsKey(node.getUUId())) {
				node.setId(newIds.get(node.getUUId()));
				node.commitAttributes();
			}

		}
	}

	@Override
	public void applySettings(Map<String, String> args) {

	}

}
