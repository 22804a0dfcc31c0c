/*
 * Pairs an id and a display name with the mass operation instance to run, plus a debug flag; all
 * four fields are set only by the constructor and read through getters.
 */
package com.galdafen.requality.core.api;

import com.galdafen.requality.core.operations.mass.AbstractNodeOperation;

public class MassOppDescriptor {
	private String id;
	private String name;
	private AbstractNodeOperation op;
	private boolean debug; 
	
	public MassOppDescriptor(String id, String name, AbstractNodeOperation op, boolean debug) {
		this.id = id;
		this.name = name;
		this.op = op;
		this.debug = debug;
	}

	public AbstractNodeOperation getOp() {
		return op;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isDebug() {
		return debug;
	}

}
