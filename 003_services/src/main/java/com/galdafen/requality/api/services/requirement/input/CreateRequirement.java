package com.galdafen.requality.api.services.requirement.input;

import com.galdafen.requality.api.models.JsonInputAttributes;

/**
 * Request to create a node: the parent (qualified id), the node type, the id (optional: a free one
 * is chosen when empty) and the attributes to set.
 */
public class CreateRequirement extends JsonInputAttributes {
	/**
	 * A qualified id such as "/Requirements". An unknown parent is answered with parent_not_found.
	 */
	private String parent;
	private String type;
	/**
	 * When this is null, the server picks the next free id. For example, R2 follows R1.
	 */
	private String id;

	public String getParent() {
		return parent;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}
}
