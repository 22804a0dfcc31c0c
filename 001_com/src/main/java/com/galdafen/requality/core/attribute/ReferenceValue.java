/*
 * Holds the raw value of a reference attribute and resolves it on demand, through the owning
 * tree's LinkResolver, into the UUIDs of matching nodes. A persisted resolution caches the UUIDs,
 * a display string and an error flag. A null stringValue marks the value as not yet resolved, so
 * getNodeUUIDs, toString(where), hasErrorsOnResolve and getNodes resolve lazily on first use.
 * Nodes from another tree are recorded with that tree's resource name, so getNodes can later find
 * them through ResManager. resetAttribute clears the cache, and getValues flattens reference or
 * list values into nodes.
 */
package com.galdafen.requality.core.attribute;

import com.galdafen.requality.core.LinkResolver;
import com.galdafen.requality.core.NodeNotFoundException;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ReferenceValue implements IContextStringProvider
{
    private AttributeType at = null;
    private Object raw;
    /**
     * In resolve this is set only for failures (null raw, text starting with "*", no match), and
     * only when persisting.
     */
    private boolean isError = false;
    private String key = null;
    /**
     * Display text of the last persisted resolution or of an error; null means unresolved and
     * triggers resolution.
     */
    private String stringValue = null;

    private UUID[] nodes; // Значения, которые разрезолвили
    private Map<UUID, String> trees; // Деревья не текущие по отношению к которым брались ноды
    
    /**
     * Unresolved form: stringValue stays null until first access. Nesting a ReferenceValue as the
     * raw value is rejected.
     */
    public ReferenceValue(AttributeType type, Object value, String key)
    {
        at = type;
        raw = value;
        if (raw instanceof ReferenceValue) throw new RuntimeException("Ref value where it does not supposed to be");
        this.key = key;
    }

    /**
     * Pre-failed value: because stringValue is already set, lazy resolution never runs, and
     * hasErrorsOnResolve reports true until a reset.
     */
    public ReferenceValue(String key, String error)
    {
        at = AttributeType.REFERENCE;
        raw = "";
        this.key = key;
        this.stringValue = error;
        isError = true;
    }

    /**
     * Pre-resolved from a known node set. The fixed display text keeps lazy resolution from
     * running, the UUIDs follow the set's iteration order, and nodes outside where's tree are
     * recorded in trees.
     */
    public ReferenceValue(String key, Set<TreeNode> set, AttributeStorage where)
    {
        at = AttributeType.REFERENCE;
        raw = "";
        this.key = key;
        stringValue = "resolved term";
        nodes = new UUID[set.size()];
        int i = 0;
        for (TreeNode node : set)
        {
            if (!node.isSameTree(where.getNode()))
            {
                if (trees == null) trees = new HashMap<>();
                trees.put(node.getUUId(), node.getTreeDB().getResName());
            }
            nodes[i++] = node.getUUId();
        }
    }

    /**
     * May return null when no resolution has stored any nodes, for example when the reference is
     * missing.
     */
    public UUID[] getNodeUUIDs(AttributeStorage where)
    {
        if (stringValue == null)
            resolve(where, true);

        return nodes;
    }

    public TreeNode[] getNodes(AttributeStorage where)
    {
        return getNodes(where, true);
    }

    /**
     * With persist false the link is resolved afresh on every call, and the cached text and UUIDs
     * are left untouched.
     */
    public TreeNode[] getNodes(AttributeStorage where, boolean persist)
    {
        UUID[] nds = nodes;

        if ((stringValue == null) || (!persist))// Первый раз разрезолвить или если не требуют кэшировать значение то
                                                // разрезолвить ещё раз
            nds = resolve(where, persist);

        if (nds == null) return null;

        TreeNode[] anodes = new TreeNode[nds.length];
        int i = 0;

        for (UUID uid : nds)
        {
            // Lookup defaults to the current tree; a UUID listed in trees is looked up in the
            // named resource's TreeDB instead.
            TreeDB db = where.getNode().getTreeDB();
            if (trees != null)
            {
                String aname = trees.get(uid);
                if (aname != null) db = ResManager.getManager().getTreeDB(aname);
            }

            if (db != null)
            {
                TreeNode node = db.getNode(uid);
                if (node != null) anodes[i++] = node;
            }
        }
        // UUIDs whose tree or node cannot be found are dropped; for example, three UUIDs with one
        // missing node give an array of length two.
        if (i < anodes.length) return Arrays.copyOf(anodes, i);
        else return anodes;
    }

    public UUID[] resolve(AttributeStorage where, boolean persist)
    {
        // Cleared first so a previous failure does not linger; only failure paths under persist
        // set it again.
        isError = false;
        LinkResolver lr = where.getNode().getTreeDB().getLinkResolver();
        if (at == AttributeType.REFERENCE)
        {
            Object val = raw;
            if (val == null)
            {
                if (persist)
                {
                    stringValue = "*Null value";
                    isError = true;
                }
            }
            else if ((val instanceof String) && ((String) val).startsWith("*"))// Если начинается на * это либо копирование либо обрезка
            {
                if (persist)
                {
                    stringValue = val.toString();
                    isError = true;
                }
            }
            else
            {
                List<TreeNode> lvars = Collections.<TreeNode> emptyList();
                try
                {
                    // A NodeNotFoundException leaves the empty list in place, so it is reported
                    // the same way as no match.
                    lvars =
                        lr.getNotDisposedResolvePath(where.getNode(), key, where.getNode().getTreeDB(),
                            raw.toString(), LinkResolver.RESOLVE_MODE);
                }
                catch (NodeNotFoundException e)
                {
                    // Фиговая ссылка, при том, что мы не пытаемся её упомянуть с другого файла
                }
                
                if (lvars.size() == 0) // значение не получено, в дереве нет такой переменной
                {
                    if (persist)
                    {
                        // For raw "abc" this yields "*Missing: 'abc'".
                        stringValue = "*Missing: '{val}'".replace("{val}", raw.toString());
                        isError = true;
                    }
                    return null;
                }
                else
                {
                    UUID[] ret = null;
                    if (lvars.size() == 1) // простейший случай одна переменная
                    {
                        TreeNode node = lvars.iterator().next();
                        ret = new UUID[] { node.getUUId() };
                        
                        if (persist)
                        {
                            nodes = ret;
                            stringValue = node.getUserVisibleName();
                        }
                        
                        // trees is filled even when not persisting, so a later getNodes call can
                        // still find the node in its own tree.
                        if (!node.isSameTree(where.getNode()))
                        {
                            if (trees == null) trees = new HashMap<>();
                            trees.put(node.getUUId(), node.getTreeDB().getResName());
                            // For example, a node "Spec" from resource "lib" displays as
                            // "lib::Spec".
                            if (persist) stringValue = node.getTreeDB().getResName() + "::" + stringValue;
                        }
                    }
                    else // несколько подходящих переменных
                    {
                        // проходим все найденные ноды, приклеиваем значение
                        ret = new UUID[lvars.size()];
                        int i = 0;
                        StringBuilder sb = new StringBuilder();
                        // A persisting multi-match replaces the map, so entries from an earlier
                        // resolution are dropped.
                        if (persist) trees = new HashMap<>();
                        for (TreeNode node : lvars)
                        {
                            ret[i++] = node.getUUId();
                            if (!node.isSameTree(where.getNode()))
                            {
                                if (trees == null) trees = new HashMap<>();
                                trees.put(node.getUUId(), node.getTreeDB().getResName());
                            }
                            if (persist)
                            {
                                if (sb.length() > 0) sb.append(", ");
                                if (!node.isSameTree(where.getNode()))
                                {
                                    sb.append(node.getTreeDB().getResName()).append("::");
                                    trees.put(node.getUUId(), node.getTreeDB().getResName());
                                }

                                sb.append(node.getUserVisibleName());
                            }
                        }
                        if (persist)
                        {
                            // For example, local "A" plus "B" from resource "lib" give "[A,
                            // lib::B]".
                            stringValue = "[" + sb.toString() + "]";
                            nodes = ret;
                        }
                    }
                    return ret;
                }
            }
        }
        // Non-reference types and the null or "*" cases end here with no UUIDs.
        return null;
    }

    @Override
    public String toString()
    {
        // Does not resolve; before the first resolution it shows the raw value, for example
        // "Unresolved abc".
        return stringValue != null ? stringValue : "Unresolved " + raw;
    }

    public Object getRaw()
    {
        return raw;
    }

    public AttributeType getType()
    {
        return at;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public String toString(AttributeStorage where)
    {
        if (stringValue == null) resolve(where, true);
        return stringValue;
    }

    public boolean hasErrorsOnResolve(AttributeStorage where)
    {
        if (stringValue == null) resolve(where, true);
        return isError;
    }

    public static List<TreeNode> getValues(AttributeStorage where, AttributeType type, Object value, boolean persist)
    {
        // A null value yields an empty list, whereas an unresolvable single reference below yields
        // null.
        if (value == null) return Collections.<TreeNode> emptyList();
        if (type == AttributeType.REFERENCE)
        {
            // Resolution here goes through getNodes(where), which persists the result.
            ReferenceValue rv = (ReferenceValue) value;
            TreeNode[] nodes = rv.getNodes(where);
            if (nodes == null) return null;
            return Arrays.asList(nodes);
        }
        else
        {
            LinkedList<TreeNode> ret = new LinkedList<>();
            ListValue lv = (ListValue) value;
            // Any other type is treated as a ListValue. Each element is converted with the list's
            // element type and null results are skipped, so a list of two references, one matching
            // two nodes and one missing, yields two nodes.
            for (Object o : lv)
            {
                List<TreeNode> conv = getValues(where, lv.getType(), o, persist);
                if (conv != null) ret.addAll(conv);
            }
            return ret;
        }
    }

    public static void resetAttribute(AttributeStorage as, AttributeType at, Object val)
    {
        // Clears every cached resolution result so the next access resolves again; list values are
        // reset element by element, and other types are left alone.
        if (at.equals(AttributeType.REFERENCE))
        {
            ReferenceValue rv = (ReferenceValue) val;
            rv.nodes = null;
            rv.isError = false;
            rv.stringValue = null;
            rv.trees = null;
        }
        else if (at == AttributeType.LIST)
        {
            ListValue lv = (ListValue) val;
            for (Object o : lv.getValues())
                resetAttribute(as, lv.getType(), o);
        }
    }
}
