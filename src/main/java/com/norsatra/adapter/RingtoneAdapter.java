/*
 * Shows a list of ringtones, each a JSONObject read with keys from Constants, and hands every user
 * action to the DownloadPlayInterface given by the caller. getView reuses rows through a holder
 * kept in the view's tag. It then draws each row from its download and play state: a downloaded
 * tone shows play or pause on an unselected or selected frame, and a tone not yet downloaded shows
 * a download icon. A long press or the set button asks the interface to set a downloaded tone and
 * otherwise shows a toast. The play button either plays a downloaded tone or starts its download.
 */
package com.norsatra.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsatra.R;
import com.norsatra.fragment.HomeFragment;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RingtoneAdapter extends BaseAdapter {

    private ArrayList<JSONObject> JsonObjList = new ArrayList<JSONObject>();
    private LayoutInflater inflater;
    private Context context;
    private HomeFragment.DownloadPlayInterface downloadMp3Interface;

    /**
     * Stores the caller's list by reference. After addAll swaps in a new list, changes to this
     * original list no longer reach the rows.
     */
    public RingtoneAdapter(Context context, ArrayList<JSONObject> myList, HomeFragment.DownloadPlayInterface downloadInterface) {
        this.JsonObjList = myList;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        downloadMp3Interface = downloadInterface;
    }

    /**
     * Replaces rather than appends: a fresh list is built from result, the old contents are
     * dropped, and the view is told to redraw. A null result throws from ArrayList.addAll.
     */
    public void addAll(ArrayList<JSONObject> result) {
        JsonObjList = new ArrayList<>();
        JsonObjList.addAll(result);
        notifyDataSetChanged();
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
        private TextView tvName, tvSize;
        private ImageButton ibtnSetRingTone, ivPlay;
        private LinearLayout llytSelected;

        public MyViewHolder(View item) {
            tvName = (TextView) item.findViewById(R.id.tvName);
            tvSize = (TextView) item.findViewById(R.id.tvSize);
            ibtnSetRingTone = (ImageButton) item.findViewById(R.id.ibtnSetRingTone);
            ivPlay = (ImageButton) item.findViewById(R.id.ivPlay);
            llytSelected = (LinearLayout) item.findViewById(R.id.llytSelected);
        }
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MyViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_ringtone, parent, false);
            holder = new MyViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyViewHolder) convertView.getTag();
        }
        // jRowData and position are final so the listeners below can capture them. New listeners
        // are set on every call, so a recycled row acts on its current item rather than the one it
        // showed before.
        final JSONObject jRowData = JsonObjList.get(position);

        try {
            // getString and getBoolean throw when a key is missing, which skips the rest of this
            // styling. The listeners below are still attached.
            holder.tvName.setText(jRowData.getString(Constants.name));
            holder.tvSize.setText(jRowData.getString(Constants.size));

            if (jRowData.getBoolean(Constants.downloadStatus)) {
                // A downloaded row whose playPauseStatus is neither "0" nor "1" keeps the icon,
                // frame and padding the recycled view already had.
                if (jRowData.getString(Constants.playPauseStatus).equals("0")) {
                    holder.ivPlay.setImageResource(R.drawable.icon_play);
                    holder.llytSelected.setBackgroundResource(R.drawable.bg_unselect);
                    // setPadding takes raw pixels, so the 8 and 20 insets are not scaled for
                    // screen density.
                    holder.llytSelected.setPadding(8, 8, 8, 8);
                } else if (jRowData.getString(Constants.playPauseStatus).equals("1")) {
                    holder.ivPlay.setImageResource(R.drawable.icon_pause);
                    holder.llytSelected.setBackgroundResource(R.drawable.bg_select);
                    holder.llytSelected.setPadding(20, 20, 20, 20);
                }
            } else {
                holder.llytSelected.setPadding(8, 8, 8, 8);
                holder.llytSelected.setBackgroundResource(R.drawable.bg_unselect);
                holder.ivPlay.setImageResource(R.drawable.icon_ring_download);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    if (jRowData.getBoolean(Constants.downloadStatus)) {
                        downloadMp3Interface.ringtoneSetInterface(position, jRowData.getString(Constants.url));
                    } else {
                        Utils.ShowToast(context.getString(R.string.NoDownloadTone));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Returning false leaves the long press unconsumed, so the view's default
                // long-click handling still runs.
                return false;
            }
        });

        holder.ibtnSetRingTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (jRowData.getBoolean(Constants.downloadStatus)) {
                        downloadMp3Interface.ringtoneSetInterface(position, jRowData.getString(Constants.url));
                    } else {
                        Utils.ShowToast(context.getString(R.string.NoDownloadTone));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        holder.ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (jRowData.getBoolean(Constants.downloadStatus)) {
                        // downloadStatus is read from the shared JSONObject when the click
                        // happens, so whether this plays or downloads follows any change to that
                        // object since the row was drawn.
                        downloadMp3Interface.playInterface(position, holder.ivPlay, jRowData.getString(Constants.url));
                    } else {
                        downloadMp3Interface.downloadInterface(position, holder.ivPlay, jRowData.getString(Constants.url));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return convertView;
    }

    /**
     * Looks up a drawable resource by its name.
     */
    public Drawable getDrawable(String pDravableImage) {
        // getIdentifier returns 0 when no drawable has this name, and getDrawable(0) then throws
        // Resources.NotFoundException.
        int id = context.getResources().getIdentifier(pDravableImage, "drawable", context.getPackageName());
        return context.getResources().getDrawable(id);
    }


}
