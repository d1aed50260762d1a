package com.norsatra.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsatra.BollywoodToneApplication;
import com.norsatra.R;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the apps offered for download: logo, name and the amount credited for installing. The
 * button sends the user to the app's install page.
 */
public class DownloadApplicationAdapter extends BaseAdapter {

    private ArrayList<JSONObject> JsonObjList;
    private LayoutInflater inflater;
    private Activity activity;

    public DownloadApplicationAdapter(Activity activity, ArrayList<JSONObject> myList) {
        this.activity = activity;
        JsonObjList = myList;
        inflater = LayoutInflater.from(activity);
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
        ImageView ivAppLogo;
        TextView tvAppName, tvAppAmount;
        Button btnDownloadApp;

        MyViewHolder(View item) {
            ivAppLogo = (ImageView) item.findViewById(R.id.ivAppLogo);
            tvAppName = (TextView) item.findViewById(R.id.tvAppName);
            tvAppAmount = (TextView) item.findViewById(R.id.tvAppAmount);
            btnDownloadApp = (Button) item.findViewById(R.id.btnDownloadApp);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_download_app, parent, false);
            holder = new MyViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyViewHolder) convertView.getTag();
        }
        final JSONObject jRowData = JsonObjList.get(position);
        try {
            holder.tvAppName.setText(jRowData.getString(Constants.app_name));
            holder.tvAppAmount.setText(activity.getString(R.string.rs) + jRowData.getString(Constants.amount));
            BollywoodToneApplication app = BollywoodToneApplication.getInstance();
            app.getImageLoader().displayImage(jRowData.optString(Constants.logo_url), holder.ivAppLogo,
                    app.getAdapterImageOptions(R.mipmap.ic_launcher));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.btnDownloadApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // DownloadAppFragment.onResume credits the install once the user comes back
                    // with this package installed.
                    Utils.package_name = jRowData.getString(Constants.package_name);
                    Utils.isInstall = true;
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jRowData.getString(Constants.url))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return convertView;
    }
}
