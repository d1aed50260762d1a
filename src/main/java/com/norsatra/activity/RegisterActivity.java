package com.norsatra.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norsatra.R;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration in two steps: the entered mobile number is sent an OTP (generate_otp), then the
 * account is created with that OTP, the referral code and the device ids (user_registration). On
 * success the session is stored as the login stores it and Home opens.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btnGetOtp, btnRegister, btnLogin;
    private TextView txtShow;
    private EditText etName, etMobileNo, etPassword, etReferralCode, etOtp;
    private TextInputLayout name_input_layout, mobileInputLayout, password_input_layout, otp_input_layout;
    /**
     * Read on the background thread; set on the main thread before each task starts.
     */
    private String Name = "", MobileNo = "", Password = "", ReferralCode = "", Otp = "";
    /**
     * These stay "" when reading the device ids throws; the second is read only when the device
     * reports two phone slots.
     */
    private String MobileImi1 = "", MobileImi2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        findViews();

        setTitle(getString(R.string.Register));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // A stored referral code (Preferences.getReferMobileNo) is offered as the default.
        etReferralCode.setText(Preferences.getReferMobileNo());
        // The login screen already asked for the phone permission; without it the ids stay "".
        try {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            MobileImi1 = manager.getDeviceId(0);
            if (manager.getPhoneCount() == 2) {
                MobileImi2 = manager.getDeviceId(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        name_input_layout = (TextInputLayout) findViewById(R.id.name_input_layout);
        etName = (EditText) findViewById(R.id.etName);
        mobileInputLayout = (TextInputLayout) findViewById(R.id.mobile_input_layout);
        etMobileNo = (EditText) findViewById(R.id.etMobileNo);
        password_input_layout = (TextInputLayout) findViewById(R.id.password_input_layout);
        etPassword = (EditText) findViewById(R.id.etPassword);
        txtShow = (TextView) findViewById(R.id.txtShow);
        etReferralCode = (EditText) findViewById(R.id.etReferralCode);
        otp_input_layout = (TextInputLayout) findViewById(R.id.otp_input_layout);
        etOtp = (EditText) findViewById(R.id.etOtp);
        btnGetOtp = (Button) findViewById(R.id.btnGetOtp);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnLogin = (Button) findViewById(R.id.btnLogin);

        txtShow.setOnClickListener(this);
        btnGetOtp.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
    }

    /**
     * Checks name, mobile and password in that order and shows only the first failure.
     */
    private boolean isFormValid() {
        // Besides validating, this copies the trimmed inputs into the fields the background tasks
        // send, so it must run before each task starts.
        Name = etName.getText().toString().trim();
        MobileNo = etMobileNo.getText().toString().trim();
        Password = etPassword.getText().toString().trim();
        ReferralCode = etReferralCode.getText().toString().trim();
        // All four errors, OTP included, are cleared first so only the current failure is shown.
        name_input_layout.setErrorEnabled(false);
        mobileInputLayout.setErrorEnabled(false);
        password_input_layout.setErrorEnabled(false);
        otp_input_layout.setErrorEnabled(false);
        if (Name.isEmpty()) {
            name_input_layout.setError(getString(R.string.enter_name));
            requestFocus(etName);
        } else if (MobileNo.isEmpty()) {
            mobileInputLayout.setError(getString(R.string.enter_mobileno));
            requestFocus(etMobileNo);
        } else if (MobileNo.length() != 10) {
            mobileInputLayout.setError(getString(R.string.enter_mobileno10));
            requestFocus(etMobileNo);
        } else if (Password.isEmpty()) {
            password_input_layout.setError(getString(R.string.enter_password));
            requestFocus(etPassword);
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == btnGetOtp) {
            // Requesting an OTP needs the whole form valid, not just the mobile number.
            if (isFormValid()) {
                Utils.keyBoardHide(etMobileNo, this);
                if (Utils.isNetworkAvailable(this, true)) {
                    new GenerateOtpOperation().execute();
                }
            }
        } else if (v == btnRegister) {
            // The form is validated again, so fields edited after the OTP was sent go out with
            // their current values; the OTP is checked last.
            if (isFormValid()) {
                Otp = etOtp.getText().toString().trim();
                if (Otp.isEmpty()) {
                    otp_input_layout.setError(getString(R.string.enter_otp));
                    requestFocus(etOtp);
                } else {
                    Utils.keyBoardHide(etOtp, this);
                    if (Utils.isNetworkAvailable(this, true)) {
                        new RegisterOperation().execute();
                    }
                }
            }
        } else if (v == btnLogin) {
            Intent i = new Intent(this, LoginActivity.class);
            // With CLEAR_TOP an existing LoginActivity in the task is reused and the activities
            // above it are removed; finish() removes this screen as well.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else if (v == txtShow) {
            // The label text is the only record of the toggle state, so it must match
            // R.string.Show exactly.
            if (txtShow.getText().toString().equals(getString(R.string.Show))) {
                txtShow.setText(getString(R.string.Hide));
                etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                txtShow.setText(getString(R.string.Show));
                etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private class GenerateOtpOperation extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.pdialog(RegisterActivity.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            HashMap<String, String> KeyParams = new HashMap<>();
            KeyParams.put(Constants.mobile_no, MobileNo);
            return Utils.ResponsePostMethod(Constants.generate_otp, KeyParams);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Utils.pdialog_dismiss();
            try {
                JSONObject Response = new JSONObject(result);
                // The server message is shown whether or not the OTP was sent.
                Toast.makeText(getApplicationContext(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                // The flag is compared as the string "true"; any other value counts as failure.
                if (Response.getString(Constants.flag).equals("true")) {
                    // The OTP field and the register button appear once an OTP is on its way.
                    otp_input_layout.setVisibility(View.VISIBLE);
                    btnRegister.setVisibility(View.VISIBLE);
                    requestFocus(etOtp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class RegisterOperation extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.pdialog(RegisterActivity.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            HashMap<String, String> KeyParams = new HashMap<>();
            KeyParams.put(Constants.name, Name);
            KeyParams.put(Constants.mobile_no, MobileNo);
            KeyParams.put(Constants.user_password, Password);
            KeyParams.put(Constants.refrell_code, ReferralCode);
            KeyParams.put(Constants.otp, Otp);
            KeyParams.put(Constants.mob_imei, MobileImi1);
            KeyParams.put(Constants.mob_imei2, MobileImi2);
            // The static LoginActivity.reg_id is read when the request is built, so whatever value
            // it has then is sent.
            KeyParams.put(Constants.gcm_id, LoginActivity.reg_id);
            try {
                // If a device key is missing, that key and the ones after it are left out, but
                // registration is still sent.
                JSONObject device = new JSONObject(Utils.setDeviceInfo(RegisterActivity.this));
                KeyParams.put(Constants.HARDWARE, device.getString(Constants.HARDWARE));
                KeyParams.put(Constants.SERIAL, device.getString(Constants.SERIAL));
                KeyParams.put(Constants.ID, device.getString(Constants.ID));
                KeyParams.put(Constants.ma, device.getString(Constants.ma));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return Utils.ResponsePostMethod(Constants.user_registration, KeyParams);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Utils.pdialog_dismiss();
            try {
                JSONObject Response = new JSONObject(result);
                // A missing key throws part way through, and preferences already written by then
                // stay written.
                if (Response.getString(Constants.flag).equals("true")) {
                    // Stored exactly as LoginActivity stores a login.
                    Preferences.setUserDetails(Response.getJSONObject(Constants.data).toString());
                    Preferences.setKey1(Response.getJSONArray(Constants.key1).toString());
                    Preferences.setKey2(Response.getJSONArray(Constants.key2).toString());
                    Preferences.setKey3(Response.getJSONArray(Constants.key3).toString());
                    Preferences.setKey4(Response.getJSONArray(Constants.key4).toString());
                    Preferences.setUserId(Response.getJSONObject(Constants.data).getString(Constants.unique_id));
                    // Stored with the R.string.rs prefix, the same format WalletRequestActivity
                    // shows and stores.
                    Preferences.setMainBalance(getString(R.string.rs) + Response.getString(Constants.balance));
                    Preferences.setGCMID(Response.getString(Constants.gcm_id));

                    Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
