package com.norsatra;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.norsatra.activity.HomeActivity;
import com.norsatra.activity.LoginActivity;
import com.norsatra.fragment.DownloadAppFragment;
import com.norsatra.fragment.HomeFragment;
import com.norsatra.fragment.NetworkFragment;
import com.norsatra.fragment.NotificationFragment;
import com.norsatra.fragment.QueryFragment;
import com.norsatra.fragment.RechargeFragment;
import com.norsatra.fragment.WalletFragment;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTestCase {

    @Test
    public void eachItemOpensItsScreenAndBackReturnsHome() throws Exception {
        HomeActivity home = openHome("9000000001", "secret");
        // Titles and screen classes are paired by index.
        String[] titles = {"Recharge", "My Group", "Download Apps", "Wallet", "Notifications", "Query"};
        Class<?>[] screens = {RechargeFragment.class, NetworkFragment.class, DownloadAppFragment.class,
                WalletFragment.class, NotificationFragment.class, QueryFragment.class};
        for (int i = 0; i < titles.length; i++) {
            pick(home, titles[i]);
            assertEquals(titles[i], home.getTitle().toString());
            assertTrue(titles[i], screens[i].isInstance(screen(home)));
            // Back from any drawer screen returns to Home, not out of the activity.
            home.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Home", home.getTitle().toString());
            assertTrue(screen(home) instanceof HomeFragment);
            // The next pick starts only after Home's loading dialog has closed.
            await(() -> !Utils.dialog.isShowing());
        }
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // With the drawer open, back only closes it. The second back then finishes Home.
        home.onBackPressed();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void shareInviteAboutUsAndLogOut() throws Exception {
        HomeActivity home = openHome("9000000001", "secret");
        pick(home, "About Us");
        assertEquals("About Us", home.getTitle().toString());
        assertEquals(app.getString(R.string.about_us_text),
                ((TextView) ((android.widget.ScrollView) screen(home).getView()).getChildAt(0)).getText().toString());
        pick(home, "Share App");
        // Share starts a chooser, and the invite is the intent it wraps in EXTRA_INTENT.
        Intent invite = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("Test User has invited you"));
        // The refer code is the logged-in user's mobile number.
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("Refer Code:9000000001"));
        pick(home, "Logout");
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnYes).performClick();
        assertEquals("", Preferences.getUserId());
        assertEquals("", Preferences.getUserDetails());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /** Opens the drawer and taps the row of this title; waits while the new screen loads. */
    private static void pick(HomeActivity home, String title) throws InterruptedException {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ArrayList<View> rows = new ArrayList<>();
        // Rows are found by their text, so this depends on the menu titles. The first match is
        // tapped.
        home.findViewById(R.id.nav_view).findViewsWithText(rows, title, View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !Utils.dialog.isShowing());
    }

    private static Fragment screen(HomeActivity home) {
        return home.getFragmentManager().findFragmentById(R.id.nav_contentframe);
    }
}
