package com.galdafen.requality.core;

import java.util.UUID;

/**
 * Thrown when a node is asked for by a UUID that the tree's storage does not hold. It is
 * unchecked: lookups declare it, and callers catch it where a missing node is expected (also
 * around getQualifiedId, which declares nothing).
 */
@SuppressWarnings("serial")
public class NodeNotFoundException extends RuntimeException {

	public NodeNotFoundException(UUID uuid) {
		// The message carries the UUID so the log shows which lookup failed.
		super("Node not found: " + uuid);
	}
}
