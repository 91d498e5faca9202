/* Stand-in for the host app's chat view item (alternate layout); its method is what the layout probe reads. */
package com.tencent.mm.ui.chatting.viewitems;

import com.tencent.mm.storage.f9;

public class h0 {
    private f9 current;

    public f9 getCurrentMsgInfo(cm5.d info) {
        return current;
    }
}
