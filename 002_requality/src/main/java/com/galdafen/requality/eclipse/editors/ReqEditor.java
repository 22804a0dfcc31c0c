/*
 * Eclipse editor for one Requirement node. init takes the node from a NodeEditorInput and
 * registers a change listener on its TreeDB and a state listener on EclipseTracker, and dispose
 * removes both. createPartControl builds the main, additional and base-requirement panels inside a
 * scrolled area; their Modify events fire PROP_DIRTY, and isDirty asks the panels whether anything
 * changed. doSave writes panel values back to the node and persists them. External changes reload
 * the panels only while there are no local edits, and deleting the node or closing its database
 * closes the editor.
 */
package com.galdafen.requality.eclipse.editors;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.DefaultTreeChangeListener;
import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.eclipse.editors.panels.BaseRequirementPanel;
import com.galdafen.requality.eclipse.editors.panels.RequirementAdditionalPropertiesPanel;
import com.galdafen.requality.eclipse.editors.panels.RequirementMainPropertiesPanel;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class ReqEditor extends EditorPart {

    /**
     * This is replaced by the node instance carried by each change event for the same UUID, while
     * reqUUId stays fixed from init.
     */
    private Requirement req = null;
    // UUID требования, по нему редактор закрывается при удалении узла.
    private UUID reqUUId;

    private RequirementMainPropertiesPanel mainRequrementProperties;
    private RequirementAdditionalPropertiesPanel addinionalRequrementProperties;
    private BaseRequirementPanel baseRequirementProperties;


    private final ITreeStateListener treeStateListener = new ITreeStateListener() {
        @Override
        public void open(TreeDB db) {
        }

        @Override
        public void close(TreeDB db) {
            // Reacts only when the closing database is this requirement's. syncExec blocks the
            // notifying thread until the editor has closed on the UI thread, and nothing is done
            // once the display is disposed.
            if (req.getTreeDB().equals(db)) {
                Display display = getSite().getShell().getDisplay();
                if (!display.isDisposed())
                    display.syncExec(new Runnable() {

                        @Override
                        public void run() {
                            // Passing false closes the editor without prompting to save pending
                            // edits.
                            getSite().getPage().closeEditor(ReqEditor.this, false);
                        }
                    });
            }
        }

        @Override
        public void delete(IProject proj) {
        }

    };

    private final ITreeChangeListener treeChangeListener = new DefaultTreeChangeListener() {
        @Override
        public void changed(TreeNode node, ChangesSet<Attribute> what) {
            // The incoming node replaces req before refresh, but refresh leaves the panels
            // untouched while the user has unsaved changes.
            if (req.getUUId().equals(node.getUUId())) {
                req = (Requirement) node;
                refresh();
            }
        }

        @Override
        public void deleted(TreeNode node) {
            if (reqUUId.equals(node.getUUId())) {
                Display display = getSite().getShell().getDisplay();
                if (!display.isDisposed())
                    display.syncExec(new Runnable() {

                        @Override
                        public void run() {
                            getSite().getPage().closeEditor(ReqEditor.this, false);
                        }
                    });
            }
        }

    };

    @Override
    public void doSave(IProgressMonitor monitor) {
        // Nothing is written unless at least one panel reports a change.
        if (req != null && isChanged()) {
            //saving
            Set<String> removedKeys = new HashSet<String>(req.getAttributeKeys());
            removedKeys.removeAll(addinionalRequrementProperties.getAttributes().keySet());
            for (String removeName : removedKeys) {
                if (removeName.startsWith("_")) continue;
                req.removeAttribute(removeName);
            }
            for (String key : addinionalRequrementProperties.getAttributes().keySet()) {
                if (key.startsWith("_")) continue;
                req.putAttribute(new Attribute(req, AttributeType.STRING, key,
                        addinionalRequrementProperties.getAttributes().get(key)));
            }
            // A name equal to the entered id is not written, so the node keeps its previous name
            // in that case.
            if (!mainRequrementProperties.getReqName().equals(mainRequrementProperties.getId())) {
                req.setName(mainRequrementProperties.getReqName());
            }
            req.setDescription(mainRequrementProperties.getDescription());
            req.setPredicate(addinionalRequrementProperties.getPredicate());
            // Изменение базовых узлов
            List<String> toRemove = new ArrayList<String>(req.getBaseNodes());
            toRemove.removeAll(baseRequirementProperties.getBaseReqIds());
            List<String> toAdd = new ArrayList<String>(baseRequirementProperties.getBaseReqIds());
            toAdd.removeAll(req.getBaseNodes());
            for (String removeId : toRemove)
                req.removeBaseNode(removeId);
            for (String addId : toAdd)
                req.addBaseNode(addId);
            // Persists attribute changes first. An id change is applied afterwards through setId,
            // separately from this save.
            req.saveAttributes();
            if (!req.getId().equals(mainRequrementProperties.getId())) {
                boolean needUpdateActiveNode = false;
                // The active editor selection is compared with this requirement's qualified id
                // before setId runs. If nothing is active, or this requirement is the active one,
                // it is re-announced as active after the rename.
                List<TreeNode> active = SelectionManager.getOne().getActiveNodes("Requirement", EventSource.EDITOR, false);
                if (active == null || active.isEmpty()) {
                    needUpdateActiveNode = true;
                } else if (active.get(0).getQualifiedId().equals(req.getQualifiedId())) {
                    needUpdateActiveNode = true;
                }
                req.setId(mainRequrementProperties.getId());
                if (needUpdateActiveNode)
                    SelectionManager.getOne().setActiveNode(req, "Requirement", EventSource.EDITOR);
            }
            setPartName(req.getName());
            // Makes the workbench query isDirty again, which reflects the panels' state after
            // saving.
            firePropertyChange(PROP_DIRTY);
        }
    }

    @Override
    public void doSaveAs() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        if (input instanceof NodeEditorInput) {
            NodeEditorInput nodeInput = (NodeEditorInput) input;
            try {
                // A CoreException is only printed, and init continues with whatever setRequirement
                // left in req.
                setRequirement(nodeInput.getStorage().getNode());
            } catch (CoreException e) {
                e.printStackTrace();
            }
            setPartName(req.getName());
            setInput(input);
            setSite(site);
            // These registrations are removed in dispose and must stay paired with it.
            req.getTreeDB().addListener(treeChangeListener);
            EclipseTracker.getTracker().addListener(treeStateListener);
        } else {
            throw new IllegalArgumentException("Input isn't instance of ReqEditorInput");
        }

    }

    @Override
    public void dispose() {
        EclipseTracker.getTracker().removeListener(treeStateListener);
        req.getTreeDB().removeListener(treeChangeListener);
        super.dispose();
    }

    private void setRequirement(Object req) {
        this.req = (Requirement) req;
        // Keeps the UUID so deletion can be matched by identity even after req is replaced.
        reqUUId = this.req.getUUId();
    }

    @Override
    public boolean isDirty() {
        return isChanged();
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void createPartControl(Composite parent) {

        parent.setLayout(new GridLayout());

        //create scrolled composite
        final ScrolledComposite scrollComposite = new ScrolledComposite(parent,
                SWT.H_SCROLL | SWT.V_SCROLL);
        scrollComposite.setLayout(new FillLayout());
        scrollComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Expanding in both directions lets the content fill the viewport when it is smaller than
        // the visible area.
        scrollComposite.setExpandHorizontal(true);
        scrollComposite.setExpandVertical(true);

        //create composite to hold controls
        final Composite mainPanel = new Composite(scrollComposite, SWT.NONE);
        mainPanel.setLayout(new GridLayout());
        mainPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

        final Composite container = new Composite(mainPanel, SWT.NONE);
        container.setLayout(new GridLayout());
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        GridData mrpdata = new GridData(GridData.FILL_HORIZONTAL);
        // The container is measured here before any layout pass has sized it.
        mrpdata.minimumWidth = container.getSize().x;
        mainRequrementProperties = new RequirementMainPropertiesPanel(container, SWT.NONE);
        mainRequrementProperties.setLayoutData(mrpdata);
        mainRequrementProperties.setRequirement(req);

        addinionalRequrementProperties = new RequirementAdditionalPropertiesPanel(container, SWT.NONE);
        addinionalRequrementProperties.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        addinionalRequrementProperties.setRequirement(req);
        // The same modifyLink listener is attached to all three panels, so any edit triggers a
        // dirty-state recheck.
        addinionalRequrementProperties.addListener(SWT.Modify, modifyLink);

        GridData basedata = new GridData(GridData.FILL_HORIZONTAL);
        baseRequirementProperties = new BaseRequirementPanel(container, SWT.NONE);
        baseRequirementProperties.setLayoutData(basedata);
        baseRequirementProperties.setRequirement(req);

        mainRequrementProperties.addListener(SWT.Modify, modifyLink);
        baseRequirementProperties.addListener(SWT.Modify, modifyLink);

        // Sizes mainPanel before it is set as the scrolled content.
        mainPanel.pack();

        //associate composite to scrolled composite
        scrollComposite.setContent(mainPanel);
        scrollComposite.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                Rectangle r = scrollComposite.getClientArea();
                // Fixes the content width to the viewport and computes its height. With a
                // 400-pixel-wide client area, computeSize(400, DEFAULT) gives a height, and a
                // vertical scrollbar appears only when that height exceeds the visible area.
                scrollComposite.setMinSize(mainPanel.computeSize(
                        r.width, SWT.DEFAULT));
            }
        });
    }

    @Override
    public void setFocus() {
        // Assumes createPartControl has already created the panels.
        mainRequrementProperties.setFocus();
    }

    public void refresh() {
        // Skipped while edits are pending so external changes never overwrite user input. The null
        // checks cover calls made before createPartControl.
        if (req != null && !isChanged()) {
            if (mainRequrementProperties != null) {
                mainRequrementProperties.setRequirement(req);
                mainRequrementProperties.updateLocations(req);
            }
            if (addinionalRequrementProperties != null) {
                addinionalRequrementProperties.setRequirement(req);
            }
            if (baseRequirementProperties != null)
                baseRequirementProperties.setRequirement(req);
            firePropertyChange(PROP_DIRTY);
        }
    }

    protected boolean isChanged() {
        // Before the panels exist, the editor reports itself as unchanged.
        if (baseRequirementProperties == null || mainRequrementProperties == null
                || addinionalRequrementProperties == null)
            return false;
        if (baseRequirementProperties.isChanged())
            return true;
        if (mainRequrementProperties.isChanged())
            return true;
        if (addinionalRequrementProperties.isChanged())
            return true;
        return false;
    }

    private Listener modifyLink = new Listener() {

        @Override
        public void handleEvent(Event event) {
            // Makes the workbench call isDirty again, which asks the panels for their state.
            firePropertyChange(PROP_DIRTY);
        }
    };
}
