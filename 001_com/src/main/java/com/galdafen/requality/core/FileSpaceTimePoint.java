/*
 * Holds one revision record: a revision id, a path, a time in seconds since the epoch, a message
 * and an author, defaulting to "-1", empty, 0, empty and null.
 */
package com.galdafen.requality.core;

public class FileSpaceTimePoint {
	
	private String revision = "-1";
	private String path = "";
	private long secondsFromEpoch = 0;
	private String msg = "";
	private String author = null;
	
	public String getRevision(){
		return revision;
	}
	
	public String getPath(){
		return path;
	}
	
	
	public void setRevision(String rev){
		revision = rev;
	}
	
	public void setPath(String pth){
		path = pth;
	}
	
	
	public long getEpochTimeSec(){
		return secondsFromEpoch;
	}
	
	public void setEpochTimeSec(long eTime){
		secondsFromEpoch = eTime;
	}
	
	
	/**
	 * Each CR or LF becomes <BR>, so "a\r\nb" gives "a<BR><BR>b".
	 */
	public void setMessage(String Msg){
		msg = Msg.replaceAll("[\n\r]", "<BR>");
	}
	
	public String getMessage(){
		return msg;
	}
	
	/**
	 * Null or empty gives null. Otherwise line breaks become <BR> and colons <COLON>, so "a:b"
	 * gives "a<COLON>b".
	 */
	public void setAuthor(String athr){
		if( athr == null || athr.isEmpty() )
		{
			author = null;
			return;
		}
		author = athr.replaceAll("[\n\r]", "<BR>").replaceAll(":", "<COLON>");
	}
	
	public String getAuthor(){
		return author;
	}
	
}
