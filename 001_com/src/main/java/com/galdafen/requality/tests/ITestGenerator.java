package com.galdafen.requality.tests;

import com.galdafen.requality.core.TreeNode;

public interface ITestGenerator {
    /**
     * метод для создания теста. 
     * @param item узел, для которого генерируется тест
     * @param context объект с контекстом генерации
     * @return результат генерации
     */
    boolean generateTest(TreeNode item, Object context);
    
    /**
     * Lets callers check a node before calling generateTest on it.
     */
    boolean isEnabled(TreeNode item);
}
