/*
 * Shows one tree node in a tabbed property section, keeps the display in step with changes to that
 * node, and saves edits made to its description. setInput turns the selection into a node, and
 * setTreeNodeSafe then moves the GUI change listener onto that node. setTreeNodeSafe also
 * schedules the subclass's setTreeNode on the display thread, and the updating flag stays set
 * until that runnable finishes. Node events decide whether the tab is refilled or cleared, and
 * tree open or close events show the current node again. The shared description focus adapter
 * commits edited text inside a database transaction, and dispose unregisters every listener this
 * class added.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.ITreeNodeProvider;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.Collections;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * This is a general tab for the tree node properties (both requirements and locations).
 */
public abstract class TreeNodePropertiesTab extends AbstractPropertySection {
  /**
   * Node currently shown; setTreeNodeSafe moves nodeChangeListener onto it, and dispose detaches
   * it.
   */
  protected TreeNode node;

  /**
   * Starts true, so a runnable queued before createControls does nothing; createControls clears it
   * and dispose sets it again.
   */
  boolean isDisposed = true;

  @Override
  public void createControls(Composite parent,
      TabbedPropertySheetPage aTabbedPropertySheetPage) {
    // Stored so that the deletion handler can later check whether the page control is already
    // disposed.
    page = aTabbedPropertySheetPage;
    super.createControls(parent, aTabbedPropertySheetPage);
    isDisposed = false;
  }

  /**
   * Subclass filter; attributesChange also needs affectedByAttribute to accept at least one
   * changed name before it refreshes.
   */
  public abstract boolean requireUpdate(TreeNode node,
      ChangesSet<Attribute> changes);

  public boolean shouldUseExtraSpace() {
    return true;
  }

  /**
   * Field initializers run before this body, so treeStateListener is already non-null; it is
   * registered before any controls exist and is removed in dispose.
   */
  public TreeNodePropertiesTab() {
    EclipseTracker.getTracker().addListener(treeStateListener);
  }

  @Override
  public void dispose() {
    isDisposed = true;

    if (node != null) {
      node.removeGuiChangeListener(nodeChangeListener);
    }
    node = null;

    EclipseTracker.getTracker().removeListener(treeStateListener);

    if (historyListener != null) {
      PlatformUI.getWorkbench().getOperationSupport()
          .getOperationHistory()
          .removeOperationHistoryListener(historyListener);
      historyListener = null;
    }

    super.dispose();
  }

  /**
   * Description panel to repopulate with data.
   */
  ElementDescriptionPanel descr;

  /**
   * A unifed description focus adapter.
   * 
   * @param descr
   *          the description panel for refreshes.
   * @param adesc
   *          text of a description.
   * @param node
   *          tree node to fill in.
   * @return a correctly set standard listener.
   */
  protected FocusAdapter getDescriptionFocusAdapter(
      ElementDescriptionPanel descr, Text adesc, TreeNode node) {
    // One adapter serves the whole tab; each call points it at the latest text widget and node, so
    // only that widget's focus loss commits.
    if (standardDescAdapter == null) {
      standardDescAdapter = new DescriptionFocusAdapter();
    }

    // A Location is swapped for its first requirement, so the description is written there; a
    // location without requirements stays as is.
    standardDescAdapter.setViewer(adesc, toRequirementOrNode(node));
    this.descr = descr;

    return standardDescAdapter;
  }

  private class DescriptionFocusAdapter extends FocusAdapter {
    private Text adesc;
    private TreeNode node;

    public void setViewer(Text desc, TreeNode newNode) {
      adesc = desc;
      node = newNode;
    }

