/*
 * Callbacks about one TreeNode: a single or batched attribute change, deletion, a move from an old
 * parent, and a resource change tagged with a Moment.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;

public interface INodeChangeListener {
    void attributeChange(TreeNode node, String name, Attribute attribute);

    void attributesChange(TreeNode node, ChangesSet<Attribute> changes);

    void deleted(TreeNode node);

    void moved(TreeNode node, TreeNode oldParent, boolean onModuleRender);

    void fireNodeResourceChange(TreeNode node, String resource, Moment moment, boolean onTarget);

}
