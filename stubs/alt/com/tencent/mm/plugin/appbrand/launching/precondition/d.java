/* Stand-in for the host app's launch precondition step (alternate layout). */
package com.tencent.mm.plugin.appbrand.launching.precondition;

public class d extends com.tencent.mm.plugin.appbrand.launching.nb {
}
