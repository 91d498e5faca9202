/* Stand-in for the host app's upgrade screen wait task (alternate layout). */
package com.tencent.mm.plugin.appbrand.ui;

public class e9 implements Runnable {
    public AppBrandXWebDownloadProxyUI d;

    public e9(AppBrandXWebDownloadProxyUI d) {
        this.d = d;
    }

    @Override
    public void run() {
        AppBrandXWebDownloadProxyUI.h = true;
        d.finish();
    }
}
