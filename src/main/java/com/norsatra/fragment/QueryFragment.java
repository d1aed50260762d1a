/*
 * Lets the user send a free-text query and open the query history. The save button copies the text
 * into the Query field, which QuerySendOperation then posts with the user id from its background
 * thread; the history button starts QueryHistoryActivity. Unlike the other fragments here, the
 * task shows and dismisses its own ProgressDialog rather than using Utils.pdialog.
 */
package com.norsatra.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norsatra.R;
import com.norsatra.activity.QueryHistoryActivity;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryFragment extends Fragment implements View.OnClickListener {
    private EditText etQuery;
    private Button btnSaveQuery, btnQueryHistory;
    /**
     * Written in onClick before the task starts and read in doInBackground, so the request carries
     * the text as it was at the tap.
     */
    private String Query = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_query, container, false);
        findViews(view);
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

    private void findViews(View rootView) {
        etQuery = (EditText) rootView.findViewById(R.id.etQuery);
        btnSaveQuery = (Button) rootView.findViewById(R.id.btnSaveQuery);
        btnQueryHistory = (Button) rootView.findViewById(R.id.btnQueryHistory);
        btnSaveQuery.setOnClickListener(this);
        btnQueryHistory.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Called for either button, always with btnSaveQuery as the view argument whichever view
        // was clicked.
        Utils.keyBoardHide(btnSaveQuery, getActivity());

        if (v == btnSaveQuery) {
            Query = etQuery.getText().toString();
            // Empty text shows a toast and sends nothing; text of only spaces is not empty and is
            // sent.
            if (Query.isEmpty()) {
                Utils.ShowToast(getString(R.string.enter_query));
            } else {
                Utils.hideKeyBoard(etQuery, getActivity());

                if (Utils.isNetworkAvailable(getActivity(), true)) {
                    new QuerySendOperation().execute();
                }
            }
        } else if (v == btnQueryHistory) {
            Intent i = new Intent(getActivity(), QueryHistoryActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    private class QuerySendOperation extends AsyncTask<Void, Void, String> {
        /**
         * Each task owns its dialog, created in onPreExecute and dismissed in onPostExecute.
         */
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the user cannot close it while the request is running.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String result;
            // Creating HashMap
            HashMap<String, String> KeyParams = new HashMap<>();
            KeyParams.put(Constants.user_unique_id, Preferences.getUserId());
            KeyParams.put(Constants.description, Query);

            result = Utils.ResponsePostMethod(Constants.add, KeyParams);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Checked first so the dialog closes before parsing, even if the body turns out
                // not to be JSON.
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                try {
                    JSONObject Response = new JSONObject(result);
                    // Both branches toast the server's message; only success clears the input, so
                    // a rejected query stays in the field to edit and resend.
                    if (Response.getString(Constants.flag).equals("true")) {

                        Toast.makeText(getActivity(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                        etQuery.setText("");
                    } else {
                        Toast.makeText(getActivity(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparseable body has no server message to show, so the generic
                    // request_failed string is used instead.
                    Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
