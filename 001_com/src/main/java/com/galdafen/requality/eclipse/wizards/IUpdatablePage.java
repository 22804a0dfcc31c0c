/*
 * A page that can refresh its shown content when asked.
 */
package com.galdafen.requality.eclipse.wizards;

public interface IUpdatablePage {
	public void update();
}
