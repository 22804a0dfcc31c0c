/*
 * Holds a success flag and a message for one operation; the constructor sets both, and the setters
 * can change them afterwards.
 */
package com.galdafen.requality.tests;

public class OperationResult {
	private boolean succeed = false;
	private String  message = "";
	
	public String getMessage() {
		return message;
	}
	public boolean getSucceedFlag() {
		return succeed;
	}
	
	public void setMessage(String err) {
		message = err;
	}

	public void setSuceeed(boolean s) {
		succeed = s;
	}
	
	public OperationResult(String message, boolean succeeded) {
		this.message  = message;
		this.succeed = succeeded;
	}
}
