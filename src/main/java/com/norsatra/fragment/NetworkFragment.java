/*
 * Lists the entries returned by the check_network endpoint in a RecyclerView. onCreateView sets up
 * the list and starts NetworkListTask, and the refresh button starts it again. The task posts the
 * user id, stores each element of the data array as its JSON text, and hands those strings to
 * NetworkListAdapter wrapped in an alpha and then a slide-in animation adapter. The host activity
 * is cast to HomeActivity in onAttach and used for the layout manager and adapter. After each
 * result either the no-data panel or the network panel is shown, never both.
 */
package com.norsatra.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norsatra.R;
import com.norsatra.activity.HomeActivity;
import com.norsatra.adapter.AlphaInAnimationAdapter;
import com.norsatra.adapter.NetworkListAdapter;
import com.norsatra.adapter.SlideInRightAnimationAdapter;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkFragment extends Fragment {

    private RecyclerView networkListView;
    private RecyclerView.LayoutManager myLayoutManager;
    private ArrayList<String> networkList;
    private NetworkListAdapter adapter;
    private ImageButton ibtnRefresh;
    private LinearLayout llytNodata, llytNetwork;
    private String unique_id;
    private HomeActivity mainActivity;

    public void setUnique_id(String id) {
        unique_id = id;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a HomeActivity, so this fragment
        // can only be attached there.
        mainActivity = (HomeActivity) activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public NetworkFragment() {
        Log.e("Network", "Method");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network, container, false);
        networkListView = (RecyclerView) view.findViewById(R.id.networkListView);
        llytNodata = (LinearLayout) view.findViewById(R.id.llytNodata);
        llytNetwork = (LinearLayout) view.findViewById(R.id.llytNetwork);
        // Tells RecyclerView its own size does not depend on adapter contents, letting it skip a
        // full layout pass when items change.
        networkListView.setHasFixedSize(true);
        myLayoutManager = new LinearLayoutManager(mainActivity);
        networkListView.setLayoutManager(myLayoutManager);
        // Starts empty so the size check in onPostExecute has a non-null list even if the first
        // response is rejected.
        networkList = new ArrayList<>();

        if (Utils.isNetworkAvailable(getActivity(), true)) {
            // Runs on the thread pool executor, so a refresh tap can run alongside this first
            // load.
            new NetworkListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        view.setFocusableInTouchMode(true);
        view.requestFocus();

        ibtnRefresh = (ImageButton) view.findViewById(R.id.ibtnRefresh);
        ibtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(getActivity(), true)) {
                    new NetworkListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        return view;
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

    private class NetworkListTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dismissed first thing in onPostExecute, before any parsing that could throw.
            Utils.pdialog(getActivity());
        }

        @Override
        protected String doInBackground(Void... params) {
            String result;
            // Creating HashMap
            HashMap<String, String> KeyParams = new HashMap<>();
            KeyParams.put(Constants.unique_id, Preferences.getUserId());
            // The user id from Preferences goes under Constants.unique_id here, while the other
            // fragments send it under Constants.user_unique_id.
            result = Utils.ResponsePostMethod(Constants.check_network, KeyParams);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                Utils.pdialog_dismiss();
                try {
                    JSONObject Response = new JSONObject(result);
                    if (Response.getString(Constants.flag).equals("true")) {
                        // The list is replaced only on success; if flag is not "true" or parsing
                        // fails, the list from the previous load stays and decides which panel
                        // shows below.
                        networkList = new ArrayList<>();
                        JSONArray data = Response.getJSONArray(Constants.data);
                        for (int i = 0; i < data.length(); i++) {
                            // Elements are kept as JSON text rather than JSONObject, so
                            // NetworkListAdapter receives plain strings.
                            networkList.add(data.getJSONObject(i).toString());
                        }
                        adapter = new NetworkListAdapter(mainActivity, networkList, NetworkFragment.this);
                        AlphaInAnimationAdapter alphaAdapter = new AlphaInAnimationAdapter(adapter);
                        // The slide-in wrapper is outermost and is what the RecyclerView receives;
                        // it wraps the alpha adapter, which wraps NetworkListAdapter.
                        SlideInRightAnimationAdapter slideInAdapter = new SlideInRightAnimationAdapter(alphaAdapter);
                        slideInAdapter.setFirstOnly(false);
                        slideInAdapter.setInterpolator(new OvershootInterpolator());
                        networkListView.setAdapter(slideInAdapter);
                    } else {
                        Toast.makeText(getActivity(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Example: a first load of three entries followed by a rejected refresh keeps
                // those three, so the network panel stays visible.
                if (networkList.size() == 0) {
                    llytNodata.setVisibility(View.VISIBLE);
                    llytNetwork.setVisibility(View.GONE);
                } else {
                    llytNodata.setVisibility(View.GONE);
                    llytNetwork.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
