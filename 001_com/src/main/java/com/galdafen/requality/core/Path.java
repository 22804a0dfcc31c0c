package com.galdafen.requality.core;

/**
 * Flags of the path lookup mode (TreeDB.getNode, LinkResolver.resolvePath). They are bits and are
 * combined with |; each set flag enables one way of reading the path.
 */
public final class Path {

	/** The path is a qualified id: "/Requirements/a/b". */
	public static final int QID = 1;

	/** The segments may also be user-visible names. */
	public static final int UV = 2;

	/** The path may be a node UUID. */
	public static final int UUID = 4;

	/** The path may be a reference path (XPath-like). */
	public static final int XPATH = 8;

	/** Missing segments of a qualified id are created. */
	public static final int CREATE = 16;

	/** The path may name a tag. */
	public static final int TAG = 32;

	/**
	 * Holds only constants; each flag is a distinct power of two, so a combination such as QID |
	 * UV (3) keeps every flag readable.
	 */
	private Path() {
	}
}
