/*
 * JSON model holding the UUID, id and qualified id of one tree node. fromNode reads the three
 * values when it is called, so later changes to the node are not reflected. Equality and hash
 * cover all three fields, and any of them may be null.
 */
package com.galdafen.requality.api.models;

import com.galdafen.requality.core.TreeNode;

import java.util.Objects;
import java.util.UUID;

/**
 * The identifiers of one node: its UUID, its id and its qualified id.
 */
public class IDMapping extends JsonOutputBase {
	private UUID uuid;
	private String id;
	private String qid;

	public IDMapping(UUID uuid, String id, String qid) {
		this.uuid = uuid;
		this.id = id;
		this.qid = qid;
	}

	public static IDMapping fromNode(TreeNode node) {
		return new IDMapping(node.getUUId(), node.getId(), node.getQualifiedId());
	}

	public UUID getUuid() {
		return uuid;
	}

	public String getId() {
		return id;
	}

	public String getQid() {
		return qid;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uuid, id, qid);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The exact class check keeps an IDMapping from ever equalling an IDTree with the same
		// identifiers, which keeps equals symmetric with IDTree's override.
		if (obj == null || getClass() != obj.getClass())
			return false;
		IDMapping other = (IDMapping) obj;
		return Objects.equals(uuid, other.uuid) && Objects.equals(id, other.id) && Objects.equals(qid, other.qid);
	}

	@Override
	public String toString() {
		return "IDMapping [uuid=" + uuid + ", id=" + id + ", qid=" + qid + "]";
	}
}
