/*
 * Tree node that, when constructed, stores the current operating-system user name as a string
 * _author attribute, read from the user.name system property with an empty string when it is
 * unset.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;

import java.util.UUID;

public class Comment extends TreeNode {

	public static final String TYPE_NAME = "Comment";

	public static final String ATTR_AUTHOR = "_author";

	public Comment() {
		this(null, null);
	}

	public Comment(TreeDB treedb, UUID uuid) {
		super(treedb, uuid);
		this.rawPutAttribute(new Attribute(
				this,
				AttributeType.STRING,
				ATTR_AUTHOR,
				System.getProperty("user.name", "")));
	}
}
