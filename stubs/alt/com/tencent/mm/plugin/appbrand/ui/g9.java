/* Stand-in for the host app's upgrade screen listener (alternate layout). */
package com.tencent.mm.plugin.appbrand.ui;

public class g9 implements s96.d {
    public AppBrandXWebDownloadProxyUI a;

    public g9(AppBrandXWebDownloadProxyUI a) {
        this.a = a;
    }
}
