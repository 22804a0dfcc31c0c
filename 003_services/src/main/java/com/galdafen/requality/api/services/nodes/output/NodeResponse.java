/*
 * Builds a JSON view of a tree node: its identifiers, shown parent, attributes and, up to a
 * requested depth, its shown children as nested responses. The constructor recurses over the
 * children, and each child level lowers the depth by one, while -1 means no limit. Children are
 * keyed by id, except those whose work parent is a virtual node, which get a slash-joined path of
 * virtual ancestor ids. Equality and hashing cover every field, including the whole child subtree.
 */
package com.galdafen.requality.api.services.nodes.output;

import com.galdafen.requality.api.models.JsonOutputBase;
import com.galdafen.requality.core.TreeNode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NodeResponse extends JsonOutputBase {
	private String id;
	private UUID uid;
	private UUID parentuuid; // shown parent uuid
	private String uvid;

	private String nid;
	private AttributesResponse attrs;
	/**
	 * Stays null when children were not requested (depth 0, or negative other than -1); an empty
	 * map means they were requested but none are shown.
	 */
	private Map<String, NodeResponse> childs = null;

	public String getId() {
		return id;
	}

	public String getNameOrId() {
		return nid;
	}

	public UUID getParent() {
		return parentuuid;
	}

	public UUID getUUID() {
		return uid;
	}

	public String getUserVisibleId() {
		return uvid;
	}

	public Map<String, AttributeResponse> getAttributes() {
		return attrs.getAttributes();
	}

	public Map<String, NodeResponse> getChildren() {
		return childs;
	}

	public NodeResponse(TreeNode node, int depth) {
		this.id = node.getId();
		this.uid = node.getUUId();
		this.nid = node.getNameOrId();
		this.uvid = node.getUserVisibleName();
		this.parentuuid = node.getShownParentUUID(); // only get shown parent
		this.attrs = new AttributesResponse(node);

		// Example: depth 2 builds this node, its children at depth 1 and its grandchildren at
		// depth 0, whose childs stay null.
		if (depth > 0 || depth == -1) {
			childs = new HashMap<String, NodeResponse>();

			for (TreeNode ch : node.getSortedShownChildren()) { // only get
																// shown child
																// nodes
				// children under a virtual node are keyed by their path of virtual ancestors
				String id = ch.getId();
				if(ch.getWorkParent().getType().equals("VirtualNode")) { 
					id = formVirtId(ch);
				}
				
				// Two children with the same key overwrite each other in the map, leaving one
				// entry.
				childs.put(
						id,
						new NodeResponse(ch, depth != -1 ? depth - 1 : -1));
			}
		}
	}
	
	/**
	 * Walks up work parents while they are virtual nodes, prefixing their ids. Example: child c
	 * under virtual v2 under virtual v1 under a normal node gives v1/v2/c. The walk stops at the
	 * first non-virtual parent or at a null parent.
	 */
	private String formVirtId(TreeNode ch) {

		TreeNode wp = ch.getWorkParent();
		String id = ch.getId();
		if(wp == null)
			return id;
		if(wp.getType().equals("VirtualNode"))
			return formVirtId(wp)+ "/" + id;
		else
			return id;
		
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		result = prime * result + ((attrs == null) ? 0 : attrs.hashCode());
		result = prime * result + ((childs == null) ? 0 : childs.hashCode());
		result = prime * result + ((parentuuid == null) ? 0 : parentuuid.hashCode());
		result = prime * result + ((nid == null) ? 0 : nid.hashCode());
		result = prime * result + ((uvid == null) ? 0 : uvid.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NodeResponse other = (NodeResponse) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		if (attrs == null) {
			if (other.attrs != null)
				return false;
		} else if (!attrs.equals(other.attrs))
			return false;
		if (childs == null) {
			if (other.childs != null)
				return false;
		} else if (!childs.equals(other.childs))
			return false;
		if (nid == null) {
			if (other.nid != null)
				return false;
		} else if (!nid.equals(other.nid))
			return false;
		if (parentuuid == null) {
			if (other.parentuuid != null)
				return false;
		} else if (!parentuuid.equals(other.parentuuid))
			return false;
		if (uvid == null) {
			if (other.uvid != null)
				return false;
		} else if (!uvid.equals(other.uvid))
			return false;
	
		return true;
	}
	
	@Override
	public String toString() {
		// Omits nid and uvid; children are appended only when present.
		StringBuilder sb = new StringBuilder();
		sb.append("NodeResponse [");
			sb.append("id="); sb.append(id); sb.append(",");
			sb.append("uuid="); sb.append(uid); sb.append(",");
			sb.append("parent="); sb.append(parentuuid); sb.append(",");
			sb.append(" attributes="); sb.append(attrs);
			if(childs != null) {
			sb.append("children="); sb.append(childs);
			}
		sb.append("]");
		return sb.toString();
	}

}
