/*
 * Feeds the tree model to team synchronization views. Structure comes from a delegated
 * CNFContentProvider, and the model root is the tracker's tree array, which that delegate lists as
 * trees, each showing its root's children. The model provider is named by id, and every element
 * gets an empty traversal array. Each call also writes a trace line to standard output.
 */
package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.eclipse.core.EclipseTracker;

import java.util.ArrayList;

import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.team.core.mapping.ISynchronizationContext;
import org.eclipse.team.ui.mapping.SynchronizationContentProvider;

public class RequalityTeamContentProvider extends SynchronizationContentProvider {

   CNFContentProvider provider = new CNFContentProvider();
   
   @Override
   protected ITreeContentProvider getDelegateContentProvider() {
      return provider;
   }

   @Override
   protected String getModelProviderId() {
      System.out.println("RequalityTeamContentProvider#getModelProviderId");
      return "com.galdafen.requality.model.RequalityModelProvider";
   }

   @Override
   protected Object getModelRoot() {
      System.out.println("getModelRoot");
      // The TreeDB array reaches CNFContentProvider as input, where the TreeDB[] branches handle
      // it.
      return EclipseTracker.getTracker().getTrees();
   }
   
   @Override
   protected ResourceTraversal[] getTraversals(ISynchronizationContext context, Object object) {
      ArrayList<ResourceTraversal> result = new ArrayList<ResourceTraversal>();
      System.out.println("object: " + object);
      // The list is never filled, so every element yields zero traversals.
      return result.toArray(new ResourceTraversal[] {});
   }

}
