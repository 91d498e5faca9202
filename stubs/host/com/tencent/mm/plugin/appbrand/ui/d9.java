/* Stand-in for the host app's upgrade screen wait task (plain layout). */
package com.tencent.mm.plugin.appbrand.ui;

public class d9 implements Runnable {
    public AppBrandXWebDownloadProxyUI d;

    public d9(AppBrandXWebDownloadProxyUI d) {
        this.d = d;
    }

    @Override
    public void run() {
        AppBrandXWebDownloadProxyUI.h = true;
        d.finish();
    }
}
