/* Stand-in for the host app's mini-program launch request (plain layout). */
package com.tencent.mm.plugin.appbrand.launching;

public class mb {
}
