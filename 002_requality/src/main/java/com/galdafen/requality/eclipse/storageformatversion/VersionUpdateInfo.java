/*
 * Holds the outcome of one data-format update check or run: the group, two versions, a status
 * string, and the converter. The converter is null when no conversion is available or the
 * conversion failed.
 */
package com.galdafen.requality.eclipse.storageformatversion;

public class VersionUpdateInfo {

	private String oldVersion = null ;
	private String newVersion = null ;
	private String status = null ;
	private String groupId = null ;
	private IFormatVersionConverter converter ;
	
	public VersionUpdateInfo(String groupId, String oldVersion, String newVersion, String status, IFormatVersionConverter converter) {
		this.oldVersion = oldVersion ;
		this.newVersion = newVersion ;
		this.status = status ;
		this.converter = converter ;
		this.groupId = groupId ;
	}
	
	public String getOldVersion() {
		return oldVersion ;
	}
	
	public String getNewVersion() {
		return newVersion ;
	}
	
	public String getStatus() {
		return status ;
	}
	
	public IFormatVersionConverter getConverter() {
		return converter ;
	}
	
	@Override
	public String toString() {
		return "data format '"+groupId+"' ("+oldVersion + " -> "+newVersion+") " + status ;
	}
	
	public String getGroupId() {
		return groupId ;
	}

}
