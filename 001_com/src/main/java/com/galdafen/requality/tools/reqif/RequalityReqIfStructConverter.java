/*
 * Synchronises a requirements tree (TreeDB) with ReqIF specification structures in both
 * directions. convertReqToDoors rebuilds each Specification's hierarchy from the tree's
 * requirement root. It marks objects no node maps to as deleted and writes attribute values of
 * mapped ones through the shared attribute converter. A second pass over all specifications then
 * adds SpecRelations for node relations. convertDoorsToReq goes the other way: it matches
 * hierarchy entries to tree nodes through the model's reverse mapping, creates, moves, renumbers
 * or deletes nodes, and turns SpecRelations into "relates-N" reference attributes. The model's
 * UUID/id mappings, objectToSpec and deleted set are state that each step reads and updates, so
 * the order of passes matters.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.IObjectFilter;
import com.galdafen.requality.core.Pair;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.Index;
import com.galdafen.requality.tools.RequalityCLI;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RequalityReqIfStructConverter {
	/**
	 * Converts values between one SpecObject and its tree node; called once per matched pair in
	 * both directions.
	 */
	private RequalityReqIfAttributesConverter conv;
	
	public RequalityReqIfStructConverter(RequalityReqIfAttributesConverter conv) {
		this.conv = conv;
	}
	
	/**
	 * Rejects null and the string "примечание" in any letter case, and accepts every other string;
	 * passed to getRelatedNodes when checking whether a reference already links two nodes.
	 */
	private static final IObjectFilter<String> doorsFilter = new IObjectFilter<String>() {
		@Override
		public boolean filter(String object) {
			if (object == null)
				return false;
			if (object.toLowerCase().equals("примечание"))
				return false;
			return true;
		}
	};

	public void convertReqToDoors(Map<Specification, TreeDB> specDbs,
			ReqIFModel model, Map<String, Boolean> ignored) {
		model.header.map.put("CREATION-TIME", ReqIFModel.getTime());
		// Mappings are rebuilt before the walk because recAdd chooses between updating and
		// creating an object by whether the node's UUID is already mapped.
		model.buildOriginMaps(specDbs, ReqIFModel.FOREIGN);
		for (Specification s : specDbs.keySet()) {
			TreeDB db = specDbs.get(s);
			UUID rootUid = db.getRootNode().getUUId();
			s.attributes.put(ReqIFDefinition.CHANGE_PARAM, new Pair<String, String>(null,
					ReqIFModel.getTime()));
			SpecHierarchyContainer shc = s.getChildren();
			TreeNode reqroot = db.getNode(Requirement.getTypeRootQId(),
					Path.QID);
			Pair<Set<SpecObject>, Map<SpecObject, TreeNode>> res = reqToDoorsStruct(
					s, shc, reqroot, db, model);
			// An object collected by recDel stays deleted only if no node maps to it after recAdd;
			// one that recAdd re-mapped is taken back out of the deleted set.
			for (SpecObject so : res.getFirst()) {
				if (!model.getRMapping(db).containsKey(so.getId()))
					model.getDoorsExt().getDeleted().addDeleted(so);
				else
					model.getDoorsExt().getDeleted().removeDeleted(so);
			}
			// Each object placed in the hierarchy gets its values written from its node and is
			// dropped from ignored, so entries left in ignored have no current counterpart.
			for (SpecObject so : res.getSecond().keySet()) {
				TreeNode node = res.getSecond().get(so);
				conv.convertReqToDoors(node, so, model);
				ignored.remove(so.getId());
			}
			DoorsRIFDefinition drd = ((DOORSToolExtension) model.ext
					.getExtensions().iterator().next()).drifd;
			SpecObjectType ot2 = null;
		}
		// Relations are added in a separate pass after every specification is built, because a
		// target may live in another specification whose mapping and objectToSpec entries exist
		// only after its own pass.
		for (Specification s : specDbs.keySet()) {
			TreeDB db = specDbs.get(s);
			if (db == null)
				continue;
			TreeNode reqroot = db.getNode(Requirement.getTypeRootQId(),
					Path.QID);
			if (!recRelAdd(reqroot, s, specDbs, model, ignored)) {
			}
		}
	}

	/**
	 * Walks the subtree adding one SpecRelation per node relation whose both ends are mapped and
	 * that its relation group does not hold yet.
	 * Returns true if any relation was added here or below. Leaf notes of kind "примечание" are
	 * skipped as source and as target.
	 */
	private boolean recRelAdd(TreeNode node, Specification s,
			Map<Specification, TreeDB> specDbs, ReqIFModel model,
			Map<String, Boolean> ignored) {
		boolean ret = false;
		{
			// A leaf whose "Вид" is "примечание" returns true at once and contributes no
			// relations.
			String vid = node.attrs().getStringAttributeValue("Вид");
			if (node.getWorkChildren().length == 0
					&& vid != null && vid.toLowerCase().equals("примечание"))
				return true;

		}
		List<Pair<String, TreeNode>> list = node.getRelations(null);
		String src = model.getMapping(node.getTreeDB()).get(node.getUUId());
		SpecObject so = model.objectById.get(src);
		Specification ssource = model.objectToSpec.get(src);
		for (Pair<String, TreeNode> p : list) {
			TreeNode sec = p.getSecond();
			if (sec == null)
				continue;
			{
				String kind = sec.attrs().getStringAttributeValue("Вид");
				if (sec.getWorkChildren().length == 0
						&& kind != null && kind.toLowerCase().equals("примечание"))
					continue;
			}
			// Id and change time are prepared for every relation but are used only if a new
			// SpecRelation is created below.
			Map<String, Pair<String, String>> attrs = new HashMap<String, Pair<String, String>>();
			attrs.put(ReqIFDefinition.ID_PARAM, new Pair<String, String>(null, "_"
					+ UUID.randomUUID().toString()));
			String time = ReqIFModel.getTime();
			attrs.put(ReqIFDefinition.CHANGE_PARAM, new Pair<String, String>(null, time));

			Map<UUID, String> amap = model.getMapping(sec.getTreeDB());
			// Targets in a tree with no mapping, or whose object belongs to no known
			// specification, are skipped.
			if (amap == null)
				continue;
			String trg = amap.get(sec.getUUId());
			SpecObject to = model.objectById.get(trg);
			Specification starg = model.objectToSpec.get(trg);
			if (starg != null) {
				RelationGroup rg = detectGroupAndGetOrCreateSRT(model,
						ssource, starg);
				if (rg == null)
					continue;
				SpecRelationType srt = rg.relationType;
				boolean exists = false;
				// Existing relations with a missing end are marked ignored; one that already links
				// src to trg is un-ignored and prevents a duplicate from being created.
				for (SpecRelation sr : rg.relationIds) {
					if (sr.sourceS == null || sr.targetS == null) {
						ignored.put(sr.getId(), true);
						continue;
					}
					if (sr.sourceS.equals(src) && sr.targetS.equals(trg)) {
						ignored.remove(sr.getId());
						exists = true;
					}
				}
				if (!exists) {
					// A fresh relation, with a new random id, is added only when no matching one
					// was found above.
					SpecRelation sr = new SpecRelation(attrs, srt, so, to,
							src, trg);
					// Date attributes are stamped only where the relation type defines them.
					AttributeDefinition ad = sr
							.getAttributeDefinitionByName("ReqIF.ForeignCreatedOn");
					if (ad != null) {
						sr.setValue(
								ad.getId(),
								new DefaultAttributeValue(ad, "DATE",
										ReqIFModel.getTime()));
					}
					ad = sr.getAttributeDefinitionByName("Last Modified On");
					if (ad != null) {
						sr.setValue(
								ad.getId(),
								new DefaultAttributeValue(ad, "DATE",
										ReqIFModel.getTime()));
					}
					ad = sr.getAttributeDefinitionByName("Created On");
					if (ad != null) {
						sr.setValue(
								ad.getId(),
								new DefaultAttributeValue(ad, "DATE",
										ReqIFModel.getTime()));
					}

					// The new relation is registered both by id in the model and in its group, so
					// later lookups and saving see it.
					model.specRelationById.put(sr.getId(), sr);
					rg.addRelation(sr);
					ret = true;
				}
			}
		}
		for (TreeNode chi : node.getWorkChildren()) {
			// Children are always visited, even after ret is true, because the recursive call sits
			// left of ||.
			ret = recRelAdd(chi, s, specDbs, model, ignored) || ret;
		}
		return ret;
	}

	/**
	 * Finds the RelationGroup for a source and target specification inside the SpecGroup keyed by
	 * the source spec's id, returning null if either spec or that SpecGroup is missing. If no
	 * group matches, a new one is created, named after the SpecGroup and added to it. It reuses
	 * the relation type of the last group iterated, or a new type from the model when the
	 * SpecGroup has no groups.
	 */
	private RelationGroup detectGroupAndGetOrCreateSRT(ReqIFModel model,
			Specification so, Specification st) {
		if (so == null)
			return null;
		if (st == null)
			return null;
		SpecRelationType srt = null;
		SpecGroup sg = model.specRelationGroupsById.get(so.getId());
		if (sg != null) {
			for (RelationGroup rg : sg.groups.values()) {
				srt = rg.relationType;
				if (rg.targetSpecId == null)
					RLogger.logInfo("null");
				if (rg.sourceSpecId.equals(so.getId())
						&& rg.targetSpecId.equals(st.getId()))
					return rg;
			}
		} else
			return null;
		if (srt == null)
			srt = model.createRelationType();
		Map<String, Pair<String, String>> attrs = new HashMap<String, Pair<String, String>>();
		attrs.put(ReqIFDefinition.ID_PARAM, new Pair<String, String>(null, "_"
				+ UUID.randomUUID().toString()));
		attrs.put(ReqIFDefinition.CHANGE_PARAM, new Pair<String, String>(null,
				ReqIFModel.getTime()));
		attrs.put(ReqIFDefinition.ATTR_DESC, new Pair<String, String>(null,
				"Модуль связи создан программой Requality автоматически"));
		attrs.put(ReqIFDefinition.NAME_PARAM, new Pair<String, String>(null, sg.getName()));
		RelationGroup rg = new RelationGroup(attrs, srt, so, st, so.getId(),
				st.getId());

		sg.add(rg);
		return rg;
	}

	protected static int getMax(ReqIFModel model) {
		return -1;
	}

	/**
	 * Collects objects to delete: the model's current deleted set plus every hierarchy object with
	 * no node in the reverse mapping. Entries whose object is still mapped are removed from the
	 * container so recAdd can append fresh ones, while unmapped entries stay. It recurses into
	 * each entry's children, and a null container yields an empty set.
	 */
	private Set<SpecObject> recDel(SpecHierarchyContainer shc, TreeDB db,
			ReqIFModel model) {
		if(shc == null)
			return Collections.emptySet();
		Set<SpecObject> del = new HashSet<SpecObject>(model.getDoorsExt()
				.getDeleted().getDeleted());
		for (Iterator<SpecHierarchy> it = shc.iterator(); it.hasNext();) {
			SpecHierarchy sh = it.next();
			SpecObject sob = sh.getSpecObject();
			if (!model.getRMapping(db).containsKey(sob.getId()))
				del.add(sob);
			else
				it.remove();
			del.addAll(recDel(sh.children, db, model));
		}
		return del;
	}

	/**
	 * Appends a new SpecHierarchy under shc for each work child of node, in sorted order,
	 * recursing into children that have their own, and returns every placed object with its node.
	 */
	private Map<SpecObject, TreeNode> recAdd(Specification spec,
			SpecHierarchyContainer shc, TreeNode node, TreeDB db,
			ReqIFModel model) {
		Map<SpecObject, TreeNode> map = new HashMap<SpecObject, TreeNode>();
		for (TreeNode chi : node.getSortedWorkChildren()) {
			SpecObject so;
			if (model.getMapping(chi.getTreeDB()).containsKey(chi.getUUId())) {
				so = model.objectById.get(model.getMapping(chi.getTreeDB()).get(
						chi.getUUId()));
				// Only logs when a mapped object is already in the deleted set; processing
				// continues unchanged.
				if (model.getDeleted().contains(
						model.objectById.get(model.getMapping(chi.getTreeDB())
								.get(chi.getUUId())))) {
					RLogger.logInfo("ARRGHH!!");
				}
				AttributeDefinition ad = so
						.getAttributeDefinitionByName("ReqIF.ForeignID");
				if (ad != null) {
					// ForeignID is overwritten only when the foreign-id mapping holds a value for
					// this node.
					if (model.getFidMapping(chi.getTreeDB()).get(
							chi.getUUId()) != null)
						so.setValue(
								ad.getId(),
								new DefaultAttributeValue(ad,
										"INTEGER", model
												.getFidMapping(chi.getTreeDB())
												.get(chi.getUUId())));
				}
				// Origin records the node as "u:<visible name>|i:<UUID>|q:<qualified id>".
				ad = so.getAttributeDefinitionByName("Origin");
				if (ad != null) {
					so.setValue(
							ad.getId(),
							new DefaultAttributeValue(ad, "STRING",
									"u:" + chi.getUserVisibleName(false) + "|i:"
											+ chi.getUUId() + "|q:"
											+ chi.getQualifiedId()));
				}
				ad = so.getAttributeDefinitionByName("Last Modified On");
				if (ad != null) {
					so.setValue(
							ad.getId(),
							new DefaultAttributeValue(ad, "DATE",
									ReqIFModel.getTime()));
				}

			} else {
				// New ids embed the node's foreign ID, or model.maxind when it has none: a foreign
				// ID of "42" gives "_42_<random UUID>", while "0" gives just "_<random UUID>".
				String newOne = Integer.toString(model.maxind);
				if (chi.getForeignID() != null)
					newOne = chi.getForeignID();
				String id = "_" + UUID.randomUUID().toString();
				if (newOne != null && !newOne.equals("0"))
					id = "_" + newOne + id;
				so = model.createSpecObject(spec, id);

				// Both mapping directions are recorded at once, so the deleted-set check in
				// convertReqToDoors and recRelAdd treat the new object as mapped.
				model.getMapping(chi.getTreeDB()).put(chi.getUUId(),
						so.getId());
				model.getRMapping(chi.getTreeDB()).put(so.getId(),
						chi.getUUId());
				// Every attribute first gets its datatype default; the specific attributes below
				// then overwrite theirs.
				for (AttributeDefinition ad : so.definition
						.getAttributeDefinitions()) {
					so.setValue(ad.getId(), ad.datatype.getDefaultValue(ad));
				}
				AttributeDefinition ad = so
						.getAttributeDefinitionByName("ReqIF.ForeignCreatedOn");
				if (ad != null) {
					so.setValue(ad.getId(), new DefaultAttributeValue(ad,
							"DATE", ReqIFModel.getTime()));
				}
				ad = so.getAttributeDefinitionByName("Last Modified On");
				if (ad != null) {
					so.setValue(
							ad.getId(),
							new DefaultAttributeValue(ad, "DATE",
									ReqIFModel.getTime()));
				}
				ad = so.getAttributeDefinitionByName("Created On");
				if (ad != null) {
					so.setValue(ad.getId(), new DefaultAttributeValue(ad,
							"DATE", ReqIFModel.getTime()));
				}
				ad = so.getAttributeDefinitionByName("ReqIF.ForeignID");
				if (ad != null) {
					// ForeignID is taken from the node's own attribute, defaulting to "0" when
					// absent.
					so.setValue(
							ad.getId(),
							new DefaultAttributeValue(ad,
									"INTEGER", chi.attrs().getStringAttributeValue("ForeignID", "0")
											));
				}
				ad = so.getAttributeDefinitionByName("Origin");
				if (ad != null) {
					so.setValue(
							ad.getId(),
							new DefaultAttributeValue(ad, "STRING",
									"u:" + chi.getUserVisibleName(false) + "|i:"
											+ chi.getUUId() + "|q:"
											+ chi.getQualifiedId()));
				}

			}
			map.put(so, chi);
			// Each hierarchy entry gets a fresh random id, so entry ids differ on every export
			// even for unchanged objects.
			Map<String, Pair<String, String>> attrs = new HashMap<String, Pair<String, String>>();
			attrs.put(ReqIFDefinition.ID_PARAM, new Pair<String, String>(null, "_"
					+ UUID.randomUUID().toString()));
			attrs.put(ReqIFDefinition.CHANGE_PARAM, new Pair<String, String>(null,
					ReqIFModel.getTime()));
			attrs.put("IS-EDITABLE", new Pair<String, String>(null, "true"));
			SpecHierarchy sh = new SpecHierarchy(attrs, so);
			shc.add(sh);
			// objectToSpec lets recRelAdd find which specification holds each end of a relation.
			model.objectToSpec.put(so.getId(), spec);
			// Leaves keep a null children container; recDel and createStruct both accept null.
			if (chi.getWorkChildren().length > 0) {
				sh.children = new SpecHierarchyContainer();
				Map<SpecObject, TreeNode> nmap = recAdd(spec, sh.children,
						chi, db, model);
				if (nmap != null)
					map.putAll(nmap);
			}
		}
		return map;
	}

	private Pair<Set<SpecObject>, Map<SpecObject, TreeNode>> reqToDoorsStruct(
			Specification spec, SpecHierarchyContainer shc, TreeNode node,
			TreeDB db, ReqIFModel model) {
		// Java evaluates arguments left to right, so recDel prunes the existing hierarchy before
		// recAdd appends new entries; reversed, recDel would strip the entries just added.
		return new Pair<Set<SpecObject>, Map<SpecObject, TreeNode>>(recDel(
				shc, db, model), recAdd(spec, shc, node, db, model));
	}

	public void convertDoorsToReq(Specification s, TreeDB db, ReqIFModel model) {
		TreeNode node = db.getNode(Requirement.getTypeRootQId(), Path.QID);
		doorsToRecStruct(s, s.getChildren(), node, model);
	}

	/**
	 * Lists every descendant of node in pre-order; doorsToRecStruct uses it as the set of nodes
	 * that may be removed.
	 */
	private LinkedList<TreeNode> recAdd(TreeNode node) {
		LinkedList<TreeNode> ext = new LinkedList<TreeNode>();
		for (TreeNode chi : node.getWorkChildren()) {
			ext.add(chi);
			ext.addAll(recAdd(chi));
		}
		return ext;
	}

	/**
	 * Walks the hierarchy and matches each non-deleted entry to a node under node. It reuses the
	 * node found through the reverse mapping, or creates a child with the next free id, then
	 * converts the object's values onto it. Reused nodes are removed from ext, so ext ends with
	 * only unmatched nodes. Returns the id each node should finally carry and the object-node
	 * pairs in walk order, or null for a null container.
	 */
	private Pair<Map<TreeNode, String>, List<Pair<SpecObject, TreeNode>>> createStruct(
			List<TreeNode> ext, SpecHierarchyContainer children, TreeNode node,
			ReqIFModel model) {
		if (children == null)
			return null;
		List<Pair<SpecObject, TreeNode>> map = new LinkedList<Pair<SpecObject, TreeNode>>();
		Map<TreeNode, String> ids = new HashMap<TreeNode, String>();
		int ind = 1;
		for (SpecHierarchy sh : children) {
			if (model.getDeleted().contains(sh.getSpecObject()))
				continue;
			TreeNode chi = null;
			if (model.getRMapping(node.getTreeDB()).containsKey(
					sh.getSpecObject().getId())) {
				UUID uid = model.getRMapping(node.getTreeDB()).get(
						sh.getSpecObject().getId());
				if (uid != null) {
					chi = node.getTreeDB().getNode(uid);
					ext.remove(chi);
				}
			}
			if (chi == null) {
				chi = node.createChild(
						RequalityCLI.getNextId(node, "Requirement", null));
				RLogger.logInfo("create " + chi.getQualifiedId());
			}
			conv.convertDoorsToReq(sh.getSpecObject(), chi, model);
			// The intended id is the node's ReqIF.ForeignID value, falling back to its current id;
			// doorsToRecStruct applies it after deletions.
			ids.put(chi, chi.attrs().getStringAttributeValue("ReqIF.ForeignID",
					chi.getId()));
			// A node found under another parent gets an id free among the children of both its old
			// and new parent before moving, so it clashes with neither.
			if (!chi.getWorkParentUUID().equals(node.getUUId())) {
				Set<String> nids = new HashSet<String>();
				for (TreeNode s : node.getWorkChildren())
					nids.add(s.getId());
				for (TreeNode s : chi.getWorkParent().getWorkChildren())
					nids.add(s.getId());
				chi.setId(RequalityCLI.getNextId(nids));
				RLogger.logInfo("move " + chi.getQualifiedId());
				try {
					chi.setParent(node);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// ind counts only non-deleted entries, so the third kept entry gets index "3" even if
			// a deleted entry came before it; the index is written only when it changes.
			String index = Integer.toString(ind++);
			if (!Index.create(index).equals(chi.getIndex()))
				chi.setIndex(Index.create(index));
			chi.commitAttributes();
			map.add(new Pair<SpecObject, TreeNode>(sh.getSpecObject(), chi));
			Pair<Map<TreeNode, String>, List<Pair<SpecObject, TreeNode>>> ad = createStruct(
					ext, sh.children, chi, model);
			if (ad != null) {
				map.addAll(ad.getSecond());
				ids.putAll(ad.getFirst());
			}
		}
		return new Pair<Map<TreeNode, String>, List<Pair<SpecObject, TreeNode>>>(
				ids, map);
	}

	private void doorsToRecStruct(Specification s, SpecHierarchyContainer children,
			TreeNode node, ReqIFModel model) {
		List<Pair<SpecObject, TreeNode>> list = new LinkedList<Pair<SpecObject, TreeNode>>();
		// Snapshot of the current descendants, taken before createStruct adds or moves any node.
		List<TreeNode> ext = recAdd(node);
		// Maps are rebuilt from the tree as it stands, so createStruct's reverse lookups point at
		// present nodes.
		model.buildOriginMaps(s, node.getTreeDB(), ReqIFModel.FOREIGN);
		Pair<Map<TreeNode, String>, List<Pair<SpecObject, TreeNode>>> st = createStruct(
				ext, children, node, model);
		list = st.getSecond();
		Map<TreeNode, String> ids = st.getFirst();
		Set<TreeNode> exists = new HashSet<TreeNode>();
		// Pairs whose object is in the deleted set send their node back to ext; the rest are kept
		// and committed.
		for (Pair<SpecObject, TreeNode> so : list) {
			if (model.getDeleted().contains(so.getFirst())) {
				try {
					ext.add(so.getSecond());
				} catch (Exception e) {
				}
				continue;
			}
			exists.add(so.getSecond());
			so.getSecond().commitAttributes();
		}
		// removeAll spares any node that also belongs to a kept pair, even if it was added back
		// above.
		ext.removeAll(exists);
		// Disposed nodes are skipped, and a failing delete is printed without stopping the
		// remaining removals.
		for (TreeNode rm : ext) {
			try {
				if (!rm.isDisposed()) {
					RLogger.logInfo("remove " + rm.getQualifiedId());
					rm.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Final ids are applied after deletions, so ids freed by removed nodes can be reused, and
		// only where no sibling already holds that id.
		for (TreeNode nde : ids.keySet()) {
			if (!nde.isDisposed()) {
				if (nde.getWorkParent().findWorkChild(ids.get(nde)) == null) {
					nde.setId(ids.get(nde));
					nde.commitAttributes();
				}
			}
		}
		
		// Rebuilt again because nodes were created, moved and deleted, so relation ends must
		// resolve against the new tree.
		model.buildOriginMaps(s, node.getTreeDB(), ReqIFModel.FOREIGN);
		for (SpecRelation sr : model.getSpecRelations()) {
			UUID src = model.getRMapping(node.getTreeDB()).get(
					sr.source.getId());
			UUID trg = model.getRMapping(node.getTreeDB()).get(
					sr.target.getId());
			if (src != null) {
				if (trg != null) {
					TreeNode srcn = node.getTreeDB().getNode(src);
					TreeNode trgn = node.getTreeDB().getNode(trg);
					if (srcn != null && trgn != null) {
						// A reference is added only when the source's filtered related nodes don't
						// already include the target.
						if (!srcn.getRelatedNodes(doorsFilter).contains(trgn)) {
							String key = "relates-";
							// The attribute takes the first free "relates-N" name: with relates-0
							// and relates-1 present, cnt stops at 2.
							int cnt = 0;
							while (srcn.attrs().getAttribute(key + cnt) != null)
								cnt++;
							srcn.attrs()
									.setAttribute(
											new com.galdafen.requality.core.attribute.AttributeDefinition(
													srcn.getUUId(),
													key + cnt,
													new ReferenceValueProvider(
															AttributeType.REFERENCE,
															trgn.getQualifiedId()),
															com.galdafen.requality.core.attribute.AttributeDefinition
															.detectFlags(key
																	+ cnt)));

							// Both ends are committed so the new reference is persisted on each
							// node.
							srcn.commitAttributes();
							trgn.commitAttributes();
							RLogger.logInfo("add reference from " + srcn.getQualifiedId() + " to " + trgn.getQualifiedId());
						}
					}
				}
			}
		}
	}
}
