/*
 * Wraps the project names as a response value. Equality, hash and text come from the list alone. A
 * null list hashes to 0 and equals only another AttributeList-style holder of the same class with
 * null.
 */
package com.galdafen.requality.api.services.project.output;

import com.galdafen.requality.api.models.JsonOutputBase;

import java.util.List;

/**
 * Names of the open projects.
 */
public class ProjectList extends JsonOutputBase {
	private List<String> projects;

	public ProjectList(List<String> projects) {
		// The list is stored as passed, not copied, so the caller's later changes show through.
		this.projects = projects;
	}

	public List<String> getProjects() {
		return projects;
	}

	@Override
	public int hashCode() {
		return projects == null ? 0 : projects.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ProjectList other = (ProjectList) obj;
		return projects == null ? other.projects == null : projects.equals(other.projects);
	}

	@Override
	public String toString() {
		return "ProjectList " + projects;
	}
}
