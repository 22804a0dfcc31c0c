package com.galdafen.requality.eclipse.storageformatversion;

import org.eclipse.core.resources.IProject;

/**
 * Интерфейс конвертора для изменения формата Requality проекта
 */
public interface IFormatVersionConverter
{

	/**
	 * Метод возвращает был ли применен конвертор
	 */
	public boolean isAppliable(IProject proj);

	/**
	 * Метод для преобразования проекта из предыдущего формата в более новый
	 */
	public String convert(IProject proj);
}
