/*
 * The host's side of a run under Robolectric: the framework stand-in loads the module into a host
 * process, then the host opens the chat gallery, opens the mini-program upgrade screen and
 * launches a mini-program, through the stand-in classes of one layout's class loader.
 */
package io.github.bravetor.wechatcompatfix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.function.Predicate;

import stub.framework.Framework;

final class Host {
    static final String MM = "com.tencent.mm.";
    static final String GALLERY = MM + "ui.chatting.gallery.";
    static final String APPBRAND = MM + "plugin.appbrand.";
    static final long MSG_ID = 7L;
    /** The pager position that shows the row of the launched message. */
    static final int POSITION = 1000;

    final ClassLoader loader;
    final boolean alternate;

    private Host(ClassLoader loader, boolean alternate) {
        this.loader = loader;
        this.alternate = alternate;
    }

    static Host plain() {
        return new Host(Host.class.getClassLoader(), false);
    }

    static Host alternate() throws Exception {
        return new Host(altLoader(name -> true), true);
    }

    /**
     * A loader of the alternate layout's classes whose names pass fromAltFolder, and of the plain
     * layout's for the rest, so that classes of the same name stand twice.
     */
    static ClassLoader altLoader(Predicate<String> fromAltFolder) throws Exception {
        URL[] folder = {new File(System.getProperty("alt.classes")).toURI().toURL()};
        return new URLClassLoader(folder, Host.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> type = findLoadedClass(name);
                    if (type != null) return type;
                    if (fromAltFolder.test(name)) {
                        try { return findClass(name); } catch (ClassNotFoundException ignored) { }
                    }
                    return super.loadClass(name, resolve);
                }
            }
        };
    }

    static void load(String packageName, String processName, boolean systemApp, int api,
            ClassLoader hostLoader) throws Exception {
        ApplicationInfo info = new ApplicationInfo();
        info.flags = systemApp ? ApplicationInfo.FLAG_SYSTEM : 0;
        Framework.load(Host.class.getClassLoader(), packageName, processName, info, api, hostLoader);
    }

    /** Loads the module into the host's main process, a system app on API 102, on this layout. */
    Host loadedInMainProcess() throws Exception {
        load("com.tencent.mm", "com.tencent.mm", true, XposedInterface.API_102, loader);
        return this;
    }

    // The chat gallery.

    /** Opens the gallery for the message MSG_ID, from a chat or not. */
    Activity openGallery(boolean fromChat) throws Exception {
        Intent intent = new Intent()
                .putExtra("img_gallery_enter_from_chatting_ui", fromChat)
                .putExtra("img_gallery_msg_id", MSG_ID);
        return Robolectric.buildActivity(type(GALLERY + "ImageGalleryUI").asSubclass(Activity.class), intent)
                .setup().get();
    }

    /**
     * The gallery's adapter over a window of an image message (id 6) and the given message, which
     * POSITION shows; the pager shows shown.
     */
    Object adapter(Activity gallery, Object message, int shown) throws Exception {
        Object data = create(GALLERY + name("j2", "n2"));
        set(data, "b", new LinkedList<>(Arrays.asList(message(6L, 3), message)));
        set(type(GALLERY + name("j2", "n2")), "o", POSITION);
        set(data, "e", 2);
        set(data, "d", 1);
        Object adapter = create(GALLERY + name("q1", "u1"));
        set(adapter, "g", gallery);
        set(adapter, "h", data);
        call(get(gallery, "n"), "setCurrentItem", shown);
        return adapter;
    }

    Object message(long id, int kind) throws Exception {
        return create(MM + "storage." + name("e9", "f9"), id, kind);
    }

    View bind(Object adapter, int position, View convertView) throws Exception {
        Object pager = get(get(adapter, "g"), "n");
        return (View) call(adapter, name("C", "E"), position, convertView, (ViewGroup) pager);
    }

    ViewGroup mediaFrame(View page) throws Exception {
        return (ViewGroup) get(page.getTag(), name("E", "F"));
    }

    boolean tileSampled(View page) throws Exception {
        return (boolean) get(get(page.getTag(), name("D", "E")), "x");
    }

    View sampleView(Context context) throws Exception {
        return (View) create(MM + "plugin.media.view.SampleHDImageView", context);
    }

    // The mini-program upgrade screen.

    /**
     * Opens the upgrade screen with the last core download boundary boundaryAge ms before now
     * by the wall clock, and the core download busy or not.
     */
    Activity openUpgrade(long boundaryAge, boolean busy) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String core = name("e96.", "s96."), info = name("g96.", "u96.");
        set(type(core + "g0"), "a", false);
        set(type(core + "g0"), "b", System.currentTimeMillis() - boundaryAge);
        set(type(core + "k0"), "b", null);
        set(type("com.tencent.xweb.a3"), "busy", busy);
        set(type(info + "z3"), "b", app);
        set(type(info + "a"), "b", "arm64-v8a");
        Object loaded = create(info + "t3");
        set(loaded, "a", 300);
        set(type("org.xwalk.core.XWalkEnvironment"), "d", loaded);
        app.getSharedPreferences("XWALKINFOS", Context.MODE_PRIVATE).edit()
                .putInt("back_core_version_for_arm64-v8a", 310)
                .putInt("back_core_version_for_armeabi-v7a", 290).commit();
        Class<?> screen = type(APPBRAND + "ui.AppBrandXWebDownloadProxyUI");
        set(screen, "h", false);
        return Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
    }

    /** Waits until the boundary is 10 s old by the wall clock, then runs what the screen posted until then. */
    void awaitRecheck() throws Exception {
        long boundary = (long) get(type(name("e96.", "s96.") + "g0"), "b");
        long wait = boundary + 10_050L - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_100L));
    }

    // Mini-program launch.

    /**
     * Launches through the precondition step, or through a plain launch step, with the host's
     * eligibility (null while not computed); returns the step.
     */
    Object launch(boolean precondition, Boolean eligible) throws Exception {
        set(type("com.tencent.xweb.g2"), "eligible", eligible);
        set(type("com.tencent.xweb.a3"), "forbiddenFor", null);
        set(type(MM + "sdk.platformtools." + name("x2", "y2")), "a", RuntimeEnvironment.getApplication());
        Object step = create(APPBRAND + "launching." + (precondition ? "precondition.d" : name("jb", "nb")));
        call(step, "c", create(APPBRAND + "launching." + name("mb", "qb")));
        return step;
    }

    static Object forbiddenFor() throws Exception {
        return get(Class.forName("com.tencent.xweb.a3"), "forbiddenFor");
    }

    // Reflection on the layout's classes; a Class target stands for its static fields.

    String name(String plain, String alt) {
        return alternate ? alt : plain;
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, false, loader);
    }

    Object create(String name, Object... args) throws Exception {
        for (Constructor<?> constructor : type(name).getConstructors()) {
            if (constructor.getParameterCount() == args.length) return constructor.newInstance(args);
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        return (target instanceof Class ? (Class<?>) target : target.getClass()).getField(name);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
