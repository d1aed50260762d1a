/*
 * Shows buttons for three wallets and a history button, and opens the matching screen when one is
 * tapped. The three wallet buttons all open the same request screen and differ only in the
 * "WalletName" extra, which holds the wallet's name from string resources; the history button
 * opens its own screen. Like the recharge screen, it sets the shared Utils.checkFullscreen flag on
 * resume and clears it in onDestroy.
 */
package com.norsatra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norsatra.R;
import com.norsatra.activity.WalletHistoryActivity;
import com.norsatra.activity.WalletRequestActivity;
import com.norsatra.utils.Utils;

public class WalletFragment extends Fragment implements View.OnClickListener {
    private Button btnPaytm, btnFreeCharge, btnMobikwik, btnWalletHistory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);
        findViews(view);
        return view;
    }

    private void findViews(View rootView) {
        btnPaytm = (Button) rootView.findViewById(R.id.btnPaytm);
        btnFreeCharge = (Button) rootView.findViewById(R.id.btnFreeCharge);
        btnMobikwik = (Button) rootView.findViewById(R.id.btnMobikwik);
        btnWalletHistory = (Button) rootView.findViewById(R.id.btnWalletHistory);
        btnPaytm.setOnClickListener(this);
        btnFreeCharge.setOnClickListener(this);
        btnMobikwik.setOnClickListener(this);
        btnWalletHistory.setOnClickListener(this);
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

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, with btnPaytm used as the view for it.
        Utils.keyBoardHide(btnPaytm, getActivity());
        // One intent serves all three wallets; the extra set below is what tells the request
        // screen which wallet was chosen.
        if (v == btnPaytm || v == btnFreeCharge || v == btnMobikwik) {
            Intent i = new Intent(getActivity(), WalletRequestActivity.class);
            // CLEAR_TOP reuses an existing instance in the task and closes the activities above
            // it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (v == btnPaytm) {
                i.putExtra("WalletName", getString(R.string.Paytm));
            } else if (v == btnFreeCharge) {
                i.putExtra("WalletName", getString(R.string.FreeCharge));
            } else if (v == btnMobikwik) {
                i.putExtra("WalletName", getString(R.string.MobiKwik));
            }
            startActivity(i);
        } else if (v == btnWalletHistory) {
            Intent i = new Intent(getActivity(), WalletHistoryActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }
}
