package com.sollenex;

import android.util.Log;

final class DlnaHelper$start$1 extends v2.g_2 implements u2.p_2 {
    public final DlnaHelper helper;

    public DlnaHelper$start$1(DlnaHelper dlnaHelper) {
        super(2);
        this.helper = dlnaHelper;
    }

    @Override
    public final Object d(Object urlArg, Object titleArg) {
        String url = (String) urlArg;
        String title = (String) titleArg;
        Log.d(DlnaHelper.TAG, "DLNA URL: " + url + " title=" + title);
        this.helper.playbackListener.d(url, title);
        return l2.e_2.a;
    }
}
