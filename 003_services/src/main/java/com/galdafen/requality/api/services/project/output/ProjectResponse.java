/*
 * Answers with a project's name and its root node's identifiers. The constructor turns the
 * TreeNode into an IDMapping at once. Equality and hash then use only the name and that mapping,
 * through Objects.equals and Objects.hash, which accept null fields.
 */
package com.galdafen.requality.api.services.project.output;

import com.galdafen.requality.api.models.IDMapping;
import com.galdafen.requality.api.models.JsonOutputBase;
import com.galdafen.requality.core.TreeNode;

import java.util.Objects;

/**
 * A project: its name and the identifiers of its root node.
 */
public class ProjectResponse extends JsonOutputBase {
	private String name;
	private IDMapping root;

	public ProjectResponse(String name, TreeNode root) {
		this.name = name;
		// Only what IDMapping.fromNode returns is kept; the response holds no TreeNode field. So
		// two responses built from different node objects with equal mappings compare equal.
		this.root = IDMapping.fromNode(root);
	}

	public String getName() {
		return name;
	}

	public IDMapping getRoot() {
		return root;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, root);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ProjectResponse other = (ProjectResponse) obj;
		return Objects.equals(name, other.name) && Objects.equals(root, other.root);
	}

	@Override
	public String toString() {
		return "ProjectResponse [name=" + name + ", root=" + root + "]";
	}
}
