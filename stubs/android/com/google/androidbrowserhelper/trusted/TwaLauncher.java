/*
 * Stand-in for Android Browser Helper's TwaLauncher, which no registry here serves. It keeps only
 * the members the app calls and hands the address on to androidx.browser as a Custom Tab.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

public class TwaLauncher {
    private final Context context;
    private boolean destroyed;

    public TwaLauncher(Context context) {
        this.context = context;
    }

    public void launch(Uri url) {
        if (destroyed) throw new IllegalStateException("TwaLauncher already destroyed");
        new CustomTabsIntent.Builder().build().launchUrl(context, url);
    }

    public void destroy() {
        destroyed = true;
    }
}
