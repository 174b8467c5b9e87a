/*
 * Runs the startup screen that gets the book library up to date before the reader opens. In splash
 * mode (the default when the intent has no "splash_mode" extra) it loads preferences, checks GCM
 * registration and shows the splash image; otherwise it shows only a progress view. onWatchGCM
 * polls GCMIntentService.mStatus on the main thread and, once it is true, starts an
 * AsyncLibraryThread. That thread reports back through AsyncLibraryHandler, and
 * onAsyncLibraryFinish then reads its mResult, mCancelled and mError fields to either proceed
 * through complete or show one of the dialogs built in onCreateDialog.
 */
package jp.co.zenbelor.zippogirl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gcm.GCMRegistrar;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.data.Preferences;
import jp.co.zenbelor.zippogirl.misc.AsyncDeviceThread;
import jp.co.zenbelor.zippogirl.misc.AsyncLibraryThread;
import jp.co.zenbelor.zippogirl.misc.OpenHelper;

public class SplashActivity extends Activity {
    //-----------------------------------------------------------------------------------------
    //
    // ▼▼▼ 【定数】 ▼▼▼
    //
    //-----------------------------------------------------------------------------------------

    /** 短い待ち時間（ミリ秒） */
    private static final int SHORT_SLEEP = 210;

    /** 長い待ち時間（ミリ秒） */
    private static final int LONG_SLEEP = 720;

    /** ダイアログのID */
    private static final int DLG_ERROR = 1;
    /**
     * Each id selects the message and the button actions that onCreateDialog attaches.
     */
    private static final int DLG_CANCELLED = 2;
    private static final int DLG_OUTDATED = 3;
    private static final int DLG_EMPTY = 4;

    //-----------------------------------------------------------------------------------------
    //
    // ▼▼▼ 【メンバ変数】 ▼▼▼
    //
    //-----------------------------------------------------------------------------------------

    /** スプラッシュ画面モードか？ */
    private boolean mIsSplash;

    /** ライブラリ更新処理 */
    private AsyncLibraryThread mAsyncLibraryThread;

    //----------------------------------------------------------------------------------
    //
    // ▼▼▼ onKeyDown ▼▼▼
    //
    // 　　 back キーを押した場合は、ライブラリ更新処理をキャンセルするよう指示する。
    //
    // 　引数:  int keyCode　　　　キーコード
    // 　　　　 KeyEvent keyEvent　キーイベント
    // 　戻値:  boolean　　　　　　イベントを処理したか？
    //
    //----------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        boolean ret = true;

