package com.galdafen.requality.core.transaction;

import com.galdafen.requality.core.ITreeStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Change of a node resource. The contents before and after the change are kept in temp files; a
 * null file stands for a resource that does not exist, so apply and rollback delete it.
 */
public class ChangeResource extends TreeOperation {

	private UUID uuid;
	private String resName;
	private String oldContentFile;
	private String newContentFile;
	private Object data;

	public ChangeResource(UUID uuid, String resName, String oldContentFile, String newContentFile, Object data) {
		this.uuid = uuid;
		this.resName = resName;
		this.oldContentFile = oldContentFile;
		this.newContentFile = newContentFile;
		this.data = data;
	}

	/**
	 * Copies until end of stream; neither stream is closed here.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	@Override
	public void apply(ITreeStorage storage) {
		setContents(storage, newContentFile);
	}

	@Override
	public void rollback(ITreeStorage storage) {
		setContents(storage, oldContentFile);
	}

	private void setContents(ITreeStorage storage, String contentFile) {
		if (contentFile == null) {
			storage.deleteResource(uuid, resName);
			return;
		}
		try {
			// The stream is closed in finally even when storing fails.
			InputStream in = new FileInputStream(contentFile);
			try {
				storage.setResourceContents(uuid, resName, in, data);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// An I/O failure is printed and not rethrown, so apply or rollback returns normally.
			e.printStackTrace();
		}
	}

	/**
	 * The data given with the change, e.g. what an editor replays on redo and undo.
	 */
	@Override
	public Object getData() {
		return data;
	}

	public UUID getNodeUUID() {
		return uuid;
	}

	public String getResourceName() {
		return resName;
	}

	@Override
	public void dispose() {
		// Deletes both temp files; after this, apply and rollback can no longer restore the
		// contents.
		if (oldContentFile != null)
			new File(oldContentFile).delete();
		if (newContentFile != null)
			new File(newContentFile).delete();
	}

	public String toString() {
		return "change resource " + resName + " of " + uuid;
	}
}
