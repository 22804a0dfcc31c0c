/*
 * Report configuration node. Underscore-prefixed attributes hold internal settings such as the
 * template id, the start requirement and the generation flag, while all other attributes form the
 * user data that getData returns. A change listener registered in the constructor keeps
 * lastTemplate equal to the latest non-null template id whenever this node's template attribute
 * changes. The generation flag is a hidden constant attribute reached through attrs().
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.Flag;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ReportSettings extends TreeNode {

	/**
	 * Shared pattern in the form Date.toString produces, with English day and month names whatever
	 * the default locale.
	 */
	public static SimpleDateFormat dataFormat = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);

	/**
	 * Last non-null template id seen; set from storage at construction and updated by the
	 * listener.
	 */
	protected String lastTemplate = null;

	public static final String TYPE_NAME = "ReportSettings";

	public static final String ATTR_ROOT_REQUIREMENT = "_root_requiremnt_qid";

	public static final String ATTR_DATE = "date";

	public static final String ATTR_TEMPLATE = "_template_id";

	public static final String ATTR_LAST_GENERATED = "_last_generated";

	// set while a report is being generated from these settings
	public static final String ATTR_GENERATING = "_generating";

	public ReportSettings() {
		this(null, null);
	}

	public ReportSettings(TreeDB treedb, UUID uuid) {
		super(treedb, uuid);
		this.addChangeListener(ncl);
		lastTemplate = getStringAttributeValue(ATTR_TEMPLATE);
	}

	@Override
	public String getMultiTypeLabel() {
		return getTypeLabel();
	}

	/**
	 * Falls back to the requirement type root qualified id when no start requirement is stored.
	 */
	public String getStartRequirementQId() {
		return (String) getAttributeValue(ATTR_ROOT_REQUIREMENT,
				Requirement.getTypeRootQId());
	}

	/**
	 * Underscore keys are internal and left out: keys date and _template_id give a map holding
	 * only date.
	 */
	public Map<String, Object> getData() {
		Map<String, Object> result = new HashMap<String, Object>();

		for (String key : getAttributeKeys()) {
			if (!key.startsWith("_")) {
				result.put(key, getAttributeValue(key));
			}
		}
		return result;
	}

	public URI getSaveDir() {
		return getTreeDB().getStorage().getNodeResourcePath(getUUId());
	}

	public String getTemplateId() {
		return (String) getAttributeValue(ATTR_TEMPLATE);
	}

	/**
	 * Reads false when the flag was never set.
	 */
	public boolean isGenerating() {
		return attrs().getBooleanAttributeValue(ATTR_GENERATING, false);
	}

	/**
	 * Takes effect for other readers once the attributes are committed.
	 */
	public void setGenerating(boolean generating) {
		attrs().setConstAttribute(ATTR_GENERATING, generating, Flag.HIDDEN);
	}

	@Override
	public boolean hasUserAttributes() {
		return true;
	}

	// Keeps lastTemplate in sync with this node's template attribute
	private INodeChangeListener ncl = new INodeChangeListener() {

		@Override
		public void moved(final TreeNode source, final TreeNode oldParent,
				final boolean internal) {

		}

		@Override
		public void deleted(final TreeNode source) {

		}

		@Override
		public void attributeChange(final TreeNode source, final String what, final Attribute attribute) {
			String old = source.getStringAttributeValue(ATTR_TEMPLATE);
			if (source == ReportSettings.this
					&& (what.equals(ATTR_TEMPLATE) || what
							.equals("_undefined"))) {
				if (old != null) {
					if (lastTemplate == null || !lastTemplate.equals(old)) {
						lastTemplate = old;
					}
				}
			}
		}

		@Override
		public void attributesChange(final TreeNode source, final ChangesSet<Attribute> what) {
			if (what.contains(ATTR_TEMPLATE)) {
				attributeChange(source, ATTR_TEMPLATE, what.getOld(ATTR_TEMPLATE));
			}
		}

		@Override
		public void fireNodeResourceChange(final TreeNode source, final String resName, final Moment m,
				final boolean inner) {
		}

	};

}
