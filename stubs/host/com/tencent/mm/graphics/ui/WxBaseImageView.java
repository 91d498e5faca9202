/* Stand-in for the host app's base image view. */
package com.tencent.mm.graphics.ui;

import android.content.Context;
import android.view.View;

public class WxBaseImageView extends View {
    public boolean x;

    public WxBaseImageView(Context context) {
        super(context);
    }
}
