/*
 * Shows the offers from the App_List endpoint that are not yet installed on the device.
 * downloadAppCode takes a fresh list of installed package names into packageNameList and then
 * starts DownloadOperation. That task posts the user id in the background and, back on the UI
 * thread, drops every returned entry whose package_name appears in that list before handing the
 * rest to DownloadApplicationAdapter. Loads run on view creation, on refresh taps and on a resume
 * after Utils.isInstall was raised; only the first and last rebuild the package list.
 */
package com.norsatra.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.norsatra.R;
import com.norsatra.adapter.DownloadApplicationAdapter;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAppFragment extends Fragment {
    private ListView lvDownloadApp;
    /**
     * Package names of installed apps from the latest downloadAppCode call; the filters in
     * onPostExecute and jsonObjectAdd compare against it.
     */
    private ArrayList<String> packageNameList;
    /**
     * Entries the list shows; onPostExecute replaces it before parsing, so a failed or rejected
     * response leaves it empty and the no-data panel visible.
     */
    private ArrayList<JSONObject> downloadAppList;

    private LinearLayout llytNodata;
    private ImageButton ibtnRefresh;

    public DownloadAppFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_app, container, false);
        findViews(view);
        downloadAppCode();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Utils.isInstall is static state read here and cleared below, so one raised flag causes
        // exactly one reload and one report.
        if (Utils.isInstall) {
            // This must come before the contains check: downloadAppCode rebuilds packageNameList
            // synchronously, so the newly installed package is only in the list after this call.
            downloadAppCode();
            // The app DownloadApplicationAdapter sent the user to is credited once it is installed.
            if (packageNameList.contains(Utils.package_name)) new Utils.DownloadApplicationOperation(Utils.package_name, "1", "").execute();
            Utils.isInstall = false;
        }
        // Each fragment in this package sets this static flag on resume and clears it on destroy.
        Utils.checkFullscreen = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.checkFullscreen = false;
    }

    /**
     * Replaces packageNameList on the UI thread, then fetches only if Utils.isNetworkAvailable
     * passes; otherwise the list view keeps whatever adapter it already had.
     */
    private void downloadAppCode() {
        packageNameList = new ArrayList<String>();
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = getActivity().getPackageManager();
        //get a list of installed apps.
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            packageNameList.add(packageInfo.packageName);
        }

        if (Utils.isNetworkAvailable(getActivity(), true)) {
            // execute() uses AsyncTask's default serial executor, while the refresh button uses
            // THREAD_POOL_EXECUTOR, so a refresh can run alongside a load still in flight.
            new DownloadOperation().execute();
        }
    }

    /**
     * Shows Utils.pdialog on the UI thread, posts in the background, then parses, filters and
     * updates the views on the UI thread.
     */
    private class DownloadOperation extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.pdialog(getActivity());
        }

        @Override
        protected String doInBackground(Void... params) {
            String result;
            // Creating HashMap
            HashMap<String, String> KeyParams = new HashMap<>();
            KeyParams.put(Constants.user_unique_id, Preferences.getUserId());
            result = Utils.ResponsePostMethod(Constants.App_List, KeyParams);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Dismissed before parsing, so the dialog closes even when the body is not valid
                // JSON.
                Utils.pdialog_dismiss();
                try {
                    downloadAppList = new ArrayList<JSONObject>();
                    JSONObject Response = new JSONObject(result);
                    // Success is the string "true" in flag; any other value shows the server's
                    // message as a toast and leaves downloadAppList empty.
                    if (Response.getString(Constants.flag).equals("true")) {
                        JSONArray jAppArr = Response.getJSONArray(Constants.data);
                        for (int i = 0; i < jAppArr.length(); i++) {
                            JSONObject jObj = jAppArr.getJSONObject(i);
                            Boolean isAppShow = true;

                            // This is a linear scan for every server entry, which costs entries ×
                            // packages comparisons. For example, 20 entries and 150 installed
                            // packages take up to 3000 equals calls. An entry without package_name
                            // matches no package and is shown.
                            for (int j = 0; j < packageNameList.size(); j++) {
                                if (jObj.optString(Constants.package_name).equals(packageNameList.get(j))) {
                                    isAppShow = false;
                                    break;
                                }
                            }

                            // Example: with com.a and com.b installed and entries for com.b and
                            // com.c, only the com.c entry reaches the adapter.
                            if (isAppShow) {
                                downloadAppList.add(jObj);
                            }
                        }
                        DownloadApplicationAdapter adapter = new DownloadApplicationAdapter(getActivity(), downloadAppList);
                        lvDownloadApp.setAdapter(adapter);
                    } else {
                        Toast.makeText(getActivity(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after either branch and after a JSONException, so every path that adds
                // no entry shows the no-data panel.
                if (downloadAppList.size() == 0) {
                    llytNodata.setVisibility(View.VISIBLE);
                } else {
                    llytNodata.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one entry from the four values under the app name, amount, package name and url keys,
     * and appends it to downloadAppList under the same installed-package filter used in
     * onPostExecute. It needs both lists to be non-null, which findViews ensures.
     */
    private void jsonObjectAdd(String name, String ammount, String package_name, String url) {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put(Constants.app_name, name);
            jObj.put(Constants.amount, ammount);
            jObj.put(Constants.package_name, package_name);
            jObj.put(Constants.url, url);

            Boolean isAppShow = true;
            for (int i = 0; i < packageNameList.size(); i++) {
                if (jObj.getString(Constants.package_name).equals(packageNameList.get(i))) {
                    isAppShow = false;
                    break;
                }
            }

            if (isAppShow) {
                downloadAppList.add(jObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void findViews(View rootView) {
        // Both lists start empty so the filter and size checks have non-null lists before the
        // first fetch returns.
        packageNameList = new ArrayList<String>();
        downloadAppList = new ArrayList<JSONObject>();
        lvDownloadApp = (ListView) rootView.findViewById(R.id.lvDownloadApp);
        llytNodata = (LinearLayout) rootView.findViewById(R.id.llytNodata);
        ibtnRefresh = (ImageButton) rootView.findViewById(R.id.ibtnRefresh);
        ibtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(getActivity(), true)) {
                    // Refresh does not rebuild packageNameList, so filtering uses the snapshot
                    // from the last downloadAppCode call.
                    new DownloadOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }
}
