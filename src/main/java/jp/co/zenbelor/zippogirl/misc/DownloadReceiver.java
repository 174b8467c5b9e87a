/*
 * Turns the download service's broadcasts into listener calls, choosing success or failure from
 * the boolean "download_result" extra.
 */
package jp.co.zenbelor.zippogirl.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadReceiver extends BroadcastReceiver {
    private OnEventListener 				mOnEventListener;
    
    public interface OnEventListener {
        public void onDownloadSuccess(Intent intent);
        public void onDownloadFailuer(Intent intent);
    }
    
    public DownloadReceiver(OnEventListener onEventListener) {
    	super();
    	this.mOnEventListener = onEventListener;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as false, so such an intent counts as a failure.
        boolean 		result = intent.getBooleanExtra("download_result", false);

        // With no listener, the broadcast is dropped.
        if (mOnEventListener != null) {
	        if (result) {
	        	mOnEventListener.onDownloadSuccess(intent);
	        } else {
	        	mOnEventListener.onDownloadFailuer(intent);
	        }
        }
    }
}
