/*
 * Full-screen confirm dialog that makes a given URI the device's default sound for one
 * RingtoneManager type. open records the URI and type and shows the dialog; the setting button
 * applies them with RingtoneManager.setActualDefaultRingtoneUri and shows a matching success
 * toast. Every click path closes the dialog.
 */
package com.obvanex.appcloud.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obvanex.appcloud.app_imusicapp4038.R;

/**
 * 设置铃声等
 */
public final class RingSettingDialog extends Dialog implements View.OnClickListener {
    private Uri ringUri;
    /**
     * Expected to be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value makes the
     * setting button only close the dialog.
     */
    private int ringType;
    private Context context;

    public RingSettingDialog(Context context) {
        super(context, R.style.my_dialog);
        this.context = context;
        setContentView(View.inflate(context, R.layout.dialog_setting_ring, null));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        findViewById(R.id.tv_setting).setOnClickListener(this);
        findViewById(R.id.tv_close).setOnClickListener(this);
        findViewById(R.id.root).setOnClickListener(this);
    }

    public void open(Uri ringUri, int ringType) {
        this.ringUri = ringUri;
        this.ringType = ringType;
        show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_setting:
                // Each known type sets the default and returns after dismissing, so the dismiss at
                // the end is reached only by the close and background clicks.
                switch (this.ringType) {
                    case RingtoneManager.TYPE_RINGTONE:
                        // setActualDefaultRingtoneUri writes a system setting, which needs the app
                        // to be allowed to change system settings.
                        RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_RINGTONE, this.ringUri);
                        Toast.makeText(this.context, "设置来电铃声成功！",  Toast.LENGTH_SHORT).show();
                        dismiss();
                        return;
                    case RingtoneManager.TYPE_NOTIFICATION:
                        RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_NOTIFICATION, this.ringUri);
                        Toast.makeText(this.context, "设置通知铃声成功！",  Toast.LENGTH_SHORT).show();
                        dismiss();
                        return;
                    case RingtoneManager.TYPE_ALARM:
                        RingtoneManager.setActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_ALARM, this.ringUri);
                        Toast.makeText(this.context, "设置闹钟铃声成功！",  Toast.LENGTH_SHORT).show();
                        dismiss();
                        return;
                    default:
                        dismiss();
                        return;
                }
        }
        dismiss();
    }
}
