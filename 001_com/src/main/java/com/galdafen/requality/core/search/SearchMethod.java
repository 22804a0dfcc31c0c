package com.galdafen.requality.core.search;

/**
 * Core level search method description
 *
 */
public enum SearchMethod {
	/**
	 * BY_ATTRIBUTE needs "key" and "op" params; BY_PATH needs "path".
	 */
	BY_ATTRIBUTE,
	BY_PATH;
}
