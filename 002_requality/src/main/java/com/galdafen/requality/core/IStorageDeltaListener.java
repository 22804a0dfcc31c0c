/*
 * Receives storage events keyed by UUID; FSStorage reports created and changed events, with local
 * set to true.
 */
package com.galdafen.requality.core;

import java.util.Set;
import java.util.UUID;

public interface IStorageDeltaListener {

	public void created(UUID node, boolean local);

	public void deleted(UUID node, boolean local);

	public void changed(UUID node, Set<String> changed, boolean local);

	public void resourceChanged(UUID node, String name, boolean added);

	public void moved(UUID node, UUID oldParent, UUID newParent, boolean local);
}
