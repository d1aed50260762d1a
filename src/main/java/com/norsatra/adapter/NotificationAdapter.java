package com.norsatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norsatra.R;

import java.util.ArrayList;

/**
 * One row per news text.
 */
public class NotificationAdapter extends BaseAdapter {

    private ArrayList<String> NotificationList;
    private LayoutInflater inflater;

    public NotificationAdapter(Context context, ArrayList<String> myList) {
        NotificationList = myList;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return NotificationList.size();
    }

    public Object getItem(int position) {
        return NotificationList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_notification, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tvNotification)).setText(NotificationList.get(position));
        return convertView;
    }
}
