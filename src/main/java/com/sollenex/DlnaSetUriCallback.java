/*
 * Two-argument Kotlin function that logs a URL and title under DlnaHelper.TAG and passes both
 * unchanged to the helper's playbackListener, returning Unit.
 */
package com.sollenex;

import android.util.Log;

final class DlnaSetUriCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public final DlnaHelper helper;

    public DlnaSetUriCallback(DlnaHelper dlnaHelper) {
        super(2);
        this.helper = dlnaHelper;
    }

    @Override
    public final Object invoke(Object urlArg, Object titleArg) {
        // Non-String arguments throw ClassCastException; nulls pass the casts.
        String url = (String) urlArg;
        String title = (String) titleArg;
        Log.d(DlnaHelper.TAG, "DLNA URL: " + url + " title=" + title);
        this.helper.playbackListener.invoke(url, title);
        return kotlin.Unit.INSTANCE;
    }
}
