/*
 * A report node whose settings come from its attributes: the qualified id of the start
 * requirement, the template id, and the node's resources folder as the save directory.
 * reportExists looks in that folder for the file recorded as last generated.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;

import java.io.File;
import java.net.URI;
import java.util.UUID;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

public class ReportData extends ReportSettings {
  public static final String TYPE_NAME = "ReportData";

  public ReportData() {
    this(null, null);
  }

  public static String getVisibleType() {
    return "Report";
  }

  public ReportData(TreeDB db, UUID uuid) {
    super(db, uuid);
  }

  @Override
  public String getStartRequirementQId() {
    // Falls back to the requirement type root when the attribute is unset.
    return attrs().getStringAttributeValue("_root_requiremnt_qid", Requirement.getTypeRootQId());
  }

  @Override
  public URI getSaveDir() {
    try {
      // Any failure while resolving the resources path is printed and gives null.
      return getNodeResourcesPath();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public String getTemplateId() {
    return attrs().getStringAttributeValue("_template_id");
  }

  public boolean reportExists() {
    String gen = attrs().getStringAttributeValue("_last_generated");
    if (gen == null)
      return false;

    try {
      // The stored file name is query-encoded and appended to the save directory URI, so a space
      // becomes %20. A missing "_last_generated" attribute or an encoding failure gives false.
      return new File(URI.create(getSaveDir() + "/" + URIUtil.encodeQuery(gen))).exists();
    } catch (URIException e) {
      e.printStackTrace();
    }

    return false;
  }

}
