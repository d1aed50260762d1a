/*
 * Collects an operator, a mobile number and an amount, validates them, and posts a mobile recharge
 * request on a background task, then shows the new balance from the reply. The operator comes from
 * a popup list filled by OperatorList and shown by showDropDownPopup. The number can also come
 * from a contact picker, handled in onActivityResult. The save click copies the field texts into
 * the instance fields MobileNumber, Amount and OPERATOR, and RechargeOperation reads them from
 * there, so they must be set before execute(). The shown balance is read from Preferences on each
 * resume and written there after a successful recharge.
 */
package com.norsatra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.norsatra.R;
import com.norsatra.activity.EarningReportActivity;
import com.norsatra.activity.RechargeHistoryActivity;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeFragment extends Fragment implements View.OnClickListener {
    private Button btnEarningReport, btnRechargeHistory, btnSaveRecharge;
    private TextInputLayout mobileTextInputLayout, amountTextInputLayout, operatorTextInputLayout;
    private EditText etMobileNumber, etAmount, etOPERATOR;
    private ImageButton ibtnContactPick;
    /**
     * RechargeType keeps "0" and is sent unchanged; the other three are filled on each save click
     * and read by the background task.
     */
    private String OPERATOR = "", RechargeType = "0", MobileNumber = "", Amount = "";
    /**
     * Request code that onActivityResult matches to recognise the contact picker's result.
     */
    public final int PICK_CONTACT = 2016;
    private TextView tvTotalBalance;
    private ArrayList<String> operatorPre;
    /**
     * One popup, created in findViews, is reused each time the operator field is tapped; its
     * content view and list are replaced on each showing.
     */
    private PopupWindow popupWindow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharge, container, false);
        findViews(view);
        // Must run before any tap on the operator field, because showDropDownPopup reads
        // operatorPre.
        OperatorList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shared static flag is set while this fragment is resumed and cleared only in onDestroy,
        // not on pause.
        Utils.checkFullscreen = true;
        tvTotalBalance.setText(Preferences.getMainBalance());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.checkFullscreen = false;
    }

    private void findViews(View rootView) {
        popupWindow = new PopupWindow(getActivity());
        btnEarningReport = (Button) rootView.findViewById(R.id.btnEarningReport);
        btnRechargeHistory = (Button) rootView.findViewById(R.id.btnRechargeHistory);
        ibtnContactPick = (ImageButton) rootView.findViewById(R.id.ibtnContactPick);
        operatorTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.operator_text_input_layout);
        etOPERATOR = (EditText) rootView.findViewById(R.id.etOPERATOR);
        mobileTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.mobile_text_input_layout);
        etMobileNumber = (EditText) rootView.findViewById(R.id.etMobileNumber);
        amountTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.amount_text_input_layout);
        etAmount = (EditText) rootView.findViewById(R.id.etAmount);
        btnSaveRecharge = (Button) rootView.findViewById(R.id.btnSaveRecharge);
        tvTotalBalance = (TextView) rootView.findViewById(R.id.tvTotalBalance);
        ibtnContactPick.setOnClickListener(this);
        etOPERATOR.setOnClickListener(this);
        btnEarningReport.setOnClickListener(this);
        btnRechargeHistory.setOnClickListener(this);
        btnSaveRecharge.setOnClickListener(this);
    }

    private void OperatorList() {
        operatorPre = new ArrayList<String>();
        // Placeholder row; it can be picked like any other, and the save check rejects field text
        // equal to the SELECT_OPERATOR string resource.
        operatorPre.add("SELECT OPERATOR");
        operatorPre.add("VODAFONE");
        operatorPre.add("IDEA");
        operatorPre.add("AIRTEL");
        operatorPre.add("AIRCEL");
        operatorPre.add("BSNL");
        operatorPre.add("LOOP");
        operatorPre.add("MTS");
        operatorPre.add("TATAINDICOM");
        operatorPre.add("TATADOCOMO");
        operatorPre.add("UNINOR");
        operatorPre.add("VIDEOCON");
        operatorPre.add("VIRGINGSM");
        operatorPre.add("VIRGINCDMA");
        operatorPre.add("RELIANCECDMA");
        operatorPre.add("RELIANCEGSM");
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, with btnEarningReport used as the view for it.
        Utils.keyBoardHide(btnEarningReport, getActivity());
        if (v == btnEarningReport) {
            Intent i = new Intent(getActivity(), EarningReportActivity.class);
            // With CLEAR_TOP, an existing instance of the target in the task is brought forward
            // and activities above it are closed, instead of a second copy being stacked.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        } else if (v == btnRechargeHistory) {
            Intent i = new Intent(getActivity(), RechargeHistoryActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        }else if (v == etOPERATOR) {
            showDropDownPopup(getActivity(), etOPERATOR, operatorPre);
        } else if (v == btnSaveRecharge) {
            // Copied into the instance fields here because RechargeOperation reads them later on
            // its worker thread.
            MobileNumber = etMobileNumber.getText().toString();
            Amount = etAmount.getText().toString();
            OPERATOR = etOPERATOR.getText().toString();
            // Checks run in order: operator, empty number, number length, empty amount; only the
            // first failure sets an error and takes focus. Example: no operator and a 9-digit
            // number shows only the operator error.
            if (OPERATOR.isEmpty() || OPERATOR.equals(getString(R.string.SELECT_OPERATOR))) {
                ErrorEnable();
                operatorTextInputLayout.setError(getString(R.string.select_operator));
                requestFocus(etOPERATOR);
            } else if (MobileNumber.isEmpty()) {
                ErrorEnable();
                mobileTextInputLayout.setError(getString(R.string.enter_mobileno));
                requestFocus(etMobileNumber);
            } else if (MobileNumber.length() != 10) {
                ErrorEnable();
                mobileTextInputLayout.setError(getString(R.string.enter_mobileno10));
                requestFocus(etMobileNumber);
            } else if (Amount.isEmpty()) {
                ErrorEnable();
                amountTextInputLayout.setError(getString(R.string.enter_amount));
                requestFocus(etAmount);

            } else {
                // Clears earlier errors before sending; the request starts only when
                // Utils.isNetworkAvailable returns true.
                ErrorEnable();
                if (Utils.isNetworkAvailable(getActivity(), true)) {
                    new RechargeOperation().execute();
                }
            }
        } else if (v == ibtnContactPick) {
            // Picking from phone rows makes the returned URI point at a row that has the NUMBER
            // column.
            Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(i, PICK_CONTACT);
        }
    }

    /**
     * Shows list as a popup under v, as wide as v and widthPixels / 1.5 tall (1080 gives 720);
     * tapping a row writes its text into v.
     */
    public void showDropDownPopup(Activity context, final EditText v, ArrayList<String> list) {
        Utils.hideKeyBoard(v, context);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final int h = dm.widthPixels;
        final int[] location = new int[2];
        // Screen coordinates of the field's top-left corner, used as the popup's anchor point.
        v.getLocationOnScreen(location);
        final Point p = new Point();
        p.x = location[0];
        p.y = location[1];
        popupWindow.setAnimationStyle(R.style.popupOpenCloseAnimation);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_selection, null);
        popupWindow.setContentView(popupView);
        // A focusable popup takes key input such as back; with a background drawable set, a tap
        // outside also dismisses it.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setWidth(v.getWidth());
        popupWindow.setHeight((int) (h / 1.5));
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Show the list directly below the edit field; the field is attached, so it lends its
        // window token.
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, p.x, p.y + v.getHeight());
        ListView lvDropDown = (ListView) popupView.findViewById(R.id.lstvw);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.row_lst, list);
        lvDropDown.setAdapter(adapter);
        lvDropDown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first also runs the dismiss listener below before the text is
                // written.
                popupWindow.dismiss();
                v.setSelected(false);
                v.setText(adapter.getItem(position));
            }
        });
        // Covers dismissals that skip the item listener, such as back or an outside tap.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                v.setSelected(false);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the contact picker's request code is handled; other results are ignored.
        switch (requestCode) {
            case (PICK_CONTACT):
                if (Activity.RESULT_OK == resultCode) {
                    Uri contactUri = data.getData();
                    // A null projection returns all columns; only the first row is read.
                    Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
                    cursor.moveToFirst();
                    int MobileNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    // Strip leading zeros, the +91 country prefix and spaces
                    String MobileNumber = cursor.getString(MobileNumberIndex).replaceFirst("^0+(?!$)", "");
                    // "+91 0" is removed before "+91" so a number such as "+91 09876543210" loses
                    // that zero too; then spaces go, e.g. "+91 98765 43210" becomes "9876543210".
                    etMobileNumber.setText(MobileNumber.replace("+91 0", "").replace("+91", "").replace(" ", ""));
                    cursor.close();
                }
                break;

        }
    }

    /**
     * Clears error state on all three layouts and fields; every save-click branch calls it, so
     * only the newest error stays visible.
     */
    private void ErrorEnable() {
        mobileTextInputLayout.setErrorEnabled(false);
        amountTextInputLayout.setErrorEnabled(false);
        operatorTextInputLayout.setErrorEnabled(false);
        etOPERATOR.setError(null);
        etMobileNumber.setError(null);
        etAmount.setError(null);
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when focus actually moved to the view.
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Shows a progress dialog, posts the recharge on a worker thread, then handles the JSON reply
     * on the main thread.
     */
    private class RechargeOperation extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.pdialog(getActivity());
        }

        @Override
        protected String doInBackground(Void... params) {
            HashMap<String, String> KeyParams = new HashMap<String, String>();
            KeyParams.put(Constants.user_unique_id, Preferences.getUserId());
            KeyParams.put(Constants.mobile_number, MobileNumber);
            KeyParams.put(Constants.amount, Amount);
            KeyParams.put(Constants.operator_name, OPERATOR);
            KeyParams.put(Constants.recharge_type, RechargeType);
            // The request type is always "MOBILE"; the other values come from the save click and
            // stored preferences.
            KeyParams.put(Constants.type, "MOBILE");
            String result = Utils.ResponsePostMethod(Constants.Recharge, KeyParams);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Dismissed first so the dialog closes even when parsing below fails.
                Utils.pdialog_dismiss();
                try {
                    JSONObject Response = new JSONObject(result);
                    // The flag is compared as the string "true", not read as a boolean.
                    if (Response.getString(Constants.flag).equals("true")) {
                        Toast.makeText(getActivity(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                        // Only the amount is cleared; number and operator stay for a repeat
                        // recharge.
                        etAmount.setText("");
                        // Stored with the R.string.rs prefix, so a balance of "150" becomes that
                        // prefix followed by "150"; onResume shows this text unchanged.
                        Preferences.setMainBalance(getString(R.string.rs) + Response.getJSONObject(Constants.data).getString(Constants.balance));
                        tvTotalBalance.setText(Preferences.getMainBalance());
                    } else {
                        Toast.makeText(getActivity(), Response.getString(Constants.message), Toast.LENGTH_LONG).show();
                        // On code "2" the four arrays key1 to key4 are saved in Preferences as
                        // JSON text.
                        if (Response.getString(Constants.code).equals("2")) {
                            Preferences.setKey1(Response.getJSONArray(Constants.key1).toString());
                            Preferences.setKey2(Response.getJSONArray(Constants.key2).toString());
                            Preferences.setKey3(Response.getJSONArray(Constants.key3).toString());
                            Preferences.setKey4(Response.getJSONArray(Constants.key4).toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
