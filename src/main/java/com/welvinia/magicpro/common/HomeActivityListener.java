/*
 * Lets a caller ask the implementing home screen to open its drawer.
 */
package com.welvinia.magicpro.common;

public interface HomeActivityListener {
	public void openDrawer();
}
