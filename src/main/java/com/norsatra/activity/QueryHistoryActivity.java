/*
 * Shows the stored user's query history fetched from the server. onCreate binds the views, loads
 * ads and, if the network check passes, starts a background task that posts the user id to the
 * report endpoint. The refresh button starts the same task again. On the UI thread the response
 * refills one shared list of JSON objects, which a new adapter then shows. The size of that list
 * decides whether the list view or the no-data layout is visible, and Utils.pdialog is opened
 * before each request and Utils.pdialog_dismiss is called after the response is handled.
 */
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
import com.norsatra.adapter.QueryHistoryAdapter;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryHistoryActivity extends AppCompatActivity {

    private LinearLayout banner1, llytNodata;
    private ListView lvQueryHistory;
    /**
     * Created once in findViews and handed to every adapter, so each task must finish after
     * findViews has run.
     */
    private ArrayList<JSONObject> QueryHistoryJObjList;
    private ImageButton ibtnRefresh;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queryhistory);

        setTitle(getString(R.string.QueryHistory));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViews();

        Utils.FullScreenAdLoad(0, getApplicationContext());
        Utils.BannerAdLoad(1, banner1, getApplicationContext());

        if (Utils.isNetworkAvailable(this, true)) {
            // The first load uses the default serial executor, while refresh presses run on the
            // thread pool and can overlap a load still in progress.
            new QueryHistoryOperation().execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set while the screen is shown and cleared only on destroy, not on pause.
        Utils.checkFullscreen = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.checkFullscreen = false;
    }

    private void findViews() {
        // Built before the refresh listener is attached, so no task can reach onPostExecute while
        // the list is still null.
        QueryHistoryJObjList = new ArrayList<>();

        llytNodata = (LinearLayout) findViewById(R.id.llytNodata);
        banner1 = (LinearLayout) findViewById(R.id.banner1);

        lvQueryHistory = (ListView) findViewById(R.id.lvQueryHistory);

        ibtnRefresh = (ImageButton) findViewById(R.id.ibtnRefresh);
        ibtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(QueryHistoryActivity.this, true)) {
                    new QueryHistoryOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

    private class QueryHistoryOperation extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            Utils.pdialog(QueryHistoryActivity.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            // The request carries the single user id key, and the raw response string is parsed
            // later on the UI thread.
            HashMap<String, String> KeyParams = new HashMap<String, String>();
            KeyParams.put(Constants.user_unique_id, Preferences.getUserId());
            String result = Utils.ResponsePostMethod(Constants.report, KeyParams);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                try {
                    // If the response is not JSON, a JSONException is caught by the inner handler,
                    // so the list keeps its earlier entries and the visibility check below still
                    // runs.
                    JSONObject Response = new JSONObject(result);

                    if (Response.getString(Constants.flag).equals("true")) {
                        // A refresh replaces the previously loaded entries
                        QueryHistoryJObjList.clear();
                        // An empty data array leaves the just-cleared list empty and shows the
                        // server message, so the no-data layout appears below.
                        if (Response.getJSONArray(Constants.data).length() != 0) {
                            JSONArray jRHistoryArr = Response.getJSONArray(Constants.data);
                            for (int i = 0; i < jRHistoryArr.length(); i++) {
                                QueryHistoryJObjList.add(jRHistoryArr.getJSONObject(i));
                            }
                            QueryHistoryAdapter adapter = new QueryHistoryAdapter(QueryHistoryActivity.this, QueryHistoryJObjList);
                            lvQueryHistory.setAdapter(adapter);
                        } else {
                            Toast.makeText(QueryHistoryActivity.this, Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Without a true flag the list is not cleared, so entries from an earlier
                        // load remain counted.
                        Toast.makeText(QueryHistoryActivity.this, Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // For example, a true flag with three entries shows the list, and a true flag with
                // an empty array shows the no-data layout.
                if (QueryHistoryJObjList.size() == 0) {
                    llytNodata.setVisibility(View.VISIBLE);
                    lvQueryHistory.setVisibility(View.GONE);
                } else {
                    lvQueryHistory.setVisibility(View.VISIBLE);
                    llytNodata.setVisibility(View.GONE);
                }

                // This sits after the inner JSON catch, so a malformed response still reaches the
                // dismissal.
                Utils.pdialog_dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
