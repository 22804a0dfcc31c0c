/*
 * Hides NodeType nodes, and files mapped to them, from the viewer.
 */
package com.galdafen.requality.eclipse.views.filters;

public class TypesFilter extends AbstractNodeFilter {

  @Override
  protected String[] getFilterTypes() {
    return new String[] {"NodeType"};
  }
}
