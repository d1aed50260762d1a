package com.norsatra;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norsatra.activity.HomeActivity;
import com.norsatra.activity.QueryHistoryActivity;
import com.norsatra.utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** My group, download apps, notifications and queries, each after a login against the backend stand-in. */
public class ScreensTest extends AppTestCase {

    private static final String MOBILE = "9000000001";

    @Test
    public void myGroupListsWhoJoinedWithTheReferralCode() throws Exception {
        logIn(MOBILE, "secret");
        // Only accounts registered with MOBILE as referral code belong to the group; the stranger
        // must not appear.
        backend.addAccount("Member One", "9000000002", "pw", MOBILE);
        backend.addAccount("Stranger", "9000000003", "pw", "");
        HomeActivity home = openFromDrawer(R.id.nav_MyGroup).get();
        await(() -> home.findViewById(R.id.llytNetwork).getVisibility() == View.VISIBLE);
        // The list's first child holds the member rows, so its child count is the member count.
        View rows = ((ViewGroup) home.findViewById(R.id.networkListView)).getChildAt(0);
        assertEquals(1, ((ViewGroup) rows).getChildCount());
        assertEquals("Member One 9000000002", ((TextView) rows.findViewById(R.id.tvMemberName)).getText() + " "
                + ((TextView) rows.findViewById(R.id.tvMemberMobile)).getText());
    }

    @Test
    public void downloadAppCreditsTheInstallOnReturn() throws Exception {
        logIn(MOBILE, "secret");
        install("com.example.shayari");
        ActivityController<HomeActivity> controller = openFromDrawer(R.id.nav_DownloadApp);
        HomeActivity home = controller.get();
        ListView apps = home.findViewById(R.id.lvDownloadApp);
        await(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 3);
        View row = apps.getAdapter().getView(0, null, apps);
        assertEquals("Quick Notes", ((TextView) row.findViewById(R.id.tvAppName)).getText().toString());
        row.findViewById(R.id.btnDownloadApp).performClick();
        Intent market = shadowOf(home).getNextStartedActivity();
        // Action and uri are compared as one string so a failure shows both.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.example.quicknotes", market.getAction() + " " + market.getData());

        // Installing it while away and coming back must credit Rs. 2.00 and drop it from the list,
        // 3 rows to 2.
        install("com.example.quicknotes");
        // Walks the full lifecycle of leaving for the market and coming back.
        controller.pause().stop().restart().start().resume();
        await(() -> "Rs. 2.00".equals(Preferences.getMainBalance()) && apps.getAdapter().getCount() == 2);
        assertEquals("2.00", backend.balance(MOBILE));
    }

    @Test
    public void notificationsListTheNewsAlsoWhenOpenedFromAPush() throws Exception {
        logIn(MOBILE, "secret");
        // Opened as from a push, home goes straight to the notifications list and its title.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("isFromNotification", true)).setup().get();
        ListView news = home.findViewById(R.id.lvNotification);
        await(() -> news.getAdapter() != null && news.getAdapter().getCount() == 4);
        assertEquals(app.getString(R.string.Notifications), home.getTitle().toString());
        // Index 1 is the second news item.
        assertEquals("New tones added this week: Dhol Beat and Sitar Alarm.", news.getAdapter().getItem(1));
    }

    @Test
    public void querySentIsListedInTheHistory() throws Exception {
        logIn(MOBILE, "secret");
        HomeActivity home = openFromDrawer(R.id.nav_Query).get();
        home.findViewById(R.id.btnSaveQuery).performClick();
        // An empty query is refused with a toast before any request.
        assertEquals(app.getString(R.string.enter_query), ShadowToast.getTextOfLatestToast());
        ((EditText) home.findViewById(R.id.etQuery)).setText("When is my wallet paid?");
        home.findViewById(R.id.btnSaveQuery).performClick();
        // The field is cleared once the query is saved.
        await(() -> ((EditText) home.findViewById(R.id.etQuery)).getText().length() == 0);

        home.findViewById(R.id.btnQueryHistory).performClick();
        // The history screen is built from the intent home started.
        QueryHistoryActivity history = Robolectric.buildActivity(QueryHistoryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = history.findViewById(R.id.lvQueryHistory);
        await(() -> list.getAdapter() != null);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("When is my wallet paid? pending", ((TextView) row.findViewById(R.id.tvQuery)).getText() + " "
                + ((TextView) row.findViewById(R.id.tvQueryStatus)).getText());
    }

    /**
     * Registers the package with the shadow package manager so installed-app checks find it;
     * applicationInfo is set as well for lookups that return it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
