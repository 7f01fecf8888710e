/*
 * Lists the saved ringtone history, read from the ring cache directory, in a MusicAdapter. It
 * rereads the history each time the fragment is shown again, and stops the adapter's preview
 * playback on refresh or destroy.
 */
package com.obvanex.appcloud.core.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.beans.MusicInfo;
import com.obvanex.appcloud.node.CacheDirUtils;
import com.obvanex.appcloud.ringtone.MusicAdapter;

import java.util.ArrayList;
import java.util.List;

public final class FinishRingFragment extends Fragment {
	private ListView ringList;
	private MusicAdapter adapter;
	/**
	 * Once created, this is the same list object for the fragment's life, so the adapter sees the
	 * changes made to it.
	 */
	private List<MusicInfo> rings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_finish_ring, null);
		ringList = (ListView) root.findViewById(R.id.listview);

		rings = CacheDirUtils.readRingHistory(CacheDirUtils.getDir(getActivity(), CacheDirUtils.DIR_RING));
		// A missing history becomes an empty list, so the adapter and the later clear in
		// onHiddenChanged have a list to work on.
		if (rings == null) {
			rings = new ArrayList<MusicInfo>();
		}

		adapter = new MusicAdapter(getActivity(), rings);
		ringList.setAdapter(adapter);

		return root;
	}

	/**
	 * onHiddenChanged(false) reloads the history in place, keeping the same list object the adapter was built
	 * with.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// 为 false 时重新读取列表
		if (!hidden) {
			rings.clear();
			List<MusicInfo> history = CacheDirUtils.readRingHistory(CacheDirUtils.getDir(getActivity(), CacheDirUtils.DIR_RING));
			if (history != null) {
				rings.addAll(history);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * onDestroy() stops any preview playback held by the adapter.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.stopPlayback();
	}

	/**
	 * Stops the adapter's playback and does not reread the history.
	 */
	public void refresh() {
		adapter.stopPlayback();
	}
}
