/* Stand-in for the host app's web core environment (alternate layout). */
package org.xwalk.core;

public class XWalkEnvironment {
    public static u96.t3 d;
}
