package com.norsatra;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.norsatra.activity.HomeActivity;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads on the home screen through their stand-ins. The app times an ad from the moment it stores
 * with Preferences.setTimer (the wall clock); the tests move that moment back, as if the user had
 * spent that long on the advertiser's side.
 */
public class AdsTest extends AppTestCase {

    private static final String MOBILE = "9000000001";

    @Test
    public void bannerOpenedAndClosedInTimeCreditsTheAccount() throws Exception {
        logIn(MOBILE, "secret");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        AdView banner = (AdView) HomeActivity.banner1.getChildAt(0);
        // The banner is set up through posted work, so the looper is idled before its unit id is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ca-app-pub-3940256099942544/6300978111", banner.getAdUnitId());
        banner.performClick();
        // Pause and resume stand for the return from the advertiser. Closed at once, it must
        // credit nothing.
        home.pause().resume();
        // Any credit request runs on the serial AsyncTask queue. Waiting for it keeps the zero
        // check from passing too early.
        awaitQueuedRequests();
        assertEquals("closed at once: nothing credited", "0.00", backend.balance(MOBILE));
        banner.performClick();
        // Moves the stored start 30 s back, as if the user had stayed 30 s on the ad.
        Preferences.setTimer(Preferences.getTimer() - 30000);
        home.pause().resume();
        await(() -> "Rs. 0.10".equals(Preferences.getMainBalance()));
        assertEquals("0.10", backend.balance(MOBILE));
    }

    @Test
    public void interstitialTappedAndClosedInTimeCreditsTheAccount() throws Exception {
        logIn(MOBILE, "secret");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Pulling storeSecond back by fullShowSecond makes the interstitial due at once. One
        // second of looper time then shows it.
        Utils.storeSecond -= Utils.fullShowSecond;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ViewGroup page = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 taps the ad and child 0 closes it. The timer moves between them, so the close
        // counts as 30 s after the tap.
        page.getChildAt(1).performClick();
        Preferences.setTimer(Preferences.getTimer() - 30000);
        page.getChildAt(0).performClick();
        await(() -> "Rs. 0.10".equals(Preferences.getMainBalance()));
        assertEquals("0.10", backend.balance(MOBILE));
    }
}
