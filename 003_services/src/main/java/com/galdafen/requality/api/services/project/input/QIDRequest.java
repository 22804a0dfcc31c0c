package com.galdafen.requality.api.services.project.input;

/**
 * Request to resolve a qualified id: {"qid": ...}.
 */
public class QIDRequest {
	/**
	 * A qualified path such as "/Requirements/R1".
	 */
	private String qid;

	public String getQid() {
		return qid;
	}
}
