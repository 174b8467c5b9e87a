package jp.co.zenbelor.zippogirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherShowsSplashLayoutWithProgressHiddenUntilFirstCheck() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.splash_image));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_image).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_view).getVisibility());
    }
}
