/*
 * Looks up a member by name on the object's runtime class, makes it accessible, then reads or
 * invokes it. Any exception, such as a missing member, a null object, a failed cast or a failed
 * invocation, maps to a sentinel result.
 */
package com.obletia.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers for reading declared fields and calling declared methods,
 * including non-public ones. Every failure degrades to null or
 * {@code Integer.MAX_VALUE} instead of throwing.
 */
public final class ReflectUtil {
    public static int getIntField(Object object, String fieldName) {
        try {
            // getDeclaredField does not search superclasses, so a field inherited from a parent
            // class ends in the catch.
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return (Integer) field.get(object);
        } catch (Exception e) {
            // A field that really holds Integer.MAX_VALUE cannot be told apart from a failure.
            return Integer.MAX_VALUE;
        }
    }

    public static Boolean getBooleanField(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return (Boolean) field.get(object);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls a declared method with one argument. Returns the argument on
     * success, null when lookup or invocation fails.
     */
    public static Object invokeWithArg(Object object, String methodName, Object arg) {
        try {
            // The parameter type is the argument's exact runtime class, so a method declared with
            // a supertype or primitive parameter (int against an Integer argument) is not found. A
            // null arg throws here and yields null.
            Method method = object.getClass().getDeclaredMethod(methodName, arg.getClass());
            if (method != null) {
                method.setAccessible(true);
                // The invoked method's return value is discarded.
                method.invoke(object, arg);
            }
        } catch (Exception e) {
            return null;
        }
        return arg;
    }

    public static int invokeIntMethod(Object object, String methodName) {
        try {
            Method method = object.getClass().getDeclaredMethod(methodName);
            if (method != null) {
                method.setAccessible(true);
                Object o = method.invoke(object);
                // A result that is not an Integer fails the cast and returns the sentinel through
                // the catch.
                return o == null ? Integer.MAX_VALUE : (Integer) o;
            }
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
        return Integer.MAX_VALUE;
    }

    public static Boolean invokeBooleanMethod(Object object, String methodName) {
        try {
            Method method = object.getClass().getDeclaredMethod(methodName);
            if (method != null) {
                method.setAccessible(true);
                Object o = method.invoke(object);
                return o == null ? null : (Boolean) o;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
