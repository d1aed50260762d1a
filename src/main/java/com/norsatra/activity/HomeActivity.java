/*
 * Runs the main screen: a toolbar and a navigation drawer around one content frame that shows the
 * fragment chosen in the drawer, with the toolbar title set to that screen's name. onCreate starts
 * on the notifications screen when the launching intent carries isFromNotification, and on the
 * home screen otherwise. onNavigationItemSelected swaps screens and loads ads through Utils with
 * per-screen numbers, or shares an invite text, or opens the logout dialog. isBackFlag links
 * drawer choices to Back handling: while it is set, Back returns to home instead of closing.
 * Logout wipes the stored user data in Preferences and restarts at LoginActivity in a fresh task.
 */
package com.norsatra.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norsatra.R;
import com.norsatra.fragment.AboutUsFragment;
import com.norsatra.fragment.DownloadAppFragment;
import com.norsatra.fragment.HomeFragment;
import com.norsatra.fragment.NetworkFragment;
import com.norsatra.fragment.NotificationFragment;
import com.norsatra.fragment.QueryFragment;
import com.norsatra.fragment.RechargeFragment;
import com.norsatra.fragment.WalletFragment;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the fragment last passed to makeFragmentVisible; each screen switch replaces it with a
     * new instance rather than reusing one.
     */
    private Fragment currentFragment;
    /**
     * True when Back should lead to home rather than close. Opening from a notification sets it,
     * and so does any drawer choice except home, share and logout, even when the chosen screen is
     * already showing.
     */
    private Boolean isBackFlag = false;
    /**
     * Kept so onBackPressed can re-check the first menu item when it returns to home.
     */
    private NavigationView navigationView;
    /**
     * Static, so it holds the view from the most recent onCreate; onDestroy clears it while it is
     * still that instance's view.
     */
    public static LinearLayout banner1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // syncState after registering the toggle makes the toolbar icon match the drawer's current
        // open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.format(new Date());

        // Assigned before any ad call so the banner loads here and in onNavigationItemSelected use
        // this instance's view.
        banner1 = (LinearLayout) findViewById(R.id.banner1);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // get intent data
        String strName = "";
        // A notification launch opens the notifications screen and sets isBackFlag, so the first
        // Back shows home instead of closing the app.
        if (getIntent().getBooleanExtra("isFromNotification", false)) {
            strName = getString(R.string.Notifications);
            isBackFlag = true;
            currentFragment = new NotificationFragment();
        } else {
            strName = getString(R.string.Home);
            currentFragment = new HomeFragment();
        }
        setTitle(strName);
        makeFragmentVisible(currentFragment, strName);
        // Ads load with number 0 whichever screen starts; the drawer also uses 0 for home.
        Utils.FullScreenAdLoad(0, this);
        Utils.BannerAdLoad(0, banner1, getApplicationContext());
    }

    /**
     * Back first closes an open drawer. Otherwise, with isBackFlag set, it shows home, re-checks
     * menu item 0 and clears the flag, so a second Back closes the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        if (isBackFlag) {
            currentFragment = new HomeFragment();
            makeFragmentVisible(currentFragment, getString(R.string.Home));
            // The check mark is reset by menu position, taking item 0 as the home entry.
            navigationView.getMenu().getItem(0).setChecked(true);
            isBackFlag = false;
        } else {
            finish();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping the static reference keeps it from holding this destroyed activity's view. A
        // newer instance's banner is a different object, so the identity test leaves it in place.
        if (banner1 == findViewById(R.id.banner1)) {
            banner1 = null;
        }
        super.onDestroy();
    }

    /**
     * Both orientations request sensor portrait, so once this callback runs, the screen stays
     * portrait whichever way up the device is held.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Each screen entry acts only when the toolbar title differs from that screen's name. A new
     * screen loads a full-screen ad and a banner with its own numbers, then shows a fresh
     * fragment. Share and logout act on every tap.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Set before the branches. Share and logout clear it again below, and home also clears it
        // inside its branch.
        isBackFlag = id != R.id.nav_Home;
        item.setChecked(true);
        ActionBar actionBar = getSupportActionBar();

        // The test relies on makeFragmentVisible having set the title to this same localized
        // string. Example: on Wallet, choosing Wallet again fails its title test, matches no other
        // branch, and only the drawer closes.
        if (id == R.id.nav_Home && !actionBar.getTitle().equals(getString(R.string.Home))) {

            Utils.FullScreenAdLoad(0, this);
            Utils.BannerAdLoad(0, banner1, getApplicationContext());
            isBackFlag = false;
            currentFragment = new HomeFragment();
            makeFragmentVisible(currentFragment, getString(R.string.Home));
        } else if (id == R.id.nav_Recharge && !actionBar.getTitle().equals(getString(R.string.Recharge))) {
            Utils.FullScreenAdLoad(3, this);
            Utils.BannerAdLoad(3, banner1, getApplicationContext());
            currentFragment = new RechargeFragment();
            makeFragmentVisible(currentFragment, getString(R.string.Recharge));
        } else if (id == R.id.nav_MyGroup && !actionBar.getTitle().equals(getString(R.string.MyGroup))) {
            Utils.FullScreenAdLoad(4, this);
            Utils.BannerAdLoad(4, banner1, getApplicationContext());
            currentFragment = new NetworkFragment();
            makeFragmentVisible(currentFragment, getString(R.string.MyGroup));
        } else if (id == R.id.nav_DownloadApp && !actionBar.getTitle().equals(getString(R.string.DownloadApp))) {
            Utils.FullScreenAdLoad(0, this);
            Utils.BannerAdLoad(5, banner1, getApplicationContext());
            currentFragment = new DownloadAppFragment();
            makeFragmentVisible(currentFragment, getString(R.string.DownloadApp));
        } else if (id == R.id.nav_Wallet && !actionBar.getTitle().equals(getString(R.string.Wallet))) {
            Utils.FullScreenAdLoad(1, this);
            Utils.BannerAdLoad(6, banner1, getApplicationContext());
            currentFragment = new WalletFragment();
            makeFragmentVisible(currentFragment, getString(R.string.Wallet));
        } else if (id == R.id.nav_Notifications && !actionBar.getTitle().equals(getString(R.string.Notifications))) {
            Utils.FullScreenAdLoad(2, this);
            Utils.BannerAdLoad(7, banner1, getApplicationContext());
            currentFragment = new NotificationFragment();
            makeFragmentVisible(currentFragment, getString(R.string.Notifications));
        } else if (id == R.id.nav_ShareApp) {
            isBackFlag = false;
            try {
                // Holds the data object saved by LoginActivity on successful login.
                final JSONObject jObjUserDetail = new JSONObject(Preferences.getUserDetails());
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // Marks the share target so that resetting this task from the launcher drops it.
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                share.putExtra(Intent.EXTRA_TEXT, "Hii! Your Friend "
                        + jObjUserDetail.getString(Constants.user_name)
                        + " has invited you to join "
                        + getString(R.string.app_name)
                        + ".\nSignup and get unlimited Rupees in Your Application Wallet."
                        + "Install with Refer Code:"
                        + jObjUserDetail.getString(Constants.mobile_no)
                        + "\n" + "link:https://play.google.com/store/apps/details?id="
                        + getPackageName() + "&referrer="
                        + jObjUserDetail.getString(Constants.mobile_no));
                // createChooser shows the app picker on every share, rather than a remembered
                // default.
                startActivity(Intent.createChooser(share, "Share App Link"));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_Query && !actionBar.getTitle().equals(getString(R.string.Query))) {
            Utils.FullScreenAdLoad(3, this);
            Utils.BannerAdLoad(8, banner1, getApplicationContext());
            currentFragment = new QueryFragment();
            makeFragmentVisible(currentFragment, getString(R.string.Query));
        } else if (id == R.id.nav_AboutUs && !actionBar.getTitle().equals(getString(R.string.AboutUs))) {
            Utils.FullScreenAdLoad(4, this);
            Utils.BannerAdLoad(9, banner1, getApplicationContext());
            currentFragment = new AboutUsFragment();
            makeFragmentVisible(currentFragment, getString(R.string.AboutUs));
        } else if (id == R.id.nav_Logout) {
            isBackFlag = false;
            LogoutDialog();
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // Returning true, after the drawer closes, marks the tapped item as selected for every
        // choice, including ones that changed nothing.
        return true;
    }

    /**
     * Gets the share message from the server while Utils shows a progress dialog. On a true flag,
     * it appends the stored mobile number and opens the share picker. Otherwise it shows the
     * server's message in a toast.
     */
    private class GetShareAppText extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.pdialog(HomeActivity.this);
        }

        @Override
        protected String doInBackground(Void... params) {

            // Only the app name is posted, under Constants.application_name, to
            // Constants.ApplicationShareMsg.
            final HashMap<String, String> KeyParams = new HashMap<>();
            KeyParams.put(Constants.application_name, getString(R.string.app_name));
            String result = Utils.ResponsePostMethod(Constants.ApplicationShareMsg, KeyParams);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The outer try also catches errors from reading the stored user details, which can
            // throw more than JSONException.
            try {
                // Dismissed before parsing, so the dialog closes even when the reply is not valid
                // JSON.
                Utils.pdialog_dismiss();
                try {
                    JSONObject Response = new JSONObject(result);
                    final JSONObject jObjUserDetail = new JSONObject(Preferences.getUserDetails());
                    // The flag is compared as the string "true", not as a JSON boolean.
                    if (Response.getString(Constants.flag).equals("true")) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                        // add a subject
                        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                        share.putExtra(Intent.EXTRA_TEXT, Response.getJSONObject(Constants.data).getString(Constants.message) + " " + jObjUserDetail.getString(Constants.mobile_no));
                        startActivity(Intent.createChooser(share, "Share App Link"));
                    } else {
                        Toast.makeText(getApplicationContext(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues one pop for each current back-stack entry ahead of the new transaction. It then
     * replaces the content frame and records that transaction under the screen name. It also sets
     * the title that onNavigationItemSelected compares against.
     */
    private void makeFragmentVisible(Fragment fragment, String strName) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        fragmentManager.beginTransaction().replace(R.id.nav_contentframe, fragment).addToBackStack(strName).commit();
        setTitle(strName);
    }

    private void LogoutDialog() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The dialog takes 90% of the screen width; on a 1080-pixel-wide display that is (int)
        // 972.0 = 972 pixels.
        int width = (int) (metrics.widthPixels * .9);

        final Dialog pDialog = new Dialog(HomeActivity.this, R.style.PauseDialog);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        pDialog.setContentView(R.layout.dialog_logout_account);
        pDialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setLayout runs before show, and the soft-input mode is applied to the window after it is
        // shown.
        pDialog.show();
        pDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final Button btnYes = (Button) pDialog.findViewById(R.id.btnYes);
        final Button btnNo = (Button) pDialog.findViewById(R.id.btnNo);
        LinearLayout lytLogout = (LinearLayout) pDialog.findViewById(R.id.lytLogout);

        // Click event for dialog yes button
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Clears the stored user details, user id and four key lists, and resets the
                    // balance to "0". CLEAR_TASK with NEW_TASK then starts LoginActivity with no
                    // earlier screen of this task under it, and finish ends this one.
                    pDialog.cancel();
                    Preferences.setUserDetails("");
                    Preferences.setUserId("");
                    Preferences.setMainBalance("0");
                    Preferences.setKey1("");
                    Preferences.setKey2("");
                    Preferences.setKey3("");
                    Preferences.setKey4("");
                    Intent intent = new Intent(HomeActivity.this,
                            LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Click event for dialog no button
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pDialog.cancel();
            }
        });
    }
}
