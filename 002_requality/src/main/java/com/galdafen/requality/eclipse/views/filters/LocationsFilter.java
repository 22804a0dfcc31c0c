/*
 * Hides Location nodes, and files mapped to them, from the viewer.
 */
package com.galdafen.requality.eclipse.views.filters;

public class LocationsFilter extends AbstractNodeFilter {

  @Override
  protected String[] getFilterTypes() {
    return new String[] {"Location"};
  }
}
