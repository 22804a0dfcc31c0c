/*
 * Team synchronization views label model elements by delegating to one CNFLabelProvider, so they
 * match the navigator's icons and text.
 */
package com.galdafen.requality.eclipse.views;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.team.ui.mapping.SynchronizationLabelProvider;

public class RequalitySynchronizationLabelProvider extends SynchronizationLabelProvider {

   CNFLabelProvider provider = new CNFLabelProvider();
   
   @Override
   protected ILabelProvider getDelegateLabelProvider() {
      return provider;
   }
}
