/* Stand-in for the host app's mini-program core upgrade screen (plain layout); onCreate is hooked. */
package com.tencent.mm.plugin.appbrand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.xweb.b3;

import e96.d;
import stub.framework.Framework;

public class AppBrandXWebDownloadProxyUI extends Activity {
    /** Set when the wait task timed out. */
    public static boolean h;
    public d d;
    public Handler f;
    public Runnable g;

    @Override
    protected void onCreate(Bundle state) {
        Framework.call(AppBrandXWebDownloadProxyUI.class, "onCreate", this, args -> {
            super.onCreate(state);
            d = b3.c = new f9(this);
            f = new Handler(Looper.getMainLooper());
            g = new d9(this);
            f.postDelayed(g, 60_000L);
            return null;
        }, state);
    }
}