    @Override
    public void focusLost(FocusEvent e) {
      super.focusLost(e);

      if (updating) {
        // an automatic update means it's a loop. Don't commit anything
        return;
      }

      if (node == null) {
        return;
      }

      String oldDescr = node.getRawDescription();
      if (oldDescr == null) {
        oldDescr = "";
      }

      String newDescr = "";

      if (adesc.getText() == null) {

        return;
      } else {
        newDescr = adesc.getText();
      }

      // The typed text is wrapped before the comparison, so an unchanged description compares
      // equal to the stored raw form and nothing is committed.
      newDescr = CoreUtils.htmlEncapsulate(newDescr);

      if (!isDirty() || oldDescr.equals(newDescr)) {
        return;
      }

      // If no transaction can be started, nothing is written and the widget goes back to the
      // node's current description.
      if (node.getTreeDB().startTransaction(
          "Update " + node.getTypeLabel(), true)) {
        node.setDescription(newDescr);
        node.commitAttributes();
        node.getTreeDB().commit();
      } else {
        adesc.setText(node.getDescription());
      }
    }

    private boolean isDirty() {
      return descr.isDirty();
    }

    public void setTreeNode(TreeNode newNode) {
      node = newNode;
    }
  }

  private class PropertyTabNodeChangeListener implements INodeChangeListener {
    public void attributeChange(TreeNode source, String what, Attribute old) {
      // Wraps a single-attribute change into a ChangesSet, pairing the old value with the value
      // now read from the tab's own node, and passes it on to attributesChange.
      attributesChange(source,
          new ChangesSet<Attribute>(Collections.emptySet(),
              AttributeStorage.formSet(what), Collections
                  .emptySet(), AttributeStorage
                  .formAttributeMap(old), AttributeStorage
                  .formAttributeMap(node.attrs().getAttribute(what)),
              AttributeStorage.formList(what)));
    }

    public void deleted(TreeNode source) {
      // getCurrent returns null off the UI thread, so the default display is used to queue the
      // work instead.
      Display d = Display.getCurrent();

      if (d == null) {
        d = Display.getDefault();
      }

      // The trailing slashes make the match whole-segment: deleting "a/b" clears a tab showing
      // "a/b/c" ("a/b/" is in "a/b/c/") but not one showing "a/bc".
      if (node == null || ("" + node.getQualifiedId(true) + "/").contains(""
          + source.getQualifiedId(true) + "/")) {
        // Set only when the tab is cleared; it stays set until another node is shown.
        updating = true;
        d.asyncExec(new Runnable() {
          public void run() {
            node = null;

            if (page.getControl().isDisposed()) {
              return;
            }

            // A null node asks the subclass to clear its controls.
            TreeNodePropertiesTab.this.setTreeNode(null);
          }
        });
      }
    }

    public void moved(TreeNode source, TreeNode oldParent, boolean internal) {}

    public void attributesChange(TreeNode source, ChangesSet<Attribute> what) {
      // Nothing is shown yet, so the changed node itself is shown.
      if (node == null) {
        TreeNodePropertiesTab.this.setTreeNodeSafe(source);
      } else if (requireUpdate(source, what)) {
        boolean af = false;

        for (String s : what.getAll()) {
          // affectedByAttribute returns false unless overridden, so a subclass that doesn't
          // override it never refreshes here.
          if (affectedByAttribute(s)) {
            af = true;
          }
        }

        if (af) {
          setTreeNodeSafe(source);
        }
      }
    }

    public void fireNodeResourceChange(TreeNode treeNode, String resName,
        Moment moment, boolean inner) {}
  }

  INodeChangeListener nodeChangeListener = new PropertyTabNodeChangeListener();

  ITreeStateListener treeStateListener = new ITreeStateListener() {
    public void open(TreeDB db) {
      // Showing the same node again refreshes the tab after its database opens or closes.
      setTreeNodeSafe(node);
    }

    public void close(TreeDB db) {
      setTreeNodeSafe(node);
    }

    public void delete(IProject proj) {
    }
  };

  /**
   * A reference to a property widget page.
   */
  private TabbedPropertySheetPage page;

  /**
   * Set while a node switch is pending; focusLost skips committing while it is true, so text
   * rebuilt by setTreeNode is not saved back.
   */
  protected boolean updating = false;

