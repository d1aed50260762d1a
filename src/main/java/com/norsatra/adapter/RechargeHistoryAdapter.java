/*
 * Shows recharge history in a RecyclerView from a list of JSON strings, parsing a string into a
 * JSONObject only when its row is bound. onCreateViewHolder inflates a row and the holder finds
 * its views once. onBindViewHolder then gets the parsed object from getItem and fills the date,
 * amount, mobile number, remarks and operator logo.
 */
package com.norsatra.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsatra.R;
import com.norsatra.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeHistoryAdapter extends RecyclerView.Adapter<RechargeHistoryAdapter.RecyclerViewHolder>
{

	private Activity mainActivity;
	private ArrayList<String> arrayList;
	/**
	 * Reassigned on every bind, so it only ever holds the row bound most recently and carries
	 * nothing from one row to the next.
	 */
	private JSONObject item;

	public class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		LinearLayout rowRedeemHistoryList;
		TextView txtDate,txtAmount,txtMobile,txtRemarks;
		ImageView imageView;

		public RecyclerViewHolder(View v)
		{
			super(v);

			rowRedeemHistoryList = (LinearLayout) v.findViewById(R.id.rowRedeemHistoryList);
			txtDate = (TextView) v.findViewById(R.id.txtDate);
			txtAmount = (TextView) v.findViewById(R.id.txtAmount);
			txtMobile = (TextView) v.findViewById(R.id.txtMobile);
			txtRemarks = (TextView) v.findViewById(R.id.txtRemarks);
			imageView = (ImageView) v.findViewById(R.id.imageView);
		}

		@Override
		public void onClick(View v)
		{
		}
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so getItemCount and getItem read whatever
	 * that list holds at the time.
	 */
	public RechargeHistoryAdapter(Activity activity, ArrayList<String> arrayList)
	{
		mainActivity = activity;
		this.arrayList = arrayList;
	}

	@Override
	public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int position)
	{
		// With attachToRoot false, the parent still supplies layout params but RecyclerView
		// attaches the row itself.
		View itemView = LayoutInflater.
				from(viewGroup.getContext()).
				inflate(R.layout.redeem_history_list_row, viewGroup, false);

		return new RecyclerViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final RecyclerViewHolder holder, final int position)
	{
		// Null when the string at this position fails to parse, in which case nothing below runs.
		item = getItem(position);

		try
		{
			if (item != null)
			{
				// A missing or null field falls back to "" (amount to "0"); a missing operator_name
				// gives no drawable id, which clears the logo of a recycled row.
				holder.txtDate.setText(Utils.longToDate(item.has("date") ? item.isNull("date") ? "" : item.getString("date") : ""));
				holder.txtAmount.setText(item.has("amount") ? item.isNull("amount") ? "0" : item.getString("amount") : "0");
				holder.txtMobile.setText(item.has("mobile_no") ? item.isNull("mobile_no") ? "" : item.getString("mobile_no") : "");
				holder.txtRemarks.setText(item.has("remarks") ? item.isNull("remarks") ? "" : item.getString("remarks") : "");
				
				// operator logo is a drawable named after the lower-cased operator name
				int id = mainActivity.getResources().getIdentifier(item.optString("operator_name").toLowerCase(), "drawable", mainActivity.getPackageName());
				holder.imageView.setImageResource(id);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int getItemCount()
	{
		// Counts raw strings, so an entry that fails to parse still takes a row, and a recycled
		// holder shows that row with its previous contents.
		return arrayList.size();
	}

	public JSONObject getItem(int position)
	{
		JSONObject item = null;

		try
		{
			// Parses afresh on every call. Any exception, whether from a malformed string or a
			// position out of range, is caught and yields null.
			item = new JSONObject(arrayList.get(position));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return item;
	}

}
