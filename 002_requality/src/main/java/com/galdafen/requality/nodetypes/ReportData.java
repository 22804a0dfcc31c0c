/*
 * Report node built on ReportSettings and shown as "Report" in type lists. It repeats the parent's
 * lookups: a start requirement defaulting to the requirement type root, user data made of every
 * attribute key without a leading underscore, the node's storage resource directory, and the
 * template id.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ReportData extends ReportSettings {

	public static final String TYPE_NAME = "ReportData";

	public ReportData() {
		this(null, null);
	}

	public static String getVisibleType() {
		return "Report";
	}

	public ReportData(TreeDB treedb, UUID uuid) {
		super(treedb, uuid);
		// Reads the template again after the base constructor has already done so.
		lastTemplate = getStringAttributeValue(ATTR_TEMPLATE);
	}

	@Override
	public String getStartRequirementQId() {
		return (String) getAttributeValue(ATTR_ROOT_REQUIREMENT,
				Requirement.getTypeRootQId());
	}

	@Override
	public Map<String, Object> getData() {
		Map<String, Object> result = new HashMap<String, Object>();

		for (String key : getAttributeKeys()) {
			if (!key.startsWith("_")) {
				result.put(key, getAttributeValue(key));
			}
		}
		return result;
	}

	@Override
	public URI getSaveDir() {
		return getTreeDB().getStorage().getNodeResourcePath(getUUId());
	}

	@Override
	public String getTemplateId() {
		return (String) getAttributeValue(ATTR_TEMPLATE);
	}

}
