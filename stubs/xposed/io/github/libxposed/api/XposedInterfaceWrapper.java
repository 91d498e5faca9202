/*
 * Stand-in for libxposed API 102's XposedInterfaceWrapper: passes each call to the framework that
 * attachFramework hands in.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public class XposedInterfaceWrapper implements XposedInterface {
    private XposedInterface base;

    public final void attachFramework(XposedInterface base) {
        this.base = base;
    }

    @Override
    public final int getApiVersion() {
        return base.getApiVersion();
    }

    @Override
    public final HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }

    @Override
    public final void log(int priority, String tag, String msg) {
        base.log(priority, tag, msg);
    }

    @Override
    public final void log(int priority, String tag, String msg, Throwable tr) {
        base.log(priority, tag, msg, tr);
    }
}
