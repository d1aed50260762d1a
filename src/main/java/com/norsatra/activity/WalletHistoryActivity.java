package com.norsatra.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.norsatra.R;
import com.norsatra.adapter.WalletHistoryAdapter;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's wallet withdrawal requests with their state, or the no-data layout when there
 * are none.
 */
public class WalletHistoryActivity extends AppCompatActivity {

    private LinearLayout banner1, llytNodata;
    private ListView lvWalletHistory;
    private ArrayList<JSONObject> WalletHistoryJObjList;
    private ImageButton ibtnRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_history);

        setTitle(getString(R.string.WalletHistory));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViews();

        Utils.FullScreenAdLoad(1, getApplicationContext());
        Utils.BannerAdLoad(6, banner1, getApplicationContext());

        if (Utils.isNetworkAvailable(this, true)) {
            // The first load uses the default serial executor; the refresh button below uses the
            // thread pool, so a refresh can run alongside an earlier load.
            new WalletHistoryOperation().execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume and cleared only in onDestroy, so it stays true while the screen is
        // paused.
        Utils.checkFullscreen = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.checkFullscreen = false;
    }

    private void findViews() {
        WalletHistoryJObjList = new ArrayList<>();
        llytNodata = (LinearLayout) findViewById(R.id.llytNodata);
        banner1 = (LinearLayout) findViewById(R.id.banner1);
        lvWalletHistory = (ListView) findViewById(R.id.lvWalletHistory);
        ibtnRefresh = (ImageButton) findViewById(R.id.ibtnRefresh);
        ibtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(WalletHistoryActivity.this, true)) {
                    new WalletHistoryOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class WalletHistoryOperation extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            Utils.pdialog(WalletHistoryActivity.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            HashMap<String, String> KeyParams = new HashMap<String, String>();
            KeyParams.put(Constants.user_unique_id, Preferences.getUserId());
            return Utils.ResponsePostMethod(Constants.Pending_History_Wallet, KeyParams);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Exceptions other than JSONException, such as from a null result, land in the outer
            // catch and skip the layout update.
            try {
                Utils.pdialog_dismiss();
                try {
                    JSONObject Response = new JSONObject(result);
                    if (Response.getString(Constants.flag).equals("true")) {
                        // The list is cleared only on success; a failure reply keeps the previous
                        // entries on screen.
                        WalletHistoryJObjList.clear();
                        JSONArray jHistoryArr = Response.getJSONArray(Constants.data);
                        for (int i = 0; i < jHistoryArr.length(); i++) {
                            WalletHistoryJObjList.add(jHistoryArr.getJSONObject(i));
                        }
                        // A new adapter is set on each successful load.
                        lvWalletHistory.setAdapter(new WalletHistoryAdapter(WalletHistoryActivity.this, WalletHistoryJObjList));
                    } else {
                        Toast.makeText(WalletHistoryActivity.this, Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This also runs after a JSONException, so the layout follows whatever list is
                // left.
                if (WalletHistoryJObjList.size() == 0) {
                    llytNodata.setVisibility(View.VISIBLE);
                    lvWalletHistory.setVisibility(View.GONE);
                } else {
                    lvWalletHistory.setVisibility(View.VISIBLE);
                    llytNodata.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
