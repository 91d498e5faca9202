/* Stand-in for the host app's chat message (alternate layout). */
package com.tencent.mm.storage;

public class f9 {
    private final long msgId;
    private final int type;

    public f9(long msgId, int type) {
        this.msgId = msgId;
        this.type = type;
    }

    public long getMsgId() {
        return msgId;
    }

    public int getType() {
        return type;
    }
}
