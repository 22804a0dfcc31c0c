/*
 * Pairs saveUUIDs, which returns a boolean, with the query areUUIDsChanged.
 */
package com.galdafen.requality.core;

public interface IUUIDsCached {

	boolean saveUUIDs();

	boolean areUUIDsChanged();
}
