/* Stand-in for the host app's gallery message window (plain layout). */
package com.tencent.mm.ui.chatting.gallery;

import java.util.List;

public class j2 {
    public static int o;
    public List<Object> b;
    public int d;
    public int e;
}
