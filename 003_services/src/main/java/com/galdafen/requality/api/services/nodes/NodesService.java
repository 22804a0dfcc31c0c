/*
 * Exposes a JAX-RS resource for one node of a project tree, addressed by project name and node
 * UUID. It reads the node's type, description and id, renames the id, selects the node in the
 * editor, moves it under a parent at a new position index, and reads, replaces, patches and
 * deletes its attributes, including multipart uploads whose HTML values carry images. Every
 * endpoint resolves the node through the static getNode helpers, which turn an absent or disposed
 * node into a 404 JsonError exception. Changes are written into the node's attribute set and then
 * persisted with commitAttributes. All JSON-to-value conversion goes through jsonAttrToValue.
 */
package com.galdafen.requality.api.services.nodes;

import com.fasterxml.jackson.databind.node.TextNode;
import com.galdafen.requality.api.BaseService;
import com.galdafen.requality.api.models.AppliedEnumValue;
import com.galdafen.requality.api.models.GJsonListValue;
import com.galdafen.requality.api.models.IDMapping;
import com.galdafen.requality.api.models.JsonAttrValue;
import com.galdafen.requality.api.models.JsonEmpty;
import com.galdafen.requality.api.models.JsonEnumDefValue;
import com.galdafen.requality.api.models.JsonEnumValue;
import com.galdafen.requality.api.models.JsonError;
import com.galdafen.requality.api.models.JsonException;
import com.galdafen.requality.api.models.JsonInputAttributes;
import com.galdafen.requality.api.models.JsonInputMoveArgument;
import com.galdafen.requality.api.services.nodes.output.AttributeList;
import com.galdafen.requality.api.services.nodes.output.AttributeResponse;
import com.galdafen.requality.api.services.nodes.output.AttributesResponse;
import com.galdafen.requality.api.services.nodes.output.NodeResponse;
import com.galdafen.requality.api.services.project.ProjectService;
import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.SortingSettings;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeComparator;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.tools.IPathHandler;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/*
Методы работы с узлами
*/
@Path("/projects/{p}/nodes/{n}")
public class NodesService extends BaseService {

  /**
   * Shared 404 error for a node that cannot be found, with a fixed message.
   */
  public static final JsonError NODE_NOT_FOUND = new JsonError(Response.Status.NOT_FOUND, "node_not_found", "Specified node does not exists");
  /**
   * Variant of the 404 node error whose message names the path or UUID that was looked up.
   */
  public static final JsonError getNodeNotFound(String path) {
    return new JsonError(Response.Status.NOT_FOUND, "node_not_found", "Node not found by path "+path);
  }

  /**
   * Shared 404 error thrown by getAttribute when a node has no attribute of the requested name.
   */
  public static final JsonError ATTRIBUTE_NOT_FOUND = new JsonError(Response.Status.NOT_FOUND, "attribute_not_found", "Specified attribute does not exists");
  /**
   * Builds a 400 error for an id collision, naming the existing node, the clashing id and the
   * parent that already holds it.
   */
  public static final JsonError getNodeExist(TreeNode node, String id, TreeNode par) {
    return new JsonError(Response.Status.BAD_REQUEST, "node_already_exists", "Node "+node.getUserVisibleName()+" with the same id "+id+" already exists in "+par.getUserVisibleName());
  }

  /**
   * Запрос типа узла
   */
  @GET
  @Path("/type")
  public TextNode httpGetType(@PathParam("p") String project, @PathParam("n") UUID node) throws JsonException {
    // Returns the node's type string wrapped as a JSON text value.
    return new TextNode(getNode(project, node).getType());
  }

  /**
   * Запрос описния
   */
  @GET
  @Path("/description")
  public TextNode httpGetDescr(@PathParam("p") String project, @PathParam("n") UUID node) throws JsonException {
    // Returns the node's description wrapped as a JSON text value.
    return new TextNode(getNode(project, node).getDescription());
  }

