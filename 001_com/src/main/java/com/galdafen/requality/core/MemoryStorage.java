/*
 * Keeps a whole node tree in memory behind the AbstractTreeStorage contract, using maps from each
 * UUID to its id, its set of child UUIDs, its attribute definitions and its named byte resources.
 * remove, moveNodeTo, setResourceContents and deleteResource fire a BEFORE event on the delta
 * target before the change and an AFTER event after it, while createStorageNode fires
 * beforeCreated and then created. The emulateDelta methods change the same maps while passing
 * false where the real operations pass true. Parents are not stored, so getParent and deletion
 * scan every child set. Resources are held as byte buffers and handed out as new input streams.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MemoryStorage extends AbstractTreeStorage {

  private UUID root = null;

  private Map<UUID, String> toId = new HashMap<UUID, String>();
  private Map<UUID, Collection<UUID>> toChildren = new HashMap<UUID, Collection<UUID>>();
  private Map<UUID, Map<String, AttributeDefinition>> toAttributes = new HashMap<UUID, Map<String, AttributeDefinition>>();
  /**
   * Insertion-ordered by node; the field name is used exactly as spelled here.
   */
  private Map<UUID, HashMap<String, ByteArrayOutputStream>> toResourсes = new LinkedHashMap<UUID, HashMap<String, ByteArrayOutputStream>>();

  /**
   * Creates a random root with id "/" and its type attribute map, so the tree is loadable at once.
   */
  public MemoryStorage() {
    root = UUID.randomUUID();
    toId.put(root, "/");
    // The root starts with a mutable empty set, so children can be added to it directly.
    toChildren.put(root, new HashSet<UUID>());
    toAttributes.put(root, AttributeStorage.formTypeMap(root, "_type"));
    init(root);
  }

  /**
   * Registers nothing in the maps, so canLoad(root) stays false until createStorageNode adds the
   * node.
   */
  public MemoryStorage(UUID root) {
    init(root);
  }

  private void init(UUID root) {
    this.root = root;
    cs = new CacheStorage(this, "");
  }

  /**
   * Stores the caller's attribute map itself, unlike createStorageNode, which copies it; a null
   * parent makes the new node the root.
   */
  public void emulateDeltaCreate(UUID parentUUId, UUID uuid, String type,
                                 String id, Map<String, AttributeDefinition> attributes) {

    getDeltaTarget().beforeCreated(uuid, parentUUId, attributes, false);

    toId.put(uuid, id);
    toChildren.put(uuid, new HashSet<UUID>());
    toAttributes.put(uuid, attributes);

    if (parentUUId == null) {
      root = uuid;
    } else {
      toChildren.get(parentUUId).add(uuid);
    }

    getDeltaTarget().created(uuid, false);
  }

  /**
   * Fires BEFORE, unlinks the node, recurses into the children it held and then fires AFTER, so
   * each child's events nest inside its parent's pair.
   */
  public void emulateDeltaDelete(UUID uuid) {
    getDeltaTarget().deleted(uuid, Moment.BEFORE, false);
    toId.remove(uuid);
    toAttributes.remove(uuid);
    Collection<UUID> childrens = toChildren.remove(uuid);
    for (UUID puuid : toChildren.keySet()) {
      if (toChildren.get(puuid).contains(uuid)) {
        toChildren.get(puuid).remove(uuid);
      }
    }
    for (UUID cuuid : childrens) {
      emulateDeltaDelete(cuuid);
    }
    getDeltaTarget().deleted(uuid, Moment.AFTER, false);
  }

  /**
   * Finds the old parent by scanning every child set, and the assertion requires the node to have
   * one.
   */
  public void emulateDeltaMove(UUID uuid, UUID newParent) {
    UUID oldParent = null;
    for (UUID puuid : toChildren.keySet()) {
      if (toChildren.get(puuid).contains(uuid)) {
        oldParent = puuid;
      }
    }
    assert oldParent != null;
    getDeltaTarget().moved(uuid, oldParent, newParent, Moment.BEFORE, false);
    toChildren.get(oldParent).remove(uuid);
    toChildren.get(newParent).add(uuid);
    getDeltaTarget().moved(uuid, oldParent, newParent, Moment.AFTER, false);
  }

  public void emulateDeltaChanged(UUID uuid, ChangesSet<Attribute> what,
                                  Map<String, AttributeDefinition> attributes) {
    toAttributes.put(uuid, attributes);
  }

  @Override
  public UUID getRootNode() {
    return root;
  }

  @Override
  public String getNodeId(UUID uuid) {
    return toId.get(uuid);
  }

  @Override
  public void createStorage(String id) {
  }

  @Override
  public void deleteStorage() {
  }

  @Override
  public void createStorageNode(UUID parentUUId, UUID uuid, String id,
                                Map<String, AttributeDefinition> m) {
    if (getDeltaTarget() != null) {
      getDeltaTarget().beforeCreated(uuid, parentUUId, m, true);
    }

    toId.put(uuid, id);
    // Keeps an existing child set, so re-creating a known UUID does not detach its children.
    if (!toChildren.containsKey(uuid)) {
      toChildren.put(uuid, new HashSet<UUID>());
    }

    if (m == null) {
      m = new HashMap<>();
    }
    // A null map becomes empty, and the copy keeps later changes to the caller's map out of
    // storage.
    toAttributes.put(uuid, new HashMap<>(m));

    if (parentUUId == null) {
      root = uuid;
    } else {
      toChildren.get(parentUUId).add(uuid);
    }

    getDeltaTarget().created(uuid, true);
  }

  @Override
  public void remove(UUID uuid) {
    getDeltaTarget().deleted(uuid, Moment.BEFORE, true);
    toId.remove(uuid);
    toAttributes.remove(uuid);
    // The children are copied first because each recursive remove deletes itself from this same
    // set through the parent scan below.
    Collection<UUID> toDelete = toChildren.get(uuid);
    if (toDelete != null) {
      toDelete = new ArrayList<UUID>(toChildren.get(uuid));
      for (UUID duuid : toDelete) {
        remove(duuid);
      }
    }
    // Without a stored parent link, every set is scanned to unlink the node.
    for (UUID puid : toChildren.keySet()) {
      if (toChildren.get(puid).contains(uuid)) {
        toChildren.get(puid).remove(uuid);
      }
    }
    toChildren.remove(uuid);
    getDeltaTarget().deleted(uuid, Moment.AFTER, true);
  }

  @Override
  public Map<String, AttributeDefinition> getStorageAttributes(UUID uuid) {
    return toAttributes.get(uuid);
  }

  @Override
  public Collection<UUID> getChildren(UUID uuid) {
    if (toChildren.get(uuid) == null) {
      return null;
    }
    // Unknown nodes give null; known ones give a read-only view that reflects later changes to the
    // set.
    return Collections.unmodifiableCollection(toChildren.get(uuid));
  }

  @Override
  public UUID getParent(UUID uuid) {
    // Linear in the number of nodes, because only parent-to-children links are stored.
    for (UUID i : toChildren.keySet()) {
      if (toChildren.get(i).contains(uuid)) {
        return i;
      }
    }
    return null;
  }

  @Override
  public boolean canLoad(UUID uuid) {
    return toId.containsKey(uuid);
  }

  @Override
  public void changeNodeId(UUID uuid, String id) {
    getNodeId(uuid);
    toId.put(uuid, id);
  }

  @Override
  public void moveNodeTo(UUID node, UUID parent) {
    // A root or unknown node has no old parent, so it is only added under the new parent.
    UUID oldParent = getParent(node);
    getDeltaTarget().moved(node, oldParent, parent, Moment.BEFORE, true);
    if (oldParent != null) {
      toChildren.get(oldParent).remove(node);
    }
    toChildren.get(parent).add(node);
    getDeltaTarget().moved(node, oldParent, parent, Moment.AFTER, true);
  }

  @Override
  public void saveStorageAttributes(UUID uuid, ChangesSet<Attribute> changes) {
    // The first save for a node creates an empty map, which updateMap then fills from the change
    // set.
    if (!toAttributes.containsKey(uuid))
      toAttributes.put(uuid, new HashMap<String, AttributeDefinition>());
    AttributeStorage.updateMap(toAttributes.get(uuid), changes);
  }

  @Override
  public URI getNodeResourcePath(UUID uuId) {
    return null;
  }

  @Override
  public InputStream getResourceContents(UUID uuid, String resName) {
    byte[] data = getResourceData(uuid, resName);
    if (data == null)
      return null;
    return new ByteArrayInputStream(data);
  }

  @Override
  public void setResourceContents(UUID uuid, String resName, InputStream in,
                                  Object data) {
    if (!toResourсes.containsKey(uuid)) {
      toResourсes.put(uuid, new HashMap<String, ByteArrayOutputStream>());
    }
    // The new buffer replaces the old one before reading, so a failed read leaves partial data
    // stored and fires no AFTER event.
    getDeltaTarget().resourceChanged(uuid, resName, Moment.BEFORE, true);
    Map<String, ByteArrayOutputStream> r = toResourсes.get(uuid);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    r.put(resName, out);
    // Copies in 1024-byte chunks until read returns -1.
    byte[] buffer = new byte[1024];
    int len;
    try {
      while ((len = in.read(buffer)) != -1) {
        out.write(buffer, 0, len);
      }
      getDeltaTarget().resourceChanged(uuid, resName, Moment.AFTER, true);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private byte[] getResourceData(UUID uuid, String resName) {
    if (!isResourceExists(uuid, resName))
      return null;

    Map<String, ByteArrayOutputStream> nodeResources = toResourсes.get(uuid);
    ByteArrayOutputStream resData = nodeResources.get(resName);
    // toByteArray returns a copy, so readers cannot alter the stored bytes.
    return resData.toByteArray();
  }

  @Override
  public boolean isResourceExists(UUID uuid, String resName) {
    Map<String, ByteArrayOutputStream> nodeResources = toResourсes.get(uuid);
    if (nodeResources == null)
      return false;

    ByteArrayOutputStream resData = nodeResources.get(resName);
    if (resData == null)
      return false;

    return true;
  }

  @Override
  public void deleteResource(UUID uuid, String resName) {
    getDeltaTarget().resourceChanged(uuid, resName, Moment.BEFORE, true);
    toResourсes.get(uuid).remove(resName);
    getDeltaTarget().resourceChanged(uuid, resName, Moment.AFTER, true);
  }

  @Override
  public Set<String> listResources(UUID uuid) {
    if (!toResourсes.containsKey(uuid))
      return new HashSet<String>();
    return new HashSet<String>(toResourсes.get(uuid).keySet());
  }

  @Override
  public String getName() {
    return toString();
  }

  @Override
  public ITreeStorage getBaseStorage() {
    return null;
  }

  @Override
  public File getResource(UUID uuid, String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public java.nio.file.Path getLocation() {
    // Each root UUID gets its own directory name under the temp dir.
    return CoreUtils.getTempDir().resolve("CacheStorage" + root);
  }
}
