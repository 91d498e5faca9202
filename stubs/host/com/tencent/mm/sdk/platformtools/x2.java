/* Stand-in for the host app's application context holder (plain layout). */
package com.tencent.mm.sdk.platformtools;

import android.content.Context;

public class x2 {
    public static Context a;
}
