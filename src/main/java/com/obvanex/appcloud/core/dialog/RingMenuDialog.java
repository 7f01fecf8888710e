/*
 * Full-screen menu that sets one track as the ringtone, alarm or notification sound through
 * RingtoneUtils. open stores the track and shows the dialog; ring must be set before any of those
 * three items is tapped. Every click, including close and the background, ends in dismiss.
 */
package com.obvanex.appcloud.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.beans.MusicInfo;
import com.obvanex.appcloud.node.RingtoneUtils;

public final class RingMenuDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private MusicInfo ring;

    public RingMenuDialog(Context context) {
        super(context, R.style.my_dialog);
        this.context = context;
        View v = View.inflate(this.context, R.layout.dialog_ring_menu, null);
        setContentView(v);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        v.findViewById(R.id.tv_ring).setOnClickListener(this);
        findViewById(R.id.tv_alarm_clock).setOnClickListener(this);
        findViewById(R.id.tv_notification).setOnClickListener(this);
        findViewById(R.id.tv_close).setOnClickListener(this);
        findViewById(R.id.root).setOnClickListener(this);
    }

    public void open(MusicInfo musicInfo) {
        this.ring = musicInfo;
        show();
    }

    @Override
    public void onClick(View v) {
        // The close item and the root view match no case, so they only reach the dismiss below.
        switch (v.getId()) {
            case R.id.tv_alarm_clock:
                // The track's URL and name are passed with the RingtoneManager type that picks
                // which system sound is set.
                RingtoneUtils.setRingtone(this.context, RingtoneManager.TYPE_ALARM, this.ring.getUrl(), this.ring.getName());
                break;
            case R.id.tv_notification:
                RingtoneUtils.setRingtone(this.context, RingtoneManager.TYPE_NOTIFICATION, this.ring.getUrl(), this.ring.getName());
                break;
            case R.id.tv_ring:
                RingtoneUtils.setRingtone(this.context, RingtoneManager.TYPE_RINGTONE, this.ring.getUrl(), this.ring.getName());
                break;
        }
        dismiss();
    }
}
