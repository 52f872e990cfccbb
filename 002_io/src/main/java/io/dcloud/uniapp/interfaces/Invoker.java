package io.dcloud.uniapp.interfaces;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;

/**
 * Calls one reflected component method (a property setter or a method) on a receiver.
 */
public interface Invoker {
    Object invoke(Object receiver, Object... args) throws IllegalAccessException, InvocationTargetException;

    Type[] getParameterTypes();

    boolean isRunOnUIThread();
}
