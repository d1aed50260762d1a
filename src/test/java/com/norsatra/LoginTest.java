package com.norsatra;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norsatra.activity.HomeActivity;
import com.norsatra.activity.LoginActivity;
import com.norsatra.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    @Test
    public void startShowsLoginWhichRefusesBadInputAndLogsIn() throws Exception {
        backend.addAccount("Test User", "9000000001", "secret", "");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(app.getString(R.string.Login), login.getTitle().toString());
        EditText mobile = login.findViewById(R.id.etMobileNo);
        EditText password = login.findViewById(R.id.etPassword);
        // A password with no mobile number must show the mobile error first.
        password.setText("wrong");
        ViewGroup mobileLayout = login.findViewById(R.id.mobile_input_layout);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(app.getString(R.string.enter_mobileno), error(mobileLayout));
        // Five digits must fail the ten-digit check.
        mobile.setText("90000");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(app.getString(R.string.enter_mobileno10), error(mobileLayout));
        mobile.setText("9000000001");
        login.findViewById(R.id.btnLogin).performClick();
        // A valid number with the wrong password reaches the backend and is refused by toast. The
        // field error must be gone and no user stored.
        await(() -> "Invalid mobile number or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(null, error(mobileLayout));
        assertFalse(login.isFinishing());
        assertTrue(Preferences.getUserId().isEmpty());

        password.setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        await(login::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Preferences.getUserId().isEmpty());
    }

    @Test
    public void permanentlyDeniedPhonePermissionIsNotAskedAgain() throws Exception {
        // With READ_PHONE_STATE denied, the login screen asks for it when created.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Every requested permission comes back denied. The last request staying the same object
        // means no new request was made.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertSame(asked, shadowOf(login).getLastRequestedPermission());
    }

    /** The error a TextInputLayout shows under its field, or null. */
    private static String error(ViewGroup layout) {
        // The error is taken as the layout's last child when that is a TextView but not an
        // EditText; otherwise there is none.
        View last = layout.getChildAt(layout.getChildCount() - 1);
        return last instanceof EditText || !(last instanceof TextView) ? null : ((TextView) last).getText().toString();
    }
}
