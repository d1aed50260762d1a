package com.norsatra.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norsatra.R;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Withdraws an amount of the balance to the wallet named by the "WalletName" extra. The request
 * (wallet_request) lowers the balance; it is then confirmed under its id (wallet_verification).
 */
public class WalletRequestActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout banner1;
    private TextView tvTotalBalance;
    private TextInputLayout mobileTextInputLayout, amountTextInputLayout;
    private EditText etMobileNumber, etAmount;
    private Button btnSendRequest;
    /**
     * Read on the background thread; set on the main thread before the task starts.
     */
    private String WalletName = "", MobileNumber = "", Amount = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_request);

        // Taken only from the intent and sent as wallet_name with every request.
        WalletName = getIntent().getStringExtra("WalletName");
        setTitle(WalletName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        banner1 = (LinearLayout) findViewById(R.id.banner1);
        tvTotalBalance = (TextView) findViewById(R.id.tvTotalBalance);
        mobileTextInputLayout = (TextInputLayout) findViewById(R.id.mobile_text_input_layout);
        etMobileNumber = (EditText) findViewById(R.id.etMobileNumber);
        amountTextInputLayout = (TextInputLayout) findViewById(R.id.amount_text_input_layout);
        etAmount = (EditText) findViewById(R.id.etAmount);
        btnSendRequest = (Button) findViewById(R.id.btnSendRequest);
        btnSendRequest.setOnClickListener(this);

        Utils.FullScreenAdLoad(1, getApplicationContext());
        Utils.BannerAdLoad(6, banner1, getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.checkFullscreen = true;
        // Reloaded from preferences on each resume, so a balance stored elsewhere shows here.
        tvTotalBalance.setText(Preferences.getMainBalance());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.checkFullscreen = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, even when validation then fails.
        Utils.keyBoardHide(btnSendRequest, this);
        MobileNumber = etMobileNumber.getText().toString().trim();
        Amount = etAmount.getText().toString().trim();
        mobileTextInputLayout.setErrorEnabled(false);
        amountTextInputLayout.setErrorEnabled(false);
        if (MobileNumber.isEmpty()) {
            mobileTextInputLayout.setError(getString(R.string.enter_mobileno));
            requestFocus(etMobileNumber);
        } else if (MobileNumber.length() != 10) {
            mobileTextInputLayout.setError(getString(R.string.enter_mobileno10));
            requestFocus(etMobileNumber);
        } else if (Amount.isEmpty()) {
            amountTextInputLayout.setError(getString(R.string.enter_amount));
            requestFocus(etAmount);
        } else if (Utils.isNetworkAvailable(this, true)) {
            new WalletRequestOperation().execute();
        }
    }

    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Stores and shows the balance of a reply that carries one, with the R.string.rs prefix.
     */
    private void showBalance(JSONObject Response) throws JSONException {
        // A reply without a balance leaves the stored and shown balance unchanged.
        if (Response.has(Constants.balance)) {
            Preferences.setMainBalance(getString(R.string.rs) + Response.getString(Constants.balance));
            tvTotalBalance.setText(Preferences.getMainBalance());
        }
    }

    private class WalletRequestOperation extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.pdialog(WalletRequestActivity.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            HashMap<String, String> KeyParams = new HashMap<String, String>();
            KeyParams.put(Constants.user_unique_id, Preferences.getUserId());
            KeyParams.put(Constants.wallet_name, WalletName);
            KeyParams.put(Constants.transaction_mobile, MobileNumber);
            KeyParams.put(Constants.amount, Amount);
            return Utils.ResponsePostMethod(Constants.wallet_request, KeyParams);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Utils.pdialog_dismiss();
            try {
                JSONObject Response = new JSONObject(result);
                Toast.makeText(getApplicationContext(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                if (Response.getString(Constants.flag).equals("true")) {
                    // Only the amount is cleared; the mobile number stays for the next request.
                    etAmount.setText("");
                    showBalance(Response);
                    // A reply lacking data.id throws here, after the amount was cleared and the
                    // balance updated, so no verification is sent.
                    new WalletVerificationOperation(Response.getJSONObject(Constants.data).getString(Constants.id)).execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class WalletVerificationOperation extends AsyncTask<Void, Void, String> {

        private String requestId;

        /**
         * The id is fixed at construction; the verification runs without a progress dialog.
         */
        WalletVerificationOperation(String id) {
            requestId = id;
        }

        @Override
        protected String doInBackground(Void... params) {
            HashMap<String, String> KeyParams = new HashMap<String, String>();
            KeyParams.put(Constants.user_unique_id, Preferences.getUserId());
            KeyParams.put(Constants.id, requestId);
            return Utils.ResponsePostMethod(Constants.wallet_verification, KeyParams);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject Response = new JSONObject(result);
                // Only failures are shown; the balance from the reply is applied either way.
                if (!Response.getString(Constants.flag).equals("true")) {
                    Toast.makeText(getApplicationContext(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                }
                showBalance(Response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
