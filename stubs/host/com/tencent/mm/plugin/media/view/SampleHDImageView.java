/* Stand-in for the host app's media image view. */
package com.tencent.mm.plugin.media.view;

import android.content.Context;

import com.tencent.mm.graphics.ui.WxBaseImageView;

public class SampleHDImageView extends WxBaseImageView {
    public SampleHDImageView(Context context) {
        super(context);
    }
}
