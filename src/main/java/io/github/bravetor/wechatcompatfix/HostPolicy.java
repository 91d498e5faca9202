/*
 * Picks which hook set a process gets: MAIN for the host package's own process, SUPPORT for its
 * ":support" process, NONE otherwise. Versions below 102, non-system installs and other packages
 * get NONE before the process name is checked.
 */
package io.github.bravetor.wechatcompatfix;

final class HostPolicy {
    static final String HOST = "com.tencent.mm";
    static final int NONE = 0;
    static final int MAIN = 1;
    static final int SUPPORT = 2;

    static int role(
            String packageName, String processName, boolean systemApp, int version
    ) {
        if (version < 102 || !systemApp || !HOST.equals(packageName)) {
            return NONE;
        }
        if (HOST.equals(processName)) {
            return MAIN;
        }
        if ((HOST + ":support").equals(processName)) {
            return SUPPORT;
        }
        return NONE;
    }

    private HostPolicy() {
    }
}
