/*
 * Shows the app information screen; onCreate only sets the activity_information layout.
 */
package jp.co.zenbelor.zippogirl;

import android.app.Activity;
import android.os.Bundle;

/**
 * アプリの情報
 */
public class InformationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
    }
}
