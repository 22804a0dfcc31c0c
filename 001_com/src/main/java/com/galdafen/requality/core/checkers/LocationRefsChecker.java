/*
 * Checks requirement-to-location links in both directions. For a Location node it reports a
 * problem on the location's work parent when no requirement links to it. For Requirement and
 * TextNode nodes it copies the problems the tree DB holds for that node, then resolves each
 * location reference and reports targets that are missing or of the wrong type. It returns false
 * while locations are still loading or when the requirement lookup gives null, and
 * CheckerContainer then drops the node from its checked set.
 */
package com.galdafen.requality.core.checkers;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.Arrays;
import java.util.List;

/**
 * Чекер для проверки ссылок требований на локации. Проверяется наличие
 * локаций, на которые ссылаются требования. Также проверяется и сама локация на наличие
 * ссылки из требования.
 */
public class LocationRefsChecker implements IChecker {

	@Override
	public boolean check(TreeNode node, List<IMark> result) {
		if (node.isDisposed() || node.getType() == null || (!node.getType().equals("Requirement") && !node.getType().equals("TextNode")
				&& !node.getType().equals("Location")))
			return true;
		if (node.getType().equals("Location")) {
			// While the root tree reports that locations are loading, no marks are added and false
			// leaves the node unchecked.
			if (Location.isLoading(Instantiator.getRootTree(node.getTreeDB())))
				return false;
			Location l = (Location) node;
			Requirement[] reqs = l.getRequirements(true, false);

			if (reqs == null)
				return false;

			// An empty array, or a null in its first slot, counts as a location that no
			// requirement links to.
			if (reqs.length == 0 || reqs[0] == null) {
				reqs = l.getRequirements(false, false);
				result.add(new CheckerProblem(l.getWorkParent(), "Location with QId: " + l.getQualifiedId() + " was unlinked"));
			}

		} else {
			try {
				// TextNode nodes are also cast to Requirement; if the cast fails, the
				// ClassCastException becomes a problem mark instead of being thrown.
				Requirement req = (Requirement) node;
				IMark[] probs = req.getTreeDB().getCheckerProblems(req);
				// References are checked only when getCheckerProblems returns non-null; a null
				// skips the whole reference check.
				if (probs != null) {
					result.addAll(Arrays.asList(probs));

					List<ReferenceValue> locQIds = req.getLocationQIds();
					for (ReferenceValue qid : locQIds) {

						TreeDB db = req.getTreeDB();
						// A reference that fails to resolve is skipped here without a mark.
						if (qid.hasErrorsOnResolve(req.attrs()))
							continue;
						try {
	
							// Only the first resolved node is inspected; any exception in this
							// block, such as an empty result array, is printed and that reference
							// is skipped.
							TreeNode location = qid.getNodes(req.attrs())[0];
	
							if (location == null) {
								String fqid = qid.getRaw().toString();
	
								// The document id is taken by dropping the last path segment:
								// "doc/loc" becomes "doc", and an id with no slash is looked up as
								// it is, by qualified id or UUID. The problem goes on the document
								// if it is found, and otherwise on the requirement.
								if (fqid.contains("/"))
									fqid = fqid.substring(0, fqid.lastIndexOf("/"));
	
								TreeNode doc = db.getNode(fqid, Path.QID | Path.UUID);
	
								if (doc != null)
									result.add(new CheckerProblem(doc,
											"Location with QId: " + qid + " was not found in " + req.getQualifiedId()));
								else {
									result.add(new CheckerProblem(req,
											"Location with QId: " + qid + " and related document were not found in " + req.getQualifiedId()));
								}
							} else {
								if (!location.getType().equals("Location"))
									result.add(new CheckerProblem(req, "Location with QId: " + qid + " has wrong type " + location.getType()));
							}
	
						} catch (Exception e) {
							e.printStackTrace();
						}
	
					}
				}
			} catch (ClassCastException e) {
				result.add(new CheckerProblem(node, "Cannot load class for " + node.getQualifiedId()));
			}
		}
		return true;
	}
}
