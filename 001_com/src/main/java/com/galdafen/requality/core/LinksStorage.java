/*
 * Keeps the forward and reverse references between tree nodes, plus an index from node names to
 * UUIDs, in the resolver's cache storage under the "revert_revItem", "revert" and "names"
 * sections. initRevLinks and initNamesCache walk the whole tree depth-first inside a cache
 * transaction, then store an "_revInited" or "_namesInited" flag so that later calls skip the
 * walk. getRevLinks merges the local cache with the shared cross-project cache, which is keyed
 * "resName::uuid". getRevLinks and getLinks then turn the stored path strings into nodes,
 * following a "dbName::uuid" prefix into another TreeDB when one is registered. namecache is an
 * in-memory copy of the name index that fills lazily, and rrwl's write lock guards only the resets
 * of links and namecache during initialization.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Класс для обработки ссылок между деревьями и/или узлами.
 */
public class LinksStorage {

  /**
   * Bitwise OR of the four Path resolution flags, so a mode test against any one of QID, UV, UUID
   * or XPATH succeeds.
   */
  public static final int RESOLVE_MODE = Path.QID | Path.UV | Path.UUID | Path.XPATH;

  ChangesSet<String> revKeysChanges = new ChangesSet<String>();

  ReentrantReadWriteLock rrwl = new ReentrantReadWriteLock();

  /**
   * Replaced by a fresh empty map each time initRevLinks runs for a non-instance root, whether or
   * not the cache was already initialized.
   */
  Map<TreeNode, Map<String, Attribute>> links = new HashMap<TreeNode, Map<String, Attribute>>();

  /**
   * Maps a node name to the UUIDs of every node that carries it; filled by initNamesCache and
   * updateName, and lazily by getByName on a miss.
   */
  private HashMap<String, Set<UUID>> namecache = new HashMap<String, Set<UUID>>();

  boolean saveAllowed = true;

  private LinkResolver linkResolver = null;

  public LinksStorage(LinkResolver linkResolver) {
    super();
    this.linkResolver = linkResolver;
  }

  /**
   * Local entries for the node's UUID take priority, and cross-project entries only fill gaps at
   * either level: local {ref:{a:x}} plus shared {ref:{a:y, b:z}} gives {ref:{a:x, b:z}}. The local
   * read ignores ofint, but the shared read is filtered by it.
   */
  Map<String, Map<String, Object>> getRevertLinksCacheItems(
          TreeNode node, Set<String> ofint) {
    Map<String, Map<String, Object>> local = linkResolver
            .getCacheStorage().getCacheMaps(node.getUUId().toString(),
            "revert_revItem", null);

    // Holds the shared storage's monitor so that the read and the merge do not interleave with
    // other code that synchronizes on the same object.
    synchronized (TreeDB.getCPCacheStorage()) {
      Map<String, Map<String, Object>> cp = TreeDB
              .getCPCacheStorage().getCacheMaps(getCPId(node),
                      "revert_revItem", ofint);

      for (String s : cp.keySet()) {
        if (!local.containsKey(s)) {
          local.put(s, cp.get(s));
        } else {
          for (String s2 : cp.get(s).keySet()) {
            if (!local.get(s).containsKey(s2)) {
              local.get(s).put(s2, cp.get(s).get(s2));
            }
          }
        }
      }
    }

    return local;
  }

  /**
   * Same merge as getRevertLinksCacheItems, but the values are lists, so a clash concatenates
   * them: local {ref:{a:[p]}} plus shared {ref:{a:[q]}} gives {ref:{a:[p, q]}}, and the local list
   * is mutated in place.
   */
  Map<String, Map<String, List<Object>>> getDirectLinksCacheItems(
          TreeNode node, Set<String> ofint) {
    Map<String, Map<String, List<Object>>> local = linkResolver
            .getCacheStorage().getCacheMapsByValue(node.getUUId().toString(),
            "revert_revItem", ofint);

    synchronized (TreeDB.getCPCacheStorage()) {
      Map<String, Map<String, List<Object>>> cp = TreeDB
              .getCPCacheStorage().getCacheMapsByValue(getCPId(node),
                      "revert_revItem", ofint);

      for (String s : cp.keySet()) {
        if (!local.containsKey(s)) {
          local.put(s, cp.get(s));
        } else {
          for (String s2 : cp.get(s).keySet()) {
            if (!local.get(s).containsKey(s2)) {
              local.get(s).put(s2, cp.get(s).get(s2));
            } else {
              local.get(s).get(s2).addAll(cp.get(s).get(s2));
            }
          }
        }
      }
    }

    return local;
  }

