/*
 * Abstract base for one recorded tree edit, applied to or rolled back on a given storage.
 */
package com.galdafen.requality.core.transaction;

import com.galdafen.requality.core.ITreeStorage;

public abstract class TreeOperation {
	String caller;

	public abstract void rollback(ITreeStorage storage);
	public abstract void apply(ITreeStorage storage);
	
	public Object getData(){
		return null;
	}

	public void dispose() {
	}
}
