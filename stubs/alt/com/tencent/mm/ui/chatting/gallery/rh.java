/* Stand-in for the host app's gallery page holder (alternate layout). */
package com.tencent.mm.ui.chatting.gallery;

import android.widget.FrameLayout;

import com.tencent.mm.ui.base.WxImageView;

public class rh {
    public FrameLayout F;
    public u1 b;
    public WxImageView E;
    public int c;
}
