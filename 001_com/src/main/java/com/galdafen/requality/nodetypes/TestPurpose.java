package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;

import java.util.UUID;

/**
 * A test purpose: what to check for its parent requirement, with the expected results as HTML.
 */
public class TestPurpose extends TreeNode {

  public static final String TYPE_NAME = "TestPurpose";

  /**
   * Attribute key that both the getter and the setter use for the expected results HTML.
   */
  public static final String ATTR_EXPECTED_RESULTS = "_expectedResults";

  public TestPurpose() {
    super(null, null);
  }

  public TestPurpose(TreeDB db, UUID uuid) {
    super(db, uuid);
  }

  /**
   * With process=true the resource placeholder is replaced by this node's resource URL. Null when
   * no results are set.
   */
  public String getExpectedResults(boolean process) {
    String result = attrs().getStringAttributeValue(ATTR_EXPECTED_RESULTS);
    // Placeholders are processed only on request; with process=false the text is returned exactly
    // as stored.
    if (result != null && process)
      result = processResourcesPath(result);
    return result;
  }

  public void setExpectedResults(String results) {
    // The value provider and flags are chosen from the key, with STRING as the value type.
    attrs().setAttribute(new AttributeDefinition(getUUId(), ATTR_EXPECTED_RESULTS,
        AttributeDefinition.detectValueProvider(ATTR_EXPECTED_RESULTS, AttributeType.STRING, results),
        AttributeDefinition.detectFlags(ATTR_EXPECTED_RESULTS)));
  }

}
