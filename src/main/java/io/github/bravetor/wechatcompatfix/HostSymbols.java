/*
 * Resolves host class, method and field names, translating them through fixed alias tables when a
 * probe of the class loader picks the alternate layout, and passing them through unchanged
 * otherwise. Method and field lookups end in MemberContract, which checks return or field type and
 * staticness against the requested ones. The probe result is cached per loader, so each loader is
 * normally probed once. Type aliases key on dotted class names, while method and field aliases key
 * on descriptor strings built by descriptor().
 */
package io.github.bravetor.wechatcompatfix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

final class HostSymbols {
    /**
     * Weak keys let a discarded loader drop its entry. Each get and put is synchronized on its own
     * but check-then-put is not atomic, so two threads may both probe a new loader and each store
     * the result.
     */
    private static final Map<ClassLoader, Boolean> LAYOUT_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Maps the name callers pass in to the name loaded under the alternate layout; a name with no
     * entry loads as given.
     */
    private static final Map<String, String> TYPE_ALIASES = table(new String[] {
            "com.tencent.mm.plugin.appbrand.launching.j" + "b=com.tencent.mm.plugin.appbrand.launching.n" + "b",
            "com.tencent.mm.plugin.appbrand.launching.m" + "b=com.tencent.mm.plugin.appbrand.launching.q" + "b",
            "com.tencent.mm.plugin.appbrand.ui.d" + "9=com.tencent.mm.plugin.appbrand.ui.e" + "9",
            "com.tencent.mm.plugin.appbrand.ui.f" + "9=com.tencent.mm.plugin.appbrand.ui.g" + "9",
            "com.tencent.mm.sdk.platformtools.x" + "2=com.tencent.mm.sdk.platformtools.y" + "2",
            'c' + "om.tencent.mm.storage.e9=c" + "om.tencent.mm.storage.f" + '9',
            "com.tencent.mm.ui.chatting.gallery.j" + "2=com.tencent.mm.ui.chatting.gallery.n" + "2",
            "com.tencent.mm.ui.chatting.gallery.n" + "b=com.tencent.mm.ui.chatting.gallery.r" + 'h',
            "com.tencent.mm.ui.chatting.gallery.q" + "1=com.tencent.mm.ui.chatting.gallery.u" + '1',
            "e9" + "6.d=s" + "96.d",
            "e9" + "6.g0=s" + "96.g0",
            "e9" + "6.i0=s" + "96.i0",
            "e9" + "6.k0=s" + "96.k0",
            "g9" + "6.a=u" + "96.a",
            "g9" + "6.t3=u" + "96.t3",
            "g9" + "6.z3=u" + "96.z3",
            "h9" + "6.p=v" + "96.p",
            "h9" + "6.t=v" + "96.t",
    });

    /**
     * Keys are the owner descriptor, "->", the name and the full signature descriptor, exactly as
     * methodName builds them; the value replaces only the method name.
     */
    private static final Map<String, String> METHOD_ALIASES = table(new String[] {
            "L"
                    + 'c' + "om/tencent/mm/ui/chatting/gallery/u1;->"
                    + 'C' + "(ILandro" + "id/view/View;Landroi" + "d/view/ViewGroup;)Landroi" + "d/view/View;=E",
    });

    /**
     * Keys add ":" and the field type descriptor, as built in field(). Only the name is replaced,
     * so the owner and type are still checked as requested.
     */
    private static final Map<String, String> FIELD_ALIASES = table(new String[] {
            "L"
                    + 'c' + "om/tencent/mm/ui/chatting/gallery/ImageGalleryUI;->"
                    + 'L' + "2:Z=N" + "2",
            "L"
                    + 'c' + "om/tencent/mm/ui/chatting/gallery/ImageGalleryUI;->"
                    + 't' + "2:Lcom/tencent/mm/ui/tools/x" + "4;=v" + "2",
            "L"
                    + 'c' + "om/tencent/mm/ui/chatting/gallery/r" + 'h' + ";->"
                    + 'D' + ":Lcom/tencent/mm/ui/base/" + "WxImageView;=E",
            "L"
                    + 'c' + "om/tencent/mm/ui/chatting/gallery/r" + 'h' + ";->"
                    + 'E' + ":Landro" + "id/widget/FrameLayou" + "t;=F",
    });

    private HostSymbols() {
    }

    /**
     * Splits each entry at its first "=". A repeated key throws IllegalStateException during class
     * initialization, so no table can silently keep only the later mapping.
     */
    private static Map<String, String> table(String[] entries) {
        Map<String, String> symbols = new HashMap<>();
        for (String entry : entries) {
            int separator = entry.indexOf('=');
            if (symbols.put(entry.substring(0, separator), entry.substring(separator + 1)) != null) {
                throw new IllegalStateException("Duplicate symbol");
            }
        }
        return Collections.unmodifiableMap(symbols);
    }