  /**
   * Запрос переименования id (нужно проверить коллизии id)
   */
  @PUT
  @Path("/id")
  public IDMapping httpSetId(@PathParam("p") String project, @PathParam("n") UUID node, String newId) throws JsonException {
    TreeNode current = getNode(project, node);
    // Ids only need to be unique among the children of the same work parent, so only that parent
    // is searched.
    TreeNode existing  = current.getWorkParent().findWorkChild(newId);
    // Finding the node itself is not a collision, so setting a node's id to its current value
    // succeeds.
    if (existing != null && !current.getUUId().equals(existing.getUUId()))
      throw getNodeExist(existing, newId, current.getWorkParent()).exception();
    current.setId(newId);
    // The new id is persisted before the mapping is built, so the response reflects the stored id.
    current.commitAttributes();
    return IDMapping.fromNode(current);
  }

  /**
   * Запрос id узла
   */
  @GET
  @Path("/id")
  public IDMapping httpGetId(@PathParam("p") String project, @PathParam("n") UUID node) throws JsonException {
    return IDMapping.fromNode(getNode(project, node));
  }

  /**
   * Делает узел активным в редакторе
   */
  @POST
  @Path("/view")
  public JsonEmpty httpView(@PathParam("p") String project, @PathParam("n") UUID node) throws JsonException {
    TreeNode target = getNode(project, node);
    // Makes the node the editor's active node through the SelectionManager instance, tagging the
    // change as coming from the editor.
    SelectionManager.getOne().setActiveNode(target, null, EventSource.EDITOR);
    return JsonEmpty.INSTANCE;
  }

  /**
   * Запрос всех атрибутов
   */
  @GET
  @Path("/allattributes")
  public AttributeList httpListAllAttrs(@PathParam("p") String project, @PathParam("n") UUID node) throws JsonException {
    TreeNode target = getNode(project, node);
    // Returns every attribute key, including hidden ones whose names start with an underscore.
    return new AttributeList(target.attrs().getAllAttributeKeys().stream().collect(Collectors.toList()));
  }

