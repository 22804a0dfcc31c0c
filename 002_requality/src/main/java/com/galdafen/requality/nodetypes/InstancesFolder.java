/*
 * Folder node that labels itself by its id and keeps an integer display status in the _dstatus
 * attribute. The status reads as 0 when unset, and writing it saves the attributes at once.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;

import java.util.UUID;

public class InstancesFolder extends TreeNode {

	public static final String TYPE_NAME = "InstancesFolder";

	public static final String ATTR_DISPLAY_STATUS = "_dstatus";

	public InstancesFolder() {
		super(null, null);
	}

	public InstancesFolder(TreeDB treedb, UUID uuid) {
		super(treedb, uuid);
	}

	@Override
	public String toString() {
		return getId();
	}

	@Override
	public TreeNode findChild(final String id) {
		return super.findChild(id);
	}

	public int getDisplayStatus() {
		return getIntAttributeValue(ATTR_DISPLAY_STATUS, 0);
	}

	/**
	 * Saves straight after the put, so no separate save call is needed for the new status to be
	 * stored.
	 */
	public void setDisplayStatus(int status) {
		putAttribute(new Attribute(getUUId(), AttributeType.INT,
				ATTR_DISPLAY_STATUS, status));
		saveAttributes();
	}
}
