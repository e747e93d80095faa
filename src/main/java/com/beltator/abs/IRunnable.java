/*
 * A Runnable that can also be given a run flag through setRunFlag.
 */
package com.beltator.abs;

public interface IRunnable extends Runnable{
	public void setRunFlag(Boolean value);
}