    // Detects host builds whose symbols must be translated through the alias tables.
    private static boolean isAlternateLayout(ClassLoader loader) {
        // A null loader, as returned for bootstrap classes, is treated as the plain layout and is
        // not cached.
        if (loader == null) {
            return false;
        }
        Boolean cached = LAYOUT_CACHE.get(loader);
        if (cached != null) {
            return cached;
        }
        // Any missing class, member or linkage problem leaves the answer false, and that false is
        // cached too, so a failed probe is not retried for this loader.
        boolean alternate = false;
        try {
            Class<?> viewItem = Class.forName(
                    "com.tencent.mm.ui.chatting.viewitems.h0",
                    false,
                    loader
            );
            Class<?> messageInfo = Class.forName("c" + "m5.d", false, loader);
            Class<?> timeline = Class.forName(
                    'c' + "om.tencent.mm.protocal.protobuf.TimeLineObject",
                    false,
                    loader
            );
            // True only when both checks match: the view item's method returns the expected
            // message class and the timeline class's field has the expected type.
            alternate = viewItem.getDeclaredMethod("getCurrentMsgInfo", messageInfo)
                    .getReturnType().getName().equals(
                            'c' + "om.tencent.mm.storage.f" + '9'
                    ) && timeline.getDeclaredField("ContentObj")
                    .getType().getName().equals("l" + "e5.na0");
        } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
        }
        LAYOUT_CACHE.put(loader, alternate);
        return alternate;
    }

    static Class<?> type(String canonicalName, ClassLoader loader)
            throws ClassNotFoundException {
        // Loads without initializing the class, so resolving a host type runs no static
        // initializer.
        String actual = isAlternateLayout(loader)
                ? TYPE_ALIASES.getOrDefault(canonicalName, canonicalName)
                : canonicalName;
        return Class.forName(actual, false, loader);
    }

    static Method declaredMethod(
            Class<?> owner,
            String name,
            Class<?> returnType,
            boolean isStatic,
            Class<?>... parameterTypes
    ) throws NoSuchMethodException {
        // Only the name is aliased; owner, parameter and return types go through as requested and
        // are checked by MemberContract.
        return MemberContract.declaredMethod(
                owner,
                methodName(owner, name, returnType, parameterTypes),
                returnType,
                isStatic,
                parameterTypes
        );
    }

    static Method publicMethod(
            Class<?> owner,
            String name,
            Class<?> returnType,
            boolean isStatic,
            Class<?>... parameterTypes
    ) throws NoSuchMethodException {
        // Same as declaredMethod, except that getMethod also finds inherited public methods.
        return MemberContract.publicMethod(
                owner,
                methodName(owner, name, returnType, parameterTypes),
                returnType,
                isStatic,
                parameterTypes
        );
    }

    static Field field(
            Class<?> owner, String name, Class<?> type, boolean isStatic
    ) throws NoSuchFieldException {
        String actual = name;
        if (isAlternateLayout(owner.getClassLoader())) {
            // For example an int field "c" on class a.B gives the selector "La/B;->c:I".
            String selector = descriptor(owner) + "->" + name + ":" + descriptor(type);
            actual = FIELD_ALIASES.getOrDefault(selector, name);
        }
        return MemberContract.field(owner, actual, type, isStatic);
    }

    private static String methodName(
            Class<?> owner, String name, Class<?> returnType, Class<?>[] parameterTypes
    ) {
        if (!isAlternateLayout(owner.getClassLoader())) {
            return name;
        }
        // For owner a.B, name C, parameters (int, View, ViewGroup) and return type View the
        // selector is "La/B;->C(ILandroid/view/View;Landroid/view/ViewGroup;)Landroid/view/View;".
        StringBuilder selector = new StringBuilder(descriptor(owner))
                .append("->")
                .append(name)
                .append('(');
        for (Class<?> parameterType : parameterTypes) {
            selector.append(descriptor(parameterType));
        }
        return METHOD_ALIASES.getOrDefault(
                selector.append(')').append(descriptor(returnType)).toString(),
                name
        );
    }

    private static String descriptor(Class<?> type) {
        // Array names from getName are already descriptors such as "[I" or "[Ljava.lang.String;"
        // and need only dots turned to slashes.
        if (type.isArray()) {
            return type.getName().replace('.', '/');
        }
        if (!type.isPrimitive()) {
            return "L" + type.getName().replace('.', '/') + ";";
        }
        if (type == void.class) return "V";
        if (type == boolean.class) return "Z";
        if (type == byte.class) return "B";
        if (type == short.class) return "S";
        if (type == char.class) return "C";
        if (type == int.class) return "I";
        if (type == long.class) return "J";
        if (type == float.class) return "F";
        // The last remaining primitive type is double.
        return "D";
    }
}
