/*
 * Shows a downloaded text book as full-screen turnable pages, with an optional end page of link
 * buttons. onCreate builds placeholder bitmaps and a paginator at the saved position, then starts
 * BookLoader on a worker thread to download the book into the cache. When the handler gets message
 * 1 it rebuilds the paginator, opens the downloaded file and draws the first page. The touch
 * listener steps the paginator and gives the page widget a front (current) and back (target)
 * bitmap, while the gesture detector's onFling opens or closes the end page. onPause saves the
 * reading offset in SharedPreferences named after the book file, and the next load reads it back.
 */
package com.obvanex.appcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.net.BookFetcher;
import com.obvanex.appcloud.core.dialog.TipPlugin;
import com.obvanex.appcloud.ebook.BookPaginator;
import com.obvanex.appcloud.ebook.PageEndAttibute;
import com.obvanex.appcloud.ebook.PageWidget;
import com.obvanex.appcloud.node.BitmapUtils;
import com.obvanex.appcloud.node.Constants;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own GestureDetector listener; only onDown and onFling do work, and onDown returns
 * true so that flings get reported.
 */
public class EbookReaderActivity extends BaseActivity implements GestureDetector.OnGestureListener {
    private Thread loadThread = null;
    private String bookUrl = "";
    String bookTitle = "";
    private Handler handler = null;
    PageWidget pageWidget;
    /**
     * frontBitmap holds the page shown now and backBitmap the page a turn reveals; both are
     * screen-sized and drawn through the matching canvases.
     */
    Bitmap frontBitmap,backBitmap;
    Canvas frontCanvas,backCanvas;
    BookPaginator bookPaginator;
    Context context;
    int screenWidth = 0;
    int screenHeight = 0;
    GestureDetector gestureDetector;
    /**
     * The URL-derived name plus .txt names both the downloaded file inside cachePath and the
     * SharedPreferences file that holds the reading offset.
     */
    String bookFileName = "";
    ProgressDialog progressDialog = null;
    /**
     * Written by BookLoader on its worker thread before the download starts, then read by the
     * handler when it opens the book.
     */
    String cachePath = "";
    /**
     * Button settings passed in the intent extras; each is shown on the end page only when its
     * getShowFlag returns 1.
     */
    PageEndAttibute clientDownloadButton = null;
    PageEndAttibute bookLinkButton = null;
    /**
     * Read from the show_footer_page extra; only the value 1 enables the paginator's footer page
     * and the end-page layout.
     */
    int showFooterPage;//默认是0不显示，1显示
    private RelativeLayout nextLayout;//书末页面
    @Override
    public  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics  dm;//显示屏参数
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The page bitmaps and the paginator are sized to the full display in pixels.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        setContentView(R.layout.read);
        gestureDetector = new GestureDetector(this);
        findViewById(R.layout.read);
        pageWidget = (PageWidget) findViewById(R.id.read_view);
        nextLayout = (RelativeLayout) findViewById(R.id.read_next);
        pageWidget.setScreen(screenWidth,screenHeight);
        context = this;
        bookUrl = getIntent().getStringExtra("bookUrl");
        bookTitle = getIntent().getStringExtra("bookTitle");
        // The starting intent must carry extras, and onFling reads both button objects when the
        // end page opens.
        clientDownloadButton = (PageEndAttibute) this.getIntent().getExtras().get("client_download_button");
        bookLinkButton = (PageEndAttibute) this.getIntent().getExtras().get("book_link_button");
        showFooterPage = getIntent().getIntExtra("show_footer_page",0);
        // Created on the UI thread, so handleMessage runs there and may touch views; only what ==
        // 1 is handled, and it opens the downloaded book.
        handler = new Handler() {
            public final void handleMessage(Message msg){
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        try {

                            // The dismiss listener runs later from a posted message, after
                            // progressDialog is set to null here, so a finished load does not
                            // close the reader.
                            if (progressDialog != null && progressDialog.isShowing()){
                                progressDialog.setCancelable(true);
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            // Fresh bitmaps and a fresh paginator replace the placeholders from
                            // onCreate, and the touch listener reads these fields on each event,
                            // so it switches to the loaded book.
                            frontBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                            backBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                            frontCanvas = new Canvas(frontBitmap);
                            backCanvas = new Canvas(backBitmap);
                            bookPaginator = new BookPaginator(screenWidth,screenHeight);
                            if (showFooterPage == 1)
                                bookPaginator.enableFooterPage();
                            SharedPreferences books = context.getSharedPreferences(bookFileName, Context.MODE_PRIVATE);
                            // Begin and end are both set to the saved begin, so drawPage starts
                            // the first shown page there; a saved bufBegin of 5120 sets both to
                            // 5120, and a book never opened reads the default 0.
                            int start = books.getInt("bufBegin", 0);
                            bookPaginator.setBufBegin(start);//读取上次的位置
                            bookPaginator.setBufEnd(start);//读取上次的位置
                            // A failure to open the file lands in the catch below, which shows a
                            // tip and closes the reader.
                            bookPaginator.openBook(cachePath + File.separator + bookFileName,bookTitle);
                            bookPaginator.drawPage(frontCanvas);
                            // Both slots get the same bitmap because no turn is under way yet.
                            pageWidget.setBitmaps(frontBitmap, frontBitmap);
                            pageWidget.postInvalidate();
                        } catch (IOException e){
                            e.printStackTrace();
                            new TipPlugin(context).showTip("电子书下载失败，请稍后重试!", 2000);
                           finish();
                        }
                        break;
                }
            }
        };
        // The dialog stays up while BookLoader downloads; the handler and onKeyDown clear the
        // field before dismissing it, so only other dismissals finish the activity.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    //加载完成前关闭对话框则退出
                    if (progressDialog != null) {
                        finish();
                    }
                }
            });
            progressDialog.setMessage(this.getResources().getString(R.string.connection_net));
            progressDialog.show();
        }
        // Placeholder paginator and bitmaps so touch handling and onPause have objects before the
        // download finishes. It starts at the book's saved place, so an onPause before then
        // writes that place back unchanged. The loader below downloads to bookFileName too.
        bookFileName = Constants.toFileName(bookUrl)+".txt";
        frontBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        backBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        frontCanvas = new Canvas(frontBitmap);
        backCanvas = new Canvas(backBitmap);
        bookPaginator = new BookPaginator(screenWidth,screenHeight);
        SharedPreferences books = context.getSharedPreferences(bookFileName, Context.MODE_PRIVATE);
        int start = books.getInt("bufBegin", 0);
        int end = books.getInt("bufEnd", 0);
        bookPaginator.setBufBegin(start);//读取上次的播放位置
        bookPaginator.setBufEnd(end);//读取上次的播放位置
        // The resource image, scaled to the screen, becomes the background of the placeholder
        // paginator.
        Bitmap bgBit = BitmapUtils.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bg),screenWidth,screenHeight);
        bookPaginator.setBackground(bgBit);
        pageWidget.setBitmaps(frontBitmap, frontBitmap);
        // On ACTION_DOWN the current page is drawn to frontCanvas, the paginator steps back or
        // forward by the widget's drag direction, and the target page is drawn to backCanvas.
        pageWidget.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View v, MotionEvent event) {
                if (v == pageWidget) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        pageWidget.stopAnimation();
                        pageWidget.setTouchPoint(event.getX(), event.getY());
                        bookPaginator.drawPage(frontCanvas);
                        // The first-page and last-page checks below run after prePage or nextPage
                        // has moved the paginator.
                        if (pageWidget.isDragToRight()){
                            try {
                                bookPaginator.prePage();
                            } catch (IOException e){
                                e.printStackTrace();
                            }
                            // At the first page no back page is drawn; the widget animates and
                            // false is returned without passing the down event to the gesture
                            // detector.
                            if (bookPaginator.isFirstPage()){
                                pageWidget.startTurnAnimation(1200);
                                return false;
                            } else{
                                bookPaginator.drawPage(backCanvas);
                            }
                        } else{
                            try {
                                bookPaginator.nextPage();
                            } catch (IOException e){
                                e.printStackTrace();
                            }
                            // At the last page with no end page the down event stops here; with an
                            // end page it goes to the detector, so a left fling can reach onFling
                            // and open the end layout.
                            if (bookPaginator.isLastPage() && showFooterPage != 1){//已经是最后一页了,并且不显示footer
                                pageWidget.startTurnAnimation(1000);
                                return false;
                            }
                            if (bookPaginator.isLastPage()){//已经是最后一页了
                                pageWidget.startTurnAnimation(1000);
                                return gestureDetector.onTouchEvent(event);
                            }
                            bookPaginator.drawPage(backCanvas);
                        }
                        // Front holds the page being left and back the page being reached, and the
                        // widget draws the turn between them.
                        pageWidget.setBitmaps(frontBitmap, backBitmap);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // While on the last page, move events skip handleTouch and only feed the
                        // detector, so fling detection still works.
                        if (bookPaginator.isLastPage()){//已经是最后一页了
                            return gestureDetector.onTouchEvent(event);
                        }
                    }
                    // Every other event drives the widget's touch handling and is also fed to the
                    // detector for fling recognition.
                    pageWidget.handleTouch(event);
                    return gestureDetector.onTouchEvent(event);
                }
                return false;
            }
        });
        // The download runs off the UI thread, and the handler above processes its result.
        loadThread = new Thread(new BookLoader());
        loadThread.start();
        LinearLayout.LayoutParams para;
        para  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        // The end-page layout sits inside the paginator's side margins, with half the vertical
        // margin at the top and half at the bottom.
        para.setMargins(bookPaginator.marginWidth,bookPaginator.marginHeight/2,bookPaginator.marginWidth,bookPaginator.marginHeight/2);
        nextLayout.setLayoutParams(para);
        // Touches on the end page go only to the detector, so a right fling there reaches
        // dismissNavigation through onFling.
        nextLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Worker-thread task that fetches the book into the cache under bookFileName, passing the
     * handler to the fetcher.
     */
    final class BookLoader implements Runnable {
        public final void run() {
            BookFetcher bookFetcher = new BookFetcher(context);
            // cachePath is set before the download begins, so it is in place when the handler
            // builds the file path.
            cachePath = bookFetcher.getCachePath();
            bookFetcher.download(bookUrl, bookFileName, handler);
        }
    }


    /**
     * Slides the end page out: the animation starts at once, the layout is hidden at 200 ms and
     * the page widget shown again at 300 ms, each change posted to the UI thread because Timer
     * tasks run on the timer's own thread.
     */
    public final void dismissNavigation() {
        nextLayout.clearAnimation();
        TimerTask hideEndPageTask = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        nextLayout.setVisibility(View.GONE);
                    }
                });
            }
        };
        final Timer timer = new Timer();
        TimerTask showReaderTask = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        pageWidget.setVisibility(View.VISIBLE);
                    }
                });
                timer.cancel(); // the last task: its thread ends
            }
        };
        // Both tasks share one Timer, so they run in order on its single thread.
        timer.schedule(hideEndPageTask, 200);
        timer.schedule(showReaderTask, 300);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        nextLayout.startAnimation(animation);
    }

    /**
     * Only bufBegin is stored, and commit writes it synchronously before onPause returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences books = context.getSharedPreferences(bookFileName, Context.MODE_PRIVATE);
        books.edit().putInt("bufBegin", bookPaginator.getBufBegin()).commit();
    }

    /**
     * Returning true lets the detector keep tracking the gesture, so that onFling can be reported.
     */
    @Override//按下
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override//滑动到离开
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // A rightward fling closes the end page when it is showing; any other rightward fling
        // returns false.
        if(e2.getX() > e1.getX()){//向右滑动
            if (nextLayout.getVisibility() == View.VISIBLE){
                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissNavigation();
                    }
                });
            } else
                return false;
        } else{//向左滑动
            // A leftward fling opens the end page only on the last page, with the reader visible
            // and the footer enabled; it fills the book name, the clock and the buttons before
            // sliding the page in.
            if (bookPaginator != null && bookPaginator.isLastPage() && pageWidget.getVisibility() == View.VISIBLE && showFooterPage == 1){
                TextView bookName = (TextView) findViewById(R.id.book_name);
                TextView time = (TextView) findViewById(R.id.current_time);
                bookName.setText(bookTitle);
                String prefix = "" ;
                // Builds a 24-hour HH:mm string from the 12-hour fields: 9:05 AM gives HOUR 9 and
                // "09:05", 3:07 PM gives HOUR 3 and "15:07", and noon gives HOUR 0 with PM, so
                // "12".
                Calendar c = Calendar.getInstance();
                int min = c.get(Calendar.MINUTE);
                int hour = c.get(Calendar.HOUR);
                int amPm = c.get(Calendar.AM_PM);
                if(amPm == Calendar.AM){
                    if(hour<10)
                        prefix = "0"+hour;
                    else
                        prefix = ""+hour;
                } else {
                    prefix = (hour+12)+"";
                }
                if (min<10)
                    prefix += ":0"+min+"";
                else
                    prefix += ":"+min+"";
                time.setText(prefix);
                Button lastButton = (Button) findViewById(R.id.read_skip);
                // The link button shows only when its flag is 1; clicking it with a null or empty
                // link shows a tip instead of navigating.
                if (bookLinkButton.getShowFlag() == 1)
                    lastButton.setVisibility(View.VISIBLE);
                else
                    lastButton.setVisibility(View.GONE);
                lastButton.setText(bookLinkButton.getText());
                lastButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (bookLinkButton.getLink() != null && !bookLinkButton.getLink().equals("")){
                            openAppPage(bookLinkButton.getLink());
                        } else
                            new TipPlugin(context).showTip("地址为空", 2000);
                    }
                });
                // The download button opens its link with an external VIEW intent through openUrl,
                // while the link button opens inside AppcloudActivity.
                Button downLoadButton = (Button) findViewById(R.id.read_download);
                if (clientDownloadButton.getShowFlag() == 1)
                    downLoadButton.setVisibility(View.VISIBLE);
                else
                    downLoadButton.setVisibility(View.GONE);
                downLoadButton.setText(clientDownloadButton.getText());
                downLoadButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (clientDownloadButton.getLink() != null && !clientDownloadButton.getLink().equals("")){
                            openUrl(clientDownloadButton.getLink());
                        } else
                            new TipPlugin(context).showTip("地址为空", 2000);
                    }
                });
                Button backButton = (Button) findViewById(R.id.read_back);
                backButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
                // Hiding pageWidget and showing nextLayout here is the state that the left-fling
                // condition and the right-fling branch test to tell whether the end page is open.
                if (showFooterPage == 1){
                    nextLayout.clearAnimation();
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
                    nextLayout.startAnimation(animation);
                    nextLayout.setVisibility(View.VISIBLE);
                    pageWidget.setVisibility(View.GONE);
                }
            } else
                return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Clears progressDialog right after dismissing it, before the posted dismiss
                // listener runs, so the listener does not call finish a second time.
                if (progressDialog != null && progressDialog.isShowing()){
                    progressDialog.setCancelable(true);
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                finish();
                break;
            default:
                break;
        }
        // Every key, including back, still goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Does nothing for a null or empty url or one Uri.parse throws on; otherwise it starts a VIEW
     * intent for the url with a slide transition.
     */
    public final void openUrl(String url) {
        if (url == null || url.length() <= 0) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            uri = null;
        }
        if (uri == null) {
            return;
        }
        intent.setData(uri);
        context.startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Opens the link inside the app by starting AppcloudActivity with the url under
     * Constants.EXTRA_FIND_URL.
     */
    public final void openAppPage(String url) {
        Intent intent = new Intent();
        intent.setClass(this.context, AppcloudActivity.class);
        intent.putExtra(Constants.EXTRA_FIND_URL, url);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
