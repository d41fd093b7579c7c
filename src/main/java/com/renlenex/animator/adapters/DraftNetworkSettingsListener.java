/*
 * Answers OK on the no-network prompt: it closes the dialog, then opens the system Wi-Fi settings
 * screen through the adapter's context.
 */
package com.renlenex.animator.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class DraftNetworkSettingsListener implements DialogInterface.OnClickListener {
    private DraftAdapter adapter;

    DraftNetworkSettingsListener(DraftAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.adapter.context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
