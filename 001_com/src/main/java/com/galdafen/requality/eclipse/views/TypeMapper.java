/*
 * Maps tree-node providers to their node's class for tabbed property lookup; any other object maps
 * to its own class.
 */
package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.core.ITreeNodeProvider;

import org.eclipse.ui.views.properties.tabbed.ITypeMapper;

public class TypeMapper implements ITypeMapper {

	@Override
	public @SuppressWarnings("rawtypes") Class mapType(Object object) {
		if (ITreeNodeProvider.class.isInstance(object))
			return ((ITreeNodeProvider) object).getNode().getClass();
		return object.getClass();
	}
}
