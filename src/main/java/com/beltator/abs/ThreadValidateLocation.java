package com.beltator.abs;

/**
 * A worker thread type the splash screen declares; nothing starts one.
 */
public class ThreadValidateLocation extends Thread {
}
