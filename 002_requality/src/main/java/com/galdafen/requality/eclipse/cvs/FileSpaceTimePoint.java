/*
 * Mutable record of one revision: path, revision string, time in seconds since the epoch, message
 * and author. Until set, revision is "-1", path and message are empty, time is 0 and author is
 * null. The message and author setters rewrite line breaks as <BR>, so stored values contain no CR
 * or LF.
 */
package com.galdafen.requality.eclipse.cvs;

/**
 * Class representing revision itself depend on version system file, revision and time
 * *
 */
public class FileSpaceTimePoint {
    private String revision = "-1";
    private String path = "";
    private long secondsFromEpoch = 0;
    private String msg = "";
    private String author = null;

    public String getRevision() {
        return revision;
    }

    public String getPath() {
        return path;
    }

    public void setRevision(String rev) {
        revision = rev;
    }

    public void setPath(String pth) {
        path = pth;
    }

    public long getEpochTimeSec() {
        return secondsFromEpoch;
    }

    public void setEpochTimeSec(long eTime) {
        secondsFromEpoch = eTime;
    }

    public void setMessage(String Msg) {

        // Each CR or LF is replaced separately, so "a\r\nb" becomes "a<BR><BR>b"; a null argument
        // throws NullPointerException.
        msg = Msg.replaceAll("[\n\r]", "<BR>");
    }

    public String getMessage() {

        return msg;
    }

    public void setAuthor(String athr) {
        // A null or empty author is stored as null; otherwise colons become <COLON> as well, so
        // "A:B" is stored as "A<COLON>B".
        if (athr != null && !athr.isEmpty())
            author = athr.replaceAll("[\n\r]", "<BR>").replaceAll(":", "<COLON>");
        else
            author = null;
    }

    public String getAuthor() {
        return author;
    }

}
