/* Stand-in for the host app's web core holder of the download listener (alternate layout). */
package com.tencent.xweb;

public class b3 {
    public static s96.d c;
}
