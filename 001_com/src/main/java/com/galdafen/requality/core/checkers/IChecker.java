package com.galdafen.requality.core.checkers;

import com.galdafen.requality.core.TreeNode;

import java.util.List;

/**
 * Интерфейс проверщиков узлов.
 * 
 */
public interface IChecker {

	/**
	 * 
	 * @param node
	 *            Проверяемый узел.
	 * @param result
	 *            Список с проблемами.
	 * @return true, если продолжать обработку, иначе false.
	 */
	boolean check(TreeNode node, List<IMark> result);
}
