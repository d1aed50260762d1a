/*
 * Passes update details to AutoUpdateActivity. The setters fill in the URL, app name and new
 * version. launch copies them, along with the mandatory flag fixed by the constructor, into intent
 * extras. showDialog does nothing.
 */
package com.lanviza.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanviza.activities.AutoUpdateActivity;

public class UpdateAction implements Action {
	private String upgradeUrl;
	private String appName;
	private String newVersion;
	private boolean upgradeMandatory = false;

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    public void setUpgradeUrl(String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public UpdateAction(boolean upgradeMandatory) {
		this.upgradeMandatory = upgradeMandatory;
	}

	@Override
	public void launch(Context context) {
		Intent i = new Intent(context, AutoUpdateActivity.class);
		// CLEAR_TASK only works together with NEW_TASK, so the update screen starts a fresh task
		// with earlier activities removed. NEW_TASK also lets a non-activity context start it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Any field that was never set is passed as a null extra.
		i.putExtra("appName", getAppName());
		i.putExtra("upgradeUrl", getUpgradeUrl());
		i.putExtra("newVersion", getNewVersion());
		i.putExtra("isUpgradeMandatory", upgradeMandatory);
		context.startActivity(i);
	}

	@Override
	public void showDialog(Activity activity) {

	}

}
