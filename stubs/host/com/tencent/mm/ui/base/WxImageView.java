/* Stand-in for the host app's gallery image tile. */
package com.tencent.mm.ui.base;

import android.content.Context;

import com.tencent.mm.graphics.ui.WxBaseImageView;

public class WxImageView extends WxBaseImageView {
    public WxImageView(Context context) {
        super(context);
    }
}