  /**
   * Builds the key form used in the cross-project cache; getRevLinks splits paths on the same "::"
   * separator.
   */
  static String getCPId(TreeNode where) {
    return where.getTreeDB().getResName() + "::"
            + where.getUUId().toString();
  }

  /**
   * True when the two nodes' databases sit under different root trees according to Instantiator.
   */
  static boolean isCPRelation(TreeNode where, TreeNode nodeToSave) {
    return !Instantiator.getRootTree(where.getTreeDB()).equals(
            Instantiator.getRootTree(nodeToSave.getTreeDB()));
  }

  /**
   * Удаление обратных ссылок.
   *
   * @param pathsByKey (uuid, (attr, List path))
   */
  public void removeRevLinks(Map<String, Map<String, List<String>>> pathsByKey) {
    // For each entry keyed by node UUID and attribute name, a null path list drops the whole
    // attribute entry, and any other list removes only those paths.
    for (String key : pathsByKey.keySet()) {
      for (String s : pathsByKey.get(key).keySet()) {
        List<String> paths = pathsByKey.get(key).get(s);
        if (paths != null) {
          linkResolver.getCacheStorage().removeCacheListValues(
                  key, "revert_revItem", s, paths);
        } else {
          linkResolver.getCacheStorage().removeByKey(key,
                  "revert_revItem", s);
        }

        if (links.containsKey(s) && links.get(s).isEmpty()) {
          links.remove(s);
        }
      }
    }
  }

  /**
   * Добавление обратных ссылок.
   *
   * @param pathsByKey (uuid, (attr, List path))
   */
  public void addRevLinks(Map<String, Map<String, List<String>>> pathsByKey) {
    // Each path list is appended under its UUID and attribute without filtering, so a null or
    // empty list is passed to the cache unchanged.
    for (String key : pathsByKey.keySet()) {
      for (String s : pathsByKey.get(key).keySet()) {
        linkResolver.getCacheStorage().addCacheListValues(key,
                "revert_revItem", s, pathsByKey.get(key).get(s));
      }
    }
  }

  /**
   * Удаление обратной ссылки от узла from к узлу to по атрибуту key.
   */
  protected void removeRevLink(TreeNode from, TreeNode to, String key,
                               boolean lock) {
    // Does nothing unless both ends are given; otherwise it removes from's UUID from the reverse
    // list stored under to's UUID, then refreshes from's attribute key.
    if ((from != null) && (to != null)) {
      String k = to.getUUId().toString();
      linkResolver.getCacheStorage().removeCacheListValue(k,
              "revert_revItem", key, from.getUUId().toString());
      from.attrs().updateAttribute(key);
    }
  }

  public void removeCache(String s) {
    linkResolver.getCacheStorage().clearCachedCache(s);
  }

