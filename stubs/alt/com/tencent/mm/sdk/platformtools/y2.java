/* Stand-in for the host app's application context holder (alternate layout). */
package com.tencent.mm.sdk.platformtools;

import android.content.Context;

public class y2 {
    public static Context a;
}
