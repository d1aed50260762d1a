/*
 * Runs the login screen: it checks the typed mobile number and password, then posts them with the
 * device IDs and a messaging registration id. On success it saves the returned user data and opens
 * HomeActivity. onCreate takes reg_id from Preferences, or starts registration on a background
 * thread when none is stored. It also reads the device IDs, requesting permissions when that read
 * throws. LoginOperation reads these fields only when it runs, so the request sends whatever
 * values they hold at that moment.
 */
package com.norsatra.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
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
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btnLogin, btnRegister;
    private TextView txtShow;
    private EditText etPassword, etMobileNo;
    private GoogleCloudMessaging gcm;
    /**
     * Static and volatile because the registration thread writes it while the main thread and
     * LoginOperation's background work read it; it starts empty.
     */
    public static volatile String reg_id = "";
    private String Password = "", MobileNo = "";
    /**
     * Records whether reading the device ID threw; it is null until imeiNumberGetMethod first
     * runs.
     */
    private Boolean isPermission;
    /**
     * Each field is sent empty unless filled. MobileImi2 is filled only on devices that report two
     * phone slots, and McAddress only by MacAddressGet.
     */
    private String MobileImi1 = "", MobileImi2 = "", McAddress = "";
    private TextInputLayout mobileInputLayout, password_input_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViews();

        Utils.keyBoardHide(btnLogin, this);

        setTitle(getString(R.string.Login));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // GetRegisterID returns at once with the current reg_id while its thread fetches a new
        // one, so on a first start reg_id stays empty until that thread writes it.
        if (Preferences.getGCMID().equals("")) {
            reg_id = GetRegisterID(this);
        } else {
            reg_id = Preferences.getGCMID();
        }

        imeiNumberGetMethod();
    }

    private void findViews() {
        txtShow = (TextView) findViewById(R.id.txtShow);
        password_input_layout = (TextInputLayout) findViewById(R.id.password_input_layout);
        etPassword = (EditText) findViewById(R.id.etPassword);
        mobileInputLayout = (TextInputLayout) findViewById(R.id.mobile_input_layout);
        etMobileNo = (EditText) findViewById(R.id.etMobileNo);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnRegister = (Button) findViewById(R.id.btnRegister);

        txtShow.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
    }

    /**
     * Reads the device ID and, if that throws, requests permissions instead. With access, it reads
     * per-slot IDs: both slots when getPhoneCount is 2, and slot 0 otherwise.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void imeiNumberGetMethod() {
        try {
            MobileImi1 = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            isPermission = true;
        } catch (Exception e) {
            e.printStackTrace();
            isPermission = false;
        }
        if (isPermission) {
            try {
                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                Log.e("Mobile", "Single or Dula Sim " + manager.getPhoneCount());
                Log.e("Mobile", "Defualt device ID " + manager.getDeviceId());
                try {
                    if (manager.getPhoneCount() == 2) {
                        MobileImi1 = manager.getDeviceId(0);
                        MobileImi2 = manager.getDeviceId(1);
                    } else {
                        MobileImi1 = manager.getDeviceId(0);
                    }

                    Log.e("MobileImi1", "Single 1 " + MobileImi1);
                    Log.e("MobileImi2", "Single 2 " + MobileImi2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (NoClassDefFoundError error) {
                error.printStackTrace();
            } catch (NoSuchMethodError error) {
                error.printStackTrace();
            }
        } else {
            marshmallowPermission();
        }
    }

    public void marshmallowPermission() {
        permissionGetDialog();
    }

    private void permissionGetDialog() {
        // Request code 110 is what onRequestPermissionsResult matches to handle the answer.
        ActivityCompat.requestPermissions(LoginActivity.this, Utils.marshMallowPermissionList, 110);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 110:
                // Only the first result is checked. A denial asks again at once only while the
                // system still shows the request, so a permanent denial ends the asking.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isPermission = true;
                    // Once granted, reading again fills the IMEI fields before any login request.
                    imeiNumberGetMethod();
                } else {
                    isPermission = false;
                    if (permissions.length > 0 && shouldShowRequestPermissionRationale(permissions[0])) {
                        permissionGetDialog();
                    }
                }
                break;
        }
    }

    /**
     * Starts a thread that gets a GCM registration id and stores it through Preferences, then
     * returns reg_id before that thread finishes. The thread registers when GCMRegistrar reports
     * no server registration or when that check throws. A failed attempt falls through to further
     * register calls, and if the last one throws, the current reg_id is saved and the thread ends.
     */
    private String GetRegisterID(Context context) {

        try {
            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (gcm == null) {
                            // Created lazily, so gcm is reused by later registrations.
                            gcm = GoogleCloudMessaging.getInstance(context);
                        }

                        try {
                            if (!GCMRegistrar.isRegisteredOnServer(LoginActivity.this)) {
                                reg_id = gcm.register(Utils.GOOGLE_SENDER_ID);
                            }
                        } catch (Exception e) {
                            reg_id = gcm.register(Utils.GOOGLE_SENDER_ID);
                        }
                    } catch (Exception e) {
                        try {
                            reg_id = gcm.register(Utils.GOOGLE_SENDER_ID);
                        } catch (Exception ex) {
                            Preferences.setGCMID(reg_id);
                            return;
                        }
                    }

                    try {
                        Preferences.setGCMID(reg_id);
                    } catch (Exception ex) {
                    }
                    Preferences.setGCMID(reg_id);
                }
            });
            // Start Thread
            mThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return reg_id;
    }

    private void MacAddressGet() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        McAddress = wInfo.getMacAddress();

        // With no MAC reported, twelve zeros are used. Otherwise colons are removed, e.g.
        // aa:bb:cc:dd:ee:ff becomes aabbccddeeff, giving 12 characters either way.
        if (McAddress == null) {
            McAddress = "000000000000";
        } else {
            McAddress = McAddress.replace(":", "");
        }
        Log.d("Mac Address==>", "==>" + McAddress);
    }


    @Override
    public void onClick(View v) {
        if (v == btnLogin) {
            Password = etPassword.getText().toString().trim();
            MobileNo = etMobileNo.getText().toString().trim();

            // Checks run in order and stop at the first failure: an empty number, then a number
            // not exactly 10 characters after trimming, then an empty password. Each failure shows
            // an error on one field and clears the other's; "98765" fails the length check even
            // with a password filled in.
            if (MobileNo.isEmpty()) {
                password_input_layout.setErrorEnabled(false);
                mobileInputLayout.setError(getString(R.string.enter_mobileno));
                requestFocus(etMobileNo);
            } else if (MobileNo.length() != 10) {
                password_input_layout.setErrorEnabled(false);
                mobileInputLayout.setError(getString(R.string.enter_mobileno10));
                requestFocus(etMobileNo);
            } else if (Password.isEmpty()) {
                mobileInputLayout.setErrorEnabled(false);
                password_input_layout.setError(getString(R.string.enter_password));
                requestFocus(etPassword);
            } else {
                Utils.keyBoardHide(etMobileNo, this);
                password_input_layout.setErrorEnabled(false);
                mobileInputLayout.setErrorEnabled(false);
                etPassword.setError(null);
                etMobileNo.setError(null);
                // The request starts only when Utils reports a network.
                if (Utils.isNetworkAvailable(this, true)) {
                    new LoginOperation().execute();
                }
            }
        } else if (v == btnRegister) {
            // Opens RegisterActivity, and finish removes this screen.
            Intent i = new Intent(this, RegisterActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else if (v == txtShow) {
            // The label decides the toggle: "Show" means the password is hidden now, so the tap
            // reveals it and relabels the button "Hide".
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
            // The keyboard is forced up only when the field actually took focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Shows the progress dialog and posts the form values, device IDs and reg_id to
     * Constants.check_login off the main thread. On a true flag it saves the user data, the four
     * key arrays, the user id, the balance prefixed with the rs string and the server's gcm id,
     * then opens HomeActivity.
     */
    private class LoginOperation extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.pdialog(LoginActivity.this);
        }

        @Override
        protected String doInBackground(Void... params) {

            final HashMap<String, String> KeyParams = new HashMap<>();
            KeyParams.put(Constants.mob_imei, MobileImi1);
            KeyParams.put(Constants.mob_imei2, MobileImi2);
            KeyParams.put(Constants.mobile_no, MobileNo);
            KeyParams.put(Constants.user_password, Password);
            KeyParams.put(Constants.gcm_id, reg_id);

            String result = Utils.ResponsePostMethod(Constants.check_login, KeyParams);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before parsing, so the dialog closes on every reply.
            Utils.pdialog_dismiss();

            try {
                //parse json data
                JSONObject Response = new JSONObject(result);
                if (Response.getString(Constants.flag).equals("true")) {
                    // The data object is saved whole; HomeActivity's share reads the user name and
                    // mobile number from it.
                    Preferences.setUserDetails(Response.getJSONObject(Constants.data).toString());
                    Preferences.setKey1(Response.getJSONArray(Constants.key1).toString());
                    Preferences.setKey2(Response.getJSONArray(Constants.key2).toString());
                    Preferences.setKey3(Response.getJSONArray(Constants.key3).toString());
                    Preferences.setKey4(Response.getJSONArray(Constants.key4).toString());
                    Preferences.setUserId(Response.getJSONObject(Constants.data).getString(Constants.unique_id));
                    Preferences.setMainBalance(getString(R.string.rs) + Response.getString(Constants.balance));
                    // The id returned by the server replaces the one this screen fetched or
                    // loaded.
                    Preferences.setGCMID(Response.getString(Constants.gcm_id));

                    Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // A reply that is not JSON or lacks a key gets a request-failed toast. An
                // IOException can come only from the Preferences writes, and is just printed.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.request_failed, Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
