/*
 * Builds a traceability view of a requirement tree for an HTML report. initData walks the tree
 * from a root, picks nodes of one type and records named edges between them, taken either from
 * parent links or from reference attributes, into a forward map and a mirrored reverse map. Report
 * templates reach the instance through getData under "trace", then call getColumnNames, the trace
 * queries and formFirstString/formSecondString to render each entry on a forward page (trace.htm)
 * and a reverse page (tracerev.htm). Rendering fills numbered group placeholders from a settings
 * table, then named placeholders from the node, its attributes and the extra attributes map.
 * initData must run before any query, since every query reads the maps it fills.
 */
package com.galdafen.requality.report;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class TraceabilityDataSource implements IReportDataSource {

    /**
     * Static and shared by every instance: for each tree database, a map from an attribute name to
     * the name shown for its reverse direction; it stays null until setRevertNames is first
     * called.
     */
    private static Map<TreeDB, Map<String,String>> revert_names = null;

    /**
     * Looks up a node by its user-visible name in the map that initData fills; names that were
     * never registered give null.
     */
    public TreeNode getNode(String path) {
        return nodeByName.getOrDefault(path,null);
    }

    public static void setRevertNames(TreeDB db, Map<String,String> mp) {
        if (revert_names == null) revert_names = new HashMap<>();
        revert_names.put(db,mp);
    }

    /**
     * Exposes this object to the report engine under the single key "trace", so templates call its
     * public methods directly.
     */
    @Override
    public Map<String, Object> getData() {
        Map<String, Object> ret = new TreeMap<>();
        ret.put("trace", this);
        return ret;
    }

    /**
     * The two name methods swap roles on the reverse page: getDirectName(false) returns
     * getRevertName(true), and getRevertName(false) returns getDirectName(true), so the recursion
     * stops after one hop. With filter "refs", the forward page shows "refs" as the direct name
     * and its registered reverse name, or "refs" itself if none is registered, as the reverse
     * name.
     */
    public String getDirectName(boolean firstPage, TreeNode req, Object filter) {
        if (!firstPage) return getRevertName(true, req, filter);
        return filter.toString();
    }

    public String getRevertName(boolean firstPage, TreeNode req, Object filter) {
        if (!firstPage) return getDirectName(true, req, filter);
        return getRevertName(Instantiator.getRootTree(req.getTreeDB()), filter.toString());
    }

    /**
     * Every edge is stored twice, under from→to in edgesList and under to→from in redgesList,
     * keyed further by the attribute name. A second attribute linking the same pair adds a key
     * instead of replacing the edge, and the same attribute again overwrites its flag.
     */
    private void addEdge(String fromName, String toName, String attrName, Boolean correctness) {
        if (!edgesList.containsKey(fromName)) edgesList.put(fromName, new TreeMap<>());
        if (!edgesList.get(fromName).containsKey(toName)) edgesList.get(fromName).put(toName, new TreeMap<>());
        edgesList.get(fromName).get(toName).put(attrName, correctness);
        if (!redgesList.containsKey(toName)) redgesList.put(toName, new TreeMap<>());
        if (!redgesList.get(toName).containsKey(fromName)) redgesList.get(toName).put(fromName, new TreeMap<>());
        redgesList.get(toName).get(fromName).put(attrName, correctness);
    }

    /**
     * Each group row holds [0] the normal text, [1] a link template, [2] the text used when name
     * resolves to no node, and optionally [3] the text used when the link comes back null. An
     * unresolved node keeps the raw link template, and an empty template keeps link as "", so [3]
     * applies only when getLinkValue rejects the link.
     */
    private String formGroupValue(boolean firstPage, int groupIndex, String name, TreeNode rootReq, Object filter) {
        TreeNode node = null;
        // Lookup failures are swallowed and treated the same as a missing node.
        try {
            node = rootReq.getTreeDB().getNode(name, Path.QID | Path.UV | Path.UUID);
        } catch (Exception e) {
        }
        String link = groups[groupIndex][1];
        String value = groups[groupIndex][0];
        if (node == null) {
            value = groups[groupIndex][2];
        } else if (!groups[groupIndex][1].equals("")) {
            link = getLinkValue(node, firstPage, rootReq, filter, name, link);
            if (link != null) {
                if (link.startsWith("requality://"))
                    value = "<a href=\"#\" onclick='selectNode(\"" + escapeHtml(escapeJs(link.substring(12))) + "\")'>" + value.replace("'", "&#8216;") + "</a>";
                else
                    value = "<a href='" + escapeHtml(link) + "'>" + value.replace("'", "&#8216;") + "</a>";
            }
        }
        if (link == null && groups[groupIndex].length > 3) {
            value = groups[groupIndex][3];
        }
        // The marker "{skip-line}" makes handleTemplate return an empty string for the whole line.
        if (value.equals("{skip-line}")) {
            return null;
        }
        return value;
    }

    /**
     * Fills the link template, then drops links into the trace pages whose target has no edges, so
     * no dead anchors are emitted. Example: resource "db", forward page, name "R1":
     * "{this-page}#{value}" becomes "db-trace.htm#R1", the "db-" prefix is stripped, the
     * 10-character "trace.htm#" is cut off, and the link is null unless hasTraces("R1") is true.
     * The reverse page checks redgesList through hasRevertTraces.
     */
    private String getLinkValue(TreeNode node, boolean firstPage, TreeNode rootReq, Object filter, String name, String link) {
        link = link.replace("{id}", node.getId())
                .replace("{user-visible-name}", node.getUserVisibleName(false))
                .replace("{attribute-name}", getDirectName(firstPage, rootReq, filter))
                .replace("{value}", name)
                .replace("{revert-attribute-name}", getRevertName(firstPage, rootReq, filter))
                .replace("{name-or-id}", node.getNameOrId())
                .replace("{this-page}", rootReq.getTreeDB().getResName() + "-" + (firstPage ? "trace.htm" : "tracerev.htm"))
                .replace("{next-page}", rootReq.getTreeDB().getResName() + "-" + (!firstPage ? "trace.htm" : "tracerev.htm"))
                .replace("{requality-cnf}", "requality://");
        String prefix = rootReq.getTreeDB().getResName() + "-";
        String local = link.startsWith(prefix) ? link.substring(prefix.length()) : link;
        if (local.startsWith("trace.htm#") && !hasTraces(local.substring(10))) {
            link = null;
        } else if (local.startsWith("tracerev.htm#") && !hasRevertTraces(local.substring(13))) {
            link = null;
        }
        return link;
    }

    /**
     * The leading anchor's id is the entry name, so "#name" links from the other page land on this
     * entry.
     */
    public String formFirstString(boolean firstPage, String rname, TreeNode rootReq, Object filter) {
        return "<a id='" + escapeHtml(rname) + "'/>" + handleTemplate(templatemain, firstPage, filter, rname, rootReq, filter);
    }

    private static String escapeHtml(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public String formSecondString(boolean firstPage, String rname, TreeNode rootReq, Object filter) {
        return handleTemplate(templateadditional, firstPage, filter, rname, rootReq,filter);
    }

    /**
     * Numbered placeholders "[1]"…"[n]" are replaced by group values, and the scan repeats while
     * any remain, since a group value may itself contain another group's placeholder. Named
     * placeholders come after that, so group values may use them too.
     */
    private String handleTemplate(String template, boolean firstPage,Object filter, String rname, TreeNode rootReq, Object otherFilter) {
        boolean stop = false;
        while (!stop) {
            stop = true;
            for (int i = 1; i <= groups.length; i++)
                if (template.contains("[" + i + "]")) {
                    stop = false;
                    String gv = formGroupValue(firstPage, i - 1, rname, rootReq, filter);
                    // One group resolving to "{skip-line}" suppresses the whole rendered line.
                    if (gv == null) return "";
                    template = template.replace("[" + i + "]", gv);
                }
        }
        template = template.replace("{attribute-name}", getDirectName(firstPage, rootReq, filter))
                .replace("{value}", escapeHtml(rname))
                .replace("{revert-attribute-name}", getRevertName(firstPage, rootReq, filter))
                .replace("{this-page}", rootReq.getTreeDB().getResName() + "-" + (firstPage ? "trace.htm" : "tracerev.htm"))
                .replace("{next-page}", rootReq.getTreeDB().getResName() + "-" + (!firstPage ? "trace.htm" : "tracerev.htm"));

        // Node-specific placeholders and "{@attr}" values are HTML-escaped. If the lookup fails or
        // finds no node, they stay in the output unreplaced.
        TreeNode node = null;
        try {
            node = rootReq.getTreeDB().getNode(rname, Path.QID | Path.UV | Path.UUID);
            if (node!=null) {
                template = template.replace("{user-visible-name}",escapeHtml(node.getUserVisibleName(false)))
                                    .replace("{name-or-id}",escapeHtml(node.getNameOrId()))
                                    .replace("{id}",escapeHtml(node.getId()));
                for (String s:node.attrs().getAllAttributeKeys()) {
                    if (template.indexOf("{@" + s + "}")>-1) {
                        Object o = node.attrs().getAttributeValue(s);
                        template = template.replace("{@" + s + "}", escapeHtml(o.toString()));
                    }
                }
            }
        }
        catch (Exception e) {
        }
        // "{#key}" placeholders come from the extra attributes passed to initData and are inserted
        // without escaping; null values leave their placeholder in place.
        if (this.attrs!=null)
            for (String s:this.attrs.keySet()) {
                Object o = this.attrs.get(s);
                if (o!=null) {
                    template = template.replace("{#" + s + "}", o.toString());
                }
            }
        return template;
    }


    /**
     * "*" returns every target of any edge, deduplicated and unordered; a single name returns its
     * targets in sorted TreeMap order, or an empty array when it has no outgoing edges.
     */
    public String[] getTraces(String name) {
        if (name.equals("*")) {
            Set<String> set = new HashSet<>();
            for (String s : edgesList.keySet()) set.addAll(edgesList.get(s).keySet());
            return set.toArray(new String[0]);
        }
        if (!edgesList.containsKey(name)) return new String[0];
        return edgesList.get(name).keySet().toArray(new String[0]);
    }

    /**
     * An edge is correct only if the flags of all attributes linking the pair are true; a pair
     * with no edge counts as incorrect. Every edge that initData adds carries true.
     */
    public boolean getCorrectness(String fromName, String toName) {
        if (!edgesList.containsKey(fromName)) return false;
        if (!edgesList.get(fromName).containsKey(toName)) return false;
        boolean result = true;
        for (String s : edgesList.get(fromName).get(toName).keySet()) {
            result = result && edgesList.get(fromName).get(toName).get(s);
            if (!result) break;
        }
        return result;
    }

    /**
     * Same as getTraces but over the reverse map: for a name, the sources of the edges pointing at
     * it.
     */
    public String[] getRevertTraces(String name) {
        if (name.equals("*")) {
            Set<String> vals = new HashSet<>();
            for (String s : redgesList.keySet()) vals.addAll(redgesList.get(s).keySet());
            return vals.toArray(new String[0]);
        }

        if (!redgesList.containsKey(name)) return new String[0];
        return redgesList.get(name).keySet().toArray(new String[0]);
    }

    public boolean hasReqLinked(TreeNode node, String aname, String aval) {
        Set<TreeNode> set = new HashSet<>();
        return hasReqLinked(set, node, aname, aval);
    }

    // Nodes whose attribute matches aval are passed through; any other reachable node counts as a link.
    public boolean hasReqLinked(Set<TreeNode> visited, TreeNode node, String aname, String aval) {
        visited.add(node);
        for (TreeNode related : node.getRelatedNodes(null)) {
            if (visited.contains(related)) continue;
            Attribute attr = related.attrs().getAttribute(aname);
            if (attr != null && attr.getValue() != null && attr.getValue().toString().equals(aval)) {
                if (hasReqLinked(visited, related, aname, aval)) return true;
            } else {
                return true;
            }
        }
        for (String key : node.attrs().getAllAttributeKeys()) {
            Attribute attr = node.attrs().getLocalAttribute(key);
            if (attr != null && attr.getType().equals(AttributeType.REFERENCE)) {
                List<TreeNode> rels = node.attrs().getLinkAttributeValue(key);
                if (rels != null)
                    for (TreeNode rel : rels) {
                        if (rel != null && !visited.contains(rel)) {
                            Attribute relAttr = rel.attrs().getAttribute(aname);
                            if (relAttr != null && relAttr.getValue() != null && relAttr.getValue().toString().equals(aval)) {
                                if (hasReqLinked(visited, rel, aname, aval)) return true;
                            } else {
                                return true;
                            }
                        }
                    }
            }
        }
        return false;
    }

    /**
     * A node whose own attribute matches aval, ignoring case, is correct only when nothing outside
     * that matching group is reachable from it; nodes that don't match always pass.
     */
    public boolean linksCorrects(TreeNode node, String aname, String aval) {
        Attribute a = node.attrs().getAttribute(aname);
        if (a != null && a.getValue() != null && a.getValue().toString().toLowerCase().equals(aval.toLowerCase())) {
            return !hasReqLinked(node, aname, aval);
        } else {
            return true;
        }

    }

    public void initData(TreeNode root, String nodeType, String secondType, String relation, Object filter, Object settingsValue, Object attributes) {
        // The first settings entry is always cast to a list. If it has exactly two items, they
        // replace the two templates and the group rows start at the second entry; otherwise every
        // entry is a group row. Example: five entries, the first of size 2, give templates from
        // entry 0 and groups from entries 1–4.
        this.attrs = (Map<String,Object>) attributes;
        this.settings = (ListValue) settingsValue;
        if (settings != null) {
            int i = 0;
            List<Object> l = ((ListValue) settings.getValues().get(0)).getValues();
            if (l.size() == 2) {
                templatemain = l.get(0).toString();
                templateadditional = l.get(1).toString();
                i = 1;
            }
            int gi = 0;
            groups = new String[settings.getValues().size() - i][];
            for (; i < settings.getValues().size(); i++) {
                groups[gi++] = ((ListValue) settings.getValues().get(i)).getValues().toArray(new String[0]);
            }
        }
        // Clearing here lets the same instance be filled again without edges left over from an
        // earlier call.
        nodeByName.clear();
        edgesList.clear();
        redgesList.clear();
        DeepFirstTreeWalker walker = new DeepFirstTreeWalker(root);
        Iterator<TreeNode> it = walker.iterator();
        indexByName = new TreeMap<>();
        List<TreeNode> columnNodes = new ArrayList<TreeNode>();
        List<TreeNode> rowNodes = new ArrayList<TreeNode>();
        Set<TreeNode> nextNodes = new HashSet<>();
        // A null nodeType keeps every walked node. indexByName maps each kept node's visible name
        // to its position, and a later node with the same name overwrites the position.
        while (it.hasNext()) {
            TreeNode node = it.next();
            String val = node.getUserVisibleName(false);
            if ((nodeType == null) || nodeType.equals(node.getType())) {
                indexByName.put(val, columnNodes.size());
                columnNodes.add(node);
            }
        }
        column = new String[columnNodes.size()];
        row = new String[rowNodes.size()];
        int i = 0;
        for (TreeNode rowNode : rowNodes) {
            row[i++] = rowNode.getUserVisibleName(false);
        }
        filterSet = null;
        // A String filter selects one attribute name and a List selects several; any other type,
        // like null, leaves filterSet null, which accepts every reference attribute.
        if (filter != null) {
            if (filter instanceof String) {
                filterSet = new HashSet<>();
                filterSet.add((String) filter);
            }
            if (filter instanceof List) {
                filterSet = new HashSet<>((List) filter);
            }
        }
        // The parent relation ignores the caller's filter and uses the single pseudo-attribute
        // "+", which also makes loadNames return "".
        if (relation.equals(PARENT_REL)) {
            filterSet = new HashSet<>();
            filterSet.add("+");
        }
        i = 0;

        // Only parent links between two selected nodes become edges, so a node whose parent is of
        // another type has no incoming edge.
        if (relation.equals(PARENT_REL)) {
            for (TreeNode currentNode : columnNodes) {
                nodeByName.put(currentNode.getUserVisibleName(false),currentNode);
                column[i] = currentNode.getUserVisibleName(false);
                if (columnNodes.contains(currentNode.getShownParent())) {
                    nodeByName.put(currentNode.getShownParent().getUserVisibleName(false),currentNode.getShownParent());
                    addEdge(currentNode.getShownParent().getUserVisibleName(false), column[i], "+", true);
                }
                i++;
            }
        } else if (relation.equals(LINK_REL)) {
            // Works in rounds, breadth-first: each round processes the pending nodes and collects
            // linked nodes that belong to a different root tree and are not yet handled. Those
            // become the next round and grow the column array by the number collected.
            Set<UUID> handled = new HashSet<>();
            LinkedList<TreeNode> pending = new LinkedList<>(columnNodes);
            while (!pending.isEmpty()) {
                nextNodes.clear();
                for (Iterator<TreeNode> it2 = pending.iterator(); it2.hasNext(); ) {
                    TreeNode currentNode = it2.next();
                    nodeByName.put(currentNode.getUserVisibleName(false),currentNode);
                    // A node reached twice is still registered by name but gets no column slot.
                    // Unused array entries are trimmed before the final sort.
                    if (handled.contains(currentNode.getUUId())) continue;
                    handled.add(currentNode.getUUId());
                    column[i] = currentNode.getUserVisibleName(false);
                    for (Attribute at : currentNode.attrs()) {
                        String s = at.getKey();
                        boolean goodAttribute = false;
                        // A plain reference attribute or a list of references qualifies when no
                        // filter is set, when its key is in the filter, or when the filter holds
                        // "*".
                        if (at.getType().equals(AttributeType.REFERENCE) && ((filterSet == null) || (filterSet.contains(s) || filterSet.contains("*"))))
                            goodAttribute = true;
                        if (at.getType() == AttributeType.LIST && at.getListType() == AttributeType.REFERENCE && ((filterSet == null) || (filterSet.contains(s) || filterSet.contains("*"))))
                            goodAttribute = true;
                        if (goodAttribute) {
                            List<TreeNode> res = currentNode.attrs().getLinkAttributeValues(s);
                            if ((res != null) && (res.size() > 0)) {
                                for (TreeNode node : res) {
                                    addEdge(column[i], node.getUserVisibleName(false), s, true);
                                    nodeByName.put(node.getUserVisibleName(false),node);
                                    // Targets in the same root tree are only recorded as edges,
                                    // never queued, so the walk leaves the starting tree only by
                                    // crossing into another one.
                                    if (Instantiator.getRootTree(node.getTreeDB()) != Instantiator.getRootTree(currentNode.getTreeDB()) && (!handled.contains(node.getUUId())))
                                        nextNodes.add(node);
                                }
                            } else {
                                // With no resolved targets, the attribute's text is used as the
                                // edge target instead, with newlines removed, non-breaking spaces
                                // turned into spaces and the result trimmed; an empty text adds no
                                // edge.
                                String val = null;
                                if (at.getValue() instanceof ReferenceValue) {
                                    val = ((ReferenceValue) at.getValue()).toString(currentNode.attrs()).toString().replace("\n", "").replace('\u00a0', ' ').trim();
                                } else {
                                    val = at.getValue().toString().replace("\n", "").replace('\u00a0', ' ').trim();
                                }
                                if (val != null && !val.isEmpty())
                                    addEdge(column[i], val, s, true);
                            }
                        }
                    }
                    i++;
                }
                pending = new LinkedList<>(nextNodes);
                column = Arrays.copyOf(column, column.length + nextNodes.size());
            }
            // Trims the slots reserved for queued nodes that were already handled when their round
            // came.
            column = Arrays.copyOf(column, i);
        }
        Arrays.sort(column);
    }

    /**
     * Tests for a direct edge from fromName to toName.
     */
    public boolean hasTrace(String fromName, String toName) {
        return edgesList.containsKey(fromName) && edgesList.get(fromName).containsKey(toName);
    }

    /**
     * Reads the reverse map, so it is true when an edge runs from toName to fromName.
     */
    public boolean hasRevertTrace(String fromName, String toName) {
        return redgesList.containsKey(fromName) && redgesList.get(fromName).containsKey(toName);
    }

    public String[] getColumnNames() {
        return this.column;
    }

    public String[] getRowNames() {
        return this.row;
    }

    public boolean hasTraces(String name) {
        return edgesList.containsKey(name) && edgesList.get(name).size() > 0;
    }

    public boolean hasRevertTraces(String name) {
        return redgesList.containsKey(name) && redgesList.get(name).size() > 0;
    }

    /**
     * Returns the attribute names linking the pair as a bracketed list such as "[refs, uses]", or
     * "" when the filter names at most one attribute, since the name would add nothing there.
     */
    public String loadNames(String from, String to) {
        if ((filterSet != null) && (filterSet.size() <= 1)) return "";
        return Arrays.toString(edgesList.get(from).get(to).keySet().toArray());
    }

    /**
     * Sorted visible names of the selected nodes, plus the nodes reached in other trees under the
     * reference relation.
     */
    private String[] column;
    private String[] row;
    private Map<String, Integer> indexByName;
    /**
     * Attribute names accepted for reference edges; null accepts all.
     */
    private HashSet<String> filterSet;
    private String templatemain = defaultTemplates[0];
    private String templateadditional = defaultTemplates[1];
    private ListValue settings;
    /**
     * Group rows used by the numbered placeholders; "[1]" takes row 0. It shares the static
     * default array until initData builds a new one.
     */
    private String[][] groups = defaultSettings;

    /**
     * Falls back to the name itself when no reverse name is registered for this database.
     */
    public static String getRevertName(TreeDB db, String name) {
        if (revert_names != null && revert_names.containsKey(db) && revert_names.get(db).containsKey(name))
            return revert_names.get(db).get(name);
        return name;
    }

    /**
     * from → to → attribute name → correctness flag; TreeMaps keep names sorted for output.
     */
    private Map<String, Map<String, Map<String, Boolean>>> edgesList = new TreeMap<>();
    private Map<String, Map<String, Map<String, Boolean>>> redgesList = new TreeMap<>();
    private Map<String, TreeNode> nodeByName = new HashMap<>();
    private static String LINK_REL = "reference";
    private static String PARENT_REL = "parent";
    private Map<String,Object> attrs;
    /**
     * Main template: group 1 in bold, then group 3; the additional line, indented: groups 2 and 4.
     */
    public static String[] defaultTemplates = {"<b>[1]</b> [3]", "<div style='margin-left:20px'>[2] [4]</div>"};
    /**
     * Default rows: the plain name; the name linked to its own entry on this page, shown in red
     * when it resolves to no node; and the reverse attribute name twice, linked to the entry on
     * the other page.
     */
    public static String[][] defaultSettings = {
            {"{user-visible-name}", "", "", ""},
            {"{user-visible-name}", "{this-page}#{value}", "<span style='color: red;'>{value}</span>", "{user-visible-name}"},
            {"{revert-attribute-name}", "{next-page}#{value}", "", ""},
            {"{revert-attribute-name}", "{next-page}#{value}", "", ""}};
}
