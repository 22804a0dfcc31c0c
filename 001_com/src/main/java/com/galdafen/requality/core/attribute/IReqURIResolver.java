/*
 * Resolves a link, seen from a tree node and with a local part, into a link and value result.
 */
package com.galdafen.requality.core.attribute;

import com.galdafen.requality.core.TreeNode;

public interface IReqURIResolver
{
    ReqURIResolveResult resolve(TreeNode node, String link, String local);
}
