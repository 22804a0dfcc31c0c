/*
 * Reads and writes a SPECIFICATION-TYPE element that carries only the common attributes, with no
 * child content. The ids it generates are UUIDs with an underscore prefix.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SpecificationType  extends ReqIFDefinition{

	static String TAG="SPECIFICATION-TYPE";
	
	public SpecificationType(Map<String,Pair<String, String>> attrs) {
		super(attrs);
	}

	public static SpecificationType load(Node node, ReqIFModel model) {
		Map<String, Pair<String, String>> attrs = ReqIFDefinition.loadAttributes(node);
		return new SpecificationType(attrs);
	}

	@Override
	public Node save(Node node, Document doc, ReqIFModel model) {
		return super.save(TAG,node,doc,model);		
	}

	@Override
	public String generateId() {
		return "_"+UUID.randomUUID().toString();
	}

}
