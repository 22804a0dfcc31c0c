/*
 * Upgrades projects that predate version stamping. When root/Requirements.json exists but no
 * versions file does, it writes a versions file holding the current version of its node group.
 */
package com.galdafen.requality.eclipse.storageformatversion;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

public class Requality_old_015 implements IFormatVersionConverter {

	private static String NODE_GROUP = "com.galdafen.nodegroup.requality" ;
	
	/**
	 * Returns null: stamping the version cannot fail.
	 */
	@Override
	public String convert(IProject proj) {
		List<String> vers = new ArrayList<String>() ;
		// The full version comes from the map filled by getActiveVersions, so that method must
		// have run first; otherwise a null entry is stored.
		vers.add(StoredFormatVersioning.getFullVersionByGroupId(NODE_GROUP)) ;
		StoredFormatVersioning.setFormatsVersions(proj, vers) ;
		return null;
	}
	
	@Override
	public boolean isAppliable(IProject proj) {
		if(proj.getFile("root/Requirements.json").exists() 
				&& StoredFormatVersioning.getFormatsVersions(proj) == null)
			return true ;
		return false;
	}

}
