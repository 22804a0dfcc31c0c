package com.galdafen.requality.core;

/**
 * T is the element type of the ChangesSet being checked, for example Attribute.
 */
public interface IVersioningRule<T> {

	/**
	 * @param versionableAttributeName имя атрибута для которого проверяется может ли он инкрементировать версию
	 * @param attributesChangeList список изменения атрибутов узла (не обязательно содержит versionableAttributeName)
	 * @return true если изменение versionableAttributeName должно привести к инкрементированию соответствующей версии
	 */
	boolean match(String versionableAttributeName, ChangesSet<T> attributesChangeList);
}
