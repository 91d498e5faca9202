/* Stand-in for the host app's native core eligibility; eligible stays null until the host computed it. */
package com.tencent.xweb;

public class g2 {
    public static Boolean eligible;

    static boolean a() {
        return eligible;
    }
}