  /**
   * Устанавливает новые родителя и индекс узлу
   */
  @POST
  @Path("/move")
  public NodeResponse httpMoveNode(@PathParam("p") String project, @PathParam("n") UUID node, JsonInputMoveArgument arg) throws JsonException {
    TreeNode moving = getNode(project, node);
    if (moving==null) throw NODE_NOT_FOUND.exception();
    TreeNode beforeNode = null;
    // The target parent is looked up in the same tree database as the moving node, by the UUID
    // given in the request body.
    TreeNode parent = moving.getTreeDB().getNode(arg.getParent());
    if (parent==null) throw NODE_NOT_FOUND.exception();
    // The before-node is optional; without it the position flag alone decides between first and
    // last place.
    if (arg.getNode()!=null) {
      beforeNode = moving.getTreeDB().getNode(arg.getNode());
      if (beforeNode==null) throw NODE_NOT_FOUND.exception();
    }
    String id = moving.getId();
    com.galdafen.requality.tools.Index newIndex = null;
    // Siblings are the parent's shown children sorted by index; when the node moves from another
    // parent it is not among them yet.
    TreeNode[] siblings = parent.getSortedShownChildren(TreeNodeComparator.getComparator(SortingSettings.init(SortingSettings.SortingMethod.BY_INDEX, false)), null);
    com.galdafen.requality.tools.Index startIndex = Index.getZero();
    com.galdafen.requality.tools.Index prevIndex = Index.getZero();
    boolean stop = false;
    int i = 0;
    // The walk gives an index to every sibling that lacks one, up to and including the
    // before-node; when it stops, startIndex holds the index of the last visited sibling and
    // prevIndex that of the one before it.
    for (; i<siblings.length && !stop; i++) {
      if (beforeNode!=null && siblings[i].getUUId().equals(beforeNode.getUUId())) stop = true;
      com.galdafen.requality.tools.Index nodeIndex = siblings[i].getIndex();
      // An unindexed sibling gets an index between the previous index and the next indexed
      // sibling, skipping the moving node; with no indexed sibling after it, it gets an index
      // greater than the previous one.
      if (nodeIndex == null || nodeIndex.isEmpty()) {
        int j = i+1;
        com.galdafen.requality.tools.Index endIndex = null;
        for (; j<siblings.length && (siblings[j].getUUId().equals(moving.getUUId()) || siblings[j].getIndex()==null || siblings[j].getIndex().isEmpty());j++)
          ;
        if (j<siblings.length && !siblings[j].getUUId().equals(moving.getUUId()) && siblings[j].getIndex()!=null && !siblings[j].getIndex().isEmpty())
          endIndex = siblings[j].getIndex();
        if (endIndex!=null)  nodeIndex = startIndex.findMiddleIndex(endIndex);
        else nodeIndex = startIndex.findGreaterIndex();
        // Each index filled in here is persisted at once, so later comparisons in this method see
        // a full order.
        siblings[i].setIndex(nodeIndex);
        siblings[i].commitAttributes();
      }
      prevIndex = startIndex;
      startIndex = nodeIndex;
    }
    // Read after the walk, which may have given the moving node its first index.
    com.galdafen.requality.tools.Index oldIndex = moving.getIndex();
    // Decision table: with a before-node, position >= 0 means after it and position < 0 means
    // before it; without one, position < 0 means last place and position >= 0 means first place.
    boolean toEnd = (beforeNode!=null && arg.getPosition()>=0) || (beforeNode==null && arg.getPosition()<0);
    if (beforeNode==null && !toEnd) {
      // Placing first only needs a new index when another sibling exists; a node already alone
      // under this parent keeps its index.
      if (siblings.length>1 || (siblings.length>0 && !parent.getUUId().equals(moving.getWorkParentUUID()))) {
        // First place is an index between zero and the first sibling's index.
        newIndex = Index.getZero().findMiddleIndex(siblings[0].getIndex());
      }
    }
    else if (toEnd) {
      com.galdafen.requality.tools.Index endIndex = null;
      // The search for the next indexed sibling starts right after the stopping point; for the
      // last-place case the walk went through all siblings, so nothing is found and the index
      // becomes greater than the last one.
      int j = i;
      for (; j < siblings.length && (siblings[j].getUUId().equals(moving.getUUId()) || siblings[j].getIndex()==null || siblings[j].getIndex().isEmpty()); j++)
        ;
      if (j<siblings.length && !siblings[j].getUUId().equals(moving.getUUId()) && siblings[j].getIndex()!=null && !siblings[j].getIndex().isEmpty())
        endIndex = siblings[j].getIndex();
      if (endIndex!=null) newIndex = startIndex.findMiddleIndex(endIndex);
      else newIndex = startIndex.findGreaterIndex();
    }
    else newIndex = prevIndex.findMiddleIndex(startIndex);

    String moveID = moving.getQualifiedId();
    // The trailing slash stops false matches on shared prefixes: moving A/B under A/BC tests
    // "A/BC/" against "A/B/" and passes, while moving A/B under A/B/C is refused.
    if ((parent.getQualifiedId()+"/").startsWith(moveID+"/"))
      throw new RuntimeException("Cannot move node "+moving.getUserVisibleName()+" to itself or its accessors("+parent.getUserVisibleName()+")");
    // Changing parent requires the node's id to be free among the new parent's children; the
    // reparenting is then confirmed by reading the work parent back.
    if (!parent.getUUId().equals(moving.getWorkParentUUID())) {
      TreeNode sameIdNode = parent.findWorkChild(id);
      if (sameIdNode!=null && !sameIdNode.getUUId().equals(moving.getUUId())) throw getNodeExist(sameIdNode, id, parent).exception();
      moving.setParent(parent);
      if (!moving.getWorkParent().equals(parent)) throw new RuntimeException("Move was failed due to internal reasons");
    }

    // np and ip are the last sibling positions, ignoring the moving node, whose index is below the
    // old and the new index respectively; equal values mean the node keeps the same place among
    // its siblings.
    if (newIndex!=null) {
      int np = -1;
      int ip = -1;
      for (i=0; i<siblings.length; i++) {
        com.galdafen.requality.tools.Index siblingIndex = siblings[i].getIndex();
        if (!siblings[i].getUUId().equals(moving.getUUId())) {
          if (siblingIndex.compareTo(oldIndex)<0)
            np = i;
          if (siblingIndex.compareTo(newIndex)<0)
            ip = i;
        }
      }
      // Example: siblings A, M, B in index order and M moved after A; the new index falls between
      // A and B, np and ip are both 0, so M's index is left unchanged.
      if (np!=ip) {
        assert newIndex != Index.getUndefined();
        moving.setIndex(newIndex);
        moving.commitAttributes();
      }
    }
    return new NodeResponse(parent, 1);
  }

