package com.renlenex.animator.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * "Ok" on the no-network prompt: closes it and opens the system Wi-Fi settings.
 */
final class OpenNetworkSettingsListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    OpenNetworkSettingsListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
