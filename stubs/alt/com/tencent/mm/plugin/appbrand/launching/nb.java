/* Stand-in for the host app's mini-program launch step (alternate layout); c is hooked. */
package com.tencent.mm.plugin.appbrand.launching;

import stub.framework.Framework;

public class nb {
    /** The request the original launch step started. */
    public qb started;
    public String note;

    public void c(qb request) {
        Framework.call(nb.class, "c", this, args -> started = request, request);
    }

    public void b(String note) {
        this.note = note;
    }
}