  /**
   * Переносит узел с переименованием
   */
  @POST
  @Path("/move-rename")
  public NodeResponse httpMoveRenameNode(@PathParam("p") String project, @PathParam("n") UUID node, String nodePath) throws JsonException {
    TreeNode moving = getNode(project, node);
    // The target parent path may be given as a qualified id, a UUID or in the UV form, as the
    // flags allow.
    TreeNode newParent = moving.getTreeDB().getNode(nodePath, com.galdafen.requality.core.Path.QID | com.galdafen.requality.core.Path.UUID | com.galdafen.requality.core.Path.UV);
    if (newParent==null)
      throw NODE_NOT_FOUND.exception();
    String id = moving.getId();
    boolean hasId = id!=null && !id.isEmpty();
    // A clash with an existing child's id is resolved by generating the next free id for the
    // node's type from the new parent's children before reparenting; a node with no id is moved as
    // it is.
    if (hasId && newParent.findWorkChild(id)!=null) {
      moving.setId(RequalityCLI.getNextId(Arrays.asList(newParent.getWorkChildren()), moving.getWorkParent(), moving.getType(), ""));
      moving.commitAttributes();
    }
    moving.setParent(newParent);
    return new NodeResponse(newParent, 1);
  }

  /**
   * Запрос всех не скрытых атрибутов
   */
  @GET
  @Path("/attributes")
  public AttributeList httpListAttrs(@PathParam("p") String project, @PathParam("n") UUID node) throws JsonException {
    TreeNode target = getNode(project, node);
    // Hidden attributes, whose names start with an underscore, are left out of this listing.
    return new AttributeList(target.attrs().getAllAttributeKeys().stream().filter(x -> !x.startsWith("_")).collect(Collectors.toList()));
  }

  /**
   * Удаляет перечисленные через запятую атрибуты
   */
  @DELETE
  @Path("/attributes")
  public AttributeList httpListAttrs(@PathParam("p") String project, @PathParam("n") UUID node, String attrs) throws JsonException {
    TreeNode target = getNode(project, node);
    // Names are split on commas and trimmed, so "a, b" removes a and b; all removals are persisted
    // by one commit.
    for (String s : attrs.split(",")) target.attrs().removeAttribute(s.trim());
    target.commitAttributes();
    // The response lists the visible attributes that remain after the removal.
    return new AttributeList(target.attrs().getAllAttributeKeys().stream().filter(x -> !x.startsWith("_")).collect(Collectors.toList()));
  }

  /**
   * Возвращает значение конкретного атрибута
   */
  @GET
  @Path("/attributes/{a}")
  public AttributeResponse httpGetAttr(@PathParam("p") String project, @PathParam("n") UUID node, @PathParam("a") String attrName) throws JsonException {
    TreeNode target = getNode(project, node);
    // getAttribute turns a missing attribute into a 404 before the response is built.
    return AttributeResponse.getOne(target.attrs(), getAttribute(target, attrName), false);
  }

