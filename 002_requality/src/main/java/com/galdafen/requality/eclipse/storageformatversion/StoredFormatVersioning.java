/*
 * Tracks which storage format versions a project was written with, and upgrades them. Each version
 * is a "groupId|version" string: the project's set is kept one per line in a .reqversions file,
 * and the active set comes from extensions registered by installed plugins. collectUpdates reports
 * what would change and updateProject runs the converters. Both compare stored entries against
 * active ones and look up a converter in a lazily built graph of registered conversions. The
 * static caches are filled on first use and never rebuilt, and getActiveVersions must run before
 * the group-id lookups because it fills their map.
 */
package com.galdafen.requality.eclipse.storageformatversion;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.internal.registry.ConfigurationElementHandle;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class StoredFormatVersioning {
	
	/**
	 * Returns "group|version" for a known group, else null. It relies on versionsMap, which only
	 * getActiveVersions fills.
	 */
	public static String getFullVersionByGroupId(String vers) {
		if(!versionsMap.containsKey(vers))
			return null ;
		return vers+"|"+versionsMap.get(vers) ;
	}
	
	/**
	 * Same lookup, but an unknown group yields "undefined", which collectUpdates and updateProject
	 * test to choose the plugin_not_found status.
	 */
	public static String getVersionByGroupId(String id) {
		if(!versionsMap.containsKey(id))
			return "undefined" ;
		return versionsMap.get(id) ;
	}
	
	/**
	 * A missing .reqversions file yields null, which callers treat as a project older than version
	 * stamping. Read errors are printed, and the lines read so far are returned.
	 */
	public static List<String> getFormatsVersions(IProject proj) {
		IFile versionsFile = proj.getFile("/.reqversions") ;
		if(!versionsFile.exists()) {
			return null ;
		}
		List<String> vers = new ArrayList<String>() ;
		try {
			// Refreshing first makes the workspace pick up changes made to the file outside it
			// before it is read.
			versionsFile.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (CoreException e1) {
			e1.printStackTrace();
		}

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(versionsFile.getContents())) ;
			while(reader.ready()) {
				String s = reader.readLine() ;
				if("".equals("s") && s != null) {
				}
				vers.add(s) ;
			}
			reader.close() ;
		} catch (IOException e) {
			e.printStackTrace() ;
		} catch (CoreException e) {
			e.printStackTrace() ;
		}
		
		return vers ;
	}
	
	private final static String separator = System.getProperty("line.separator");
	
	/**
	 * Writes each entry followed by the platform line separator, replacing any existing file. An
	 * empty list leaves an empty file, and failures are only printed.
	 */
	public static void setFormatsVersions(IProject proj, List<String> vers) {
		IFile versionsFile = proj.getFile("/.reqversions") ;
		String cont = "" ;
		for(String s : vers) {
			cont += s + separator ;
		}
		
		try {
			if(!versionsFile.getParent().exists()) {
				((IFolder)versionsFile.getParent()).create(true, false, null);
			}
			if(versionsFile.exists()) {
				versionsFile.delete(true, null);
			}
			versionsFile.create(new ByteArrayInputStream(cont.getBytes()), true, null) ;
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cache of active "groupId|version" entries; it stays null until getActiveVersions first runs.
	 */
	private static List<String> versions = null ;
	/**
	 * Maps each active group id to its version, sorted by group id.
	 */
	private static SortedMap<String, String> versionsMap = new TreeMap<String, String>() ;
	public static List<VersionUpdateInfo> collectUpdates(IProject proj) {
		List<VersionUpdateInfo> vui = new ArrayList<VersionUpdateInfo>() ;
		List<String> vers = getFormatsVersions(proj) ;
		List<String> avers = getActiveVersions() ;
		// With no versions file, each active group's conversion from the empty old version is
		// offered, reported as coming from pre_0.15 with status update.
		if(vers == null) {// can be true only for pre 0.15 requality version
			for(String s : avers) {
				IFormatVersionConverter conv = getConverter(getGroupIdPart(s), "", getVersionPart(s)) ;
				if(conv != null && conv.isAppliable(proj)) {
					vui.add(new VersionUpdateInfo(getGroupIdPart(s), "pre_0.15", getVersionPart(s), "update", conv)) ;
				}
			}
			return vui ;
		}
		List<String> miss = getMissed(vers) ;
		
		for(String m : miss) {
			boolean found = false ;
			for(String s : avers) {// if we stored an outdated version
				if(hasSameGroup(m, s)) {
					if(!hasSameVersion(m, s)) {
						IFormatVersionConverter conv = getConverter(getGroupIdPart(s), getVersionPart(m), getVersionPart(s)) ;
						if(conv != null && conv.isAppliable(proj)) {
							found = true ;
							vui.add(new VersionUpdateInfo(getGroupIdPart(s), getVersionPart(m), getVersionPart(s), "update", conv)) ;
						}
					} else {
						found = true ;
					}
				}
			}
			// No active group matched, or none had an applicable converter. The status is
			// plugin_not_found when the group is unknown and version_not_found otherwise. Example:
			// stored "g|1" with active "g|3" and no converter gives version_not_found, with old
			// version 3 and new version 1.
			if(!found) { // we have stored unknown plugin
				String gid = getGroupIdPart(m) ;
				String v = getVersionByGroupId(gid) ;
				vui.add(new VersionUpdateInfo(gid, v, getVersionPart(m), v.equals("undefined")?"plugin_not_found" : "version_not_found", null)) ;
			}
		}
		
		return vui ;
	}
	
	public static List<VersionUpdateInfo> updateProject(IProject proj) {
		List<String> vers = getFormatsVersions(proj) ;
		List<String> avers = getActiveVersions() ;
		List<VersionUpdateInfo> vis = new ArrayList<VersionUpdateInfo>() ;
		
		// Pre-stamping projects run every applicable conversion from the empty old version; only
		// failures are reported, and successes add nothing.
		if(vers == null) {// can be true only for pre 0.15 requality version
			for(String s : avers) {
				IFormatVersionConverter conv = getConverter(getGroupIdPart(s), "", getVersionPart(s)) ;
				if(conv != null && conv.isAppliable(proj)) {
					if(!conv.convert(proj)) {
						vis.add(new VersionUpdateInfo(getGroupIdPart(s), "pre_0.15", getVersionPart(s), "fail",null)) ;
					}
				}
			}
			return vis ;
		}
		
		List<String> miss = getMissed(vers) ;
		
		for(String m : miss) {
			boolean found = false ;
			VersionUpdateInfo vui = null ;
			for(String s : avers) {// if we stored an outdated version
				if(hasSameGroup(m, s)) {
					if(!hasSameVersion(m, s)) {
						IFormatVersionConverter conv = getConverter(getGroupIdPart(s), getVersionPart(m), getVersionPart(s)) ;
						if(conv != null && conv.isAppliable(proj)) {
							// Each conversion runs at once. Success and failure are both recorded,
							// but the converter is kept only on success.
							if(conv.convert(proj)) {
								found = true ;
								vis.add(new VersionUpdateInfo(getGroupIdPart(s), getVersionPart(m), getVersionPart(s), "convertion succeed", conv)) ;
							} else {
								vui = new VersionUpdateInfo(getGroupIdPart(s), getVersionPart(m), getVersionPart(s), "fail", null) ;
								vis.add(vui) ;
							}
						}
					} else {
						found = true ;
					}
				}
			}
			// The not-found entry is added only when no conversion for this stored entry either
			// succeeded or failed.
			if(!found && vui == null) { // we didnt find suitable groups AND not found any convertion 
				String gid = getGroupIdPart(m) ;
				String v = getVersionByGroupId(gid) ;
				vis.add(new VersionUpdateInfo(gid, v, getVersionPart(m), v.equals("undefined")?"plugin_not_found" : "version_not_found", null)) ;
			}
		}
		
		return vis ;
	}
	
	/**
	 * Conversion graph from group id to old version to each reachable new version to the converter
	 * to run. It is built once, on the first getConverter call.
	 */
	private static SortedMap<String, SortedMap<String, SortedMap<String, IFormatVersionConverter>>> rgraph = null ;
	public static IFormatVersionConverter getConverter(String group, String oldv, String reqvers) {
		if(rgraph == null) {
			rgraph = new TreeMap<String, SortedMap<String,SortedMap<String,IFormatVersionConverter>>>() ;
			IExtensionRegistry reg = Platform.getExtensionRegistry();
		    IConfigurationElement[] configurationElements = reg.getConfigurationElementsFor("com.galdafen.requality.versionconverter");
		    
		    for (IConfigurationElement conf : configurationElements) {
		      try {
		        // Each registered converter element adds one edge keyed by its groupId, versionold
		        // and versionnew attributes. An element that fails to load is printed and skipped.
		        if (conf instanceof ConfigurationElementHandle) {
		          IFormatVersionConverter conv = (IFormatVersionConverter) conf.createExecutableExtension("converter");
		          String gid = conf.getAttribute("groupId") ;
		          String vers_old = conf.getAttribute("versionold") ;
		          String vers_new = conf.getAttribute("versionnew") ;
		          if(!rgraph.containsKey(gid)) {
		        	  rgraph.put(gid, new TreeMap<String, SortedMap<String,IFormatVersionConverter>>()) ;
		          }
		          if(!rgraph.get(gid).containsKey(vers_old)) {
		        	  rgraph.get(gid).put(vers_old, new TreeMap<String, IFormatVersionConverter>()) ;
		          }
		          rgraph.get(gid).get(vers_old).put(vers_new, conv) ;
		        }
		      } catch (Exception e) {
		            e.printStackTrace();
		      }
		    }
		    // Closing the graph over every old version lets a single lookup reach versions that
		    // need several conversion steps.
		    for(String groupId : rgraph.keySet()) {
		    	for(String versold : rgraph.get(groupId).keySet()) {
		    		reachConvAdd(groupId, versold) ;
		    	}
		    }
		}
		// A null old version is treated as the empty string, which is the key used for
		// pre-stamping projects.
		if(oldv == null)
			oldv = "" ;
		if(!rgraph.containsKey(group)) {
			return null ;
		}
		if(!rgraph.get(group).containsKey(oldv)||!rgraph.get(group).get(oldv).containsKey(reqvers)) {
			return null ;
		}
		return rgraph.get(group).get(oldv).get(reqvers) ;
	}
	
	private static Set<String> emptySet = new TreeSet<String>() ;
	/**
	 * Adds every transitive target under versold, each mapped to the converter of the first hop
	 * that reaches it, and returns all targets reachable from versold. Example: edges 1 to 2 (c1)
	 * and 2 to 3 (c2) give 1 mapping to {2: c1, 3: c1}, so a lookup from 1 to 3 returns c1.
	 */
	private static Set<String> reachConvAdd(String gr, String versold) {
		
		if(!rgraph.get(gr).containsKey(versold)) {
			// A version with no outgoing conversions reaches nothing.
			return emptySet ;
		}
		Set<String> convs =  rgraph.get(gr).get(versold).keySet() ;
		for(String versnew : convs) {
			Set<String> rec = reachConvAdd(gr, versnew) ;
			for(String s : rec) {
				if(!rgraph.get(gr).get(versold).containsKey(s))
					rgraph.get(gr).get(versold).put(s, rgraph.get(gr).get(versold).get(versnew)) ;
			}
		}
		return rgraph.get(gr).get(versold).keySet() ;
	}
	
	/**
	 * Splits at the last bar, so group ids may contain bars: "a|b|2" gives group "a|b" and version
	 * "2". A string with no bar makes getGroupIdPart throw and getVersionPart return the whole
	 * string.
	 */
	public static String getGroupIdPart(String vers) {
		return vers.substring(0, vers.lastIndexOf("|")) ;
	}
	
	public static String getVersionPart(String vers) {
		return vers.substring(vers.lastIndexOf("|")+1) ;
	}
	
	private static boolean hasSameGroup(String v1, String v2) {
		return v1.substring(0, v1.lastIndexOf("|")).equals(v2.substring(0, v2.lastIndexOf("|"))) ;
	}
	/**
	 * Compares the suffixes including the bar, which gives the same result as comparing the
	 * version parts.
	 */
	private static boolean hasSameVersion(String v1, String v2) {
		return v1.substring(v1.lastIndexOf("|")).equals(v2.substring(v2.lastIndexOf("|"))) ;
	}
	
	/**
	 * Returns the stored versions whose group is not active or whose version
	 * differs from the active one.
	 */
	public static List<String> getMissed(List<String> stored) {
		List<String> nowv = getActiveVersions() ;
		List<String> ret = new ArrayList<String>() ;
		if(stored == null || stored.size() == 0)
			return ret ;
		
		// Example: stored "g|1" and "x|2" against active "g|2" returns both, the first for its
		// differing version and the second for its unknown group.
		for(String s : stored) {
			boolean found = false ;
			for(String v : nowv) {
				if(hasSameGroup(s, v)) {
					found = true ;
					if(!hasSameVersion(s, v)){
						ret.add(s) ;
					}
				}
			}
			if(!found) {
				ret.add(s) ;
			}
		}
		
		return ret ;
	}
	
	/**
	 * Reads the node group extension point once, caching "groupId|version" entries in versions and
	 * filling versionsMap as a side effect. An element whose attributes cannot be read is skipped.
	 */
	public static List<String> getActiveVersions() {
		if(versions == null) {
			versions = new ArrayList<String>() ;
		    IExtensionRegistry reg = Platform.getExtensionRegistry();
		    IConfigurationElement[] configurationElements = reg.getConfigurationElementsFor(id);
		    
		    for (IConfigurationElement conf : configurationElements) {
		      try {
		        if (conf instanceof ConfigurationElementHandle) {
		          String gid = null ;
		          String vers = null ;
		          try {
			          gid = conf.getAttribute("groupId") ;
			          vers = conf.getAttribute("version") ;
			          versions.add(gid +"|"+vers) ;
			          versionsMap.put(gid, vers) ;
		          } catch (ClassCastException e) {
		        	  continue ;
		          }
		        }
		      } catch (Exception e) {
		        e.printStackTrace();
		      }
		    }
		}
		
		return versions ;
	}
	
	private static final String id = "com.galdafen.requality.nodegroup";

}
