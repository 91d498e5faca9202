/* Stand-in for the host app's web core holder of the download listener (plain layout). */
package com.tencent.xweb;

public class b3 {
    public static e96.d c;
}
