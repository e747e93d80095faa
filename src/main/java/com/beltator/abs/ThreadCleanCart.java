package com.beltator.abs;

/**
 * A worker thread type the splash screen declares; nothing starts one.
 */
public class ThreadCleanCart extends Thread {
}
