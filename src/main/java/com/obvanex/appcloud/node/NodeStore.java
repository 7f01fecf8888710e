package com.obvanex.appcloud.node;

import android.content.Context;

import com.obvanex.appcloud.core.appui.beans.NodeBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of fetched nodes by URL, in memory and in the "node" cache folder, so a node is shown at
 * once on the next request or start.
 */
public final class NodeStore {
	public static final String DIR_NODE = "node";

	private static NodeStore instance;
	private final Context context;
	private final Map<String, NodeBean> nodes = new HashMap<String, NodeBean>();

	private NodeStore(Context context) {
		// Keeps the application context so the singleton holds no activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized NodeStore getInstance(Context context) {
		// The first caller's context is the one kept.
		if (instance == null) {
			instance = new NodeStore(context);
		}
		return instance;
	}

	private String dir() {
		return CacheDirUtils.getDir(context, DIR_NODE);
	}

	/** The cached node for the URL, or null. */
	public synchronized NodeBean getNode(String url) {
		if (url == null) {
			return null;
		}
		NodeBean node = nodes.get(url);
		if (node == null) {
			// Falls back to disk. The file name is the URL's MD5, so the same URL finds its file
			// after a restart. An empty file counts as absent.
			String content = FileStore.read(dir(), Constants.toFileName(url));
			if (content != null && content.length() > 0) {
				node = new NodeBean(url, content);
				nodes.put(url, node);
			}
		}
		return node;
	}

	/** Keeps the node under its URL, replacing an older one. */
	public synchronized void putNode(NodeBean node) {
		if (node == null || node.getUrl() == null || node.getContent() == null) {
			return;
		}
		nodes.put(node.getUrl(), node);
		// Memory and disk are both updated. A failed write is only printed, and the memory copy is
		// replaced anyway.
		FileStore.write(dir(), Constants.toFileName(node.getUrl()), node.getContent());
	}
}
