/*
 * Holds the outcome of one format-version check or conversion: the group, the old and new
 * versions, a status text and, when one applies, the converter. toString formats these for
 * display.
 */
package com.galdafen.requality.eclipse.storageformatversion;

public class VersionUpdateInfo
{
	private String oldVersion;
	private String newVersion;
	private String status;
	private String groupId;
	/**
	 * Null for error entries and for not-found entries.
	 */
	private IFormatVersionConverter converter;

	public VersionUpdateInfo(String groupId, String oldVersion, String newVersion, String status, IFormatVersionConverter converter)
	{
		this.oldVersion = oldVersion;
		this.newVersion = newVersion;
		this.status = status;
		this.converter = converter;
		this.groupId = groupId;
	}

	public String getOldVersion()
	{
		return oldVersion;
	}

	public String getNewVersion()
	{
		return newVersion;
	}

	public String getStatus()
	{
		return status;
	}
	public IFormatVersionConverter getConverter() {
		return converter;
	}
	public String toString()
	{
		return "data format \'"+groupId+"\' ("+oldVersion +" -> "+newVersion+") "+status;
	}
	public String getGroupId() {
		return groupId;
	}
}
