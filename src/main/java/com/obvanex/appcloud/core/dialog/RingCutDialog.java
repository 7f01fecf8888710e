/*
 * Full-screen dialog that asks for a file name and cuts a time range of an MP3 into the ring cache
 * directory. open stores the track, its total duration and the chosen start and end, then shows
 * the dialog, so these values must be set before OK is pressed. On OK the name is checked against
 * existing files, tags are stripped into a separate file, frame sizes are read from it, and the
 * time range is mapped to frame indices for Mp3Utils.cutSegment. The hosting Context must be a
 * CutRingActivity, whose loading indicator is shown around this work.
 */
package com.obvanex.appcloud.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.obvanex.appcloud.activity.CutRingActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.beans.MusicInfo;
import com.obvanex.appcloud.node.CacheDirUtils;
import com.obvanex.appcloud.node.Mp3Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class RingCutDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private EditText editText;
    private MusicInfo ring;
    /**
     * Total length of the track, in the same unit as startTime and endTime; it is the divisor when
     * times are mapped to frames, so it must be non-zero.
     */
    private long duration;
    private long startTime;
    private long endTime;

    public RingCutDialog(Context context) {
        super(context, R.style.my_dialog);
        this.context = context;
        setContentView(View.inflate(this.context, R.layout.layout_edit_dialog, null));
        // The dialog window fills the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        editText = (EditText) findViewById(R.id.edit);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        // Registered so that background taps are handled by onClick, where they leave the dialog
        // open.
        findViewById(R.id.root).setOnClickListener(this);
    }

    /**
     * Replaces the values from any earlier cut, so one dialog can be reused for another track or
     * range.
     */
    public void open(MusicInfo musicInfo, long duration, long start, long end) {
        this.ring = musicInfo;
        this.duration = duration;
        this.startTime = start;
        this.endTime = end;
        show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_ok:
                // The trimmed text is the file name without its extension; blank input only shows
                // a prompt and keeps the dialog open.
                if(editText.getText().toString().trim().length()>0) {
                    File ringFile = new File(CacheDirUtils.getDir(context, CacheDirUtils.DIR_RING) + File.separator + editText.getText().toString().trim() + ".mp3");
                    // An existing file of that name is never overwritten; the toast is shown and
                    // the dialog still closes further down.
                    if(ringFile.exists()) {
                        Toast.makeText(context, "文件名已存在", Toast.LENGTH_SHORT).show();
                    }  else {
                        // This cast needs the dialog to have been built with a CutRingActivity as
                        // its context.
                        CutRingActivity cutRingActivity = (CutRingActivity) context;
                        cutRingActivity.startLoading();
                        try {
                            String separateData = Mp3Utils.stripTags(context, ring.getUrl());
                            List list = Mp3Utils.readFrameSizes(separateData);
                            // A null frame list counts as a failure: the tag-stripped copy is
                            // deleted and no cut is made.
                            if(list == null) {
                                File f = new File(separateData);
                                if(f.exists()) {
                                    f.delete();
                                }
                                Toast.makeText(context, "裁剪失败", Toast.LENGTH_SHORT).show();
                            } else {
                                // 按时间比例换算起止帧
                                int startFrame = (int) (startTime * list.size() / duration);
                                // Times are scaled by the frame count. Example: duration 200000,
                                // 5000 frames, start 30000 and end 60000 give startFrame 750 and
                                // endFrame 1500; the long products are narrowed to int only after
                                // division.
                                int endFrame = (int) (endTime * list.size() / duration);
                                String path = Mp3Utils.cutSegment(context, separateData, editText.getText().toString().trim(), list, startFrame, endFrame);
                                Log.i("path", "--------path = " + path + "---separateData = " + separateData);
                                Toast.makeText(context, "裁剪成功", Toast.LENGTH_SHORT).show();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "裁剪失败", Toast.LENGTH_SHORT).show();
                        }
                        // Reached after success, a null frame list or an IOException, so the
                        // indicator is hidden in each of those cases.
                        cutRingActivity.stopLoading();
                    }
                    // The dialog closes after any attempt, including a name that already exists,
                    // so a retry needs it to be opened again.
                    dismiss();
                } else {
                    Toast.makeText(context, "请输入文件名", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.root:
                break;
        }
    }
}