  public void initNamesCache() {
    UUID ruid = linkResolver.db.getRootNodeUUID();
    if (ruid == null)
      return;

    TreeNode root = linkResolver.db.getRootNode();
    if (root == null)
      return;

    String val = (String) linkResolver.getCacheStorage()
            .getCacheValue(ruid.toString(), "names", "_namesInited");
    // When the flag is already stored, only the in-memory copy is dropped; getByName later refills
    // it from the cache one name at a time.
    if ((val != null) && val.equals("true")) {
      namecache = new HashMap<String, Set<UUID>>();
      return;
    } else {
      ReentrantReadWriteLock.WriteLock writeLock = rrwl.writeLock();
      writeLock.lock();
      try {
        namecache = new HashMap<String, Set<UUID>>();
      } finally {
        writeLock.unlock();
      }

      DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(
              linkResolver.db.getRootNode(), false, false, true, false, false);
      Iterator<TreeNode> it = dftw.iterator();
      long startTime = System.currentTimeMillis();

      String cacheTx = linkResolver.getCacheStorage()
              .startCacheTransaction("init names", CacheStorage.COMMIT_ALL);

      while (it.hasNext()) {
        TreeNode node = it.next();
        String name = node.getName();
        if (name != null) {
          // Duplicate names share one set, so two nodes both named "a" end up as two UUIDs under
          // the key "a".
          if (!namecache.containsKey(name)) {
            namecache.put(name, new HashSet<UUID>());
          }
          namecache.get(name).add(node.getUUId());
          linkResolver.getCacheStorage().setCacheValue(
                  ruid.toString(), "names", "name", node.getUUId().toString(), name);
        }
      }
      // The flag is written only after every node has been indexed, so a walk that throws leaves
      // the index marked as not initialized.
      linkResolver.getCacheStorage().setCacheValue(
              ruid.toString(), "names", "_namesInited", "true");

      if (cacheTx == null)
        linkResolver.getCacheStorage().commitCache();
      if (CoreUtils.DEBUG_LEVEL > 0) {
        RLogger.logInfo("rslv names "
                + (System.currentTimeMillis() - startTime) + " "
                + linkResolver.db.getName());
      }
    }
  }

  /**
   * Writes only when the stored flag differs from val, which avoids a redundant cache write; val
   * must not be null.
   */
  public void setRevInited(String root, String val) {
    String s = (String) linkResolver.getCacheStorage()
            .getCacheValue(root, "revert", "_revInited");
    if (!val.equals(s))
      linkResolver.getCacheStorage().setCacheValue(
              root, "revert", "_revInited", val);
  }

  /**
   * Восстановление всех обратных ссылок в деревьев.
   */
  public void initRevLinks() {
    initRevLinks(false);
  }

  /**
   * With instance true, the method returns before touching the cache, so handleRefsChanges below
   * is only ever called with instance false.
   */
  public void initRevLinks(boolean instance) {
    final TreeNode root = linkResolver.db != null ? linkResolver.db
            .getRootNode() : null;
    if (root == null)
      return;

    UUID rootuuid = root.getUUId();
    if (instance)
      return;

    String val = (String) root.getTreeDB().getCacheStorage()
            .getCacheValue(rootuuid.toString(), "revert", "_revInited");
    // An already-initialized cache means the reverse links are read straight from storage, so only
    // the in-memory map is cleared.
    if ((val != null) && val.equals("true")) {
      links = new HashMap<TreeNode, Map<String, Attribute>>();
      return;
    } else {
      ReentrantReadWriteLock.WriteLock writeLock = rrwl.writeLock();
      writeLock.lock();
      try {
        links = new HashMap<TreeNode, Map<String, Attribute>>();
      } finally {
        writeLock.unlock();
      }

      DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(root, false, false,
              true, false, false);
      Iterator<TreeNode> it = dftw.iterator();
      long startTime = System.currentTimeMillis();

      String cacheTx = root.getTreeDB().getCacheStorage()
              .startCacheTransaction("init links", CacheStorage.COMMIT_ALL);

      // Reused across nodes and cleared after each one, so one node's reference keys never carry
      // into the next call.
      Set<String> refKeys = new HashSet<String>();
      while (it.hasNext()) {
        TreeNode node = it.next();
        // Iterates over a copy of the key set, so the loop does not depend on the live key
        // collection staying unchanged while attributes are read.
        for (String key : new HashSet<String>(
                node.attrs().getLocalAttributeKeys())) {
          Attribute a = node.attrs().getAttribute(key);
          if ((a != null) && a.isReference())
            refKeys.add(key);
        }
        // Only nodes with at least one reference attribute are passed to the resolver to register
        // their links.
        if (!refKeys.isEmpty())
          node.getTreeDB()
                  .getLinkResolver()
                  .handleRefsChanges(node, refKeys,
                          node.attrs().getLocalAttributes(), false,
                          instance);
        refKeys.clear();
      }

      setRevInited(rootuuid.toString(), "true");

      if (cacheTx == null)
        root.getTreeDB().getCacheStorage().commitCache();
      if (CoreUtils.DEBUG_LEVEL > 0)
        RLogger.logInfo("rslv "
                + (System.currentTimeMillis() - startTime) + " "
                + root.getTreeDB().getName());
    }
  }

