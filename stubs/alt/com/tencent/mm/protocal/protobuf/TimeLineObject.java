/* Stand-in for the host app's timeline object (alternate layout); its field is what the layout probe reads. */
package com.tencent.mm.protocal.protobuf;

public class TimeLineObject {
    public le5.na0 ContentObj;
}
