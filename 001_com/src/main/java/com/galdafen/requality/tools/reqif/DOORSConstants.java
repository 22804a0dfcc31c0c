/*
 * Constant names of the absolute-number and foreign-ID attributes.
 */
package com.galdafen.requality.tools.reqif;

public interface DOORSConstants {
	public static final String ANUMBER = "Absolute Number";
	public static final String FNUMBER = "ReqIF.ForeignID";
}
