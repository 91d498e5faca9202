/*
 * Stand-in for libxposed API 102's XposedModule, the base of a module's entry class.
 */
package io.github.libxposed.api;

public abstract class XposedModule extends XposedInterfaceWrapper implements XposedModuleInterface {
}