  /**
   * Устанавливает значение для атрибута с указанием типа
   */
  @PUT
  @Path("/attributes/{a}/{t}")
  public AttributeResponse httpPutTypedAttr(@PathParam("p") String project, @PathParam("n") UUID node, @PathParam("a") String attrName, @PathParam("t") String attrType, String value) throws JsonException {
    String lowerAttrType = attrType.toLowerCase();
    boolean found = false;
    AttributeType matched = AttributeType.STRING;
    AttributeType resolved = matched;
    // The type segment is matched case-insensitively against the AttributeType names; if no name
    // matches, the type stays STRING.
    for (AttributeType type : AttributeType.values())
      if (type.toString().toLowerCase().equals(lowerAttrType)) {
        matched = type;
        found = true;
      }
    String enumName = null;
    // An unmatched type segment is passed on to the conversion as an enum name.
    if (!found) enumName = attrType;
    TreeNode target = getNode(project, node);
    // Writing _id through this endpoint gets the same sibling uniqueness check as the id endpoint.
    if (attrName.equals("_id")) {
      TreeNode sameId = target.getWorkParent().findWorkChild(value);
      if (sameId!=null && !target.getUUId().equals(sameId.getUUId()))
        throw new RuntimeException("Failed to set _id for "+target.getUserVisibleName()+". Node with _id "+value+" already exists in "+target.getWorkParent().getUserVisibleName());
    }
    // The raw body is converted from a string to the matched type, and the stored definition's
    // value provider is chosen from the attribute name, type and converted value.
    target.attrs().setAttribute(new AttributeDefinition(target.getUUId(), attrName,AttributeDefinition
        .detectValueProvider(attrName,matched, Attribute.convertValue(target,AttributeType.STRING, matched, value,enumName))));
    target.commitAttributes();
    // The attribute is read back after the commit, so the response shows the stored value.
    return AttributeResponse.getOne(target.attrs(),getAttribute(target,attrName),false);
  }

  /**
   * Устанавливает значения для группы атрибутов.
   */
  @PUT
  @Path("/attributes/")
  public AttributesResponse httpPutAttributes(@PathParam("p") String project, @PathParam("n") UUID node, JsonInputAttributes json) throws JsonException {
    Set<String> changes = new HashSet<>();
    final TreeNode target = getNode(project, node);
    if (target==null) throw getNodeNotFound(node.toString()).exception();
    // With debugging on, the node and each incoming key and value are appended to the shared
    // ProjectService buffer while holding its lock.
    if (CoreUtils.DEBUG_LEVEL>0) synchronized(ProjectService.sb) {ProjectService.sb.append(node+"  attrs\n");}
    for (Map.Entry<String, ? extends JsonAttrValue> entry : json.getAttributes().entrySet()) {
      if (CoreUtils.DEBUG_LEVEL>0) synchronized(ProjectService.sb) {ProjectService.sb.append("\t"+entry.getKey()+" "+entry.getValue().toString()+"\n");}
      JsonAttrValue attr = entry.getValue();
      String key = entry.getKey();
      AttributeType valueType = AttributeType.STRING;
      // An entry without a type is treated as a string.
      if (attr.getType()!=null) valueType = attr.getType();
      Object value = jsonAttrToValue(attr, valueType, null, target, key);
      // A value that converts to null, including a JSON null, aborts the request with the
      // attribute's name.
      if (value==null) throw new RuntimeException("Attribute "+key+" cannot be converted for "+target.getUserVisibleName());
      // Writing _id is checked for clashes with other children of the same work parent.
      if (key.equals("_id")) {
        TreeNode sameId = target.getWorkParent().findWorkChild(value.toString());
        if (sameId!=null && !target.getUUId().equals(sameId.getUUId()))
          throw new RuntimeException("Failed to set _id for "+target.getUserVisibleName()+". Node with _id "+value.toString()+" already exists in "+target.getWorkParent().getUserVisibleName());
      }
      target.attrs().setAttribute(new AttributeDefinition(target.getUUId(), key, AttributeDefinition.detectValueProvider(key, valueType, value)));
      changes.add(key);
    }
    // All changes are persisted by one commit, and only when at least one attribute was sent.
    if (!changes.isEmpty())
      target.commitAttributes();
    Map<String, AttributeResponse> map = new HashMap<>();
    // The response holds only the attributes named in the request, each read back from the node.
    for (String s : changes)
      map.put(s, AttributeResponse.getOne(target.attrs(), target.attrs().getAttribute(s), false));
    return new AttributesResponse(map);
  }

