/*
 * Runtime-retained marker with two options: uiThread defaults to true and alias defaults to "_".
 */
package io.dcloud.animation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UniComponentMethod {
    boolean uiThread() default true;
    String alias() default "_";
}
