// Stands in for the push client's com.google.android.gcm.GCMRegistrar: whether this device's
// registration was marked as known to the app's server, kept in the client's preferences.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    public static boolean isRegisteredOnServer(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE)
                .getBoolean("onServer", false);
    }
}
