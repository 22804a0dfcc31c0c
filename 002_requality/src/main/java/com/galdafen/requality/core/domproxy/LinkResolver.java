/*
 * Resolves a reference string from a node to tree nodes. It first treats the string as a QId in
 * the node's tree database and, failing that, as an XPath evaluated over a read-only dom4j view of
 * the tree. The view document is built once per resolver from the root node's wrapper and reused
 * on later calls. resolveSingle takes the first hit of resolve, and verify tests whether a given
 * node is what the path denotes.
 */
package com.galdafen.requality.core.domproxy;

import com.galdafen.requality.core.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.XPath;

	/**
	 * LinkResolver resolves idrefs, qidrefs and xpathrefs.
	 */
	public class LinkResolver {
		
		Document proxy = null;
	
		/**
		 * @param targ
		 * @param path
		 * @return first found (or null)
		 */
		public TreeNode resolveSingle(TreeNode targ, String path) {
			TreeNode[] res = resolve(targ, path);
			if (res != null && res.length > 0)
				return res[0];
			return null;
		}

		/**
		 * @param targ
		 * @param path
		 * @return null if nothing found, otherwise array result (may be multiple - xpath)
		 */
		public TreeNode[] resolve(TreeNode targ, String path) {
			try {
				// A null result also falls through, so a string that is not a known QId is tried
				// as XPath.
				TreeNode sres = targ.getTreeDB().getNode(path);
				if (sres != null)
					return new TreeNode[] { sres };
			} catch (Exception e) {
				// proceed to xpath resol
			}

			if (proxy == null) {
				proxy = DocumentHelper.createDocument(RequalityElement.toElement(targ.getTreeDB().getRootNode()));
			}
			// Wrappers are shared by all resolvers through RequalityElement's static map, so the
			// root wrapper is pointed at this resolver's document before each evaluation.
			RequalityElement.toElement(targ.getTreeDB().getRootNode()).setDocument(proxy);

			RequalityElement rer = RequalityElement.toElement(targ);
			XPath xpath;
			try {
				xpath = proxy.createXPath(path);
			} catch (InvalidXPathException icpe) {
				return null;
			}
			try {
				// The node's own element is the XPath context, so relative paths start from it. A
				// node-set result is mapped back to the wrapped tree nodes, and an empty set gives
				// null.
				Object result = xpath.evaluate(rer);
				if (result instanceof Collection) {
					List<TreeNode> res = new ArrayList<TreeNode>();
					for (Object re : ((Collection) result)) {
						res.add(((RequalityElement) (Element) re).getWrappedTreeNode());
					}
					if (res.size() == 0)
						return null; 
					return res.toArray(new TreeNode[]{});
				} else if (result instanceof RequalityElement) {
					return new TreeNode[]{((RequalityElement) result).getWrappedTreeNode()};
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return null;
		}

		/**
		 *	Make sure node targ available in context specified in path 
		 *
		 */
		public boolean verify(TreeNode targ, String path) {
			try {
				TreeNode sres = targ.getTreeDB().getNode(path);
				// A QId hit counts as verified only when it is the very node being checked.
				if (sres != null)
					return sres.equals(targ);
			} catch (Exception e) {
				// proceed to xpath resol
			}

			if (proxy == null) {
				proxy = DocumentHelper.createDocument(RequalityElement.toElement(targ.getTreeDB().getRootNode()));
			}
			RequalityElement.toElement(targ.getTreeDB().getRootNode()).setDocument(proxy);

			RequalityElement.toElement(targ);
			XPath xpath;
			try {
				xpath = proxy.createXPath(path);
			} catch (InvalidXPathException icpe) {
				return false;
			}
			return xpath.matches(RequalityElement.toElement(targ));
		}
	}
