/* Stand-in for the host app's gallery message window (alternate layout). */
package com.tencent.mm.ui.chatting.gallery;

import java.util.List;

public class n2 {
    public static int o;
    public List<Object> b;
    public int d;
    public int e;
}
