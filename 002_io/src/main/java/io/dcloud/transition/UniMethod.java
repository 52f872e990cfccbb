/*
 * Runtime-visible method annotation that carries an alias, which defaults to "_", and a UI-thread
 * flag, which defaults to true.
 */
package io.dcloud.transition;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UniMethod {
    String alias() default "_";

    boolean uiThread() default true;
}