  /**
   * Удаляет все имеющиеся атрибуты, и устанавливает новые атрибунты из запроса
   */
  @POST
  @Path("/attributes/")
  public AttributesResponse httpSetAttributes(@PathParam("p") String project, @PathParam("n") UUID node, JsonInputAttributes json) throws JsonException {
    TreeNode target = getNode(project, node);
    Set<String> torem = new HashSet<>();
    // Only user-visible active attributes are queued for removal; the others survive the
    // replacement.
    for (Map.Entry<String, Attribute> entry : target.attrs().getActiveAttributes().entrySet()) {
      if (entry.getValue().isUserVisible()) torem.add(entry.getKey());
    }
    // Every new value is converted once before anything is removed, so a value that cannot be
    // converted leaves the existing attributes in place.
    for (Map.Entry<String, ? extends JsonAttrValue> entry : json.getAttributes().entrySet()) {
      if (jsonAttrToValue(entry.getValue(), entry.getValue().getType(), null, target, entry.getKey())==null)
        throw new RuntimeException("Attribute "+entry.getKey()+" cannot be converted for "+target.getUserVisibleName());
    }
    // The removals are committed before the new values are written by the PUT handler, which
    // converts each value again.
    if (!torem.isEmpty()) {
      for (String s : torem) target.attrs().removeAttribute(s);
      target.commitAttributes();
    }
    return httpPutAttributes(project, node, json);
  }

  /**
   * Устанавливает значения для запакованых атрибутов
   */
  @POST
  @Path("/attributes/")
  @Consumes("multipart/form-data")
  public AttributesResponse httpFormSetAttributes(@PathParam("p") String project, @PathParam("n") UUID node, @FormDataParam("input") JsonInputAttributes json, FormDataMultiPart mp) throws JsonException {
    TreeNode target = getNode(project, node);
    // Unlike the JSON variant, nothing is converted before the visible attributes are removed and
    // committed.
    Set<String> torem = new HashSet<>();
    for (Map.Entry<String, Attribute> entry : target.attrs().getActiveAttributes().entrySet()) {
      if (entry.getValue().isUserVisible()) torem.add(entry.getKey());
    }
    if (!torem.isEmpty()) {
      for (String s : torem) target.attrs().removeAttribute(s);
      target.commitAttributes();
    }
    // The multipart PUT handler then writes the new values together with the uploaded images.
    return httpFormPutAttributes(project, node, json, mp);
  }

  /**
   * Устанавливает значения для группы атрибутов.
   */
  @PUT
  @Path("/attributes/")
  @Consumes("multipart/form-data")
  public AttributesResponse httpFormPutAttributes(@PathParam("p") String project, @PathParam("n") UUID node, @FormDataParam("input") JsonInputAttributes json, FormDataMultiPart mp) throws JsonException {
    Set<String> changes = new HashSet<>();
    TreeNode target = getNode(project, node);
    if (target==null) throw getNodeNotFound(node.toString()).exception();
    // Uploaded files come from the multipart fields named "images"; they are used only when
    // converting HTML values.
    List<FormDataBodyPart> list = mp.getFields("images");
    for (Map.Entry<String, ? extends JsonAttrValue> entry : json.getAttributes().entrySet()) {
      JsonAttrValue attr = entry.getValue();
      String key = entry.getKey();
      AttributeType valueType = AttributeType.STRING;
      if (attr.getType()!=null) valueType = attr.getType();
      // Values are converted with the uploaded image list, so image references in HTML values are
      // stored as node resources; a null result is not rejected here.
      Object value = jsonAttrToValue(attr, valueType, list, target, key);
      if (key.equals("_id")) {
        TreeNode sameId = target.getWorkParent().findWorkChild(value.toString());
        if (sameId!=null && !target.getUUId().equals(sameId.getUUId()))
          throw new RuntimeException("Failed to set _id for "+target.getUserVisibleName()+". Node with _id "+value.toString()+" already exists in "+target.getWorkParent().getUserVisibleName());
      }
      target.attrs().setAttribute(new AttributeDefinition(target.getUUId(), key, AttributeDefinition.detectValueProvider(key, valueType, value)));
      changes.add(key);
    }
    if (!changes.isEmpty())
      target.commitAttributes();
    Map<String, AttributeResponse> map = new HashMap<>();
    for (String s : changes)
      map.put(s, AttributeResponse.getOne(target.attrs(), target.attrs().getAttribute(s), false));
    return new AttributesResponse(map);
  }

