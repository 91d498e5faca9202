/* Stand-in for the host app's gallery animation helper. */
package com.tencent.mm.ui.tools;

public class x4 {
    public int u;
}