  /**
   * Метод предоставляет карту ссылок на узел.
   *
   * @return (attr, set(node)).
   */
  public Map<String, Set<TreeNode>> getRevLinks(
          TreeNode node, boolean validate) {
    // For each attribute key, each stored path is resolved to a referring node, which is kept only
    // if its attribute is still a reference. With validate, a REFERENCE value must pass verify
    // against this node, and any other reference type is read as a list and passes if any element
    // verifies. Without validate, every resolved referrer counts. The result is an empty map when
    // nothing qualifies.
    Map<String, Map<String, Object>> cacheItems = getRevertLinksCacheItems(
            node, null);
    Map<String, Set<TreeNode>> revs = null;
    if (cacheItems != null) {
      for (String key : cacheItems.keySet()) {
        TreeDB db = node.getTreeDB();

        for (Object pathObj : cacheItems.get(key).values()) {
          if (pathObj == null)
            continue;

          String path = pathObj.toString();
          TreeNode node2 = null;
          TreeDB adb = db;

          // A path "other::id" switches to the TreeDB named "other" and keeps only id. If no such
          // database exists, the whole string is parsed against the node's own database,
          // UUID.fromString rejects it, and the path is skipped.
          int pos = path.indexOf("::");
          if (pos > -1) {
            String name = path.substring(0, pos);

            ResManager resManager = ResManager.getManager();
            adb = resManager.getTreeDB(name);

            if (adb != null) {
              path = path.substring(pos + 2);
            }
          }

          if (adb == null) {
            adb = db;
          }

          // Paths that name a missing node or are not valid UUIDs are skipped silently.
          try {
            node2 = adb.getNodeExc(UUID.fromString(path));
          } catch (NodeNotFoundException e) {
          } catch (IllegalArgumentException e) {
          }
          if (node2 != null) {
            Attribute a = node2.attrs().getAttribute(key);
            if ((a != null) && node2.attrs().isReference(key)) {
              boolean isvalid = !validate;
              String akey = key;
              boolean mult = false;
              int al = 0;
              if (validate) {
                if (a.getType() == AttributeType.REFERENCE) {
                  isvalid = node2
                          .getTreeDB()
                          .getLinkResolver()
                          .verify(
                                  node2,
                                  node,
                                  ((ReferenceValue) a.getValue())
                                          .getRaw().toString());
                } else {
                  List<Object> list = ((ListValue) a.getValue()).getValues();
                  int index = 0;
                  mult = list.size() > 1;
                  for (Object o2 : list) {
                    if (node2
                            .getTreeDB()
                            .getLinkResolver()
                            .verify(node2, node,
                                    ((ReferenceValue) o2).getRaw()
                                            .toString())) {
                      isvalid = true;
                      al = index;
                    }
                    index++;
                  }
                }
              }
              if (isvalid) {
                if (revs == null)
                  revs = new HashMap<String, Set<TreeNode>>();
                if (!revs.containsKey(key))
                  revs.put(key, new HashSet<TreeNode>());
                revs.get(key).add(node2);
              }
            }
          }
        }
      }
    }

    if (revs == null)
      return Collections.emptyMap();
    return revs;
  }

