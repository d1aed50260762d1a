package com.norsatra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsatra.activity.EarningReportActivity;
import com.norsatra.activity.HomeActivity;
import com.norsatra.activity.RechargeHistoryActivity;
import com.norsatra.activity.WalletHistoryActivity;
import com.norsatra.activity.WalletRequestActivity;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import standin.DeviceProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recharge, earning report, recharge history and wallet, each after a login against the backend stand-in. */
public class MoneyTest extends AppTestCase {

    private static final String MOBILE = "9000000001";

    @Test
    public void rechargeWithOperatorAndPickedContact() throws Exception {
        logIn(MOBILE, "secret");
        // The 50 credited here is the balance the recharge checks below run against.
        backend.credit(MOBILE, "income", "50");
        HomeActivity home = openFromDrawer(R.id.nav_Recharge).get();
        home.findViewById(R.id.etOPERATOR).performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        // The popup must carry the screen's window token to attach to the activity's window.
        assertEquals("the popup joins the screen's window", home.getWindow().getDecorView().getWindowToken(),
                ((WindowManager.LayoutParams) popup.getRootView().getLayoutParams()).token);
        ListView operators = popup.findViewById(R.id.lstvw);
        // Position 3 of the operator list is AIRTEL.
        operators.performItemClick(null, 3, 3);
        assertEquals("AIRTEL", text(home, R.id.etOPERATOR));

        // Saving with no mobile number shows the error as the layout's last child.
        home.findViewById(R.id.btnSaveRecharge).performClick();
        ViewGroup mobileLayout = home.findViewById(R.id.mobile_text_input_layout);
        assertEquals(app.getString(R.string.enter_mobileno), ((TextView) mobileLayout.getChildAt(mobileLayout.getChildCount() - 1)).getText().toString());

        home.findViewById(R.id.ibtnContactPick).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        Uri contact = DeviceProviders.addContact("Ravi", "+91 98765 43210");
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("9876543210", text(home, R.id.etMobileNumber));

        ((EditText) home.findViewById(R.id.etAmount)).setText("80");
        home.findViewById(R.id.btnSaveRecharge).performClick();
        // 80 is more than the 50 balance and is refused. 20 then succeeds, leaving 30.00 on screen
        // and on the backend.
        await(() -> "Insufficient balance. Your balance is Rs. 50.00".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        ((EditText) home.findViewById(R.id.etAmount)).setText("20");
        home.findViewById(R.id.btnSaveRecharge).performClick();
        await(() -> "Rs. 30.00".equals(text(home, R.id.tvTotalBalance)));
        assertEquals("Recharge of Rs. 20.00 for 9876543210 is successful", ShadowToast.getTextOfLatestToast());
        assertEquals("30.00", backend.balance(MOBILE));
    }

    @Test
    public void earningReportTotalsWhatWasEarnedAndSpent() throws Exception {
        logIn(MOBILE, "secret");
        backend.credit(MOBILE, "income", "10.25");
        backend.credit(MOBILE, "download_app", "2");
        // A member referred by MOBILE. The Rs. 5 referral total below follows from it.
        backend.addAccount("Member", "9000000002", "pw", MOBILE);
        // Spends 3 on a recharge and 4 on a wallet request before the report opens.
        post(Constants.Recharge, Constants.mobile_number, MOBILE, Constants.amount, "3", Constants.operator_name, "IDEA");
        post(Constants.wallet_request, Constants.wallet_name, "Paytm", Constants.transaction_mobile, MOBILE, Constants.amount, "4");
        EarningReportActivity report = Robolectric.buildActivity(EarningReportActivity.class).setup().get();
        await(() -> "Rs. 10.25".equals(text(report, R.id.txtAvailableBalance)));
        // Expected in order: income 10.25, downloads 2, referral 5, recharges 3 and wallet 4.
        assertEquals("Rs. 10.25 Rs. 2 Rs. 5 Rs. 3 Rs. 4", text(report, R.id.txtTotalIncome) + " " + text(report, R.id.txtDownloadAppTotal)
                + " " + text(report, R.id.txtReferralIncome) + " " + text(report, R.id.txtRechargeTotal) + " " + text(report, R.id.txtWalletTotal));
    }

    @Test
    public void rechargeHistoryListsRechargesWithLogo() throws Exception {
        logIn(MOBILE, "secret");
        RechargeHistoryActivity history = Robolectric.buildActivity(RechargeHistoryActivity.class).setup().get();
        // An empty history shows the no-data view first.
        await(() -> history.findViewById(R.id.llytNodata).getVisibility() == View.VISIBLE);
        backend.credit(MOBILE, "income", "50");
        post(Constants.Recharge, Constants.mobile_number, "9876543210", Constants.amount, "10", Constants.operator_name, "VODAFONE");
        history.findViewById(R.id.ibtnRefresh).performClick();
        await(() -> history.findViewById(R.id.historyListView).getVisibility() == View.VISIBLE);
        View row = ((ViewGroup) ((ViewGroup) history.findViewById(R.id.historyListView)).getChildAt(0)).getChildAt(0);
        assertEquals("9876543210", ((TextView) row.findViewById(R.id.txtMobile)).getText().toString());
        assertEquals(R.drawable.vodafone, shadowOf(((ImageView) row.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, history.findViewById(R.id.llytNodata).getVisibility());

        post(Constants.Recharge, Constants.mobile_number, "9876543211", Constants.amount, "10", Constants.operator_name, "IDEA");
        // The refresh runs on the AsyncTask pool. This waits for it without running the looper,
        // until a task has completed and none is active.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        history.findViewById(R.id.ibtnRefresh).performClick();
        for (long end = System.currentTimeMillis() + 20000; pool.getCompletedTaskCount() == done || pool.getActiveCount() > 0; Thread.sleep(25)) {
            assertTrue("refresh not answered in time", System.currentTimeMillis() < end);
        }
        // The looper has not run yet, so the adapter's list must still hold only the old row.
        assertEquals("rows the adapter reads change on the UI thread only", 1, ((List<?>) field(history, "historyList")).size());
        // Running the looper applies the refresh, and both rows show.
        await(() -> ((ViewGroup) ((ViewGroup) history.findViewById(R.id.historyListView)).getChildAt(0)).getChildCount() == 2);
    }

    @Test
    public void historyDateIsTheLocalDayOfTheServerTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // sdf is a static formatter with its own zone. Both it and the default zone are set, and
        // both are restored.
        DateFormat format = (DateFormat) field(Utils.class, "sdf");
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            format.setTimeZone(TimeZone.getDefault());
            assertEquals("2026-12-13 15:00 UTC is 20:30 in India", "13-12-2026", Utils.longToDate("/Date(1797174000000)/"));
        } finally {
            // Restores both, so later tests see the host's zone.
            TimeZone.setDefault(zone);
            format.setTimeZone(zone);
        }
    }

    @Test
    public void walletRequestLowersBalanceAndShowsPendingInHistory() throws Exception {
        logIn(MOBILE, "secret");
        backend.credit(MOBILE, "income", "50");
        HomeActivity home = openFromDrawer(R.id.nav_Wallet).get();
        home.findViewById(R.id.btnFreeCharge).performClick();
        WalletRequestActivity request = Robolectric.buildActivity(WalletRequestActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) request.findViewById(R.id.etMobileNumber)).setText("9876543210");
        ((EditText) request.findViewById(R.id.etAmount)).setText("20");
        request.findViewById(R.id.btnSendRequest).performClick();
        // The 20 leaves the balance at once, even though the request is still pending: 50 - 20 =
        // 30.00.
        await(() -> "Rs. 30.00".equals(text(request, R.id.tvTotalBalance)));

        home.findViewById(R.id.btnWalletHistory).performClick();
        WalletHistoryActivity history = Robolectric.buildActivity(WalletHistoryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = history.findViewById(R.id.lvWalletHistory);
        await(() -> list.getAdapter() != null);
        // The row is built straight from the adapter instead of being read from the laid-out list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("FreeCharge Rs. 20.00", ((TextView) row.findViewById(R.id.tvWalletType)).getText() + " "
                + ((TextView) row.findViewById(R.id.tvAmount)).getText());
        assertEquals(R.drawable.icon_pending, shadowOf(((ImageView) row.findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId());
        assertEquals("30.00", backend.balance(MOBILE));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Posts as the logged-in user through the app's own request method, e.g. to spend before a report. */
    private static void post(String path, String... keysAndValues) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // Sends as the logged-in user. A later pair with the same key would replace this id.
        params.put(Constants.user_unique_id, Preferences.getUserId());
        // Arguments are key then value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Utils.ResponsePostMethod(path, params);
    }
}
