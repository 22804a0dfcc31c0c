package com.galdafen.requality.marker;

import com.galdafen.requality.core.TreeNode;

import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class SelectedRefTargetDecorator extends RequalityDecorator
{
	Color back;
	Color text;
	Font font;

	@Override
	public void dispose()
	{
		if(back != null)
		{
			back = null;
			text = null;
		}
		if(font != null)
		{
			font.dispose();
			font = null;
		}
	}

	@Override
	public void decorate(Object element, final IDecoration decoration)
	{
		if (!TreeNode.class.isInstance(element))
			return;

		TreeNode node = (TreeNode) element;
		
		// Only nodes whose ref-target state is positive get highlighted; zero or negative leaves
		// the label unchanged.
		if(node.getTreeDB().getRefTargetState(node) > 0)
		{
			// The colours and font are applied on the UI thread before this call returns.
			Display.getDefault().syncExec(new Runnable()
			{
				@Override
				public void run()
				{
					// System colours belong to the Display and are not freed by dispose().
					back = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
					text = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
					decoration.setForegroundColor(text);
					decoration.setBackgroundColor(back);
					Font old = Display.getDefault().getSystemFont();
			        
					// Copies the first FontData of the system font and adds ITALIC to its style; the
					// Font is made once and freed in dispose().
					if(font == null)
					{
						FontData fd = new FontData(old.getFontData()[0].toString());
						fd.setStyle(fd.getStyle() | SWT.ITALIC);
						font = new Font(Display.getDefault(), fd);
					}
					decoration.setFont(font);
				}
			});
		}
	}
	
	@Override
	public boolean isLabelProperty(Object element, String property)
	{
		return true;
	}

	@Override
	public void addListener(ILabelProviderListener listener)
	{
		
	}

	@Override
	public void removeListener(ILabelProviderListener listener)
	{
		
	}

	public Set<String> getRelatedKeys()
	{
		return Collections.emptySet();
	}
}
