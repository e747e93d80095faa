/*
 * Shows a full-screen splash layout and, after MainActivity.SPLASH_DURATION milliseconds, starts
 * MainActivity and closes itself. A Timer drives the hand-over, carrying along any "new-message"
 * map from the launching intent. onDestroy cancels that timer.
 */
package com.beltator.abs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
    protected Typeface tfNormal;
    protected Typeface tfBold;

    TextView tvZonCon;
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this and the
        // fullscreen flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        timer = new Timer();
        // The task runs on the Timer's own background thread, not the UI thread, once the delay
        // has passed.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                // Pass on a pending message, if any
                final Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // The cast assumes the extra is a HashMap of strings. If the intent has other
                    // extras but no "new-message", h is null and a null extra is forwarded.
                    HashMap<String, String> h = (HashMap<String, String>) getIntent().getSerializableExtra("new-message");
                    intent.putExtra("new-message", h);
               
                }

                startActivity(intent);
                // Finishing removes the splash from the back stack, so Back in MainActivity does
                // not return here.
                finish();

            }
        }, MainActivity.SPLASH_DURATION);// splash delay

        // Font setup
        tfNormal = Typeface.createFromAsset(getAssets(), "NotoSans-Regular.ttf");
        tfBold = Typeface.createFromAsset(getAssets(), "NotoSans-Bold.ttf");

        tvZonCon = (TextView)findViewById(R.id.tv_zoncon);
        tvZonCon.setTypeface(tfNormal);
        tvZonCon.setShadowLayer(2, 1, 1, getResources().getColor(R.color.black));
        tvZonCon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // The label is styled first but then hidden, so it takes no space unless something shows
        // it again.
        tvZonCon.setVisibility(View.GONE);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the timer's thread, and a pending hand-over when the user left the splash.
        timer.cancel();
    }
}
