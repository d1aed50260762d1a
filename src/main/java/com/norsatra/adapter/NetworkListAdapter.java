package com.norsatra.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsatra.R;
import com.norsatra.activity.HomeActivity;
import com.norsatra.fragment.NetworkFragment;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Binds the members of the user's group (one JSON string per member) to the rows of a
 * RecyclerView: name, mobile number and joining date.
 */
public class NetworkListAdapter extends RecyclerView.Adapter<NetworkListAdapter.RecyclerViewHolder> {

    private HomeActivity mainActivity;
    private ArrayList<String> arrayList;

    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView tvMemberName, tvMemberMobile, tvMemberDate;

        public RecyclerViewHolder(View v) {
            super(v);
            tvMemberName = (TextView) v.findViewById(R.id.tvMemberName);
            tvMemberMobile = (TextView) v.findViewById(R.id.tvMemberMobile);
            tvMemberDate = (TextView) v.findViewById(R.id.tvMemberDate);
        }
    }

    public NetworkListAdapter(HomeActivity activity, ArrayList<String> arrayList, NetworkFragment fragment) {
        mainActivity = activity;
        this.arrayList = arrayList;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(mainActivity).inflate(R.layout.row_network, viewGroup, false);
        return new RecyclerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        try {
            JSONObject item = new JSONObject(arrayList.get(position));
            holder.tvMemberName.setText(item.optString(Constants.user_name));
            holder.tvMemberMobile.setText(item.optString(Constants.mobile_no));
            holder.tvMemberDate.setText(Utils.longToDate(item.optString(Constants.date)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }
}