        // While an update thread runs, back only raises its cancel flag and is consumed, so the
        // screen stays until the thread reports. Before the thread is created, or once it has
        // ended, back falls through and closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mAsyncLibraryThread != null && mAsyncLibraryThread.isAlive()) {
            mAsyncLibraryThread.mCancelled = true;
        } else {
            ret = super.onKeyDown(keyCode, keyEvent);
        }

        return ret;
    }


    //----------------------------------------------------------------------------------
    //
    // ▼▼▼ onCreate ▼▼▼
    //
    // 　　 アクティビティの作成を実行する。
    //
    // 　引数:  Bundle savedInstanceState　　保存されたインスタンスの状態
    // 　戻値:  なし
    //
    //----------------------------------------------------------------------------------
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        //---------------------- ＜初期化＞ ----------------------
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Defaults the result to cancelled, so a caller sees RESULT_OK only when complete(true)
        // runs outside splash mode.
        setResult(Activity.RESULT_CANCELED);
        mAsyncLibraryThread = null;

        //---------------------- ＜GCM 登録＞ ----------------------
        mIsSplash = getIntent().getBooleanExtra("splash_mode", true);
        if (mIsSplash) {
            // Clears the shared GCM state first, so that polling cannot start the update on a
            // status left over from an earlier run.
            GCMIntentService.mRegistrationId = null;
            GCMIntentService.mStatus = false;
        }
        if (mIsSplash) {
            try {
                // A failed preference load is ignored and startup continues.
                Preferences.getInstance().load(this);
            } catch (Exception e) {}

            try {
                Context context = getApplicationContext();
                GCMRegistrar.checkDevice(context);
                GCMRegistrar.checkManifest(context);
                String regId = GCMRegistrar.getRegistrationId(context);
                // With no stored registration id, a registration request is sent and mStatus stays
                // false, so polling keeps waiting until mStatus is set true elsewhere.
                if (regId.equals("")) {
                    GCMIntentService.mRegistrationId = null;
                    GCMIntentService.mStatus = false;
                    GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
                } else {
                    // With an id already stored, polling can start the library update on its first
                    // tick.
                    GCMIntentService.mRegistrationId = regId;
                    GCMIntentService.mStatus = true;
                }
            } catch (Exception e) {
                GCMIntentService.mRegistrationId = null;
                // On any GCM failure mStatus is still set true, so the update proceeds without
                // waiting. Because the id is null, onAsyncLibraryFinish later skips the device
                // thread.
                GCMIntentService.mStatus = true;
                Log.d("GCM", e.toString());
            }

            // In splash mode the progress view stays hidden until the first poll tick shows it,
            // LONG_SLEEP ms later. In the other mode the splash image is hidden instead.
            findViewById(R.id.progress_view).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.splash_image).setVisibility(View.INVISIBLE);
        }

        //---------------------- ＜ライブラリ更新＞ ----------------------
        if (mIsSplash) {
            this.onWatchGCM(LONG_SLEEP);
        } else {
            this.onWatchGCM(SHORT_SLEEP);
        }
    }

    //----------------------------------------------------------------------------------
    //
    // ▼▼▼ onCreateDialog ▼▼▼
    //
    // 　　 メッセージを表示するダイアログを作成する。
    //
    // 　引数:  id　　ダイアログの種類 ID
    // 　戻値:  Dialog　　作成されたダイアログオブジェクト
    //
    //----------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(final int id) {
        String buf = null;
        Dialog dialog = null;
        AlertDialog.Builder builder;

        if (id == DLG_ERROR) {
            buf = getResources().getString(R.string.msg_async_library_error);
            String error = "";
            if (mAsyncLibraryThread != null) {
                error = mAsyncLibraryThread.mError;
            }
            // The resource string is used as a format pattern with the thread's error text as its
            // argument. That text is "" when no thread exists yet.
            buf = String.format(buf, error);
        } else if (id == DLG_CANCELLED) {
            buf = getResources().getString(R.string.msg_async_library_cancelled);
        } else if (id == DLG_OUTDATED) {
            buf = getResources().getString(R.string.msg_library_outdated);
        } else if (id == DLG_EMPTY) {
            buf = getResources().getString(R.string.msg_library_empty);
        }

        if (buf != null) {
            builder = new AlertDialog.Builder(this);
            builder.setMessage(buf);
            if (id == DLG_ERROR) {
                // The error dialog offers a choice: yes starts a fresh update through retry, and
                // no falls back to the local library through disconnect.
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes,
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(final DialogInterface dialog, final int which) {
                                               retry();
                                           }
                                       })
                    .setNegativeButton(android.R.string.no,
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(final DialogInterface dialog, final int which) {
                                               disconnect();
                                           }
                                       });
            } else {
                builder.setIcon(android.R.drawable.ic_dialog_info);
                if (id == DLG_CANCELLED) {
                    // After a cancel there is no retry. OK goes straight to the local-library
                    // check in disconnect.
                    builder.setPositiveButton(android.R.string.ok,
                                              new DialogInterface.OnClickListener() {
                                                  public void onClick(final DialogInterface dialog, final int which) {
                                                      disconnect();
                                                  }
                                              });
                } else if (id == DLG_OUTDATED) {
                    builder.setPositiveButton(android.R.string.ok,
                                              new DialogInterface.OnClickListener() {
                                                  public void onClick(final DialogInterface dialog, final int which) {
                                                      // An outdated but non-empty library still proceeds,
                                                      // just as a successful update does.
                                                      complete(true);
                                                  }
                                              });
                } else {
                    builder.setPositiveButton(android.R.string.ok,
                                              new DialogInterface.OnClickListener() {
                                                  public void onClick(final DialogInterface dialog, final int which) {
                                                      // An empty library ends the screen without
                                                      // proceeding, leaving the RESULT_CANCELED set in
                                                      // onCreate.
                                                      complete(false);
                                                  }
                                              });
                }
            }
            dialog = builder.create();
        } else {
            // Ids other than the four above fall back to the platform's default handling.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    //-----------------------------------------------------------------------------------------
    //
    // ▼▼▼ 【プライベートメソッド】 ▼▼▼
    //
    //-----------------------------------------------------------------------------------------

    private static class AsyncLibraryHandler extends Handler {
        /**
         * Static nested handler that forwards message code 51 to the activity it was given.
         * Because it is created on the main thread, handleMessage runs on that thread.
         */
        private SplashActivity mSplashActivity;

        public AsyncLibraryHandler(final SplashActivity splashActivity) {
            mSplashActivity = splashActivity;
        }

        @Override
        public void handleMessage(final Message msg) {
            // ライブラリ更新処理の完了通知
            if (msg.what == 51) {
                // Other message codes are ignored.
                mSplashActivity.onAsyncLibraryFinish();
            }
        }
    }

    /**
     * Posts one check after timeout ms on the main thread. While GCMIntentService.mStatus is
     * false, it re-posts itself every SHORT_SLEEP ms with no retry limit. Once true, it starts one
     * update thread and stops polling. Once the activity is finishing, it stops and starts nothing.
     */
    private void onWatchGCM(final int timeout) {
        // Created on the main thread, so the runnable executes there and may touch views and
        // fields directly.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    if (GCMIntentService.mStatus) {
                        // Each update run gets a new handler and thread, and the field is replaced
                        // so the back key and onAsyncLibraryFinish see the current run.
                        Handler handler = new AsyncLibraryHandler(SplashActivity.this);
                        mAsyncLibraryThread = new AsyncLibraryThread(SplashActivity.this, handler);
                        mAsyncLibraryThread.start();
                    } else {
                        SplashActivity.this.onWatchGCM(SHORT_SLEEP);
                    }

                    // Shows progress from the first tick onward, whether that tick starts the
                    // update or re-polls.
                    if (findViewById(R.id.progress_view).getVisibility() != View.VISIBLE) {
                        findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
                    }
                }
            }, timeout);
    }

    private void onAsyncLibraryFinish() {
        findViewById(R.id.progress_view).setVisibility(View.INVISIBLE);
        // Success proceeds at once. A failure shows the cancelled dialog if the back key raised
        // the flag, and otherwise shows the error dialog.
        if (mAsyncLibraryThread.mResult) {
            complete(true);
        } else {
            if (mAsyncLibraryThread.mCancelled) {
                showDialog(DLG_CANCELLED);
            } else {
                showDialog(DLG_ERROR);
            }
        }

        // Runs after every finished update, successful or not, but only when a registration id was
        // obtained.
        if (GCMIntentService.mRegistrationId != null) {
            AsyncDeviceThread asyncDeviceThread = new AsyncDeviceThread(null);
            asyncDeviceThread.start();
        }
    }

    /**
     * Repeats the start sequence from onWatchGCM without polling, because mStatus was already true
     * for the first run.
     */
    private void retry() {
        Handler handler = new AsyncLibraryHandler(this);
        mAsyncLibraryThread = new AsyncLibraryThread(this, handler);
        mAsyncLibraryThread.start();
        findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
    }

    private void disconnect() {
        OpenHelper openHelper = new OpenHelper(this);
        // Counts the books stored locally to decide whether the app can continue offline. For
        // example, 0 books shows the empty dialog and 5 books shows the outdated one.
        int count = Book.count(openHelper.getReadableDatabase());
        // The helper is closed right after counting, since only the number is needed.
        openHelper.close();

        if (count == 0) {
            showDialog(DLG_EMPTY);
        } else {
            showDialog(DLG_OUTDATED);
        }
    }

    /**
     * continuity true means proceed. In splash mode that opens BookActivity, and otherwise it
     * returns RESULT_OK to the caller. In both cases the activity finishes.
     */
    private void complete(final boolean continuity) {
        if (continuity) {
            if (mIsSplash) {
                Intent intent = new Intent(this, BookActivity.class);
                startActivity(intent);

                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                // Stores the default display's width and height in the preferences singleton,
                // taken at the moment the book screen is launched.
                Preferences.getInstance().mWindowSize = new Point(display.getWidth(), display.getHeight());
            } else {
                setResult(Activity.RESULT_OK);
            }
        }

        finish();
    }
}
