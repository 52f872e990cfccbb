/*
 * Wraps a reflected Method as an Invoker, so each call goes straight to Method.invoke on the given
 * receiver. The generic parameter types are read eagerly in the constructor and read again lazily
 * if the field is later cleared. A flag fixed at construction says whether the call should run on
 * the UI thread.
 */
package io.dcloud.transition;

import io.dcloud.uniapp.interfaces.Invoker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class MethodInvoker implements Invoker {
    public final Method method;
    /**
     * Not final, so it may be set to null; getParameterTypes then refills it from the method.
     */
    public Type[] parameterTypes;
    public final boolean runOnUiThread;

    public MethodInvoker(Method method, boolean runOnUiThread) {
        this.method = method;
        this.parameterTypes = method.getGenericParameterTypes();
        this.runOnUiThread = runOnUiThread;
    }

    @Override
    public Object invoke(Object receiver, Object... args) throws IllegalAccessException, InvocationTargetException {
        return this.method.invoke(receiver, args);
    }

    @Override
    public Type[] getParameterTypes() {
        if (this.parameterTypes == null) {
            this.parameterTypes = this.method.getGenericParameterTypes();
        }
        return this.parameterTypes;
    }

    @Override
    public boolean isRunOnUIThread() {
        return this.runOnUiThread;
    }

    @Override
    public String toString() {
        return this.method.getName();
    }
}
