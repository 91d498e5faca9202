/* Stand-in for the host app's gallery page holder (plain layout). */
package com.tencent.mm.ui.chatting.gallery;

import android.widget.FrameLayout;

import com.tencent.mm.ui.base.WxImageView;

public class nb {
    public FrameLayout E;
    public q1 b;
    public WxImageView D;
    public int c;
}
