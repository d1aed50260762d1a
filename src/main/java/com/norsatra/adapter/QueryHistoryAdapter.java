package com.norsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norsatra.R;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One row per query sent: its text, date and state.
 */
public class QueryHistoryAdapter extends BaseAdapter {

    private ArrayList<JSONObject> JsonObjList;
    private LayoutInflater inflater;

    public QueryHistoryAdapter(Context context, ArrayList<JSONObject> myList) {
        JsonObjList = myList;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return JsonObjList.size();
    }

    public Object getItem(int position) {
        return JsonObjList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    private class MyViewHolder {
        TextView tvQuery, tvQueryDate, tvQueryStatus;

        MyViewHolder(View item) {
            tvQuery = (TextView) item.findViewById(R.id.tvQuery);
            tvQueryDate = (TextView) item.findViewById(R.id.tvQueryDate);
            tvQueryStatus = (TextView) item.findViewById(R.id.tvQueryStatus);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_query_history, parent, false);
            holder = new MyViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyViewHolder) convertView.getTag();
        }
        JSONObject jRowData = JsonObjList.get(position);
        holder.tvQuery.setText(jRowData.optString(Constants.description));
        holder.tvQueryDate.setText(Utils.longToDate(jRowData.optString(Constants.date)));
        holder.tvQueryStatus.setText(jRowData.optString(Constants.status));
        return convertView;
    }
}
