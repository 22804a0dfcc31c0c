/*
 * Builds an SWT page for a requirement node with two rows. The upper row holds a "Parameters"
 * group on the left and an "Attributes" group on the right, and each group has an empty tree and a
 * vertical column of Add, Edit and Remove buttons. The lower row holds a "Predicate" group with a
 * multi-line text field. The constructor only stores the parent and node, and createPage builds
 * the widgets under that parent and returns the outer composite.
 */
package com.galdafen.requality.eclipse.editors;

import com.galdafen.requality.core.TreeNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class AdditionalPageReqEditor {
    TreeNode req = null;

    private Composite parent = null;
    private Composite top = null;
    //верхняя часть с параметрами и атрибутами
    private Composite topComposite = null;
    //нижняя часть с предикатом
    private Composite bottomComposite = null;
    //параметры
    private Group leftGroup = null;
    //аттрибуты
    private Group rightGroup = null;
    //предикат
    private Group bottomGroup = null;
    //кнопки параметров
    private Composite paramsComposite = null;
    private Button addParamButton = null;
    private Button removeParamButton = null;
    //кнопки атрибутов
    private Composite attrsComposite = null;
    private Button addAttrButton = null;
    private Button removeAttrButton = null;
    private Button editParamButton = null;
    private Button editAttrButton = null;

    /**
     * No widgets are created here, so top stays null until createPage runs.
     */
    public AdditionalPageReqEditor(Composite _parent, TreeNode _req ) {
        req = _req;
        parent = _parent;
    }

    public Composite createPage() {
        // Builds under the parent given to the constructor; calling createPage twice would add a
        // second set of widgets to the same parent.
        createPartControl(parent);
        return top;
    }

    public void createPartControl(Composite parrent) {

        FillLayout topLayout = new FillLayout();
        // A vertical FillLayout splits top into equal-height rows in the order the children were
        // created, so the parameters/attributes composite sits above the predicate composite.
        topLayout.type = SWT.VERTICAL;

        top = new Composite(parrent, SWT.NONE);
        // The top composite must be created before the bottom one because FillLayout places
        // children by creation order. Assigning the layout between the two creations does not
        // matter, because layout runs later.
        createTopComposite();
        top.setLayout(topLayout);
        createBottomComposite();
    }

    private void createTopComposite() {

        topComposite = new Composite(top, SWT.NONE);

        createLeftGroup();
        // FillLayout defaults to horizontal, so the Parameters group (created first) takes the
        // left half and Attributes the right half.
        topComposite.setLayout(new FillLayout());
        createRightGroup();
    }

    private void createBottomComposite() {
        FillLayout bottomLayout = new FillLayout();
        // Leaves no vertical margin around the predicate group inside the bottom row.
        bottomLayout.marginHeight = 0;

        bottomComposite = new Composite(top, SWT.NONE);
        createBottomGroup();
        bottomComposite.setLayout(bottomLayout);
    }

    private void createLeftGroup() {
        leftGroup = new Group(topComposite, SWT.NONE);
        leftGroup.setLayout(new FillLayout());
        leftGroup.setText("Parameters");

        // No reference to the tree is kept. The tree and the button column share the group's
        // FillLayout, so each gets half the group's width.
        new Tree(leftGroup, SWT.NONE);
        createParamsComposite();

    }

    private void createRightGroup() {
        rightGroup = new Group(topComposite, SWT.NONE);
        rightGroup.setText("Attributes");
        rightGroup.setLayout(new FillLayout());
        new Tree(rightGroup, SWT.NONE);
        createAttrsComposite();
    }

    private void createBottomGroup() {
        bottomGroup = new Group(bottomComposite, SWT.NONE);
        bottomGroup.setLayout(new FillLayout());
        bottomGroup.setText("Predicate");
        // The predicate text wraps long lines and scrolls only vertically.
        new Text(bottomGroup, SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
    }

    private void createParamsComposite() {
        // Each button gets its own GridData object, because SWT layout data must not be shared
        // between controls. The 50-pixel width hint keeps the three buttons the same width.
        GridData editParamData = new GridData();
        editParamData.widthHint = 50;
        GridLayout gridLayout = new GridLayout();
        // One column stacks Add, Edit and Remove vertically in creation order.
        gridLayout.numColumns = 1;
        GridData removeParamData = new GridData();
        removeParamData.widthHint = 50;
        GridData addParamData = new GridData();
        addParamData.widthHint = 50;

        // Unlike the attributes button column, this one is drawn with a border.
        paramsComposite = new Composite(leftGroup, SWT.BORDER);
        paramsComposite.setLayout(gridLayout);

        addParamButton = new Button(paramsComposite, SWT.NONE);
        addParamButton.setText("Add");
        addParamButton.setLayoutData(addParamData);

        editParamButton = new Button(paramsComposite, SWT.NONE);
        editParamButton.setText("Edit");
        editParamButton.setLayoutData(editParamData);

        removeParamButton = new Button(paramsComposite, SWT.NONE);
        removeParamButton.setText("Remove");
        removeParamButton.setLayoutData(removeParamData);


    }

    private void createAttrsComposite() {
        GridData editAttrData = new GridData();
        editAttrData.widthHint = 50;
        GridData removeAttrData = new GridData();
        removeAttrData.widthHint = 50;
        GridData addAttrData = new GridData();
        addAttrData.widthHint = 50;

        attrsComposite = new Composite(rightGroup, SWT.NONE);
        // A default GridLayout has one column, giving the same vertical stack as the parameters
        // buttons.
        attrsComposite.setLayout(new GridLayout());

        addAttrButton = new Button(attrsComposite, SWT.NONE);
        addAttrButton.setText("Add");
        addAttrButton.setLayoutData(addAttrData);

        editAttrButton = new Button(attrsComposite, SWT.NONE);
        editAttrButton.setText("Edit");
        editAttrButton.setLayoutData(editAttrData);

        removeAttrButton = new Button(attrsComposite, SWT.NONE);
        removeAttrButton.setText("Remove");
        removeAttrButton.setLayoutData(removeAttrData);
    }

}
