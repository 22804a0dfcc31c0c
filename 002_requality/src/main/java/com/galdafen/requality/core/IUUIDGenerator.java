/*
 * Source of new UUIDs; DefaultUUIDGenerator returns random ones.
 */
package com.galdafen.requality.core;

import java.util.UUID;

public interface IUUIDGenerator {
	public UUID nextUUId();
}
