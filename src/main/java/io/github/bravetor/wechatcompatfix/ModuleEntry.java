/*
 * The module's entry class, named in META-INF/xposed/java_init.list. onPackageReady picks the hook
 * set through HostPolicy and installs each fix on its own, so a host build whose symbols do not
 * match one fix logs a warning and still gets the others.
 */
package io.github.bravetor.wechatcompatfix;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

public class ModuleEntry extends XposedModule {
    private static final String TAG = "WeChatCompatFix";

    private String processName;
    private ClassLoader hostLoader;

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        processName = param.getProcessName();
    }

    @Override
    public void onPackageReady(PackageReadyParam param) {
        hostLoader = param.getClassLoader();
        int role = HostPolicy.role(param.getPackageName(), processName,
                (param.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0, getApiVersion());
        if (role == HostPolicy.MAIN) {
            try { new ChatImageTransitionFix(this).install(); }
            catch (Throwable error) { warn("Chat image transition fix", error); }
            try { new MiniAppFix(this).install(); }
            catch (Throwable error) { warn("Mini upgrade fix", error); }
        }
        if (role == HostPolicy.MAIN || role == HostPolicy.SUPPORT) {
            try { MiniAppFix.installCompatibility(this); }
            catch (Throwable error) { warn("Mini compatibility fix", error); }
        }
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return HostSymbols.type(name, hostLoader);
    }

    void intercept(Method method, String id, Hooker hooker) {
        hook(method).setId(id).intercept(hooker);
    }

    void warn(String message, Throwable error) {
        log(Log.WARN, TAG, "[WCF] " + message, error);
    }
}
