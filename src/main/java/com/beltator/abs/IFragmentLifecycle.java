/*
 * Setup steps a fragment implements; the Rates and Splash screens call them in this order.
 */
package com.beltator.abs;

public interface IFragmentLifecycle {
	public void storeClassVariables();
	public void initUIHandles();
	public void initUIListeners();
	public void formatUI();
}
