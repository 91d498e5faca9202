/* Stand-in for the host app's chat image gallery screen (plain layout). */
package com.tencent.mm.ui.chatting.gallery;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.ui.base.MMViewPager;
import com.tencent.mm.ui.tools.x4;

public class ImageGalleryUI extends Activity {
    public MMViewPager n;
    public long D;
    public boolean L2;
    public boolean t;
    public x4 t2;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        n = new MMViewPager(this);
        t2 = new x4();
        setContentView(n);
    }
}
