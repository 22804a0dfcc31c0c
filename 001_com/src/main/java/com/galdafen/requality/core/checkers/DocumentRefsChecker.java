/*
 * Reports a problem for each location UUID in a Document's location index map that no longer
 * resolves to a node in the document's tree DB. It always returns true, so it never removes a node
 * from the container's checked set.
 */
package com.galdafen.requality.core.checkers;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.Document;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Чекер для проверки ссылок документов на локации. Проверяется наличие локаций в
 * документе.
 * 
 */
public class DocumentRefsChecker implements IChecker {

	@Override
	public boolean check(TreeNode node, List<IMark> result) {
		// Disposed nodes, untyped nodes and nodes of any type other than Document are passed over
		// with no marks.
		if (node.isDisposed() || node.getType() == null || !node.getType().equals("Document"))
			return true;

		if (node.getType().equals("Document")) {
			Document d = (Document) node;
			Map<UUID, Integer> inds = d.getLocationIndexMap();
			if (inds == null)
				return true;
			for (UUID uid : inds.keySet()) {
				// For example, a map holding two UUIDs, one of which is gone from the DB, yields
				// one problem naming the document's qualified id and the missing UUID.
				if (d.getTreeDB().getNode(uid) == null)
					result.add(new CheckerProblem(d, "Location in " + d.getQualifiedId() + " with Id: " + uid + " was missing"));
			}
		}

		return true;
	}

}
