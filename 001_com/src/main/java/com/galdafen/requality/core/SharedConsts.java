package com.galdafen.requality.core;

/**
 * Values set by the host (the Eclipse plug-in) and read by the core.
 */
public class SharedConsts {

	/** Whether the explorer follows the selection of the editor. */
	public static boolean isNavigatorLinkingEnabled = false;

	/** Statistics class handed to report templates; null when the host sets none. */
	public static Class<?> statManClass = null;
}
