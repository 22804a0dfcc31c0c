package com.galdafen.requality.documents;

/**
 * Progress monitor of long operations (document processing, report generation) that does not
 * depend on the Eclipse platform.
 */
public interface IProgressMonitor {

	/**
	 * totalWork is the number of units that the worked calls add up to.
	 */
	public void beginTask(String name, int totalWork);

	public void worked(int work);

	public void done();

	public boolean isCanceled();
}
