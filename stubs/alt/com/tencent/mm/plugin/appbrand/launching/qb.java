/* Stand-in for the host app's mini-program launch request (alternate layout). */
package com.tencent.mm.plugin.appbrand.launching;

public class qb {
}
