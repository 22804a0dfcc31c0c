/*
 * Adapts requality tree nodes, or objects that provide one through ITreeNodeProvider, to the
 * Eclipse types the workbench asks for. A ResourceMapping request yields a mapping over the node's
 * file plus its sibling "<id>_resources" and "<id>" folders, so an operation on the mapping
 * reaches all of that storage together. Both workbench adapter types share one
 * RequalityWorkbenchAdapter, and resource requests go through EclipseTracker's node-to-resource
 * lookup. An adapter type that matches no branch gets null.
 */
package com.galdafen.requality.model;

import com.galdafen.requality.core.ITreeNodeProvider;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.model.IWorkbenchAdapter2;

/**
 * Adapter factory for logical model objects
 */
public class TreeNodeAdapterFactory implements IAdapterFactory {

  /**
   * One shared instance serves every node; RequalityWorkbenchAdapter has no fields.
   */
  private Object requalityAdapter = new RequalityWorkbenchAdapter();
  
  public Object getAdapter(Object adaptableObject, @SuppressWarnings("rawtypes") Class adapterType) {
    // Unwrapping first lets the later branches treat the object as the node itself, which they
    // cast to TreeNode without checking.
    if (adaptableObject instanceof ITreeNodeProvider)
      adaptableObject = ((ITreeNodeProvider) adaptableObject).getNode();
    // If the node already is the requested type, e.g. a TreeNode request, it is returned
    // unchanged.
    if (adapterType.isInstance(adaptableObject))
      return adaptableObject;
    else if (adapterType.equals(ResourceMapping.class)) {
      final TreeNode node = (TreeNode) adaptableObject;
      // The node is expected to map to a file, not a folder. The lookup happens once, when the
      // mapping is built, not on each traversal.
      final IFile res = (IFile) EclipseTracker.getResourceByNode(node);
      ResourceMapping mapper = new ResourceMapping() {

        public ResourceTraversal[] getTraversals(ResourceMappingContext context, /*@Nullable*/ IProgressMonitor monitor)
            throws CoreException {
          List<ResourceTraversal> result = new ArrayList<>();
          // Traversals come in this order: the node file at depth zero, then the resources folder,
          // then the id folder, each fully recursive. Derived resources are excluded throughout.
          if (res != null)
            result.add(new ResourceTraversal(new IResource[] { res }, IResource.DEPTH_ZERO, IContainer.EXCLUDE_DERIVED));
          if (res != null && res.getParent() != null) {
            // For a node with id "Req1" whose file sits in folder F, this looks for
            // F/Req1_resources. The folder is added only if it exists in the workspace.
            IFolder resources = res.getParent().getFolder(Path.fromOSString(node.getId() + "_resources"));
            if (resources != null && resources.exists())
              result.add(new ResourceTraversal(new IResource[] { resources }, IResource.DEPTH_INFINITE,
                  IContainer.EXCLUDE_DERIVED));
            // The folder named by the bare id, F/Req1 in the same example, is covered with its
            // whole subtree.
            IFolder children = res.getParent().getFolder(Path.fromOSString(node.getId()));
            if (children != null && children.exists())
              result.add(new ResourceTraversal(new IResource[] { children }, IResource.DEPTH_INFINITE,
                  IContainer.EXCLUDE_DERIVED));
          }

          // If the file did not resolve, the result is an empty array rather than null.
          return result.toArray(new ResourceTraversal[0]);
        }

        @Override
        public IProject[] getProjects() {
          // The project is the one the tracker holds for the node's tree database; if there is
          // none, an empty array is returned.
          IProject proj = EclipseTracker.getTracker().getProject(node.getTreeDB());
          if (proj != null)
            return new IProject[] { proj };
          return new IProject[] {};
        }

        @Override
        public String getModelProviderId() {
          return "com.galdafen.requality.model.RequalityModelProvider";
        }

        @Override
        public Object getModelObject() {
          return node;
        }
      };
      return mapper;
    } else if (adapterType == IWorkbenchAdapter.class || adapterType == IWorkbenchAdapter2.class) {
      return requalityAdapter;
    } else if (adapterType.isAssignableFrom(IResource.class)) {
      return EclipseTracker.getResourceByNode((TreeNode) adaptableObject);
    } else if (adapterType.equals(IFile.class)) {
      return EclipseTracker.getResourceByNode((TreeNode) adaptableObject);
    }
    return null;
  }

  @SuppressWarnings("rawtypes")
  public Class[] getAdapterList() {
    return new Class[] { ResourceMapping.class, IWorkbenchAdapter.class, IWorkbenchAdapter2.class, IResource.class };
  }
}
