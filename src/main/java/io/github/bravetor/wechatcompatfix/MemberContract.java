/*
 * Looks up a method or field by exact name, checks it against the shape the caller expects and
 * makes it accessible before returning it. A shape mismatch throws the same NoSuchMethodException
 * or NoSuchFieldException type as a missing member, so callers handle both alike.
 */
package io.github.bravetor.wechatcompatfix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class MemberContract {
    private MemberContract() {
    }

    static Method declaredMethod(
            Class<?> owner,
            String name,
            Class<?> returnType,
            boolean requireStatic,
            Class<?>... parameterTypes
    ) throws NoSuchMethodException {
        return check(owner.getDeclaredMethod(name, parameterTypes), returnType, requireStatic);
    }

    static Method publicMethod(
            Class<?> owner,
            String name,
            Class<?> returnType,
            boolean requireStatic,
            Class<?>... parameterTypes
    ) throws NoSuchMethodException {
        return check(owner.getMethod(name, parameterTypes), returnType, requireStatic);
    }

    private static Method check(
            Method candidate, Class<?> returnType, boolean requireStatic
    ) throws NoSuchMethodException {
        int modifiers = candidate.getModifiers();
        // The return type must match exactly, so a subtype does not pass; abstract methods are
        // refused whatever their other modifiers.
        if (candidate.getReturnType() != returnType
                || Modifier.isStatic(modifiers) != requireStatic
                || Modifier.isAbstract(modifiers)) {
            throw new NoSuchMethodException("Unexpected method contract");
        }
        // Accessibility is switched on so private host members can be invoked.
        candidate.setAccessible(true);
        return candidate;
    }

    static Field field(
            Class<?> owner, String name, Class<?> type, boolean requireStatic
    ) throws NoSuchFieldException {
        // Walks up through superclasses and stops at the first class that declares the name. A
        // field of that name with the wrong type or staticness there throws at once, with no
        // search further up. Interfaces are not searched.
        Class<?> current = owner;
        while (current != null) {
            Field candidate;
            try {
                candidate = current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
                continue;
            }
            if (candidate.getType() != type
                    || Modifier.isStatic(candidate.getModifiers()) != requireStatic) {
                throw new NoSuchFieldException("Unexpected field contract");
            }
            candidate.setAccessible(true);
            return candidate;
        }
        throw new NoSuchFieldException(name);
    }
}
