/*
 * A dialog-style activity that downloads the file named in its "url" extra and shows the file size
 * and percent progress. DownloadFileTask drives the display by sending messages to
 * progressHandler. Message what 0 carries the percent in arg1, and what 1 sets the display to
 * 100%. An event of type 2 named "down_" plus the file name is reported when the activity is
 * created.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.node.EventReporter;
import com.obvanex.appcloud.task.DownloadFileTask;

public class DownloadDialog extends Activity {

	private TextView fileSizeText;
	private TextView progressText;
	private ProgressBar progressBar;// 进度条

	/**
	 * Created during field initialisation on the main thread, so it handles messages on the main
	 * looper while the task can post from its worker thread.
	 */
	private Handler progressHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// arg1 is used unchanged for both the text and the bar, so 42 shows "42%".
				int pro = msg.arg1;
				progressText.setText(pro + "%");
				progressBar.setProgress(pro);
				break;

			case 1:
				progressText.setText("100%");
				progressBar.setProgress(100);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.warn_newversion_loading);

		fileSizeText = (TextView) findViewById(R.id.tv_filesize);
		progressText = (TextView) findViewById(R.id.tv_progress);
		LinearLayout seekbarLayout = (LinearLayout) findViewById(R.id.seekbar_layout);
		progressBar = (ProgressBar) seekbarLayout
				.findViewById(R.id.progress_bar);
		progressBar.setProgress(0);

		Intent intent = getIntent();
		String appUrl = intent.getStringExtra("url");
		String fileName = intent.getStringExtra("fileName");
		String fileSize = intent.getStringExtra("fileSize");

		fileSizeText.setText("安装包大小" + fileSize);
		progressText.setText("0%");

		DownloadFileTask task = new DownloadFileTask(this, fileName,
				progressHandler);
		task.execute(appUrl);
		// The report runs right after execute returns, which is before the download has finished.
		EventReporter.report(this, null,
				2, "down_" + fileName);
	}

}
