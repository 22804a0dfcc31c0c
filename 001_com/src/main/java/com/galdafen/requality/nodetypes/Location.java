/*
 * A location node marks a place inside a Document, its work parent, and is identified only by its
 * UUID. Links are stored on the requirement side: requirements point here through attributes whose
 * names contain "_locations", and the location finds them through the tree database's reverse
 * links. Those requirements drive its label, its exposed node, its workbench icon, and whether it
 * deletes itself in removeFragments. A static set of loading tree databases makes
 * getRequirementsFor throw while a database is in it, and the label code turns that into a
 * placeholder.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeComparator;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.IReqURIResolver;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Location extends TreeNode implements INodeChangeListener {
  public static final String TYPE_NAME = "Location";

  public Location() {
    super(null, null);
  }

  public Location(TreeDB db, UUID uid) {
    super(db, uid);
    setType(TYPE_NAME);
  }

  /**
   * Returns the folder of the parent Document's HTML file, which is the base for the report
   * description, or an empty string with no parent. The parent is cast to Document without a
   * check.
   */
  private String getHTMLFolder() {
    TreeNode parent = this.getWorkParent();
    if (parent == null)
      return "";
    return new File(((Document) parent).getHTMLPath()).getParent();
  }

  public Object getDocumentNodeModel() {
    Document d = getDocument();
    if (d == null)
      return null;
    return d.getNodeModel();
  }

  @Override
  public String getId() {
    // The id is the UUID string, so it does not depend on where the location sits or what it is
    // named.
    return getUUId().toString();
  }

  @Override
  public String getDescription(String prefix, String postfix, String basePath, IReqURIResolver rslv) {
    String desc = this.getDescription();
    if (desc == null)
      desc = "";
    try {
      // The description goes through the report renderer, is wrapped as HTML, and then has its
      // URIs resolved by rslv. An encoding failure is printed and the method returns null.
      return resolveURI(rslv,
          CoreUtils.htmlEncapsulate(RequalityCLI.getReportDescription(this, getHTMLFolder(), desc, prefix, postfix,
              basePath)));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public String getQualifiedId() {
    // The qualified id is the parent's qualified id plus "/" and the UUID, e.g. "/D/<uuid>" under
    // a parent "/D". Without a parent, this is logged and only the bare UUID is returned.
    if (this.getWorkParent() != null)
      return this.getWorkParent().getQualifiedId() + "/" + getUUId().toString();
    // unexpected
    RLogger.logInfo("null parent!");
    return getUUId().toString();
  }

  public Requirement[] getRequirements() {
    // The result is unsorted, so its order follows a HashSet and can differ between calls.
    return getRequirements(false);
  }

  public Requirement[] getRequirements(boolean sort) {
    return getRequirements(true, sort);
  }

  public Requirement[] getRequirements(boolean usestored, boolean sort) {
    Map<String, Set<TreeNode>> rev = getTreeDB().getLinkResolver().getRevertLinks(this);

    Requirement[] reqs = null;
    Set<TreeNode> reqss = new HashSet<TreeNode>();
    if (rev != null) {
      for (String s : rev.keySet()) {
        // Every reverse-link attribute whose name contains "_locations" is merged into one set, so
        // a requirement listed under several of them appears once.
        if (s.contains("_locations")) {
          reqss.addAll(rev.get(s));
        }
      }
    }
    int i = 0;
    // Sized by all linked nodes, then trimmed to the Requirements actually found.
    reqs = new Requirement[reqss.size()];
    // Nodes that are not requirements are skipped. For example, 3 linked nodes of which 2 are
    // requirements give an array of length 2.
    for (TreeNode node : reqss)
      if (node instanceof Requirement)
        reqs[i++] = (Requirement) node;
    reqs = Arrays.copyOf(reqs, i);

    if (sort)
      Arrays.sort(reqs, TreeNodeComparator.getComparator(getTreeDB()));
    return reqs;
  }

  /**
   * The set is static, so it is shared by every location in every tree database; clearCache
   * removes a database from it.
   */
  private static Set<TreeDB> loading = new HashSet<TreeDB>();

  public Document[] getDocuments() {
    UUID locQId = getUUId();
    // Documents are matched by this location's UUID, not by its qualified id.
    return getDocumentsFor(getTreeDB(), locQId);
  }

  public static void markLocations(TreeNode r, Set<String> old) {
    if (!(r instanceof Requirement))
      return;
    if (old != null)
      old = new HashSet<String>(old);

    TreeDB db = r.getTreeDB();
    if (db.isVirtual())
      db = Instantiator.getRootTree(db);
    r.attrs().getAttribute("_locations");
  }

  private static boolean hasNVirtVNParent(TreeNode r) {
    // Returns true when the node itself is not virtual, or when a non-virtual ancestor is found
    // before the root while walking up work parents. A null node, a missing parent or reaching the
    // root gives false.
    if (r == null)
      return false;
    if (!r.isVirtual()) {
      return true;
    }
    TreeNode par = r.getWorkParent();
    if (par == null || par.isRoot())
      return false;
    else if (!par.isVirtual())
      return true;
    else
      return hasNVirtVNParent(par);
  }

  public static Document[] getDocumentsFor(TreeDB db, UUID locQId) {
    ArrayList<Document> result = new ArrayList<Document>();
    // Walks the whole Document type-root subtree and keeps each "Document" node whose location
    // list contains the UUID, so the cost grows with the number of documents.
    for (TreeNode node : new DeepFirstTreeWalker(db.getNode(Document.getTypeRootQId(), Path.QID | Path.UV), true, true,
        false)) {
      if (!node.getType().equals("Document"))
        continue;
      Document doc = (Document) node;
      if (doc.getLocations().contains(locQId))
        result.add(doc);
    }
    return result.toArray(new Document[0]);
  }

  public static Requirement[] getRequirementsFor(TreeDB db, Location loc) {
    TreeNode t = null;

    // The root tree is resolved before the check, so a virtual tree is tested under its root. A
    // database in the loading set raises a RuntimeException with the location id, which toString
    // turns into a "LOADING..." label.
    db = Instantiator.getRootTree(db);
    if (loading.contains(db))
      throw new RuntimeException("Loading... " + loc.getId());

    if (db.isVirtual()) {
      db = Instantiator.getRootTree(db);
    }

    try {
      t = loc;

      if (t != null) {
        // Uses stored links, sorted with the node comparator. Any exception is printed and gives
        // an empty array, the same result as having no links.
        Requirement[] req = ((Location) t).getRequirements(true, true);

        if (req != null) {
          return req;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return new Requirement[0];
  }

  private static Comparator<Requirement> reqcomparator = new Comparator<Requirement>() {
    @Override
    public int compare(Requirement first, Requirement second) {
      return first.getUserVisibleName(true).compareTo(second.getUserVisibleName(true));
    }
  };

  private static String toString(TreeDB db, Location loc, String uid) {
    Requirement[] reqs = null;
    try {
      reqs = getRequirementsFor(db, loc);
    } catch (RuntimeException re) {
      return "LOADING..." + loc.getId();
    }
    // With no linked requirement, the label is "orphan location(<uuid>)".
    if (reqs.length == 0) {
      return "orphan location(" + loc.getId() + ")";
    }

    String names[] = new String[reqs.length];
    int i = 0;
    Set<String> qids = new HashSet<String>();
    for (Requirement curReq : reqs) {
      String qid = curReq.getQualifiedId(true);
      // Requirements that share a qualified id contribute only one name between them.
      if (!qids.contains(qid)) {
        qids.add(qid);
        String reqName = curReq.getUserVisibleName(true);
        List<ReferenceValue> locQIds = curReq.getLocationQIds();
        // The index from getLocationIndex is zero-based and is shown one-based. For example, the
        // second of three locations of R1 is labelled "R1#2", while a requirement with a single
        // location shows its bare name.
        int curInd = curReq.getLocationIndex(uid) + 1;
        if (locQIds.size() > 1) {
          names[i] = reqName + "#" + curInd;
        } else
          names[i] = reqName;
        i++;
      }
    }
    // n counts the distinct names; slots past n stay null and are never read.
    int n = i;

    StringBuilder sb = new StringBuilder();
    // names[0] is always set, because reqs is non-empty here and its first entry can never be a
    // duplicate.
    sb.append(names[0]);
    for (i = 1; i < n; i++) {
      sb.append(", ");
      sb.append(names[i]);
    }
    return sb.toString();
  }

  @Override
  public String formLabel() {
    // Passes the UUID string as uid, which each requirement uses to number this location among its
    // own.
    return toString(getTreeDB(), this, getUUId().toString());
  }

  /**
   * The label, as the explorer and the outline show a node: the names of the requirements that
   * link here.
   */
  @Override
  public String toString() {
    return formLabel();
  }

  @Override
  public Set<String> getLabelDeps() {
    return Collections.emptySet();
  }

  public void resetLabel() {
    attrs().updateAttribute("_label");
  }

  @Override
  public Index getIndex() {

    // The index is the location's position in its document, or "-1" when it has no document.
    return Index.create(Integer.toString(getIndexInDocument()));
  }

  public int getIndexInDocument() {
    int ind;
    Document d = this.getDocument();

    if (d != null) {
      ind = d.getLocationIndex(getUUId());
    } else
      ind = -1;

    return ind;
  }

  public int compareIndexTo(Location l2) {
    Document doc1 = this.getDocument();
    Document doc2 = l2.getDocument();
    // If either location has no document, they compare as equal. Locations in different documents
    // follow document order; within one document, their positions decide.
    if (doc1 == null || doc2 == null) {
      return 0;
    }
    if (!doc1.getUUId().equals(doc2.getUUId()))
      return doc1.compareTo(doc2);
    else
      return Integer.valueOf(getIndexInDocument()).compareTo(Integer.valueOf(l2.getIndexInDocument()));
  }

  public static void clearCache(TreeDB db) {
    // This only removes the database from the loading set; the two-argument overload does nothing.
    loading.remove(db);
  }

  public static void clearCache(TreeDB db, String qualId) {
  }

  @Override
  public void attributeChange(TreeNode source, String what, Attribute old) {
  }

  @Override
  public void attributesChange(TreeNode source, ChangesSet<Attribute> what) {

  }

  @Override
  public void deleted(TreeNode source) {
    // Reacts only to its own deletion: it removes its UUID from the parent document and resets
    // related labels. getDocument must not be null at this point.
    if (!source.getUUId().equals(this.getUUId()))
      return;
    getDocument().removeChildUUID(getUUId());
    resetRelated();
  }

  @Override
  public void moved(TreeNode node, TreeNode oldParent, boolean internal) {

  }

  public boolean isHidden() {
    return super.isHidden();
  }

  /**
   * Takes effect when the attributes are committed.
   */
  public void setHidden(boolean hidden) {
    attrs().setConstAttribute(ATTR_NODE_HIDDEN, hidden, Flag.HIDDEN);
  }

  @Override
  public void fireNodeResourceChange(TreeNode treeNode, String resName, Moment m, boolean inner) {
  }

  public Document getDocument() {
    // The work parent is cast to Document without a check.
    return (Document) this.getWorkParent();
  }

  public void removeFragments(Requirement node) {
    Requirement[] reqs = this.getRequirements();
    // Deletes this location once no requirement links to it; otherwise it commits pending
    // attributes.
    if (reqs == null || reqs.length == 0) {
      // no requirements linked - delete
      delete();
    } else {
      commitAttributes();
    }
  }

  public static boolean isLoading(TreeDB rootTree) {
    return loading.contains(rootTree);
  }

  @Override
  public void reactAfterAttributeChange(String name, Attribute attribute) {
    super.reactAfterAttributeChange(name, attribute);
  }

  @Override
  public void revCacheChanged(TreeNode node, String name) {
    super.revCacheChanged(node, name);
  }

  public void resetRelated() {
    resetLabel();
    // Requirements are read again after the own label is reset. Each location of each linked
    // requirement, this one included, has its label reset.
    for (Requirement r : this.getRequirements()) {
      for (Location l : r.getLocations()) {
        l.resetLabel();
      }
    }

  }

  @Override
  public TreeNode getExposedNode() {
    // Exposes the first requirement in sorted order, or falls back to the inherited exposed node
    // when none links here.
    Requirement[] reqs = this.getRequirements(true);
    if (reqs != null && reqs.length > 0) {
      return reqs[0];
    }
    return super.getExposedNode();
  }
}
