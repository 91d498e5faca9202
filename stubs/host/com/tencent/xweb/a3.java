/* Stand-in for the host app's web core download control; busy is the host's state, set by a run. */
package com.tencent.xweb;

import android.content.Context;

public class a3 {
    public static boolean busy;
    /** The context the code download was forbidden for, once it was. */
    public static Context forbiddenFor;

    static boolean l() {
        return busy;
    }

    static int f(Context context) {
        forbiddenFor = context;
        return 0;
    }
}