  /**
   * Преобразует атрибуты которые пришли из json-запроса в обычные
   */
  private Object jsonAttrToValue(JsonAttrValue jsonValue, AttributeType valueType, List<FormDataBodyPart> list, TreeNode node, String key) {
    // The type falls back from the argument to the value's own type, then to STRING.
    if (valueType==null) valueType = jsonValue.getType();
    if (valueType==null) valueType = AttributeType.STRING;
    Object value = jsonValue.getValue();
    switch (valueType) {
      case ENUM:
        // An enum value must name its definition, which is read from the tree's root node and must
        // be an ENUM_DEFINITION attribute.
        AppliedEnumValue applied = (AppliedEnumValue) jsonValue;
        if (applied.getBaseKey()==null) throw new WebApplicationException("There is no enum name for attribute " + key);
        Attribute baseAttr = node.getTreeDB().getRootNode().attrs().getAttribute(applied.getBaseKey());
        if (baseAttr==null || baseAttr.getType()!=AttributeType.ENUM_DEFINITION) throw new WebApplicationException("There is no enum definition with name " + applied.getBaseKey() + " in project");
        com.galdafen.requality.core.attribute.EnumDefinitionValue definition = (com.galdafen.requality.core.attribute.EnumDefinitionValue)baseAttr.getValue();
        Object baseValue = applied.getValue();
        // The incoming value is converted from a string to the definition's value type before
        // comparison, so a number-typed definition can match a string request value.
        if (definition.getType()!=AttributeType.STRING) baseValue = Attribute.convertValue(node, AttributeType.STRING, definition.getType(), baseValue, null);
        // The first definition entry with an equal value is used, and its comment is copied into
        // the applied value; with no match the request fails.
        for (com.galdafen.requality.core.attribute.EnumValue d : definition)
          if (d.getValue().equals(baseValue)) return new com.galdafen.requality.core.attribute.AppliedEnumValue(baseValue, d.getComment(), definition.getType(), applied.getBaseKey());
        throw new WebApplicationException("Enum value "+applied.getValue()+" was not found in definition with name " + applied.getBaseKey());
      case ENUM_DEFINITION:
        JsonEnumDefValue jsonDef = (JsonEnumDefValue) jsonValue;
        AttributeType listType = AttributeType.STRING;
        List<com.galdafen.requality.core.attribute.EnumValue> enumValues = new ArrayList<>();
        if (jsonDef.getListType()!=null) listType = jsonDef.getListType();
        // Definition entries keep their raw values and comments; the list type defaults to STRING
        // when none is given.
        for (JsonAttrValue item : jsonDef.getValues()) {
          JsonEnumValue jsonValueItem = (JsonEnumValue) item;
          enumValues.add(new com.galdafen.requality.core.attribute.EnumValue( jsonValueItem.getValue(), jsonValueItem.getComment()));
        }
        return new com.galdafen.requality.core.attribute.EnumDefinitionValue(listType,enumValues);
      case LIST:
        GJsonListValue<JsonAttrValue> jsonList = (GJsonListValue<JsonAttrValue>) jsonValue;
        AttributeType itemType = AttributeType.STRING;
        List<Object> items = new ArrayList<>();
        if (jsonList.getListType()!=null) itemType = jsonList.getListType();
        // Each list item is converted recursively with the list's item type and the same key and
        // image list.
        for (JsonAttrValue v : jsonList.getValues()) items.add(jsonAttrToValue(v, itemType, list, node, key));
        return new ListValue(itemType,items);
      default:
        // A null value is returned as is, and callers decide whether that is an error.
        if (value == null) return value;
        if (valueType == AttributeType.HTML && value!=null) {
          String html = value.toString();
          List<File> handles = new LinkedList<>();
          // Image references are rewritten only when uploaded parts were supplied; otherwise the
          // HTML is returned unchanged.
          if (list != null) {
            value = RequalityCLI.updateImages(URI.create(""), html, handles, new IPathHandler() {
              @Override
              public String handlePath(URI docPath, String path, TreeNode owner, List<File> added) {
                // A reference matches an upload when its URL-encoded form equals the part's file
                // name.
                String src = CoreUtils.URLEncode(path);
                String fileName = null;
                for (FormDataBodyPart part : list) {
                  fileName = part.getContentDisposition().getFileName();
                  // The stored resource path key/fileName must stay inside the node's folder; a
                  // part that fails this check is not stored.
                  if (fileName!=null && fileName.equals(src) && isNodeRelativePath(key+"/"+fileName)) {
                    InputStream stream = null;
                    try {
                      try {
                        // The part's content is copied into a temporary file, and a stream over
                        // that file is stored as the node resource.
                        stream = wrapByTempFile(part.getEntityAs(InputStream.class));
                      } catch (FileNotFoundException e) {
                        e.printStackTrace();
                      }
                      node.setResourceContent(key+"/"+fileName, stream);
                      // The reference is replaced by a path built on the {node.resURL} placeholder
                      // plus the file name; the first matching part wins.
                      return "{node.resURL}/"+fileName;
                    } finally {
                      // The stream over the temporary file is closed whether or not storing
                      // succeeded.
                      if (stream!=null)
                        try {
                          stream.close();
                        } catch (IOException e) {
                          e.printStackTrace();
                        }
                    }
                  }
                }
                // Null is returned when no uploaded part matches the reference.
                return null;
              }
            });
          }
        }
        return value;
    }
  }

