/* Stand-in for the host app's chat image gallery screen (alternate layout). */
package com.tencent.mm.ui.chatting.gallery;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.ui.base.MMViewPager;
import com.tencent.mm.ui.tools.x4;

public class ImageGalleryUI extends Activity {
    public MMViewPager n;
    public long D;
    public boolean N2;
    public boolean t;
    public x4 v2;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        n = new MMViewPager(this);
        v2 = new x4();
        setContentView(n);
    }
}
