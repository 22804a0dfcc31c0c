/*
 * Fills the task table: column 0 shows a dot image, and columns 1 to 3 show the requirement
 * description, the action label and the status name.
 */
package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.eclipse.Activator;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class TaskLabelProvider extends LabelProvider implements ITableLabelProvider {

    public static final String COMPLETE = "green_dot";
    public static final String INCOMPLETE = "yellow_dot";
    public static final String FAILED = "red_dot";

    public String getColumnText(Object element, int columnIndex) {
        String result = "";
        // Elements must be Task objects, since anything else fails this cast; other column indexes
        // give an empty string.
        Task task = (Task) element;
        switch (columnIndex) {
            case 1:
                result = task.getDescription();
                break;
            case 2:
                result = task.getActionDescription();
                break;
            case 3:
                result = task.getStatus().toString();
                break;
        }
        return result;
    }

    public Image getColumnImage(Object element, int columnIndex) {
        if (columnIndex == 0) {
            return getImage(element);
        }
        return null;
    }

    @Override
    public Image getImage(Object element) {
        // The dot follows the action, not the status: ADD_LOCATIONS is yellow, VERIFY green and
        // FIND_LOCATIONS red. These keys must already be registered in the plugin's image
        // registry.
        String picStatus = FAILED;
        if ( ( (Task) element ).getAction().equals(Task.Action.ADD_LOCATIONS) )
            picStatus = INCOMPLETE;
        else {
           if ( ( (Task) element ).getAction().equals(Task.Action.VERIFY) )
            picStatus = COMPLETE;
        }
        return Activator.getDefault().getImageRegistry().get(picStatus);
    }
}
