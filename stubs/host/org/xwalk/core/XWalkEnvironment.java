/* Stand-in for the host app's web core environment (plain layout). */
package org.xwalk.core;

public class XWalkEnvironment {
    public static g96.t3 d;
}