  /**
   * Метод предоставляет карту ссылок узла.
   *
   * @return (attr, set(node)).
   */
  public Map<String, Set<TreeNode>> getLinks(TreeNode node) {
    // Reads only the local cache, with no cross-project merge and no verification; nodes that
    // cannot be loaded or are disposed are skipped, and any lookup exception is swallowed.
    Map<String, Map<String, List<Object>>> cacheItems = linkResolver
            .getCacheStorage().getCacheMapsByValue(
                    node.getUUId().toString(), "revert_revItem", null);
    Map<String, Set<TreeNode>> revs = null;
    if (cacheItems != null) {
      for (String key : cacheItems.keySet()) {
        TreeDB db = node.getTreeDB();

        node.attrs().getAttribute(key);
        for (List<Object> pathList : cacheItems.get(key).values()) {
          if (pathList == null)
            continue;

          for (Object pathO : pathList) {
            if (pathO == null)
              continue;

            String path = pathO.toString();
            TreeNode node2 = null;
            TreeDB adb = db;

            int pos = path.indexOf("::");
            if (pos > -1) {
              String name = path.substring(0, pos);

              ResManager resManager = ResManager.getManager();
              adb = resManager.getTreeDB(name);

              if (adb != null) {
                path = path.substring(pos + 2);
              }
            }

            if (adb == null) {
              adb = db;
            }

            try {
              node2 = adb.getNode(UUID.fromString(path));
            } catch (Exception e) {
            }

            if (node2 != null && !node2.isDisposed()) {
              String akey = key;
              boolean mult = false;
              int al = 0;

              if (revs == null)
                revs = new HashMap<String, Set<TreeNode>>();
              if (!revs.containsKey(key))
                revs.put(key, new HashSet<TreeNode>());
              revs.get(key).add(node2);
            }
          }
        }
      }
    }

    if (revs == null)
      return Collections.emptyMap();
    return revs;
  }

  /**
   * True for any stored flag value, not only "true", since setRevInited can store any string.
   */
  public boolean isRevLinksInited(String uid) {
    return linkResolver
            .getCacheStorage()
            .getCacheValue(uid, "revert", "_revInited") != null;
  }

  /**
   * getByName can return null when the name is neither in memory nor in the cache, so that case is
   * checked before the size.
   */
  public boolean containsName(String nodeId) {
    Set<UUID> byName = getByName(nodeId);
    return byName != null && byName.size() > 0;
  }

  /**
   * Compares against the name stored in the cache rather than in namecache. When the name changes,
   * the UUID moves from the old set and cache entry to the new ones, and a null newName only
   * removes it. Equal names, including both null, change nothing.
   */
  public void updateName(UUID uid, String newName) {
    if (linkResolver.db == null)
      return;

    String rid = linkResolver.db.getRootNodeUUID().toString();

    Object old = linkResolver.getCacheStorage()
            .getCacheValue(rid, "names", "name", uid.toString());
    boolean eq = (old != null && old.equals(newName))
            || (old == null && newName == null);
    if (!eq) {
      if (old != null) {
        Set<UUID> set = namecache.get(old.toString());
        if (set != null) {
          set.remove(uid);
        }
        linkResolver.getCacheStorage().removeByKey(
                rid, "names", "name", uid.toString());
      }
      if (newName != null) {
        if (!namecache.containsKey(newName)) {
          namecache.put(newName, new HashSet<UUID>());
        }
        namecache.get(newName).add(uid);
        linkResolver.getCacheStorage().setCacheValue(
                rid, "names", "name", uid.toString(), newName);
      }
    }
  }

  /**
   * An in-memory hit returns the live set. On a miss, every UUID whose stored name equals nodeId
   * is read from the cache and memoized. A name found nowhere returns null and is not memoized, so
   * every later call asks the cache again.
   */
  public Set<UUID> getByName(String nodeId) {
    if (linkResolver.db == null)
      return Collections.emptySet();

    if (namecache.containsKey(nodeId))
      return namecache.get(nodeId);

    UUID root = linkResolver.db.getRootNodeUUID();
    if (root == null)
      return Collections.emptySet();

    List<String> val = linkResolver.getCacheStorage()
            .getCacheKey2(root.toString(), "names", "name", nodeId);
    if ((val != null) && (val.size() > 0)) {
      namecache.put(nodeId, new HashSet<UUID>());
      for (String s : val)
        namecache.get(nodeId).add(UUID.fromString(s));
    }

    return namecache.get(nodeId);
  }
}
