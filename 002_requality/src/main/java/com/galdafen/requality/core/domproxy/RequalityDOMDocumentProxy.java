/*
 * A dom4j document whose root element is the wrapper of the requirement type root node. It keeps
 * the tree database it was built from.
 */
package com.galdafen.requality.core.domproxy;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.nodetypes.Requirement;

import org.dom4j.tree.DefaultDocument;

public class RequalityDOMDocumentProxy extends DefaultDocument{
	private static final long serialVersionUID = -3322564614313509740L;
	public TreeDB db;
	public RequalityDOMDocumentProxy(TreeDB db) {
		super(RequalityElement.toElement(db.getNode(Requirement.getTypeRootQId())));
		this.db = db;
	}
}
