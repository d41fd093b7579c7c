/*
 * Stand-in for the Facebook SDK's ShareDialog (it hands the content to the Facebook app, not
 * available here): it keeps the content it is asked to show.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

public final class ShareDialog {

    public static final List<ShareContent> shown = new ArrayList<>();

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareContent shareContent) {
        synchronized (shown) {
            shown.add(shareContent);
        }
    }
}
