/*
 * Receives storage-level changes keyed by UUID rather than TreeNode. Creation arrives in two
 * calls: beforeCreated, carrying the parent and attribute definitions, then created. Deletion,
 * version, resource and move changes carry a Moment and an onModuleRender flag. Attribute changes
 * come as a ChangesSet.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.Version;

import java.util.Map;
import java.util.UUID;

public interface IStorageDeltaListener {

	void beforeCreated(UUID nodeId, UUID parentNodeId, Map<String, AttributeDefinition> attributes,
			boolean onModuleRender);

	void created(UUID nodeId, boolean onModuleRender);

	void deleted(UUID nodeId, Moment moment, boolean onModuleRender);

	void versionChanged(UUID nodeId, ChangesSet<Version> changes, Moment moment, boolean  onModuleRender);

	void resourceChanged(UUID nodeId, String resource, Moment moment, boolean onModuleRender);

	void moved(UUID nodeId, UUID oldParentNodeId, UUID newParentNodeId, Moment moment, boolean onModuleRender);

	void startChangeRow();

	void stopChangeRow();

	/**
	 * changeAttributes is the only callback here that returns a value.
	 */
	boolean changeAttributes(UUID nodeId, ChangesSet<Attribute> changedAttributes);
}
