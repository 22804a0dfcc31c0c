/*
 * Supplies new identifiers as random UUIDs from UUID.randomUUID.
 */
package com.galdafen.requality.core;

import java.util.UUID;

public class DefaultUUIDGenerator implements IUUIDGenerator {

	@Override
	public synchronized UUID nextUUId() {
		return UUID.randomUUID();
	}
}
