/*
 * Shows the stored user's recharge history in a RecyclerView. onCreate and the refresh button each
 * start a background task on the thread pool after a network check. The task posts the user id
 * with NApp set to "Yes" to the History endpoint. Off the UI thread it reads flag, message and the
 * data array, turning each entry into a JSON string. onPostExecute copies those strings into
 * historyList and wraps a new RechargeHistoryAdapter in alpha and slide-in animation adapters. The
 * size of historyList then picks between the list and the no-data layout.
 */
package com.norsatra.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.norsatra.R;
import com.norsatra.adapter.RechargeHistoryAdapter;
import com.norsatra.adapter.AlphaInAnimationAdapter;
import com.norsatra.adapter.SlideInRightAnimationAdapter;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class RechargeHistoryActivity extends AppCompatActivity {

    private SlideInRightAnimationAdapter slideInAdapter;
    /**
     * One list object kept for the activity's lifetime, cleared and refilled by each successful
     * task.
     */
    private ArrayList<String> historyList;
    private LinearLayout banner1, llytNodata;
    private RecyclerView.LayoutManager myLayoutManager;
    private String PlayersName = "";
    private RecyclerView historyListView;
    private ImageButton ibtnRefresh;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_history);

        setTitle(getString(R.string.RechargeHistory));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViews();

        Utils.FullScreenAdLoad(3, getApplicationContext());
        Utils.BannerAdLoad(8, banner1, getApplicationContext());

        if (Utils.isNetworkAvailable(this, true)) {
            new RedeemHistoryListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

    private void findViews() {
        llytNodata = (LinearLayout) findViewById(R.id.llytNodata);
        banner1 = (LinearLayout) findViewById(R.id.banner1);

        historyList = new ArrayList<>();
        historyListView = (RecyclerView) findViewById(R.id.historyListView);
        // This tells the RecyclerView that adapter changes do not alter its own size, so it can
        // skip a relayout.
        historyListView.setHasFixedSize(true);
        myLayoutManager = new LinearLayoutManager(this);
        historyListView.setLayoutManager(myLayoutManager);

        ibtnRefresh = (ImageButton) findViewById(R.id.ibtnRefresh);
        ibtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(RechargeHistoryActivity.this, true)) {
                    new RedeemHistoryListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOptionSelected = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                isOptionSelected = true;
                break;
            default:
                isOptionSelected = super.onOptionsItemSelected(item);
                break;
        }
        return isOptionSelected;
    }

    private class RedeemHistoryListTask extends AsyncTask<Void, Void, Void> {

        /**
         * These fields are written in doInBackground and read in onPostExecute, and AsyncTask
         * makes the writes visible on the UI thread.
         */
        private String message;
        /**
         * Defaults to false, so any failure before the flag is read, such as a network or parse
         * error, leads to the no-data branch.
         */
        private boolean flag;
        private JSONArray data;
        private JSONStringer jsonStringer;
        private String[] jsonData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.pdialog(RechargeHistoryActivity.this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HashMap<String, String> KeyParams = new HashMap<>();
                KeyParams.put(Constants.user_unique_id, Preferences.getUserId());
                KeyParams.put(Constants.NApp, "Yes");

                String result = Utils.ResponsePostMethod(Constants.History, KeyParams);
                JSONObject item = new JSONObject(result);
                // getBoolean accepts a JSON boolean or the strings "true" and "false"; any other
                // value throws and is caught below.
                flag = item.getBoolean(Constants.flag);
                message = item.getString(Constants.message);

                if (flag) {
                    data = item.getJSONArray(Constants.data);
                    Log.d("Data==>", "" + data);
                    // Collected here and copied into historyList on the UI thread, where the
                    // adapter reads it.
                    jsonData = new String[data.length()];
                    // Each element is stored as its JSON text, so a data array of two objects
                    // yields a two-element string array.
                    for (int i = 0; i < data.length(); i++) {
                        jsonData[i] = data.getJSONObject(i).toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Dismissed before any adapter work, so an exception later in this block cannot
                // leave it open.
                Utils.pdialog_dismiss();
                if (flag) {
                    // Clearing first makes a refresh replace the earlier entries instead of
                    // appending to them.
                    historyList.clear();
                    historyList.addAll(Arrays.asList(jsonData));
                    // The data adapter is wrapped by the alpha adapter, which is wrapped by the
                    // slide-in adapter, and the outermost one is attached to the view.
                    slideInAdapter = new SlideInRightAnimationAdapter(new AlphaInAnimationAdapter(new RechargeHistoryAdapter(RechargeHistoryActivity.this, historyList)));
                    slideInAdapter.setFirstOnly(false);
                    slideInAdapter.setInterpolator(new OvershootInterpolator());
                    historyListView.setAdapter(slideInAdapter);
                } else {
                    // historyList is not cleared here. For example, after an earlier load of five
                    // entries, a refresh with flag false hides the list, but the check below sees
                    // five entries and shows the list again.
                    historyListView.setVisibility(View.GONE);
                    llytNodata.setVisibility(View.VISIBLE);
                }

                // This final size check decides what is visible, overriding the branch above.
                if (historyList.size() == 0) {
                    historyListView.setVisibility(View.GONE);
                    llytNodata.setVisibility(View.VISIBLE);
                } else {
                    historyListView.setVisibility(View.VISIBLE);
                    llytNodata.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
