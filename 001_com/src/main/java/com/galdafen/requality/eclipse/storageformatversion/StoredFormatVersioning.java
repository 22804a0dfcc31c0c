/*
 * Compares the data-format versions recorded in a project against the versions that installed
 * plugins declare, and finds or runs converters to close the gap. Active versions come from the
 * nodegroup extension point and are cached in versions and versionsMap on the first
 * getActiveVersions call. Stored versions are "group|version" lines in the project's .reqversions
 * file. getMissed yields stored entries that differ from the active ones; collectUpdates only
 * previews converters for them, while updateProject runs them. Converters come from the
 * versionconverter extension point into rgraph, which is built once and extended so that targets
 * reachable through chains of converters are found too.
 */
package com.galdafen.requality.eclipse.storageformatversion;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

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
	 * Returns "gid|version" for a group registered by a plugin, or null.
	 */
	public static String getFullVersionByGroupId(String gid)
	{
		// versionsMap is filled only inside getActiveVersions, so this call must come first or the
		// lookup would miss on first use.
		getActiveVersions();
		if (!versionsMap.containsKey(gid)) return null;
		return gid+"|"+versionsMap.get(gid);
	}
	public static String getVersionByGroupId(String gid)
	{
		getActiveVersions();
		// collectUpdates and updateProject test for this "undefined" value to choose the
		// plugin_not_found status.
		if (!versionsMap.containsKey(gid)) return "undefined";
		return versionsMap.get(gid);
	}
	/**
	 * Returns null when there is no project or no .reqversions file, which callers treat as the
	 * pre_0.15 format; otherwise it returns the lines that contain "|", one per group.
	 */
	public static List<String> getFormatsVersions(IProject proj) {
		if (proj==null) return null;
		IFile f = proj.getFile("/.reqversions");
		if (!f.exists()) return null; // в этом случае версия очень старая
		List<String> vers = new ArrayList<String>();
		// Syncs the workspace with the file on disk before reading; a refresh failure is ignored
		// and the read is still tried.
		try { f.refreshLocal(IResource.DEPTH_ZERO, null); }
		catch (CoreException e) {}		
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(f.getContents()));
			Map<String,String> avers = new HashMap<String, String>();
			while (br.ready()) {
				String s = br.readLine();
				if (s!=null) {
					// The name is split at the first "|", whereas getGroupIdPart splits at the
					// last one.
					int ind = s.indexOf("|");
					if (ind>-1) {
						String name = s.substring(0,ind);
						String v = s.substring(ind+1);
						// A repeated group keeps only its higher version: "g|1.9" followed by
						// "g|1.10" drops the first line and keeps the second, while an equal or
						// lower repeat is ignored.
						boolean replace = !avers.containsKey(name);
						if (!replace && betterVers(v,avers.get(name))) {
							replace = true;
							vers.remove(name+"|"+avers.get(name));
						}
						if (replace) {
							avers.put(name, v);
							vers.add(s);
						}
					}
				}
			}
			br.close();
		} catch (IOException e) { e.printStackTrace();}
		catch (CoreException e) {e.printStackTrace();}
		return vers;
	}
	/**
	 * Compares digit runs in order: the first run that differs decides, so "1.10" beats "1.9" and
	 * "2.0" beats "1.5"; a missing run reads as 0.
	 */
	private static boolean betterVers(String v, String other) {
		v = v.trim();
		other = other.trim();
		int start1 = 0;
		int start2 = 0;
		int i = 0;
		int j = 0;
		// Each pass takes one digit run from each string, compares the two runs, then skips the
		// non-digit separators, so "1.2" and "1-2" compare as equal and give false.
		while ((i<v.length() || j<other.length())) {
			int num1 = 0;
			int num2 = 0;
			while (i<v.length() && Character.isDigit(v.charAt(i))) i++;
			while (j<other.length() && Character.isDigit(other.charAt(j))) j++;
			String numStr1 = v.substring(start1,i);
			String numStr2 = other.substring(start2, j);
			if (i<=v.length() && !numStr1.isEmpty()) num1 = Integer.parseInt(numStr1);
			if (j<=other.length() && !numStr2.isEmpty()) num2 = Integer.parseInt(numStr2);
			if (num1>num2) return true;
			if (num1<num2) return false;
			while (i<v.length() && !Character.isDigit(v.charAt(i))) i++;
			while (j<other.length() && !Character.isDigit(other.charAt(j))) j++;
			// The next digit runs start after the skipped separators.
			start1 = i;
			start2 = j;
		}
		return false;
	}
	private static final String separator = System.getProperty("line.separator");
	/**
	 * Rewrites .reqversions with one entry per line, joined with the platform line separator and
	 * encoded in the default charset; a CoreException is printed, not thrown.
	 */
	public static void setFormatsVersions(IProject proj,	  List<String> vers) {
		IFile f = proj.getFile("/.reqversions");
		String cont = "";
		for (String s : vers) 
			cont = cont + s + separator;
		try {
			if (!f.getParent().exists()) ((IFolder) f.getParent()).create(true, false, null);
			// IFile.create fails on an existing resource, so the old file is deleted first.
			if (f.exists()) f.delete(true, null);
			
			f.create(new ByteArrayInputStream(cont.getBytes()), true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Lazily filled by getActiveVersions; null means the registry has not been read yet.
	 */
	private static List<String> versions = null;
	private static SortedMap<String,String> versionsMap = new TreeMap<String,String>();
	/**
	 * Builds the list of conversions that would apply, without converting anything.
	 */
	public static List<VersionUpdateInfo> collectUpdates(IProject proj) {
		List<VersionUpdateInfo> vui = new ArrayList<VersionUpdateInfo>();
		
		List<String> vers = getFormatsVersions(proj);
		List<String> avers = getActiveVersions();
		if (vers ==null) {
			for (String s : avers) {
				// With no .reqversions file, each active group is looked up from the old version
				// "", which getConverter uses for pre_0.15 data.
				IFormatVersionConverter conv = getConverter(getGroupIdPart(s),"",getVersionPart(s));
				if (conv!=null && conv.isAppliable(proj))
					vui.add(new VersionUpdateInfo(getGroupIdPart(s), "pre_0.15", getVersionPart(s), "update", conv));
			}
		}
		else {
			List<String> miss = getMissed(vers);			
			for (String m : miss) {
				boolean fnd = false;
				for (String s : avers) {
					// A missed entry counts as handled when its group is active at the same
					// version, or when an applicable converter exists from the stored version to
					// the active one.
					if (hasSameGroup(m,s)) {
						if (!hasSameVersion(m,s)) {							
							IFormatVersionConverter conv = getConverter(getGroupIdPart(s),getVersionPart(m),getVersionPart(s));
							if (conv!=null && conv.isAppliable(proj)) {							
								fnd = true;
								vui.add(new VersionUpdateInfo(getGroupIdPart(s), getVersionPart(m), getVersionPart(s), "update", conv));
							}
						}
						else fnd =true;
					}
				}
				if (!fnd) {
					String gid = getGroupIdPart(m);
					String v = getVersionByGroupId(gid);
					// The entry puts the active version (or "undefined") in the old slot and the
					// stored version in the new slot; stored "g|3" with active "g|2" and no 3→2
					// converter gives version_not_found.
					vui.add(new VersionUpdateInfo(gid, v, getVersionPart(m),
							v.equals("undefined")?"plugin_not_found":"version_not_found", null));
				}
			}
		}
		return vui;
	}
	
	/**
	 * Same traversal as collectUpdates, but each applicable converter is run; a null result from
	 * convert means success, and a message is recorded as an error with no converter.
	 */
	public static List<VersionUpdateInfo> updateProject(IProject proj) {
		List<String> vers = getFormatsVersions(proj);
		List<String> avers = getActiveVersions();
		List<VersionUpdateInfo> vis = new ArrayList<VersionUpdateInfo>();
		if (vers ==null) {
			for (String s : avers) {
				IFormatVersionConverter conv = getConverter(getGroupIdPart(s),"",getVersionPart(s));
				if (conv!=null && conv.isAppliable(proj)) {
					String err = conv.convert(proj);
					if (err!=null) 
						vis.add(new VersionUpdateInfo(getGroupIdPart(s), "pre_0.15", getVersionPart(s), "Error:\n"+err, null));
				}
			}
		}
		else {
			List<String> miss = getMissed(vers);
			int convi = 0;
			for (String m : miss) {
				boolean fnd = false;				
				VersionUpdateInfo vui = null;
				for (String s : avers) {
					if (hasSameGroup(m,s)) {
						if (!hasSameVersion(m,s)) {
							IFormatVersionConverter conv = getConverter(getGroupIdPart(s),getVersionPart(m),getVersionPart(s));
							if (conv!=null && conv.isAppliable(proj)) {
								String err = conv.convert(proj);
								if (err!=null) {
									vui = new VersionUpdateInfo(getGroupIdPart(s), getVersionPart(m), 
											getVersionPart(s), "Error:\n"+err, null);
									vis.add(vui);
								}
								else {
									fnd = true;
									vis.add(new VersionUpdateInfo(getGroupIdPart(s), getVersionPart(m), 
										getVersionPart(s), "convertion succeed", conv));
									convi++;
								}
							}
						}
						else {
							fnd =true;							
							convi++;
						}
					}
				}
				// A failed conversion already produced an error entry, so no not-found entry is
				// added for it.
				if (!fnd && vui==null) {
					String gid = getGroupIdPart(m);
					String v = getVersionByGroupId(gid);
					vis.add(new VersionUpdateInfo(gid, v, getVersionPart(m),
							v.equals("undefined")?"plugin_not_found":"version_not_found", null));
				}
			}			
		}
		return vis;
	}
	
	
	private static SortedMap<String,SortedMap<String,SortedMap<String,IFormatVersionConverter>>> rgraph = null;
	/**
	 * rgraph maps group → old version → new version → converter. A null oldv is treated as "". The
	 * result is null unless the group exists and the target is reachable from oldv.
	 */
	public static IFormatVersionConverter getConverter(String group, String oldv, String reqvers ) {
		
		if (rgraph ==null) {
			rgraph =  new TreeMap<String,SortedMap<String,SortedMap<String,IFormatVersionConverter>>>();
				// all available Studio plugins registry
				IExtensionRegistry reg = Platform.getExtensionRegistry();
				// all extensions of the version converter extension point
				IConfigurationElement[] configurationElements = reg
						.getConfigurationElementsFor("com.galdafen.requality.versionconverter");
				for (IConfigurationElement conf : configurationElements) {
					try {
						// Instantiates the class named by the converter attribute; a failure,
						// including a failed cast, is printed and that element is skipped.
						Object object = conf.createExecutableExtension("converter");
						
						IFormatVersionConverter converter = (IFormatVersionConverter) object;
						
						IFormatVersionConverter conv = null;
						conv = converter;
						String gid = conf.getAttribute("groupId");
						String vers_old = conf.getAttribute("versionold");
						String vers_new = conf.getAttribute("versionnew");
						if (!rgraph.containsKey(gid)) rgraph.put(gid, new TreeMap<String,SortedMap<String,IFormatVersionConverter>>());
						if (!rgraph.get(gid).containsKey(vers_old)) rgraph.get(gid).put(vers_old, new TreeMap<String,IFormatVersionConverter>());
						rgraph.get(gid).get(vers_old).put(vers_new, conv);
						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				
				}
				// Closes each group's graph after loading so that chained targets become direct
				// keys.
				for (String gr : rgraph.keySet())
					for (String versold : rgraph.get(gr).keySet()) {
						
							reachConvAdd(gr, versold);
					}
		}
		
		if (oldv == null) oldv = ""; // old version of pre_0.15 is "" (is empty string!)
		if (!rgraph.containsKey(group)) return null;
		if (rgraph.get(group).containsKey(oldv) && rgraph.get(group).get(oldv).containsKey(reqvers)) {
			return rgraph.get(group).get(oldv).get(reqvers);
		}
		
		return null;
		
	}
	private static Set<String> emptySet = new TreeSet<String>();
	
	// Adds to the converters of versold every version reachable through a chain of converters
	private static Set<String> reachConvAdd(String gr, String versold) {
		if (!rgraph.get(gr).containsKey(versold)) return emptySet;
		// Works on a copy because new keys are added to the inner map during the loop; iterating
		// it directly would throw ConcurrentModificationException.
		Set<String> convs = new TreeSet<String>(rgraph.get(gr).get(versold).keySet());
		for (String versnew : convs) {			
			Set<String> rec = reachConvAdd(gr,versnew);
			for (String s : rec) 
				if (!rgraph.get(gr).get(versold).containsKey(s))
					rgraph.get(gr).get(versold).put(s, rgraph.get(gr).get(versold).get(versnew));
		}
		
		// Returns the live key set. A version with no outgoing converters gets the shared,
		// never-modified emptySet.
		return rgraph.get(gr).get(versold).keySet();
	}
	/**
	 * Expects a "|" in the string; without one, lastIndexOf gives -1 and substring throws.
	 */
	public static String getGroupIdPart(String vers) {
		
		return vers.substring(0,vers.lastIndexOf("|"));
	}
	public static String getVersionPart(String vers) {
		
		return vers.substring(vers.lastIndexOf("|")+1);
	}
	private static boolean hasSameGroup(String v1, String v2) {
		return v1.substring(0, v1.lastIndexOf("|")).equals(v2.substring(0, v2.lastIndexOf("|")));
	}

	private static boolean hasSameVersion(String v1, String v2) {
		// Both suffixes include the "|" itself, so only the text after it decides.
		return v1.substring(v1.lastIndexOf("|")).equals(v2.substring(v2.lastIndexOf("|")));
	}
	/**
	 * Stored ["a|1","b|2"] against active ["a|1","b|3"] yields ["b|2"]; a group with no active
	 * plugin is always returned.
	 */
	public static List<String> getMissed(List<String> stored) {
		List<String> nowv = getActiveVersions();
		List<String> ret = new ArrayList<String>();
		if (stored==null || stored.size()==0) //old data format version (pre_0.15)
			return ret;
		for (String s : stored) {
			boolean fnd = false;
			for (String s2 : nowv) {
				if (hasSameGroup(s, s2)) {
					fnd = true;
					if (!hasSameVersion(s, s2)) ret.add(s);
				}
			}
			if (!fnd) ret.add(s);
		}
		return ret;
	}
	public static List<String> getActiveVersions() {

		// The first call fills both versions and versionsMap; later calls return the same cached
		// list, even when the registry had no entries.
		if (versions == null) {
			versions = new ArrayList<String>();
			// all available Studio plugins registry
			IExtensionRegistry reg = Platform.getExtensionRegistry();
			// all extensions of the node group extension point
			IConfigurationElement[] configurationElements = reg
					.getConfigurationElementsFor("com.galdafen.requality.nodegroup");
			for (IConfigurationElement conf : configurationElements) {
				try {
					try {
						String gid = conf.getAttribute("groupId");
						String ver = conf.getAttribute("version");
						versions.add(gid+"|"+ver);
						versionsMap.put(gid, ver);
					}
					catch (ClassCastException e) {
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		return versions;
	}
	
}
