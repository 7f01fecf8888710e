/*
 * Callback that receives a pager position index.
 */
package com.obvanex.appcloud.core.listeners;

public abstract class PositionListener {
	public abstract void onPosition(int pagerPosition);
}
