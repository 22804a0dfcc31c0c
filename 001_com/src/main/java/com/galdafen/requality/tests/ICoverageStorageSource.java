package com.galdafen.requality.tests;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.util.Map;

public interface ICoverageStorageSource {

	/**
	 * Keyed by requirement id. Returning null makes loadStorage report failure.
	 */
	Map<String, TreeNodeCoverageInfo> getCoverage();
	
	/**
	 * Keyed by test path, each value listing the errors raised by that test.
	 */
	Map<String, TestErrorInfo[]> getErrors();

	void setSettings(String... values);
 
	/**@return Последнее сообщение об ошибке*/
	String getLastErrors();
 
	/**@return Значения параметров для данного узла*/
	String[] getSettings(TreeNode node);
 
	/**Задаем целевое хранилище покрытий*/
	void setTargetStorage(CoverageStorage s);
 
	/**@return Мастер для данного узла*/
	Object getWizard(TreeNode tn);

	Object getSourceObject(TreeDB base, Map<String, Object> valueMap);

}
