package com.lanviza.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The update screen: offers the new version's download (upgradeUrl, opened by the system) and,
 * unless the upgrade is mandatory, a way out.
 */
public class AutoUpdateActivity extends Activity {

    /**
     * Told when the update could not be started or was declined.
     */
    public interface Callback {
        void onUpdateFailed();

        void onUpdateDeclined();
    }

    /**
     * Static, so all instances share it. It stays set until replaced and may be null, hence the
     * null checks.
     */
    private static Callback callback;

    public static void setCallback(Callback listener) {
        callback = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // A missing extra counts as not mandatory, which adds the "Not now" button.
        boolean mandatory = intent.getBooleanExtra("isUpgradeMandatory", false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        // A missing appName or newVersion shows up as "null" in the text.
        message.setText(intent.getStringExtra("appName") + " " + intent.getStringExtra("newVersion") + " is available.");
        layout.addView(message);

        Button update = new Button(this);
        update.setText("Update");
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A null or unparseable upgradeUrl, or no app that can open it, reaches the
                    // catch and reports onUpdateFailed.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("upgradeUrl"))));
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onUpdateFailed();
                    }
                }
                // The screen closes whether or not the link opened.
                finish();
            }
        });
        layout.addView(update);

        if (!mandatory) {
            Button later = new Button(this);
            later.setText("Not now");
            later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onUpdateDeclined();
                    }
                    finish();
                }
            });
            layout.addView(later);
        }
        setContentView(layout);
    }
}
