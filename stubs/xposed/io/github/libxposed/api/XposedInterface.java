/*
 * Stand-in for libxposed API 102's XposedInterface, with only the members this module calls. The
 * framework stand-in in stub.framework implements it.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    int API_102 = 102;

    int getApiVersion();

    HookBuilder hook(Executable origin);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);

    interface HookBuilder {
        HookBuilder setId(String id);

        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        Object proceed() throws Throwable;
    }
}
