/*
 * Shows the user's earnings summary. Six labels start at the currency symbol plus 0, and when the
 * network is available an AsyncTask posts the stored user ID to the earned-history endpoint. Five
 * totals from the response's data object give the available balance, which is displayed and saved
 * to Preferences. Four key arrays in the same response are saved as JSON text. Ad loading and a
 * shared full-screen flag in Utils follow the activity lifecycle.
 */
package com.norsatra.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norsatra.R;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class EarningReportActivity extends AppCompatActivity {

    private LinearLayout banner1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earning_report);

        setTitle(getString(R.string.EarningReport));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViews();

        Utils.FullScreenAdLoad(4, getApplicationContext());
        // The banner goes into banner1, so findViews must run first.
        Utils.BannerAdLoad(9, banner1, getApplicationContext());

        if (Utils.isNetworkAvailable(this, true)) {
            new EarningReportOperation().execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared flag stays true while this screen is alive and is cleared on destroy, not on
        // pause.
        Utils.checkFullscreen = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.checkFullscreen = false;
    }

    private void findViews() {
        banner1 = (LinearLayout) findViewById(R.id.banner1);

        txtAvailableBalance = (TextView) findViewById(R.id.txtAvailableBalance);
        txtTotalIncome = (TextView) findViewById(R.id.txtTotalIncome);
        txtDownloadAppTotal = (TextView) findViewById(R.id.txtDownloadAppTotal);
        txtReferralIncome = (TextView) findViewById(R.id.txtReferralIncome);
        txtRechargeTotal = (TextView) findViewById(R.id.txtRechargeTotal);
        txtWalletTotal = (TextView) findViewById(R.id.txtWalletTotal);

        // Placeholders, so zero amounts show until the request succeeds, and remain if it fails.
        txtAvailableBalance.setText(getString(R.string.rs) + "0");
        txtTotalIncome.setText(getString(R.string.rs) + "0");
        txtDownloadAppTotal.setText(getString(R.string.rs) + "0");
        txtReferralIncome.setText(getString(R.string.rs) + "0");
        txtRechargeTotal.setText(getString(R.string.rs) + "0");
        txtWalletTotal.setText(getString(R.string.rs) + "0");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * doInBackground runs off the main thread, while the pre and post steps run on it. That is why
     * the dialog and labels are handled there.
     */
    private class EarningReportOperation extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Utils.pdialog(EarningReportActivity.this);

        }

        @Override
        protected String doInBackground(Void... param) {
            HashMap<String, String> KeyParams = new HashMap<String, String>();
            KeyParams.put(Constants.user_unique_id, Preferences.getUserId());

            String result = Utils.ResponsePostMethod(Constants.Earned_Histry, KeyParams);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {

                // It is dismissed first, so the dialog closes even when the parsing below fails.
                Utils.pdialog_dismiss();
                JSONObject Response = new JSONObject(result);
                // flag is compared as the string "true"; any other value shows the server's
                // message instead.
                if (Response.getString(Constants.flag).equals("true")) {

                    // Each total arrives as a string. A non-numeric value throws
                    // NumberFormatException, which the catch below handles.
                    double TotalIncome = Double.valueOf(Response.getJSONObject(Constants.data).getString(Constants.income));
                    double TotalDownloadApp = Double.valueOf(Response.getJSONObject(Constants.data).getString(Constants.download_app));
                    double TotalReferral = Double.valueOf(Response.getJSONObject(Constants.data).getString(Constants.referral));
                    double TotalRecharge = Double.valueOf(Response.getJSONObject(Constants.data).getString(Constants.recharge));
                    double TotalWallet = Double.valueOf(Response.getJSONObject(Constants.data).getString(Constants.wallet_withdrawal));

                    // Income, downloads and referrals add; recharges and withdrawals subtract. For
                    // example, 100 + 20 + 30 - (50 + 25) = 75. The result can be negative.
                    double AvailableBalance = (TotalIncome + TotalDownloadApp + TotalReferral) - (TotalRecharge + TotalWallet);

                    txtTotalIncome.setText(getString(R.string.rs) + Utils.getFormatAndTwoDigit(TotalIncome));
                    txtDownloadAppTotal.setText(getString(R.string.rs) + Utils.getFormatAndTwoDigit(TotalDownloadApp));
                    txtReferralIncome.setText(getString(R.string.rs) + Utils.getFormatAndTwoDigit(TotalReferral));
                    txtRechargeTotal.setText(getString(R.string.rs) + Utils.getFormatAndTwoDigit(TotalRecharge));
                    txtWalletTotal.setText(getString(R.string.rs) + Utils.getFormatAndTwoDigit(TotalWallet));
                    txtAvailableBalance.setText(getString(R.string.rs) + Utils.getFormatAndTwoDigit(AvailableBalance));

                    // The balance is stored already formatted with the currency symbol, so readers
                    // get display text, not a number.
                    Preferences.setMainBalance(getString(R.string.rs) + Utils.getFormatAndTwoDigit(AvailableBalance));
                } else {
                    Toast.makeText(getApplicationContext(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                }

                // Only key1's presence is checked. If key2 to key4 are absent, getJSONArray throws
                // and the request-failed toast shows, although the labels were already updated.
                if (Response.has(Constants.key1)) {
                    Preferences.setKey1(Response.getJSONArray(Constants.key1).toString());
                    Preferences.setKey2(Response.getJSONArray(Constants.key2).toString());
                    Preferences.setKey3(Response.getJSONArray(Constants.key3).toString());
                    Preferences.setKey4(Response.getJSONArray(Constants.key4).toString());
                }

            } catch (Exception e) {
                // Any failure, including unparseable response text, ends with the generic
                // request-failed toast.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.request_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Declared after the task but assigned in findViews, which onCreate calls before the task
     * starts.
     */
    private TextView txtAvailableBalance, txtTotalIncome, txtDownloadAppTotal, txtReferralIncome, txtRechargeTotal, txtWalletTotal;
}
