/*
 * Produces a repeatable series of name-based UUIDs: nextUUId writes a zero long and the counter as
 * 16 bytes, hashes them with UUID.nameUUIDFromBytes, then increments the counter, which is static
 * and shared by all instances.
 */
package com.galdafen.requality.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public class SerialUUIDGenerator implements IUUIDGenerator {

	static long id = 0;

	@Override
	public synchronized UUID nextUUId() {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeLong(0);
			dos.writeLong(id);

			dos.flush();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		final UUID result = UUID.nameUUIDFromBytes(bos.toByteArray());
		id++;
		return result;
	}

	public static long getLastId() {
		return id - 1;
	}

	public void reset() {
		id = 0;
	}

}
