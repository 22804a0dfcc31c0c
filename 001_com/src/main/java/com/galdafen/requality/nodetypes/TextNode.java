package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;

import java.util.UUID;

/**
 * Text of a specification kept in the requirements tree without being a requirement itself. It
 * holds locations like a requirement; "_textNodeType" tells a header ("header") from plain text.
 */
public class TextNode extends Requirement {

  public static final String TYPE_NAME = "TextNode";

  public TextNode() {
    super(null, null);
  }

  public TextNode(TreeDB db, UUID uuid) {
    super(db, uuid);
    // Only this constructor sets the type, after the Requirement constructor has run; the
    // no-argument one leaves it unset here.
    setType(TYPE_NAME);
  }

}
