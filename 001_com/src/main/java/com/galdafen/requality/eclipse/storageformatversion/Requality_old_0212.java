/*
 * Converts an older Requality project to the 0.21.2 storage format in two stages. The first stage
 * is an anonymous OldTo0212Convert that rewrites files on disk. It drops reverse-link and clone
 * caches, retypes _locations and _cloneParent as references, and keeps only attributes defined on
 * the node itself or named with a leading "_". If that succeeds, the project's TreeDB is loaded
 * and, in one cache transaction, the root's "@" attributes are removed. Every node is then walked
 * to drop revlinks caches, copy files referenced through {node.resURL} into a per-attribute
 * subfolder, and turn _locations entries into UUIDs. isAppliable limits this to projects holding
 * root/Requirements.json and an older or missing version entry.
 */
package com.galdafen.requality.eclipse.storageformatversion;

import com.galdafen.requality.core.CacheStorage;
import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.HtmlValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.IValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.TemplValueProvider;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.tools.DeepFirstTreeWalker;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class Requality_old_0212 implements IFormatVersionConverter {
	/**
	 * Same node group id as the base converter, used here to find this group's entry in the
	 * version list.
	 */
	private static String NODE_GROUP = "com.galdafen.nodegroup.requality";

	private OldTo0212Convert conv = new OldTo0212Convert() {
		
		@Override
		Map<String,AttributeDefinition> reworkAttrs(UUID uid, Map<String,AttributeDefinition> attrs)
		{
			// These keys hold cached reverse links and clone data, which the new format does not
			// store.
			if (attrs.containsKey("_revlinks"))
				attrs.remove("_revlinks");
			if (attrs.containsKey("_clones"))
				attrs.remove("_clones");
			if (attrs.containsKey("_%revlocations"))
				attrs.remove("_%revlocations");
			if (attrs.containsKey("_%clones"))
				attrs.remove("_%clones");
			if (attrs.containsKey("_revLocations"))
				attrs.remove("_revLocations");
			
			if (attrs.containsKey("_locations"))
			{
				AttributeDefinition attr = attrs.get("_locations");
				// A plain list of locations is rebuilt as a LIST of REFERENCE values holding the
				// same items, keeping origin, key and flags.
				if (attr != null && attr.getRawValue().getValue() instanceof ListValue)
				{
					attrs.put(attr.getKey(), new AttributeDefinition(attr.getOrigin(), attr.getKey(), 
							new ReferenceValueProvider(AttributeType.LIST, new ListValue(AttributeType.REFERENCE, new ArrayList<Object>(((ListValue) attr.getRawValue().getValue()).getValues()))), attr.getFlags()));
				}
			}

			if (attrs.containsKey("_cloneParent"))
			{
				AttributeDefinition attr = attrs.get("_cloneParent");
				// The stored value is rewrapped as a single REFERENCE.
				attrs.put("_cloneParent", new AttributeDefinition(attr.getOrigin(), attr.getKey(), 
						new ReferenceValueProvider(AttributeType.REFERENCE, attr.getRawValue().getValue()), attr.getFlags()));
			}
			
			// Removing through the iterator is needed to drop keySet entries during the loop. An
			// attribute inherited from another node, such as "priority" from a parent, is dropped,
			// while any key starting with "_" is kept whatever its origin.
			for (Iterator<String> it = attrs.keySet().iterator(); it.hasNext();)
			{
				String key = it.next();
				AttributeDefinition attr = attrs.get(key);
				if (!attr.getOrigin().equals(uid) && !attr.getKey().startsWith("_"))
					it.remove();
			}			
			
			return attrs;
		}
		
		@Override
		protected void handleFile(String path, IFile f) throws CoreException
		{
			if (path.equals("/root/Instances.json"))
			{
				recDelete(f.getParent().findMember("Instances"));
				recDelete(f.getParent().findMember("Instances_resources"));
				f.delete(true, null);
			}
			else
				super.handleFile(path, f);
		}

		private void recDelete(IResource resource) throws CoreException {
			// A null resource, which findMember returns when nothing matches, is ignored.
			if (resource == null)
				return;
			if (resource instanceof IFile)
			{
				resource.delete(true, null);
			}
			
			if (resource instanceof IContainer)
			{
				// Children are deleted first, recursively, and then the container itself.
				IContainer cont = (IContainer)resource;
				IResource[] members = cont.members();
				for (IResource member : members)
					recDelete(member);
				
				resource.delete(true, null);
			}			
		}
		
	};
	
	@Override
	public String convert(final IProject proj)
	{
		// A null or empty result means the file stage succeeded; only then does the database stage
		// run, and the result is returned unchanged.
		String error = conv.convert(proj);
		if (error == null || error.isEmpty())
		{
			EclipseTracker.getTracker().trackProject(proj, true);
			TreeDB db = ResManager.getManager().getTreeDB(proj.getName());
			String transaction = null;
			// getTreeDB may return null, in which case the database stage is skipped.
			if (db != null)
			{
				// Every attribute change below is made inside this transaction, opened with
				// COMMIT_ALL.
				transaction = db.getCacheStorage().startCacheTransaction("convert old project", CacheStorage.COMMIT_ALL);
				boolean changes = false;
				// Keys are copied so removeAttribute can run inside the loop; only local root keys
				// are looked at.
				Set<String> keys = new HashSet<String>(db.getRootNode().attrs().getLocalAttributeKeys());
				for (String k : keys){
					if (k.startsWith("@"))
					{
						db.getRootNode().attrs().removeAttribute(k);
						changes = true;
					}
				}
				
				// The root is committed once, and only when at least one "@" key was removed.
				if (changes)
					db.getRootNode().commitAttributes();
				
				DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(db.getRootNode(), true, false, true, true, false);
				for (Iterator<TreeNode> it = dftw.iterator();it.hasNext();)
				{
					TreeNode node = it.next();
					// All keys, inherited ones included, are examined for each node, and copied so
					// they can be removed while looping.
					Set<String> nkeys = new HashSet<String>(node.attrs().getAllAttributeKeys());
					boolean achanges = false;
					for (String nkey : nkeys)
					{
						// Matches keys such as "_revlinks" or "x%revlinks".
						if (nkey.endsWith("_revlinks") || nkey.endsWith("%revlinks")){ // remove it - unneeded cache
							node.attrs().removeAttribute(nkey);
							achanges = true;
						}
						else{ // replace node.resURL
							Attribute a = node.attrs().getAttribute(nkey);
							if ((a.getType() == AttributeType.HTML || a.getType().equals(AttributeType.STRING)) )
							{
								TypedValue tv = a.getDefinition().getRawValue();
								if (tv != null)
								{
									// HTML and STRING raw values are read as text.
									String val = (String) tv.getGValue();
									if (val.indexOf("node.resURL") > -1)
									{
										StringBuilder sb = new StringBuilder();
										// Worked example: for val `<img
										// src="${node.resURL}/a.png">` the output is `<img
										// src="{node.resURL}/a.png">`. The '$' is dropped, and
										// resources/a.png is copied to resources/<nkey>/a.png.
										int ind = val.indexOf("{node.resURL}");
										int lastind =0;
										String aval = val;
										while (ind > -1)
										{
											int min = ind;
											// A '$' right before the placeholder is excluded from
											// the copied text, so it is left out of the output.
											if (ind >0 && val.charAt(ind-1) == '$')
												min = ind -1;
											// The reference ends at the nearest single or double
											// quote after the placeholder.
											int q = val.indexOf("'",ind+1);
											int q1 = val.indexOf("\"",ind+1);											
											if (q1 != -1 && (q1 < q || q == -1 ))
												q = q1;
											// With no closing quote nothing is emitted for this
											// occurrence; the text stays in place and is added by
											// the final tail append.
											if (q > -1)
											{
												sb.append(val.substring(lastind, Math.max(lastind, min)));
												sb.append("{node.resURL}" + val.substring(ind+"{node.resURL}".length(), q));
												// The source is resolved under the node's resource
												// folder after skipping the character that follows
												// the placeholder, and the target sits under a
												// subfolder named by the attribute key. A failed
												// copy is only printed.
												File f = node.getNodeResourcesFile().toPath().resolve(val.substring(ind+"{node.resURL}".length()+1, q)).toFile();
												File nf = node.getNodeResourcesFile().toPath().resolve(nkey).resolve(val.substring(ind+"{node.resURL}".length()+1, q)).toFile();
												try {
													RequalityCLI.copyfile(f.toURI(), nf.toURI());													
												} catch (IOException e) {
													e.printStackTrace();
												}
												lastind = q;
											}
											// The search resumes just after the current
											// placeholder.
											ind= val.indexOf("{node.resURL}",ind+1);
										}
										sb.append(val.substring(lastind));
										val = sb.toString();
										// The attribute is replaced only if the text changed, i.e.
										// some '$' was removed; the file copies happen either way.
										if (!val.equals(aval))
										{
											IValueProvider vp = null;
											IValueProvider ovp = a.getDefinition().getValueProvider(); 
											// The new provider has the same class and attribute
											// type as the old one and carries the rewritten text.
											if (ovp instanceof ConstValueProvider)
												vp = new ConstValueProvider(ovp.getAttributeType(), val);
											else if (ovp instanceof HtmlValueProvider)
												vp = new HtmlValueProvider(ovp.getAttributeType(), val);
											else if (ovp instanceof TemplValueProvider)
												vp = new TemplValueProvider(ovp.getAttributeType(), val);
											node.attrs().setAttribute(new AttributeDefinition(a.getOrigin(), a.getKey(), a.getAvailability(), vp, a.getDefinition().getFlags()));
											achanges = true;
										}
									}
								}
							}
						}
					}
					
					
					Attribute locations = node.attrs().getAttribute("_locations");
					if (locations != null)
					{
						// Each entry is looked up by qualified id, UUID or UV and replaced by the
						// found node's UUID. An entry that cannot be found is kept as text and
						// logged when debugging is on.
						ListValue lv = (ListValue)locations.getDefinition().getRawValue().getGValue();
						List<Object> nl = new ArrayList<Object>();
						if (lv != null)
						{
							for (Object r : lv.getValues())
							{
								TreeNode ref = node.getTreeDB().getNode(r.toString(), Path.QID | Path.UUID | Path.UV);
								if (ref != null)
									nl.add(ref.getUUId().toString());
								else
								{
									nl.add(r.toString());
									if (CoreUtils.DEBUG_LEVEL > 0)
										RLogger.logInfo("Location " + r.toString() + " was not found!");
								}
							}
							// The attribute is reset whenever the list is non-null, even if every
							// entry was already a UUID.
							node.attrs().setAttribute(new AttributeDefinition(locations.getOrigin(), locations.getKey(), new ReferenceValueProvider(AttributeType.LIST, new ListValue(AttributeType.REFERENCE, nl))));
							achanges = true;
						}
					}
					// Each node is committed once, after all its key changes.
					if (achanges)
						node.commitAttributes();
				}
				// An explicit cache commit is made only when no transaction id was returned.
				if (transaction == null)
					db.getCacheStorage().commitCache();
			}			
		}

		
		
		return error;
	}
			
	@Override
	public boolean isAppliable(IProject proj) {
		if (proj.getFile("root/Requirements.json").exists())
		{
			List<String> vers = StoredFormatVersioning.getFormatsVersions(proj);
			// A project without any recorded versions is treated as old and converted.
			if (vers == null) return true;
			for (String version : vers)
			{
				// The first entry of this group decides. For example "<group>|0.21" gives true and
				// "<group>|0.21.2" gives false.
				if (version.startsWith(NODE_GROUP))
				{
					return version.equals(NODE_GROUP + "|0.21.1") || version.equals(NODE_GROUP + "|0.21") || version.equals(NODE_GROUP + "|0.15");
				}				
			}
			
		}
		return false;		
	}
	
}
