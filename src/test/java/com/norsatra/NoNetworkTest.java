package com.norsatra;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.norsatra.activity.LoginActivity;
import com.norsatra.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NoNetworkTest extends AppTestCase {

    @Test
    public void alertShowsInsteadOfRequest() throws Exception {
        backend.addAccount("Test User", "9000000001", "secret", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Both network types are marked disconnected, so the login sees no connection
            // whichever type it asks about.
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        ((EditText) login.findViewById(R.id.etMobileNo)).setText("9000000001");
        ((EditText) login.findViewById(R.id.etPassword)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        // Runs anything the click posted to the main thread, so the alert exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.intertnet_not_connected),
                ((TextView) alert.findViewById(R.id.txtErrorDesc)).getText().toString());
        // Lets queued requests finish first, so the checks below would also catch a login sent
        // despite the alert.
        awaitQueuedRequests();
        assertFalse(login.isFinishing());
        // An empty user id means no session was stored.
        assertTrue(Preferences.getUserId().isEmpty());
    }
}
