/*
 * Lists wallet transactions, each a JSONObject keyed by names from Constants, through a
 * BaseAdapter. getView reuses rows through a holder stored in the view's tag. Each row shows the
 * wallet name, mobile number, date, amount and transferred amount, with both amounts prefixed by
 * the R.string.rs text, plus a status icon.
 */
package com.norsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsatra.R;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wallet History Adapter
 */
public class WalletHistoryAdapter extends BaseAdapter {

    private ArrayList<JSONObject> JsonObjList = new ArrayList<JSONObject>();
    private LayoutInflater inflater;
    private Context context;

    /**
     * Holds the caller's list itself rather than a copy, so getCount and getView read whatever
     * that list contains when they run.
     */
    public WalletHistoryAdapter(Context context, ArrayList<JSONObject> myList) {
        this.JsonObjList = myList;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    public int getCount() {
        return JsonObjList.size();
    }

    public Object getItem(int position) {
        return JsonObjList.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }


    private class MyViewHolder {
        TextView tvMobileNo, tvDate, tvAmount, tvWalletType, tvTransferAmount;
        ImageView ivStatus;

        public MyViewHolder(View item) {
            tvWalletType = (TextView) item.findViewById(R.id.tvWalletType);
            tvMobileNo = (TextView) item.findViewById(R.id.tvMobileNo);
            tvDate = (TextView) item.findViewById(R.id.tvDate);
            tvAmount = (TextView) item.findViewById(R.id.tvAmount);
            tvTransferAmount = (TextView) item.findViewById(R.id.tvTransferAmount);
            ivStatus = (ImageView) item.findViewById(R.id.ivStatus);
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_wallethistory, parent, false);
            holder = new MyViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyViewHolder) convertView.getTag();
        }
        // Not final and captured by no listener, since this row sets only text and an icon.
        JSONObject jRowData = JsonObjList.get(position);

        // A missing wallet_name, transaction_mobile, date, amount or status throws JSONException
        // here, which skips every field after it. A recycled row then keeps its earlier values for
        // those fields.
        try {

            // For a date of "/Date(1500000000000)/", the two replace calls below leave
            // "1500000000000", which Utils.getMilliSecondsToDate formats with the "dd MMM yyyy"
            // pattern.
            holder.tvWalletType.setText(jRowData.getString(Constants.wallet_name));
            holder.tvMobileNo.setText(jRowData.getString(Constants.transaction_mobile));
            // dates arrive as "/Date(<millis>)/"
            holder.tvDate.setText(Utils.getMilliSecondsToDate(jRowData.getString(Constants.date).replace("/Date(", "").replace(")/", ""), "dd MMM yyyy"));
            holder.tvAmount.setText(context.getString(R.string.rs) + jRowData.getString(Constants.amount));
            // A status other than "success" or "pending" clears the icon of a recycled row.
            if (jRowData.getString(Constants.status).equals("success")) {
                holder.ivStatus.setImageResource(R.drawable.icon_success);
            } else if (jRowData.getString(Constants.status).equals("pending")) {
                holder.ivStatus.setImageResource(R.drawable.icon_pending);
            } else {
                holder.ivStatus.setImageDrawable(null);
            }

            // This inner try catches any exception, so a failure on the transfer amount leaves the
            // fields already set in place. A row with no transaction_amount key shows the rs text
            // followed by 0.
            try {
                if (jRowData.has(Constants.transaction_amount)) {
                    holder.tvTransferAmount.setText(context.getString(R.string.rs) + jRowData.getString(Constants.transaction_amount));
                } else {
                    holder.tvTransferAmount.setText(context.getString(R.string.rs) + "0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }


}
