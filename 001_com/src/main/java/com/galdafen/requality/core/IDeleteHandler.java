package com.galdafen.requality.core;

import java.util.List;
import java.util.UUID;

/** Обработчик удаления узлов */
public interface IDeleteHandler {
    
    /** Правило для приема */
    boolean isSuitableFor(TreeNode selection);
    
    /** Сообщения, которые необходимо вывести перед удалением */
    String[] getWarnings(List<TreeNode> selection);
    
    
    /** Подготовка списков */
    void process(List<TreeNode> selection, List<UUID> internalDelete, boolean externalDelete) throws Exception;
    
    
    /** Переопределение надписи для кнопки удаления */
    String titleOverride(List<TreeNode> selection);
}