  // Проверяет, что относительный путь ресурса не выходит за пределы папки узла
  private static boolean isNodeRelativePath(String relPath) {
    // Backslashes are refused up front because on some platforms they are not separators, so
    // normalization would not resolve parent steps written with them.
    if (relPath.indexOf('\\') >= 0) return false;
    try {
      java.nio.file.Path p = java.nio.file.Paths.get(relPath).normalize();
      // Example: "descr/img.png" passes, while "descr/../../x.png" normalizes to "../x.png" and is
      // refused; absolute, rooted and empty paths are refused too.
      return p.getRoot() == null && !p.isAbsolute() && !p.startsWith("..") && p.getNameCount() > 0 && !p.toString().isEmpty();
    } catch (java.nio.file.InvalidPathException e) {
      return false;
    }
  }

  // Копирует содержимое потока во временный файл и возвращает поток чтения из него
  private static InputStream wrapByTempFile(InputStream is) throws FileNotFoundException {
    File temp = null;
    try {
      // The temporary file is marked for deletion when the JVM exits.
      temp = File.createTempFile("temp", "");
      temp.deleteOnExit();
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    try{
      int read = 0;
      byte[] bytes = new byte[1024];
      final OutputStream out = new FileOutputStream(temp);
      // The input is copied in 1024-byte chunks until end of stream.
      while ((read = is.read(bytes)) != -1) {
        out.write(bytes, 0, read);
      }
      out.flush();
      out.close();
    } catch(IOException e){
      // A copy failure is reported to the client as a WebApplicationException.
      throw new WebApplicationException("Error while uploading file. Please try again !!");
    }
    return new FileInputStream(temp);
  }

  /**
   * Удаляет атрибут
   */
  @DELETE
  @Path("/attributes/{a}")
  public JsonEmpty httpDelAttr(@PathParam("p") String project, @PathParam("n") UUID node, @PathParam("a") String attrName) throws JsonException {
    TreeNode target = getNode(project, node);
    // Only an actual removal is persisted; the response is empty either way.
    Attribute attr = target.attrs().removeAttribute(attrName);
    if (attr!=null)
      target.commitAttributes();
    return JsonEmpty.INSTANCE;
  }

  public static TreeNode getNode(TreeDB db, UUID uuid) throws JsonException {
    TreeNode node = db.getNode(uuid);
    // A disposed node counts as missing, and the 404 message carries its UUID.
    if (node==null || node.isDisposed()) throw getNodeNotFound(uuid.toString()).exception();
    return node;
  }

  public static TreeNode getNode(String project, UUID uuid) throws JsonException {
    // The project name is resolved to its tree database through ProjectService before the node
    // lookup.
    return getNode(ProjectService.getProject(project), uuid);
  }

  public static Attribute getAttribute(TreeNode node, String attrName) throws JsonException {
    Attribute attr = node.attrs().getAttribute(attrName);
    // A missing attribute becomes a 404 carrying the shared attribute_not_found error.
    if (attr==null) throw ATTRIBUTE_NOT_FOUND.exception();
    return attr;
  }
}
