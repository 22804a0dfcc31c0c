/*
 * Persistence contract for a UUID-keyed node tree. Nodes are created under a parent, moved,
 * removed and queried for their parent, children, type and string id. Each node carries attribute
 * definitions, versions and named resources. One IStorageDeltaListener is attached with
 * setDeltaTarget and read back with getDeltaTarget. A storage can also be created at a location,
 * deleted and named, and it links to base and root storages and to a CacheStorage.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.Version;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface ITreeStorage {

    void setDeltaTarget(IStorageDeltaListener target);

    IStorageDeltaListener getDeltaTarget();

    /**
     * Two createNode overloads exist: this one takes a type and a raw string id, and the one below
     * takes a type and initial attribute definitions.
     */
    void createNode(UUID nodeId, UUID parentNodeId, String type, String nodeRawId);

    String getNodeRawType(UUID nodeId);

    UUID getRootNode();

    UUID getParent(UUID nodeId);

    Collection<UUID> getChildren(UUID nodeId);

    /** Создание узла с заданным идентификатором в хранилище */
    void createNode(UUID nodeId, UUID parentNodeId, String nodeType, Map<String, AttributeDefinition> initialAttributes);

    void remove(UUID nodeId);

    /**
     * getNodeId and changeNodeId work with a string id kept apart from the UUID key.
     */
    String getNodeId(UUID nodeId);

    void changeNodeId(UUID nodeId, String newId);

    Map<String, AttributeDefinition> getAttributes(UUID nodeId);

    /**
     * Attributes are read as a map of definitions but saved as a ChangesSet of Attribute, so a
     * write passes only the changes; versions follow the same read-map, save-changes pattern.
     */
    void saveAttributes(UUID nodeId, ChangesSet<Attribute> changes);

    ITreeStorage getBaseStorage();

    Map<String, Version> getVersions(UUID nodeId);

    void saveVersions(UUID nodeId, ChangesSet<Version> changes);

    void moveNodeTo(UUID nodeId, UUID newParentNodeId);

    boolean canLoad(UUID nodeId);

    /**
     * Resources are addressed by node UUID and a string name; they can be checked, listed, read as
     * a stream or a File, written from a stream, or deleted.
     */
    boolean isResourceExists(UUID nodeId, String resource);

    URI getNodeResourcePath(UUID nodeId);

    InputStream getResourceContents(UUID nodeId, String resourceDesc);

    void setResourceContents(UUID nodeId, String resource, InputStream contents, Object initialOpenOptions);

    Set<String> listResources(UUID nodeId);

    void deleteResource(UUID nodeId, String resource);

    void createStorage(String storageLocation);

    void deleteStorage();

    String getName();

    ITreeStorage getRootStorage();

    void clearCachedCache(UUID activeTreeNodeId);

    void clearCaches();

    File getResource(UUID processedNodeId, String resourceDesc);

    CacheStorage getCacheStorage();

    Path getLocation();
}
