package com.galdafen.requality.core;

/** Позволяет получить доступ к базовому хранилищу */
public interface IStorageSource {
	/**
	 * Has the same signature as ITreeStorage.getBaseStorage, so a storage can implement both
	 * interfaces.
	 */
	ITreeStorage getBaseStorage();
}
