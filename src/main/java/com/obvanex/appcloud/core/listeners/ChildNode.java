/*
 * Node that collects child nodes in insertion order; addChild keeps duplicates and nulls alike.
 */
package com.obvanex.appcloud.core.listeners;

import java.util.ArrayList;
import java.util.List;

public class ChildNode {
	private List<ChildNode> children = new ArrayList<ChildNode>();

	public final void addChild(ChildNode childNode) {
		this.children.add(childNode);
	}
}
