/*
 * Adds an error overlay to tree nodes whose workspace resource carries problem markers, and serves
 * as the base class of the other decorators here. Every instance adds itself to a static set when
 * constructed, and markersChanged walks that set to send a LabelProviderChangedEvent for the given
 * nodes to each listener registered through addListener, so the viewers decorate those nodes
 * again.
 */
package com.galdafen.requality.marker;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;

public class RequalityDecorator implements ILightweightLabelDecorator
{
	public Set<String> getRelatedKeys()
	{
		return null;
	}

	/**
	 * Holds every instance constructed so far; nothing here removes one, so an instance stays in
	 * the set after dispose.
	 */
	private static Set<RequalityDecorator> desc = new HashSet<RequalityDecorator>();

	public static Set<RequalityDecorator> getAll()
	{
		return desc;
	}

	public RequalityDecorator()
	{
		synchronized (desc)
		{
			desc.add(this);
		}
	}

	/**
	 * The decorator manager, which redecorates the elements of a LabelProviderChangedEvent in the
	 * viewers it decorates.
	 */
	private ListenerList<ILabelProviderListener> listeners = new ListenerList<ILabelProviderListener>();

	/**
	 * Tells the decorated viewers that the markers of the nodes changed.
	 */
	public static void markersChanged(Object... nodes)
	{
		// Loops over an array copy of the set, so a decorator constructed while the events are
		// being sent is not visited in this call.
		for (RequalityDecorator d : getAll().toArray(new RequalityDecorator[0]))
		{
			for (ILabelProviderListener l : d.listeners)
			{
				l.labelProviderChanged(new LabelProviderChangedEvent(d, nodes));
			}
		}
	}

	@Override
	public void addListener(ILabelProviderListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public void decorate(Object element, IDecoration decoration)
	{
		if (!TreeNode.class.isInstance(element))
			return;

		TreeNode node = (TreeNode) element;
		IMarker[] markers = null;

		try
		{
			IResource res = EclipseTracker.getResourceByNode(node);

			if (res == null || !res.exists())
				return;

			// Depth zero looks at the resource alone, not its children, and true also matches
			// marker types derived from PROBLEM.
			markers = res.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		}
		catch (CoreException e)
		{
			// After a CoreException, markers stays null and the check below returns without adding
			// an overlay.
			e.printStackTrace();
		}

		if (markers == null)
			return;

		if (markers.length == 0)
			return;

		ImageDescriptor id = Activator.getImageDescriptor("org.eclipse.ui", "icons/full/ovr16/error_ovr.png");
		
		decoration.addOverlay(id);
	}

	@Override
	public void removeListener(ILabelProviderListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public boolean isLabelProperty(Object element, String property)
	{
		return true;
	}

}
