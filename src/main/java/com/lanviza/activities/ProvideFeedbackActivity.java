package com.lanviza.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.SessionService;
import com.lanviza.StringTable;
import com.lanviza.api.ApiClient;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The feedback screen: the tester types a text, which is sent with the screenshot of the moment
 * the feedback started.
 */
public class ProvideFeedbackActivity extends Activity {

    /** True while this screen is in front. */
    public static boolean isActive = false;

    private int feedbackId;
    private Map feedback;
    private EditText text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SessionService never issues -1, so a missing extra finds no stored feedback.
        feedbackId = getIntent().getIntExtra(StringTable.FEEDBACK_ID_EXTRA, -1);
        feedback = SessionService.getInstance().getFeedback(feedbackId);
        if (feedback == null && getIntent().hasExtra(StringTable.EXTRA_SESSION_TOKEN)) {
            // opened by Bootstrap (instrumented builds): the session comes in the extras
            feedback = new HashMap();
            feedback.put(StringTable.LABEL_KEY, getIntent().getStringExtra(StringTable.EXTRA_SESSION_TOKEN));
            // Stored as a Float. send() turns it into text, e.g. 12.5 gives "12.5".
            feedback.put(StringTable.ELAPSED_KEY, getIntent().getFloatExtra(StringTable.EXTRA_SESSION_TIME, 0));
            feedback.put(StringTable.API_CLIENT_KEY, new ApiClient(getIntent().getStringExtra(StringTable.EXTRA_SERVER_ENDPOINT)));
        }
        // With neither a stored feedback nor a session token there is nothing to send, so the
        // screen closes at once.
        if (feedback == null) {
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Your feedback");
        text = new EditText(this);
        text.setMinLines(4);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a map built from extras the id matched no stored entry, so this removes
                // nothing.
                SessionService.getInstance().cancelFeedback(feedbackId);
                finish();
            }
        });
        layout.addView(title);
        layout.addView(text);
        layout.addView(send);
        layout.addView(cancel);
        setContentView(layout);
    }

    private void send() {
        RequestParams params = new RequestParams();
        // The value under LABEL_KEY is sent as the session token.
        params.put("sessionToken", (String) feedback.get(StringTable.LABEL_KEY));
        params.put("text", text.getText().toString());
        params.put("timestamp", String.valueOf(feedback.get(StringTable.ELAPSED_KEY)));
        Object screenName = feedback.get(StringTable.SCREEN_NAME_KEY);
        if (screenName != null) {
            params.put("screenName", screenName.toString());
        }
        Bitmap screenshot = (Bitmap) feedback.get(StringTable.SCREENSHOT_KEY);
        if (screenshot != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality argument, so 100 does not change the output.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, png);
            params.putStream("screenshot", new ByteArrayInputStream(png.toByteArray()), "screenshot.png", "image/png");
        }

        ((ApiClient) feedback.get(StringTable.API_CLIENT_KEY)).sendFeedback(params, new ResponseHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                Log.e("LanviZa", "Failed to send user feedback: " + content, error);
            }
        });
        // Removal and finish do not wait for the send result. A failure is only logged.
        SessionService.getInstance().cancelFeedback(feedbackId);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Static, so it reflects whichever instance last resumed or paused.
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }
}
