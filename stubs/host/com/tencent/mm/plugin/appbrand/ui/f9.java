/* Stand-in for the host app's upgrade screen listener (plain layout). */
package com.tencent.mm.plugin.appbrand.ui;

public class f9 implements e96.d {
    public AppBrandXWebDownloadProxyUI a;

    public f9(AppBrandXWebDownloadProxyUI a) {
        this.a = a;
    }
}
