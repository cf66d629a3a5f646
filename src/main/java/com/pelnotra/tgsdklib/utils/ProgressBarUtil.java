/*
 * Forces a boolean field named mOnlyIndeterminate to false on any object using reflection. The
 * field is looked up along the object's class chain, made accessible when it or its declaring
 * class is not public, and then written.
 */
package com.pelnotra.tgsdklib.utils;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ProgressBarUtil {
    /**
     * Checks each class from the given one upward and stops before Object, so a field declared on
     * Object itself is never found. Returns null when no class in the chain declares the name.
     */
    private static Field findField(Class clazz, String name) {
        while (clazz != Object.class) {
            try {
                return clazz.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // not yet found, try superclass
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    private static Field findField(Object instance, String name) {
        return findField(instance.getClass(), name);
    }

    /**
     * 通过反射将 mOnlyIndeterminate 设为 false
     */
    public static void disableIndeterminate(Object instance) {
        String name = "mOnlyIndeterminate";
        final Field field = findField(instance, name);
        if (field == null) {
            throw new IllegalArgumentException("Could not find field [" + name + "] on target [" + instance + "]");
        }
        makeAccessible(field);
        try {
            field.set(instance, false);
        } catch (IllegalAccessException ex) {
            Log.e("zbkc", "", ex);
        }
    }

    private static void makeAccessible(Field field) {
        if (!Modifier.isPublic(field.getModifiers()) || !Modifier.isPublic(field.getDeclaringClass().getModifiers())) {
            field.setAccessible(true);
        }
    }
}