  /**
   * Checks, if the correct node selected, or it needs some additional
   * detecting.
   * 
   * @return <b>true</b> if (re)initialization required, <b>false</b>
   *         otherwise.
   */
  protected boolean checkNodeChanges(TreeNode newNode) {
    // Compares references: showing null with new node X gives true, and passing the node already
    // shown gives false.
    if ((newNode != null && node == null) || node != newNode) {
      return true;
    }

    return false;
  }

  private DescriptionFocusAdapter standardDescAdapter;

  /**
   * Takes the listener off the old node at once, then defers the node switch and setTreeNode to
   * the display thread. A null or disposed node queues no runnable.
   */
  private void setTreeNodeSafe(final TreeNode newNode) {
    if (node != null) {
      node.removeGuiChangeListener(nodeChangeListener);
    }

    Display d = Display.getCurrent();

    if (d == null) {
      d = Display.getDefault();
    }

    updating = true;

    if (newNode != null && !newNode.isDisposed()) {
      d.asyncExec(new Runnable() {
        public void run() {
          if (!isDisposed) {
            node = newNode;
            if (node == null) {
              updating = false;
              return;
            }

            if (standardDescAdapter != null) {
              standardDescAdapter.setTreeNode(toRequirementOrNode(newNode));
            }

            // Checked again because setting the adapter's node comes between the two checks.
            if (isDisposed) {
              updating = false;
              return;
            }

            setTreeNode(newNode);
            updating = false;
          }
        }
      });
    }

    if (newNode != null) {
      // The listener is attached right away, before the runnable assigns the node, so changes made
      // in between still reach attributesChange.
      newNode.addGuiChangeListener(nodeChangeListener);
    }
  }

  protected abstract void setTreeNode(TreeNode newNode);

  private IOperationHistoryListener historyListener;

  @Override
  public void setInput(IWorkbenchPart part, ISelection selection) {
    super.setInput(part, selection);

    TreeNode node = toTreeNode(selection);
    // An empty or unrecognised selection leaves the current node shown.
    if (node != null) {
      // One history listener is added on the first non-empty selection and removed in dispose.
      if (historyListener == null) {
        historyListener = new IOperationHistoryListener() {
          public void historyNotification(OperationHistoryEvent event) {
            // Any operation history notification (execute, undo, redo) refreshes the section.
            refresh();
          }
        };
        PlatformUI.getWorkbench().getOperationSupport()
            .getOperationHistory()
            .addOperationHistoryListener(historyListener);
      }
      setTreeNodeSafe(node);
    }
  }

  /**
   * If the specified node is a location, returns it's first requirement. If
   * the specified node is a requirement return this requirement.
   * 
   * @param newNode
   *          a requirement or a locations.
   * @return the corresponding requirement or the specified node itself.
   */
  protected static TreeNode toRequirementOrNode(TreeNode newNode) {
    TreeNode node = toRequirement(newNode);

    if (node != null) {
      return node;
    }
    return newNode;
  }

  /**
   * Returns a Requirement as is, or the first requirement a Location reports; any other node, or a
   * location with none, gives null.
   */
  protected static Requirement toRequirement(TreeNode node) {
    if (node instanceof Requirement) {
      return (Requirement) node;
    } else if (node instanceof Location) {
      Location location = (Location) node;
      Requirement[] reqs = location.getRequirements(true);

      if (reqs == null) {
        return null;
      }

      if (reqs.length > 0) {
        return reqs[0];
      }
    }

    return null;
  }

  /**
   * Assumes a structured selection and reads only its first element; a project maps to the root of
   * its tracked tree, or to null if it has none.
   */
  public static TreeNode toTreeNode(ISelection sel) {
    if (sel == null) {
      return null;
    }

    Object o = ((IStructuredSelection) sel).getFirstElement();

    if (o instanceof ITreeNodeProvider) {
      return ((ITreeNodeProvider) o).getNode();
    } else if (o instanceof TreeNode) {
      return (TreeNode) o;
    } else if (o instanceof IProject) {
      TreeDB db = EclipseTracker.getTracker().getTree((IProject) o);
      if (db != null) {
        return db.getRootNode();
      }
    }

    return null;
  }

  protected boolean affectedByAttribute(String attributeName) {
    return false;
  }
}
