/*
 * Turns a link path on a requirement node into a report hyperlink and display text. It finds the
 * target node in the node's tree DB and reads the target's ForeignID attribute. A link inside the
 * same root tree becomes a plain "#id" anchor. A link into another root tree is prefixed with that
 * tree's output file name, which the TemplateFile gives. The result is null when the target is
 * missing or has no ForeignID.
 */
package com.galdafen.requality.report;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.IReqURIResolver;
import com.galdafen.requality.core.attribute.ReqURIResolveResult;
import com.galdafen.requality.core.instancer.Instantiator;

public class DefaultReportURIResolver implements IReqURIResolver {
    /**
     * Read only by getTemplateFileName, which needs it to name the output files of other
     * requirement sets.
     */
    TemplateFile templateFile = null;

    public DefaultReportURIResolver(TemplateFile templateFile) {
        this.templateFile = templateFile;
    }

    @Override
    public ReqURIResolveResult resolve(TreeNode node, String path, String value) {
        //ищем целевой узел
        TreeNode target = node.getTreeDB().getNode(path);
        if (target != null) {
            //найден. получаем foreignID
            String foreignId = target.attrs().getStringAttributeValue("ForeignID");
            if (foreignId != null) {
                //получаем базы
                TreeDB nodeDb = node.getTreeDB();
                TreeDB targetDb = target.getTreeDB();
                String newValue = null;
                boolean valueContainsForeignId = false;
                // value must not be null here, since contains is called on it. With foreignId
                // "R-1", the value "see R-1" is kept as it is, while the value "link" becomes just
                // "R-1".
                if (value.contains(foreignId)) {
                    newValue = value;
                    valueContainsForeignId = true;
                } else {
                    newValue = foreignId;
                }
                // Distinct TreeDB objects can still share one root tree, as
                // Instantiator.getRootTree decides, and then the link stays a local anchor.
                if (nodeDb != targetDb) {
                    //получаем корневые деревья баз
                    TreeDB nodeRoot = Instantiator.getRootTree(nodeDb);
                    TreeDB targetRoot = Instantiator.getRootTree(targetDb);
                    if (nodeRoot == targetRoot) {
                        //это один и тот же набор требований, то есть ссылка внутри одного и того же
                        return new ReqURIResolveResult("#" + foreignId, newValue);
                    } else {
                        //это ссылка на другой набор требований
                        //используем ссылку на файл шаблона
                        String targetResName = targetDb.getResName().toUpperCase();
                        // Only text that already contained the id gets the upper-cased resource
                        // prefix: "see R-1" in resource "specA" becomes "SPECA::see R-1", while a
                        // bare replacement "R-1" stays unprefixed.
                        if (valueContainsForeignId)
                            newValue = targetResName + "::" + newValue;
                        return new ReqURIResolveResult(getTemplateFileName(targetDb) + "#" + foreignId, newValue);
                    }
                } else {
                    return new ReqURIResolveResult("#" + foreignId, newValue);
                }
            }
        }
        // Reached when the path matches no node or the target has no ForeignID.
        return null;
    }

    public String getTemplateFileName(TreeDB db)
    {
        return templateFile.getOutputFileName(db);
    }
}
