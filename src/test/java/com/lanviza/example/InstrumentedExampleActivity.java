package com.lanviza.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lanviza.internal.Bootstrap;

/**
 * What an instrumenter makes of an app's activity: its lifecycle, input and intent calls also go
 * to Bootstrap's forwarders. Nothing else.
 */
public class InstrumentedExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super, so Bootstrap sees an activity that is already created.
        Bootstrap.onActivityCreated(this);
        TextView text = new TextView(this);
        text.setText("Instrumented example");
        setContentView(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bootstrap.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bootstrap.onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Bootstrap.onActivityStop(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The forwarder sees each event before the activity dispatches it, and the activity's own
        // return value is kept.
        Bootstrap.onDispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Bootstrap.onDispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // The forwarder gets the intent and request code before the start happens; the options are
        // not passed to it.
        Bootstrap.startActivityForResult(this, intent, requestCode);
        super.startActivityForResult(intent, requestCode, options);
    }
}
