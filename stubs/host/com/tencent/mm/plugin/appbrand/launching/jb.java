/* Stand-in for the host app's mini-program launch step (plain layout); c is hooked. */
package com.tencent.mm.plugin.appbrand.launching;

import stub.framework.Framework;

public class jb {
    /** The request the original launch step started. */
    public mb started;
    public String note;

    public void c(mb request) {
        Framework.call(jb.class, "c", this, args -> started = request, request);
    }

    public void b(String note) {
        this.note = note;
    }
}
