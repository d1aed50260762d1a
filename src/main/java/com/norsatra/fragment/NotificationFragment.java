/*
 * Shows notification descriptions from the select endpoint in a ListView. findViews prepares the
 * views and an empty list, onCreateView starts NotificationOperation once if the network check
 * passes, and the refresh button starts it again on the thread pool executor. The task keeps only
 * the description string of each data element and gives the strings to NotificationAdapter. The
 * no-data panel is shown whenever the resulting list is empty.
 */
package com.norsatra.fragment;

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
import com.norsatra.adapter.NotificationAdapter;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment {
    private ListView lvNotification;
    /**
     * Replaced at the start of each onPostExecute, so a rejected or unparseable response leaves it
     * empty.
     */
    private ArrayList<String> NotificationList;
    private LinearLayout llytNodata;
    private ImageButton ibtnRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        findViews(view);

        if (Utils.isNetworkAvailable(getActivity(), true)) {
            // execute() uses AsyncTask's default serial executor; refresh taps use
            // THREAD_POOL_EXECUTOR instead.
            new NotificationOperation().execute();
        }
        return view;
    }

    private void findViews(View rootView) {
        NotificationList = new ArrayList<String>();
        lvNotification = (ListView) rootView.findViewById(R.id.lvNotification);
        llytNodata = (LinearLayout) rootView.findViewById(R.id.llytNodata);
        ibtnRefresh = (ImageButton) rootView.findViewById(R.id.ibtnRefresh);
        ibtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(getActivity(), true)) {
                    new NotificationOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
        });
    }

    private class NotificationOperation extends AsyncTask<Void, Void, String> {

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
            KeyParams.put("", "");
            // No user id is sent, unlike the requests in the other fragments here.
            result = Utils.ResponsePostMethod(Constants.select, KeyParams);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                Utils.pdialog_dismiss();
                try {
                    NotificationList = new ArrayList<String>();
                    JSONObject Response = new JSONObject(result);
                    if (Response.getString(Constants.flag).equals("true")) {
                        JSONArray jNotiArr = Response.getJSONArray(Constants.data);
                        for (int i = 0; i < jNotiArr.length(); i++) {
                            // getString throws JSONException when an element has no description,
                            // which stops the loop before the adapter is set. Example: if the
                            // third of five elements lacks it, two descriptions are collected, the
                            // old adapter stays, and the no-data panel is hidden because the size
                            // is two.
                            NotificationList.add(jNotiArr.getJSONObject(i).getString(Constants.description));
                        }
                        NotificationAdapter adapter = new NotificationAdapter(getActivity(), NotificationList);
                        lvNotification.setAdapter(adapter);
                    } else {
                        Toast.makeText(getActivity(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after success, a rejected flag or a JSONException alike, so the panel
                // always matches the list just built.
                if (NotificationList.size() == 0) {
                    llytNodata.setVisibility(View.VISIBLE);
                } else {
                    llytNodata.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.checkFullscreen = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.checkFullscreen = false;
    }
}
