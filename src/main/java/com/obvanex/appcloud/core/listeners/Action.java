/*
 * Callback type with a single execute method that takes no arguments and returns nothing.
 */
package com.obvanex.appcloud.core.listeners;

public interface Action {
	public abstract void execute();
}
