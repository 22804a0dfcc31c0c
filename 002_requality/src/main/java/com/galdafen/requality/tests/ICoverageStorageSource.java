package com.galdafen.requality.tests;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.util.Map;

/**
 * This interface represents the source of tests coverage information. It
 * could be, for example, a server for reading tests coverage information. 
 */

public interface ICoverageStorageSource {
	
	
	/** 
	 * Should create and return the wizard for setting up the connection details 
	 * for this source. 
	 */
	ICoverageSourceWizard getWizard(TreeNode repository);

	
	/** 
	 * Sets the settings for this coverage storage source as an array of strings.
	 * It should be an analog of the wizard() method.
	 */
	void setSettings(String... settings);

	
	/** 
	 * Returns the settings for this coverage storage source. 
	 */
	String[] getSettings(TreeNode node);
	

	/** 
	 * Sets the target coverage storage to control. TODO Move this method to the constructor. 
	 */
	void setTargetStorage(CoverageStorage where);

	
	/** 
	 * Gets the coverage information from the coverage storage source.  
	 */
	public Map<String, TreeNodeCoverageInfo> getCoverage();
	
	
	/** Gets the errors information from the coverage storage source. */
	public Map<String, TestErrorInfo[]> getErrors(); 

	
	/**
	 * Returns a string containing the information about the last error 
	 * occurred during operations made by this coverage source.
	 */
	String getLastErrors();

	/**
	 * Optional. Should return an object that is used to store the actual coverage information. 
	 */
	Object getSourceObject(TreeDB db, Map<String,Object> properties);


}
