/*
 * Shows the splash layout, runs a five-second ArcView sweep from its starting angle to 360
 * degrees, and then closes itself with finish() once the six-second Delay has passed.
 */
package com.obledex.rummy;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity{

    /**
     * Milliseconds before finish() is called.
     */
    long Delay = 6000;

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_activity);

        Timer splashTimer = new Timer();

        ArcView arcView = (ArcView) findViewById(R.id.arcView);

        ArcAngleAnimation animation = new ArcAngleAnimation(arcView, 360);

        animation.setDuration(5000);
        arcView.startAnimation(animation);

        // The task runs on the Timer's own background thread, one second after the 5000ms
        // animation ends.
        TimerTask closeSplash = new TimerTask() {
            @Override
            public void run() {
                // Close the splash screen
                finish();
            }
        };

        // Start timer
        splashTimer.schedule(closeSplash, Delay);
    }
}
