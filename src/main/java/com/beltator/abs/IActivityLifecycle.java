/*
 * Setup steps an activity implements, starting with storing its context.
 */
package com.beltator.abs;

public interface IActivityLifecycle {
	public void storeContext();
	public void storeClassVariables();
	public void initUIHandles();
	public void initUIListeners();
	public void formatUI();
}
