/*
 * Base for tool extension elements, created with an empty attribute map.
 */
package com.galdafen.requality.tools.reqif;

import java.util.Collections;

import org.w3c.dom.Node;

public abstract class ToolExtension extends ReqIFDefinition{	
	
	public static String TAG="REQ-IF-TOOL-EXTENSION";

	public ToolExtension() {
		super(Collections.emptyMap());
	}

	public void load(Node node) {
		ReqIFDefinition.loadAttributes(node);					
	}
}
